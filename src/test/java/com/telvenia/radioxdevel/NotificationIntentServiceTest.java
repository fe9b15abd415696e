/*
 * Checks that the playback notification posted under id 608 follows the radio, and drives the
 * radio through that notification's action buttons. Every helper reads the notification again from
 * the shadow NotificationManager, so each check sees the latest repost. press sends a button's
 * PendingIntent, which only records a service start, and then runs that service through
 * runStartedServices. The second test clears MainActivity's static instance and starts
 * NotificationIntentService by hand, to check that a button opens NotificationPlayerActivity when
 * there is no activity.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.un4seen.bass.BASS;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

// Job S9: the playback notification follows the radio, and its buttons reach it through NotificationIntentService.
public class NotificationIntentServiceTest extends StationTestBase {

    private static Notification player() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // getNotification returns null while nothing is posted under this id.
        return shadowOf(manager).getNotification(608);
    }

    private static String title() {
        // String.valueOf turns a missing title into the text "null" instead of throwing, so a
        // comparison with a track title just stays false while waitFor polls.
        return String.valueOf(player().extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static List<String> buttons() {
        List<String> buttons = new ArrayList<>();
        // The titles come back in the order the actions were added, and the test depends on it:
        // ADD, PREV, STOP or PLAY, NEXT, then the volume button at index 4.
        for (Notification.Action action : player().actions) {
            buttons.add(action.title.toString());
        }
        return buttons;
    }

    private static void press(String button) throws Exception {
        // indexOf gives -1 for a label that isn't shown, and then the array access throws, so
        // callers first wait for the label to appear. The send only queues the service intent, and
        // runStartedServices then gives it its start command.
        player().actions[buttons().indexOf(button)].actionIntent.send();
        runStartedServices();
    }

    @Test
    public void notificationShowsTheTrackAndItsButtonsDriveTheRadio() throws Exception {
        MainActivity main = launch();
        waitForPlaying();
        // Reposted when the stream's track arrives and when playback starts.
        waitFor(() -> PlayFragment.currentTrack != null && PlayFragment.currentTrack.title.equals(title()) && buttons().contains("STOP"));
        assertEquals(PlayFragment.currentTrack.artist, player().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Only the first four actions are fixed; the fifth is the volume toggle, whose label
        // changes with the volume.
        assertEquals(List.of("ADD", "PREV", "STOP", "NEXT"), buttons().subList(0, 4));

        press("ADD");
        waitFor(() -> buttons().contains("REMOVE"));
        assertTrue(PlayFragment.currentTrack.isFavorite());

        // The label is read before the press because it names what the press does. After SILENCE
        // the current volume must be 0; after the other label it must be back at lastVolume.
        String volume = buttons().get(4);
        press(volume);
        waitFor(() -> !buttons().get(4).equals(volume));
        assertEquals(volume.equals("SILENCE") ? 0 : (int) MainActivity.lastVolume, (int) MainActivity.currentVolume);

        press("NEXT");
        // NEXT moves from the first channel to the second, Radio Two in the stub data, and the
        // notification's title follows.
        waitFor(() -> title().equals("Radio Two"));
        PlayFragment radio = (PlayFragment) main.getTabFragment(MainActivity.radioTab);
        assertEquals("Radio Two", radio.getCurrentChannel().title);

        // The switch opens a new stream, so the test waits for it to play and for STOP to be
        // offered again before pressing it.
        waitForPlaying();
        waitFor(() -> buttons().contains("STOP"));
        press("STOP");
        waitFor(() -> buttons().contains("PLAY"));
        // After STOP, the current BASS handle reports stopped, not paused.
        assertEquals(BASS.BASS_ACTIVE_STOPPED, BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle()));
    }

    @Test
    public void withoutTheAppAButtonReopensIt() {
        // A new process: no MainActivity yet.
        ReflectionHelpers.setStaticField(MainActivity.class, "instance", null);
        Context app = RuntimeEnvironment.getApplication();
        Robolectric.buildService(NotificationIntentService.class,
                new Intent(app, NotificationIntentService.class).setAction("com.telvenia.app906.play")).create().startCommand(0, 1);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // peekNextStartedActivity above leaves the intent queued, so getNextStartedActivity still
        // finds it here.
        assertEquals(NotificationPlayerActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
