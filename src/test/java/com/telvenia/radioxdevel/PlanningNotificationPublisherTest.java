/*
 * Fires a programme reminder the way its alarm would: a broadcast PendingIntent to
 * PlanningNotificationPublisher that carries a Notification and its id as extras. The receiver
 * posts the notification under that id. An intent without the notification extra posts nothing.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.telvenia.app906.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Job S13: a programme's reminder, fired by its alarm, is posted by PlanningNotificationPublisher.
@RunWith(RobolectricTestRunner.class)
public class PlanningNotificationPublisherTest {

    private static void fire(Intent reminder) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The request code is the reminder's id, so the two reminders get separate PendingIntents.
        // FLAG_UPDATE_CURRENT puts this intent's extras into a matching one, and FLAG_MUTABLE
        // states the mutability that newer platforms require.
        PendingIntent.getBroadcast(app, reminder.getIntExtra("notification-id", 0), reminder, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).send();
        // The broadcast is delivered on the main looper, so idling it runs onReceive before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firedReminderIsPostedAndOneWithoutItsNotificationIsDropped() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new NotificationCompat.Builder(app, "608")
                .setSmallIcon(R.drawable.ic_music_note_white_24dp).setContentTitle("Harbour Talks").build();
        fire(new Intent(app, PlanningNotificationPublisher.class).putExtra("notification", notification).putExtra("notification-id", 1));
        assertEquals("Harbour Talks", shadowOf(manager).getNotification(1).extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        fire(new Intent(app, PlanningNotificationPublisher.class).putExtra("notification-id", 2));
        assertNull(shadowOf(manager).getNotification(2));
        // A count of one shows that the second broadcast posted nothing under any id, not just
        // under 2.
        assertEquals(1, shadowOf(manager).size());
    }
}
