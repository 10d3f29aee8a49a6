package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK's Graph API request; only the "me" request exists. No Facebook
 * server is reachable: it answers, on the main thread, from the profile the access token carries
 * (the "fields" parameter picks the fields), or null when the token is missing or expired.
 */
public class GraphRequest {
    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns nothing, where the Facebook SDK returns the GraphRequestAsyncTask it runs.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                JSONObject me = null;
                if (token != null && !token.isExpired() && token.profile != null) {
                    me = new JSONObject();
                    String fields = parameters.getString("fields", "id,name");
                    for (String field : fields.split(",")) {
                        try {
                            if (token.profile.has(field.trim())) {
                                me.put(field.trim(), token.profile.get(field.trim()));
                            }
                        } catch (JSONException e) {
                            me = null;
                            break;
                        }
                    }
                }
                if (callback != null) {
                    callback.onCompleted(me, new GraphResponse(me));
                }
            }
        });
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
