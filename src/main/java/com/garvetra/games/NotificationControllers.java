/*
 * Pairs a notification builder with the manager that posts it, so a caller such as Unzip can
 * change the builder's text and progress and post it again under the same id.
 */
package com.garvetra.games;

import android.app.NotificationManager;

import androidx.core.app.NotificationCompat;

public class NotificationControllers {

    final NotificationManager notificationManager;
    final NotificationCompat.Builder notification;

    public NotificationControllers(NotificationManager notificationManager, NotificationCompat.Builder notification) {
        this.notificationManager = notificationManager;
        this.notification = notification;
    }

}
