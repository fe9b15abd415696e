/*
 * Follows a tap on the playback notification. Its content intent starts
 * NotificationPlayerActivity, which either brings the running MainActivity forward or, when it is
 * the root of its task, starts SplashActivity. Either way it finishes itself. tap builds the
 * activity from the captured intent and sets isTaskRoot on its shadow before create, because the
 * start is requested during creation.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// Job S9: tapping the playback notification returns to the app.
public class NotificationPlayerActivityTest extends StationTestBase {

    private static NotificationPlayerActivity tap(Intent intent, boolean taskRoot) {
        ActivityController<NotificationPlayerActivity> controller = Robolectric.buildActivity(NotificationPlayerActivity.class, intent);
        shadowOf(controller.get()).setIsTaskRoot(taskRoot);
        return controller.create().get();
    }

    @Test
    public void tapBringsTheAppBackOrStartsItAnew() throws Exception {
        MainActivity main = launch();
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the content intent only records the activity start; the intent is taken from the
        // application's shadow and replayed into tap twice.
        shadowOf(manager).getNotification(608).contentIntent.send();
        Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NotificationPlayerActivity.class.getName(), tapped.getComponent().getClassName());

        // Not the task root, so the app's screens lie beneath it: MainActivity must be reordered
        // to the front rather than started anew.
        NotificationPlayerActivity behindApp = tap(tapped, false);
        Intent back = shadowOf(behindApp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(behindApp.isFinishing());

        // With the app's screens gone, the tap starts it from its launcher.
        NotificationPlayerActivity alone = tap(tapped, true);
        assertEquals(SplashActivity.class.getName(), shadowOf(alone).getNextStartedActivity().getComponent().getClassName());
        assertTrue(alone.isFinishing());
    }
}
