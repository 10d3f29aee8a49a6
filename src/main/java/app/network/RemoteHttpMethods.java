/*
 * Sends JSON POST requests to the game service, hands parsed replies back through callbacks, and
 * picks which host serves images. Each public endpoint method checks its key inputs, builds a
 * JSONObject and passes it to postObjectRequest, postArrayRequest or postBooleanRequest, depending
 * on the shape of reply it expects. Those wrappers call postRequest, which attaches device info,
 * hashes the body into a q query parameter and enqueues the call on one shared OkHttpClient.
 * Replies arrive as raw strings on an OkHttp background thread, and the wrappers parse them before
 * calling the caller's callback. The image host is cached in imageBaseUrl, chosen once from a TLS
 * 1.2 check and toggled by swapImageHostBaseUrl.
 */
package app.network;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.OkHttpClient;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtility;
import app.util.DeviceInfo;
import app.util.SettingManager;

public abstract class RemoteHttpMethods {

    /**
     * Content type of every request body, which is always the serialized JSONObject.
     */
    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");

    /**
     * When set, its toJson output is added under deviceInfo to every request body before hashing,
     * replacing any deviceInfo the caller put there.
     */
    public static DeviceInfo deviceInfoProvider = null;
    /**
     * Prefix for every endpoint URL; endpoint names are appended directly, so it must end with a
     * slash.
     */
    public static String baseUrl = "https://api.game-service.example/";
    public static String devBaseUrl = "http://192.168.8.102:8888/";
    private static String s3ImageBaseUrl = "https://s3-eu-west-1.amazonaws.com/app-images-bucket/";
    private static String cloudfrontImageBaseUrl = "https://images-cdn.example/";
    /**
     * Cached image host; null means none is chosen yet, so the next getImageBaseUrl call picks
     * one.
     */
    private static String imageBaseUrl = null;
    /**
     * Built by the first postRequest and reused by all later requests.
     */
    private static OkHttpClient httpClient;

    private static String getBaseUrl(){
        return baseUrl;
    }

