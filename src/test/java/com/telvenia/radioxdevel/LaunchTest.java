package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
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
        server.close();
        try {
            SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView message = dialog.findViewById(android.R.id.message);
            assertEquals(splash.getString(R.string.splash_dialog_check_connection_msg), message.getText().toString());
            assertNull(org.robolectric.Shadows.shadowOf(splash).peekNextStartedActivity());
        } finally {
            server = StationServer.start(StationServer.DEFAULT_PORT, new File("../stubs/data"));
        }
    }
}
