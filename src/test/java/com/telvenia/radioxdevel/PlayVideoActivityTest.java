/*
 * Opens a video through MainActivity.openVideo, takes the intent it starts from the shadow, and
 * builds PlayVideoActivity from it, as the system would. The first test checks the ExoPlayer setup
 * (URL, play when ready, controller, landscape, full-screen flag). It also checks that tearing the
 * activity down unbinds the player and clears the static instance. The second test closes the stub
 * server first and expects the connection message in a snackbar. It then starts the server again
 * in finally, so later tests and the class's AfterClass close find one running.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.telvenia.app906.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import server.StationServer;

// R16: the full-screen video activity, started through the intent startVideoActivity sends.
public class PlayVideoActivityTest extends StationTestBase {

    // The host opens a video (as the video podcast list does) and the system starts the activity.
    private ActivityController<PlayVideoActivity> start(String url) {
        MainActivity main = launch();
        main.openVideo(url);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // setup takes the activity through create, start and resume and makes it visible, so its
        // player exists when this returns.
        return Robolectric.buildActivity(PlayVideoActivity.class, intent).setup();
    }

    @Test
    public void videoPlaysFullScreenAndIsReleased() {
        ActivityController<PlayVideoActivity> controller = start(server.getBaseUrl() + "/video/live.mp4");
        PlayVideoActivity activity = controller.get();
        PlayerView view = activity.findViewById(R.id.player_view);
        Player player = view.getPlayer();
        assertEquals(server.getBaseUrl() + "/video/live.mp4", player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(player.getPlayWhenReady());
        assertTrue(view.getUseController());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // READY or ENDED shows that the stub server's file actually loaded, not only that the
        // player was configured.
        waitFor(() -> player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_ENDED);

        controller.pause().stop().destroy();
        // Both nulls are read after destroy: the view no longer holds the player, and the static
        // instance is cleared.
        assertNull(view.getPlayer());
        assertNull(PlayVideoActivity.instance);
    }

    // With the server unreachable the player fails to connect (2001) and says so on screen.
    @Test
    public void unreachableVideoShowsConnectionMessage() throws Exception {
        MainActivity main = launch();
        String url = server.getBaseUrl() + "/video/live.mp4";
        // Closed before openVideo, so the player's very first request fails.
        server.close();
        try {
            main.openVideo(url);
            PlayVideoActivity activity = Robolectric.buildActivity(PlayVideoActivity.class,
                    shadowOf(main).getNextStartedActivity()).setup().get();
            waitFor(() -> activity.findViewById(R.id.snackbar_text) != null);
            assertEquals(activity.getString(R.string.cant_play_error_msg) + " " + activity.getString(R.string.splash_dialog_check_connection_msg),
                    ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        } finally {
            // Replaces the static server that StationTestBase's AfterClass closes; without it,
            // that close and the following tests would meet a closed server.
            server = StationServer.start(StationServer.DEFAULT_PORT, new File("../stubs/data"));
        }
    }
}
