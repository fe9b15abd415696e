/*
 * Exercises the media browser service the way a car head unit uses it. connectCar creates the
 * service and registers its binder with Robolectric, so MediaBrowserCompat can bind and connect.
 * open subscribes to a media id and waits until at least the requested number of children arrive
 * or an error for that id is reported; results land in the children map and the errors list. Tests
 * walk root, then channels or podcast series, then seasons, then episodes, and drive playback
 * through the service's private mediaSession, read by reflection. Every test calls connectCar,
 * because leaveCar disconnects browser and resets the car mode and current podcast statics.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media.MediaBrowserServiceCompat;

import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.un4seen.bass.BASS;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Job S12: Android Auto browses and plays through the media browser service.
public class MyAndroidAutoMusicServiceTest extends StationTestBase {
    /**
     * Keyed by parent media id; a later load for the same id replaces the earlier list.
     */
    private final Map<String, List<MediaBrowserCompat.MediaItem>> children = new HashMap<>();
    /**
     * Parent ids whose subscription reported an error, in the order reported.
     */
    private final List<String> errors = new ArrayList<>();
    private MyAndroidAutoMusicService service;
    private MediaBrowserCompat browser;

    @After
    public void leaveCar() {
        browser.disconnect();
        MyAndroidAutoMusicService.carUiMode = false;
        RadioTelveniaApplication.currentPodcast = null;
    }

    // The car binds the service and connects its browser to it.
    private void connectCar() {
        // The service is only created; its binder is handed over below rather than bound by the
        // system.
        service = Robolectric.buildService(MyAndroidAutoMusicService.class).create().get();
        ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), MyAndroidAutoMusicService.class);
        // With this mapping, a bind to the component receives the service's own browser binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(component,
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        browser = new MediaBrowserCompat(RuntimeEnvironment.getApplication(), component, new MediaBrowserCompat.ConnectionCallback(), null);
        browser.connect();
        waitFor(browser::isConnected);
    }

    private List<MediaBrowserCompat.MediaItem> open(String id, int atLeast) {
        // Each call adds a new subscription callback that writes into the shared children map and
        // errors list.
        browser.subscribe(id, new MediaBrowserCompat.SubscriptionCallback() {
            @Override
            public void onChildrenLoaded(String parentId, List<MediaBrowserCompat.MediaItem> items) {
                children.put(parentId, items);
            }

            @Override
            public void onError(String parentId) {
                errors.add(parentId);
            }
        });
        // && binds tighter than ||, so the wait ends on enough children or on an error. For
        // example, atLeast 0 with an error for the id returns at once.
        waitFor(() -> children.containsKey(id) && children.get(id).size() >= atLeast || errors.contains(id));
        // null when the id reported an error and no children ever arrived.
        return children.get(id);
    }

    private static List<String> titles(List<MediaBrowserCompat.MediaItem> items) {
        List<String> titles = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : items) {
            // String.valueOf turns a missing title into the text null rather than throwing.
            titles.add(String.valueOf(item.getDescription().getTitle()));
        }
        return titles;
    }

    @Test
    public void carBrowsesChannelsAndPodcastsAndPlaysAnEpisode() throws Exception {
        MainActivity main = launch();
        connectCar();
        List<MediaBrowserCompat.MediaItem> root = open(browser.getRoot(), 2);
        assertEquals(List.of("CHANNELS", "PODCAST"), titles(root));
        // The channels folder lists every channel in config order.
        assertEquals(List.of("Radio One", "Radio Two", "Telvenia TV"), titles(open(root.get(0).getMediaId(), 3)));
        // The podcast folder fills in once the podcast feed has loaded.
        List<MediaBrowserCompat.MediaItem> series = open(root.get(1).getMediaId(), 2);
        assertEquals(List.of("Harbour Talks", "Night Stories", "Studio Extras"), titles(series));
        List<MediaBrowserCompat.MediaItem> seasons = open(series.get(0).getMediaId(), 2);
        assertEquals(List.of("Season 1", "Season 2"), titles(seasons));
        List<MediaBrowserCompat.MediaItem> episodes = open(seasons.get(0).getMediaId(), 2);
        assertEquals(List.of("The lighthouse keepers", "Fishing at dawn"), titles(episodes));
        // Episodes are the playable leaves; the folders above them are only browsable.
        assertTrue(episodes.get(1).isPlayable());

        MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");
        // The media id given is the episode's own, exactly as the car received it while browsing.
        sessionControls(session).onPlayFromMediaId("car", 0, Process.myUid(), episodes.get(1).getMediaId(), null);
        waitForPlaying();
        assertEquals("Fishing at dawn", RadioTelveniaApplication.currentPodcast.title);
        // Playing an episode from the car also puts the app on its radio tab.
        assertEquals(MainActivity.radioTab, main.getCurrentTab());
        // The session metadata carries the episode's media id, so the car can mark what is
        // playing.
        waitFor(() -> episodes.get(1).getMediaId().equals(sessionMetadata(session).getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)));
        // The car's pause and play keys act on the episode.
        sessionControls(session).onPause("car", 0, Process.myUid());
        // The episode is paused in BASS, not stopped as the radio stream is in the main screen
        // test.
        waitFor(() -> BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle()) == BASS.BASS_ACTIVE_PAUSED);
        sessionControls(session).onPlay("car", 0, Process.myUid());
        waitForPlaying();
        // The host tells the car service what the notification shows: title, then artist.
        waitFor(() -> PlayFragment.currentTrack != null && "Fishing at dawn".equals(MyAndroidAutoMusicService.currentTitle));
        assertEquals(PlayFragment.currentTrack.artist, MyAndroidAutoMusicService.currentSubtitle);
    }

    @Test
    public void unknownFolderIsAnErrorAndCarModeSendsTheAppBack() {
        launch();
        connectCar();
        // With atLeast 0, open returns on the error; no children were stored, so it returns null.
        assertEquals(null, open("no_such_folder", 0));
        assertEquals(List.of("no_such_folder"), errors);
        // Started while the car is connected, the app moves itself to the back.
        MainActivity main = launch();
        // A second launch while the car service is connected moves its task to the back.
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    // The car's previous key while no app screen runs (only the notification player was started) is ignored.
    @Test
    public void carPreviousWithoutTheAppIsIgnored() throws Exception {
        MainActivity main = launch();
        connectCar();
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");
        // Clearing the static instance makes the command arrive as though no app screen exists;
        // finally restores it for later code.
        ReflectionHelpers.setStaticField(MainActivity.class, "instance", null);
        try {
            sessionControls(session).onPrevious("car", 0, Process.myUid());
            // The test passes as long as handling the command throws nothing.
            waitFor(() -> true);
        } finally {
            ReflectionHelpers.setStaticField(MainActivity.class, "instance", main);
        }
    }

    // A destroyed service leaves the app's track updates to the services still running.
    @Test
    public void destroyedServiceTakesNoMoreTrackUpdates() {
        launch();
        connectCar();
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mediaSession");
        // The metadata object is kept so it can be compared by identity after the broadcast.
        MediaMetadataCompat shown = sessionMetadata(session);
        service.onDestroy();
        // setAction replaces the action given to the constructor, so only the update-cover action
        // is sent.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent("AndroidAutoNotifyIntentFilter").setAction("AndroidAutoIntentActionUpdateCover"));
        waitFor(() -> true);
        // The same object shows that the destroyed service no longer takes the update.
        assertSame(shown, sessionMetadata(session));
    }
}
