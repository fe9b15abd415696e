/*
 * Checks the launch path. A normal launch loads the station config and builds four tabs. With the
 * stub server closed, the splash screen shows its check-connection dialog and starts no other
 * activity. The second test closes the shared server field, so it always starts a new stub server
 * in finally, on the default port with the same data folder, so that later tests still have one.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.app906.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import server.StationServer;

public class LaunchTest extends StationTestBase {
    @Test
    public void launcherLoadsConfigAndOpensTabs() {
        MainActivity main = launch();
        TabLayout tabs = main.findViewById(R.id.tbl);
        assertEquals(4, tabs.getTabCount());
    }

    @Test
    public void unreachableServerShowsConnectionMessage() throws Exception {
        // The server is closed before the splash activity is built, so its config request cannot
        // connect.
        server.close();
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // among the dialogs shown (an earlier test's player thread may add its own after the server closes)
            String expected = splash.getString(R.string.splash_dialog_check_connection_msg);
            // Any shown dialog with the expected message counts, not only the latest one.
            waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.findViewById(android.R.id.message) != null
                    && expected.equals(((TextView) dialog.findViewById(android.R.id.message)).getText().toString())));
            // peekNextStartedActivity leaves the queue as it is; null here means the splash screen
            // did not move on.
            assertNull(org.robolectric.Shadows.shadowOf(splash).peekNextStartedActivity());
        } finally {
            server = StationServer.start(StationServer.DEFAULT_PORT, new File("../stubs/data"));
        }
    }
}
