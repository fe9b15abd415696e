/*
 * Checks the settings screen opened from the toolbar. The first test checks that its switches
 * write straight to the hosting activity and show the same values after the screen is closed and
 * opened again. The second checks that on TV the remote's select key on the push switch opens the
 * system notification settings. Both tests go through openSettings, which clicks the toolbar
 * button and waits for a resumed SettingsFragment that is not the one passed in, so a reopened
 * screen is always a new instance built from saved state. The TV test clears
 * MainActivity.tvModeCache in finally, so later tests never inherit TV mode.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.StationTestBase;

import org.junit.Test;

public class SettingsFragmentTest extends StationTestBase {
    // Taps the toolbar's settings button and returns the new settings screen's view.
    private static View openSettings(MainActivity main, Fragment previous) {
        main.findViewById(R.id.settings_imagebutton).performClick();
        // Comparing against previous matters on reopening, because the closing fragment can still
        // be the overlay for a moment and its view would show stale switches. Waiting for
        // isResumed means the new fragment's view exists before getView is called.
        waitFor(() -> overlay(main) instanceof SettingsFragment && overlay(main) != previous && overlay(main).isResumed());
        return overlay(main).getView();
    }

    @Test
    public void switchesAreSavedAndReadBackByTheHost() {
        MainActivity main = launch();
        View settings = openSettings(main, null);
        SwitchCompat autoplay = settings.findViewById(R.id.settings_autoplay_switch);
        SwitchCompat meter = settings.findViewById(R.id.settings_meter_switch);
        // Both switches start checked, which is the state before anything has been saved in this
        // test.
        assertTrue(autoplay.isChecked());
        assertTrue(meter.isChecked());

        autoplay.performClick();
        meter.performClick();
        // The click alone must reach the host, with no save step or screen close in between.
        assertFalse(main.isAutoplayEnabled());
        assertFalse(main.isMeterEnabled());

        Fragment first = overlay(main);
        main.findViewById(R.id.back_imagebutton).performClick();
        // The hidden anchor container shows that the first fragment has left, so the next open
        // creates a new one.
        waitFor(() -> main.findViewById(R.id.main_anchor_point).getVisibility() != View.VISIBLE);
        // Passing first makes the wait skip the old instance if it is still attached.
        settings = openSettings(main, first);
        assertFalse(((SwitchCompat) settings.findViewById(R.id.settings_autoplay_switch)).isChecked());
        assertFalse(((SwitchCompat) settings.findViewById(R.id.settings_meter_switch)).isChecked());
    }

    // TV: the remote's select key on the push switch opens the system's notification settings for
    // the app, and the switch keeps showing their state.
    @Test
    public void remoteSelectOnThePushSwitchOpensTheNotificationSettings() {
        try {
            // The TV flag is forced through the cached value that launch's hook sets, not through
            // the system UI mode.
            MainActivity main = launch(() -> MainActivity.tvModeCache = true);
            SwitchCompat push = openSettings(main, null).findViewById(R.id.settings_onesignal_switch);
            // The switch shows the system's notification state, which may arrive after the view is
            // shown, so the test waits for it.
            waitFor(() -> push.isChecked());
            push.requestFocus();
            // Down and up are both dispatched through the activity, so the focused switch receives
            // a whole select press as a remote sends it.
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
            main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
            Intent settings = shadowOf(main).getNextStartedActivity();
            assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
            assertEquals(main.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
            // The press leaves the switch checked because it only opens the system screen; the
            // notification state itself has not changed.
            assertTrue(push.isChecked());
        } finally {
            MainActivity.tvModeCache = null;
        }
    }
}