    /**
     * Returns the cached host, choosing it on the first call: S3 when isTls12Supported is true,
     * the CDN host otherwise. isTls12Supported also returns true before SettingManager is
     * initialized, so an early call caches the S3 host. If anything here throws, it is logged and
     * the current value, possibly null, is returned.
     */
    public static String getImageBaseUrl() {
        try{
            if(imageBaseUrl == null){
                if (isTls12Supported())
                    imageBaseUrl = s3ImageBaseUrl;
                else
                    imageBaseUrl = cloudfrontImageBaseUrl;
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
        return imageBaseUrl;
    }

    public static void fetchPuzzleListLegacy(final JsonArrayCallback callback) {
        AppUtility.isDebugDevice();
    }

    public static void fetchLegacyUserData(final String userInfo, final JsonObjectCallback callback) {
        AppUtility.isDebugDevice();
    }

    public static void syncUserProgressData(final String userInfo, final String progressData, final JsonObjectCallback callback) {
        try {
            // With a null or empty userInfo no request is sent and the callback receives neither
            // onSuccess nor onError; progressData is not checked.
            if(userInfo != null && userInfo.length() > 0){
                // call api
                final String apiUrl = getBaseUrl() + "syncUserProgressData";
                JSONObject postObject = new JSONObject();
                postObject.put("userInfo", userInfo);
                postObject.put("progressData", progressData);
                postObjectRequest(apiUrl, postObject, callback);
            }
        } catch (Exception e) {
            // Only JSON-building errors reach the caller from here; network and parse errors
            // arrive later through postObjectRequest.
            if(callback != null)
                callback.onError(e);
        }
    }

    public static void removeAllUserData(final String userInfo, final JsonObjectCallback callback) {
        try {
            // Same guard as syncUserProgressData: an empty userInfo sends nothing and calls no
            // callback.
            if(userInfo != null && userInfo.length() > 0){
                // call api
                final String apiUrl = getBaseUrl() + "removeAllUserData";
                JSONObject postObject = new JSONObject();
                postObject.put("userInfo", userInfo);
                postObjectRequest(apiUrl, postObject, callback);
            }
        } catch (Exception e) {
            if(callback != null)
                callback.onError(e);
        }
    }

    public static void syncUserPurchasedItems(final String uniqueUserId, final String purchasedItems, final long lastUpdated, final JsonArrayCallback callback) {
        try {
            // The reply is expected to be a JSON array; an empty uniqueUserId sends nothing and
            // calls no callback.
            if(uniqueUserId != null && uniqueUserId.length() > 0){
                // call api
                final String apiUrl = getBaseUrl() + "syncUserPurchasedItems";
                JSONObject postObject = new JSONObject();
                postObject.put("uniqueUserId", uniqueUserId);
                postObject.put("purchasedItems", purchasedItems);
                postObject.put("lastUpdated", lastUpdated);
                postArrayRequest(apiUrl, postObject, callback);
            }
        } catch (Exception e) {
            if(callback != null)
                callback.onError(e);
        }
    }

    public static void addUserPurchasedItems(final String uniqueUserId, final String purchasedItems, final JsonObjectCallback callback) {
        try {
            // Both the user id and the items string must be non-empty, otherwise the call does
            // nothing.
            if((uniqueUserId != null && uniqueUserId.length() > 0) && (purchasedItems != null && purchasedItems.length() > 0)){
                // call api
                final String apiUrl = getBaseUrl() + "addUserPurchasedItems";
                JSONObject postObject = new JSONObject();
                postObject.put("uniqueUserId", uniqueUserId);
                postObject.put("purchasedItems", purchasedItems);
                postObjectRequest(apiUrl, postObject, callback);
            }
        } catch (Exception e) {
            if(callback != null)
                callback.onError(e);
        }
    }

    public static void removeUserPurchasedItem(final String uniqueUserId, final String purchasedItemUuid, final BooleanCallback callback) {
        try {
            if((uniqueUserId != null && uniqueUserId.length() > 0) && (purchasedItemUuid != null && purchasedItemUuid.length() > 0)){
                // call api
                final String apiUrl = getBaseUrl() + "removeUserPurchasedItem";
                JSONObject postObject = new JSONObject();
                postObject.put("uniqueUserId", uniqueUserId);
                postObject.put("purchasedItemUuid", purchasedItemUuid);
                // The server's reply is reduced to true or false by postBooleanRequest.
                postBooleanRequest(apiUrl, postObject, callback);
            }
        } catch (Exception e) {
            if(callback != null)
                callback.onError(e);
        }
    }

    public static void verifyInAppPurchase(final String packageName, final String orderId, final String deviceId
            , final String productId, final String purchaseToken, final String purchaseState, final boolean isSubscription, final BooleanCallback callback) {
        try {
            // Only productId is checked; with org.json, passing a null value to put removes the
            // key, so other null arguments are simply left out of the body.
            if(productId != null && productId.length() > 0){
                // call api
                final String apiUrl = getBaseUrl() + "verifyInAppPurchase";
                JSONObject postObject = new JSONObject();
                postObject.put("packageName", packageName);
                postObject.put("orderId", orderId);
                postObject.put("deviceId", deviceId);
                postObject.put("productId", productId);
                postObject.put("purchaseToken", purchaseToken);
                postObject.put("purchaseState", purchaseState);
                postObject.put("isSubscription", isSubscription);
                postBooleanRequest(apiUrl, postObject, callback);
            }
        } catch (Exception e) {
            if(callback != null)
                callback.onError(e);
        }
    }

    public static void getPuzzleSectionData(final long lastUpdated, final JsonObjectCallback callback) {
        try {
            // Zero passes this check; a negative value sends nothing and calls no callback.
            if(lastUpdated >= 0){
                // call api
                final String apiUrl = getBaseUrl() + "getPuzzleSectionData";
                JSONObject postObject = new JSONObject();
                postObject.put("lastUpdated", lastUpdated);
                postObjectRequest(apiUrl, postObject, callback);
            }
        } catch (Exception e) {
            if(callback != null)
                callback.onError(e);
        }
    }

    public static void getDailyPuzzleList(final long lastAvailable, final JsonArrayCallback callback) {
        try {
            // Same rule as getPuzzleSectionData: a negative lastAvailable sends nothing.
            if(lastAvailable >= 0){
                // call api
                final String apiUrl = getBaseUrl() + "getDailyPuzzleList";
                JSONObject postObject = new JSONObject();
                postObject.put("lastAvailable", lastAvailable);
                postArrayRequest(apiUrl, postObject, callback);
            }
        } catch (Exception e) {
            if(callback != null)
                callback.onError(e);
        }
    }

    public static void setS3ImageBaseUrl(String s3ImageUrl){
        s3ImageBaseUrl = s3ImageUrl;
        // Clearing the cache makes the next getImageBaseUrl call rerun the host choice, which
        // picks the new S3 URL when TLS 1.2 is supported.
        imageBaseUrl = null;
    }

    /**
     * Toggles the cached host: a host equal to the CDN URL, ignoring case, becomes the S3 URL, and
     * any other host becomes the CDN URL. Before any host is cached it does nothing.
     */
    public static void swapImageHostBaseUrl(){
        if(imageBaseUrl != null){
            if(imageBaseUrl.equalsIgnoreCase(cloudfrontImageBaseUrl)){
                imageBaseUrl = s3ImageBaseUrl;
                AppUtility.logDebug("RemoteHttpMethods", "swapImageHostBaseUrl -> default");
            }else {
                imageBaseUrl = cloudfrontImageBaseUrl;
                AppUtility.logDebug("RemoteHttpMethods", "swapImageHostBaseUrl -> proxy");
            }
        }
    }

    /**
     * Looks for TLSv1.2 among the default SSL context's protocols and stores the answer in
     * settings, so later calls skip the scan. Returns true when SettingManager is not initialized,
     * and false when anything throws.
     */
    private static boolean isTls12Supported(){
        boolean rv = false;
        try {
            if(SettingManager.isInitialized()){
                // 2 = not checked yet, 1 = supported, 0 = not supported
                int tlsSupportState = SettingManager.getInstance(null).getInt("tlsSupportState", 2);
                if(tlsSupportState == 2){
                    SSLContext sslContext = SSLContext.getDefault();
                    SSLParameters sslParameters = sslContext.getDefaultSSLParameters();
                    String[] protocols = sslParameters.getProtocols();
                    // With a null or empty protocol list nothing is stored, so the state stays
                    // unchecked and the scan reruns on the next call.
                    if(protocols != null && protocols.length > 0){
                        for(String protocol: protocols){
                            if(protocol != null && protocol.equalsIgnoreCase("TLSv1.2")){
                                // Stored as a string and read back by getInt as 1 on later calls.
                                SettingManager.getInstance(null).putValue("tlsSupportState", "1");
                                rv = true;
                                break;
                            }
                        }
                        if(!rv){
                            SettingManager.getInstance(null).putValue("tlsSupportState", "0");
                        }
                    }
                }else if(tlsSupportState == 1){
                    rv = true;
                }
            }else {
                rv = true;
            }
        } catch (Exception e) {
            AppUtility.logException(e);
        }
        return rv;
    }

    // # Private methods goes bellow

    private static void postRequest(String url, final JSONObject postObject, final StringCallback callback) {
        // Validates, hashes and enqueues one POST, then reports the raw reply string through
        // callback. Invalid input is reported at once on the calling thread; everything else
        // arrives on an OkHttp background thread. A null callback is allowed and only drops the
        // results.
        if (url != null && url.length() > 0 && postObject != null) {
            if(deviceInfoProvider != null){
                try {
                    // This changes the caller's object, and it happens before serialization so
                    // that the q value below is computed over a body that includes it.
                    postObject.put("deviceInfo", deviceInfoProvider.toJson());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            String jsonString = postObject.toString();
            // The hash is taken over the exact string sent as the body, so jsonString must not
            // change after this point.
            String qParam = AppUtility.sha1Signature("requestPostBodyHash", jsonString);
            RequestBody body = RequestBody.create(jsonMediaType, jsonString);
            url = url + "?q=" + qParam;
            Request request = new Request.Builder().url(url).post(body).build();
            if (httpClient == null) {
                // Connecting times out after 15 seconds, and writing and reading after 20 seconds
                // each; a timeout arrives in onFailure as an IOException.
                httpClient = new OkHttpClient.Builder().connectTimeout(15l, TimeUnit.SECONDS).writeTimeout(20l, TimeUnit.SECONDS).readTimeout(20l, TimeUnit.SECONDS).build();
            }
            // FirebasePerfOkHttpClient.enqueue queues the call like Call.enqueue while also
            // recording network performance data.
            FirebasePerfOkHttpClient.enqueue(httpClient.newCall(request), new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    // The failure is inspected and logged only when a callback is present; the
                    // caller always receives the original IOException.
                    if (callback != null) {
                        try {
                            if(e != null){
                                String message = e.getMessage();
                                if(message != null){
                                    AppUtility.logDebug("RemoteHttpMethods", message);
                                    // Lowercased message text separates cleartext-blocked requests
                                    // from certificate path failures; other messages are only
                                    // logged at debug level.
                                    if(message.toLowerCase().contains("cleartext communication") && message.toLowerCase().contains("not permitted")){
                                        AppUtility.logError("RemoteHttpMethods", "CLEAR_TEXT_ERRORT", e);
                                    }else if(message.toLowerCase().contains("certpathvalidatorexception") && message.toLowerCase().contains("certification path not found")){
                                        if(SettingManager.isInitialized()){
                                            // Keeps a running count of certificate failures in
                                            // settings, written back as a string; for example, a
                                            // stored 2 becomes "3".
                                            int prevCount = SettingManager.getInstance(null).getInt("httpsCertErrCount", 0);
                                            SettingManager.getInstance(null).putValue("httpsCertErrCount", String.valueOf(prevCount + 1));
                                        }
                                        AppUtility.logError("RemoteHttpMethods", "HTTPS_CERTIFICATE_ERROR", e);
                                    }
                                }
                            }
                        } catch (Exception e1) {
                            // A failure in this diagnostic code is logged and does not prevent the
                            // onError call below.
                            AppUtility.logException(e1);
                        }
                        callback.onError(e);
                    }
                }

                @Override
                public void onResponse(Call call, final Response response) {
                    try {
                        if (response.isSuccessful()) {
                            // string() reads the whole body into memory and can throw, which lands
                            // in the catch below.
                            String resp = response.body().string();
                            // A blank body, or a 2xx reply of exactly {} or [] (compared ignoring
                            // case), counts as empty and is reported as an error rather than
                            // passed on.
                            if(resp != null && resp.length() > 0 && !resp.equalsIgnoreCase("{}") && !resp.equalsIgnoreCase("[]")){
                                if (callback != null) {
                                    callback.onSuccess(resp);
                                }
                            }else{
                                if (callback != null) {
                                    callback.onError(new Exception("empty response"));
                                }
                            }
                        } else {
                            if (callback != null) {
                                // Non-2xx replies are reported without their status code or body.
                                callback.onError(new Exception("unsuccessful response"));
                            }
                        }
                    } catch (Exception e) {
                        if (callback != null) {
                            callback.onError(e);
                        }
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onError(new Exception("invalid input params"));
            }
        }
    }

    /**
     * Turns the raw reply into a boolean. A bare true or false in any case, or 1 or 0 with
     * surrounding spaces ignored, is read directly; otherwise the reply must be a JSON object, and
     * its result field is read, or failing that its response field. For example,
     * {"result":false,"response":true} yields false, because result is checked first.
     */
    private static void postBooleanRequest(String url, final JSONObject postObject, final BooleanCallback callback){
        postRequest(url, postObject, new StringCallback() {
            @Override
            public void onSuccess(String value) {
                try {
                    if(value.equalsIgnoreCase("true") || value.trim().equals("1")){
                        if(callback != null)
                            callback.onSuccess(true);
                    }else if(value.equalsIgnoreCase("false") || value.trim().equals("0")){
                        if(callback != null)
                            callback.onSuccess(false);
                    }else {
                        // Any other text that is not a JSON object throws here and goes to
                        // onError.
                        JSONObject resObj = new JSONObject(value);
                        // getBoolean also accepts the strings "true" and "false" and throws for
                        // any other value, which the catch reports.
                        if(resObj.has("result") || resObj.has("response")){
                            if(resObj.has("result")){
                                if(callback != null)
                                    callback.onSuccess(resObj.getBoolean("result"));
                            }else if(resObj.has("response")){
                                if(callback != null)
                                    callback.onSuccess(resObj.getBoolean("response"));
                            }
                        }else if(callback != null){
                            callback.onError(new Exception("invalid response"));
                        }
                    }
                } catch (Exception e) {
                    if(callback != null)
                        callback.onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                if(callback != null)
                    callback.onError(e);
            }
        });
    }

    /**
     * Parses the reply as a JSON object; an array or plain-text reply throws and goes to onError
     * instead of onSuccess.
     */
    private static void postObjectRequest(String url, final JSONObject postObject, final JsonObjectCallback callback) {
        postRequest(url, postObject, new StringCallback() {
            @Override
            public void onSuccess(String value) {
                try {
                    JSONObject resObj = new JSONObject(value);
                    if (callback != null)
                        callback.onSuccess(resObj);
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * Parses the reply as a JSON array; an object or plain-text reply throws and goes to onError.
     */
    private static void postArrayRequest(String url, final JSONObject postObject, final JsonArrayCallback callback) {
        postRequest(url, postObject, new StringCallback() {
            @Override
            public void onSuccess(String value) {
                try {
                    JSONArray resObj = new JSONArray(value);
                    if (callback != null)
                        callback.onSuccess(resObj);
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onError(e);
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                if (callback != null) {
                    callback.onError(e);
                }
            }
        });
    }

    /**
     * onError receives network, HTTP-status, empty-reply and parse failures alike.
     */
    public interface JsonArrayCallback {
        void onError(Exception e);
        void onSuccess(JSONArray value);
    }

    public interface JsonObjectCallback {
        void onError(Exception e);
        void onSuccess(JSONObject value);
    }

    public interface BooleanCallback {
        void onError(Exception e);
        void onSuccess(boolean value);
    }

    /**
     * Raw reply layer used by postRequest; the typed wrappers implement it to parse the reply
     * before calling the caller's callback.
     */
    public interface StringCallback {
        void onError(Exception e);
        void onSuccess(String value);
    }
}
