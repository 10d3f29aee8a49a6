package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's RemoteMessage, read from the message bundle: "from" is
 * the sender, "gcm.notification.body" the notification body, every other string extra is data.
 */
public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle != null ? bundle : new Bundle();
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Unlike Firebase, "message_type" and "collapse_key" extras stay in the data.
            if (value instanceof String && !key.equals("from") && !key.startsWith("gcm.") && !key.startsWith("google.")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /** Null when the message carries no notification. */
    public Notification getNotification() {
        String body = bundle.getString("gcm.notification.body");
        return body != null ? new Notification(body) : null;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
