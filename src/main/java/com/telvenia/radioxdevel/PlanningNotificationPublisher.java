/*
 * Posts a notification built in advance and carried in the broadcast: the Notification under
 * "notification" and its id under "notification-id", which defaults to 0. Posting again with the
 * same id replaces the earlier notification. A NullPointerException raised while posting is logged
 * and not rethrown.
 */
package com.telvenia.radioxdevel;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

public class PlanningNotificationPublisher extends BroadcastReceiver {

    private final static String TAG = PlanningNotificationPublisher.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            Notification notification = intent.getParcelableExtra("notification");
            int id = intent.getIntExtra("notification-id", 0);
            notificationManager.notify(id, notification);
        } catch (NullPointerException npe) {
            Log.e(TAG, npe.toString());
        }

    }
}
