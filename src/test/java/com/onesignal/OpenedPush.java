package com.onesignal;

import org.json.JSONObject;

/**
 * Plays the push service: makes an opened notification from a payload with OneSignal's own
 * classes and hands it to the handler that the app registered.
 */
public final class OpenedPush {
    public static void open(String title, String body, JSONObject additionalData) throws Exception {
        JSONObject custom = new JSONObject().put("i", "push-1").put("a", additionalData);
        JSONObject payload = new JSONObject().put("custom", custom.toString()).put("title", title).put("alert", body);
        OSNotificationAction action = new OSNotificationAction(OSNotificationAction.ActionType.Opened, null);
        OneSignal.notificationOpenedHandler.notificationOpened(new OSNotificationOpenedResult(new OSNotification(payload), action));
    }
}
