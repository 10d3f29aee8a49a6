/*
 * Handles Firebase Cloud Messaging callbacks: each refreshed registration token is stored in
 * SettingManager under "FCMInstanceID", and incoming messages are written to the debug log, with
 * data payloads also passed to handleDataMessage.
 */
package tek.games.net.jigsawpuzzle.modules;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.util.AppUtility;
import app.util.SettingManager;

public class CustomFirebaseMessagingService extends FirebaseMessagingService {
    private void saveToken(String token) {
        SettingManager sm = SettingManager.getInstance(getApplicationContext());
        sm.putValue("FCMInstanceID", token);
    }

    private void handleDataMessage() {
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        AppUtility.logDebug("CustomFirebaseMessagingService", "From: " + remoteMessage.getFrom());
        // Data and notification parts are checked separately because a message can carry either or
        // both.
        if (remoteMessage.getData().size() > 0) {
            AppUtility.logDebug("CustomFirebaseMessagingService", "Message data payload: " + remoteMessage.getData());
            handleDataMessage();
        }

        if (remoteMessage.getNotification() != null) {
            AppUtility.logDebug("CustomFirebaseMessagingService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        if (remoteMessage.getNotification() != null) {
            AppUtility.logDebug("CustomFirebaseMessagingService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    @Override
    public void onNewToken(String s) {
        // Each refresh overwrites the stored value, so the setting holds the most recent token.
        super.onNewToken(s);
        AppUtility.logInfo("CustomFirebaseMessagingService", "Refreshed token");
        saveToken(s);
    }
}
