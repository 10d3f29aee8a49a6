package com.facebook.login;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import org.json.JSONObject;

import java.util.Collection;
import java.util.Date;
import java.util.UUID;

/**
 * Stand-in for Facebook Login (com.facebook.android:facebook-login). No Facebook account or server
 * is on this device: a login is cancelled, as when the user backs out. Only a test may register an
 * account (setTestAccount); a login then succeeds with a token for it. Results reach the registered
 * callback on the main thread.
 */
public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private static JSONObject testProfile;

    private CallbackManager callbackManager;
    private FacebookCallback<LoginResult> callback;
    private AccessToken currentToken;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    /** For tests only: the Facebook account (a profile with at least "id") a login signs in to. */
    public static void setTestAccount(JSONObject profile) {
        testProfile = profile;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        this.callback = callback;
    }

    public void unregisterCallback(CallbackManager callbackManager) {
        if (this.callbackManager == callbackManager) {
            this.callbackManager = null;
            callback = null;
        }
    }

    /**
     * Results go straight to the callback with no login screen, and permissions are ignored. The
     * real SDK reports through CallbackManager.onActivityResult.
     */
    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        final JSONObject profile = testProfile;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (profile == null) {
                    if (callback != null) {
                        callback.onCancel();
                    }
                    return;
                }
                long sixtyDays = 60L * 24 * 3600 * 1000;
                currentToken = new AccessToken(UUID.randomUUID().toString(), new Date(System.currentTimeMillis() + sixtyDays), profile);
                if (callback != null) {
                    callback.onSuccess(new LoginResult(currentToken));
                }
            }
        });
    }

    public void logOut() {
        currentToken = null;
    }
}
