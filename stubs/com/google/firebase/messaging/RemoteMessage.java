package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase's push message, which no registry here serves. It reads the message from
 * the extras of the Intent that delivered it: "from" is the sender, "collapse_key" the collapse
 * key (the app's package when the message gives none), "notification_body" the body of its
 * notification part, and every other extra is a data field.
 */
public class RemoteMessage {

    private static final String KEY_FROM = "from";
    private static final String KEY_COLLAPSE_KEY = "collapse_key";
    private static final String KEY_NOTIFICATION_BODY = "notification_body";

    private final String from;
    private final String collapseKey;
    private final Notification notification;
    private final Map<String, String> data = new HashMap<>();

    RemoteMessage(String packageName, Bundle extras) {
        Bundle fields = extras != null ? extras : new Bundle();
        from = fields.getString(KEY_FROM);
        collapseKey = fields.getString(KEY_COLLAPSE_KEY, packageName);
        notification = fields.containsKey(KEY_NOTIFICATION_BODY)
                ? new Notification(fields.getString(KEY_NOTIFICATION_BODY)) : null;
        for (String key : fields.keySet()) {
            // Every other extra becomes data here, whereas Firebase also leaves its reserved
            // "google." keys out.
            if (!key.equals(KEY_FROM) && !key.equals(KEY_COLLAPSE_KEY) && !key.equals(KEY_NOTIFICATION_BODY)) {
                data.put(key, String.valueOf(fields.get(key)));
            }
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public String getCollapseKey() {
        return collapseKey;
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
