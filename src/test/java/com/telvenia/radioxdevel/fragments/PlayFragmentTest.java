/*
 * Drives the radio tab's PlayFragment through MainActivity against the stub server. It covers live
 * channels and their now-playing data, play and stop through PlayService, channel switching,
 * podcast episodes, the video channel, volume, reconnects and errors. Statics that outlive a test
 * (current track, cover, episode list, player flags) are reset after each test; the base class
 * empties the feed caches before it. Checks mostly read the screen, or BASS's state for the
 * current channel handle, which changes whenever a new stream opens. Expected songs come from the
 * same stub playlists and song-info endpoint that the app uses.
 */
package com.telvenia.radioxdevel.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.StationTestBase;
import com.un4seen.bass.BASS;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.fragments.PodcastDetailsFragment;
import model.FavoritePodcast;
import model.Podcast;
import model.PodcastCategory;
import server.StationServer;

// The radio tab's jobs (R1-R15), run from the launcher against the station server replacement.
public class PlayFragmentTest extends StationTestBase {

    // A new app process starts with no episode, track or video on screen.
    @After
    public void clearPlayerState() {
        // These statics live on between tests in the shared JVM; without the reset, a later test
        // could see this test's episode, track or video state before its own arrives.
        RadioTelveniaApplication.currentPodcast = null;
        PodcastDetailsFragment.episodes = null;
        PodcastDetailsFragment.currentEpisode = 0;
        PlayFragment.currentTrack = null;
        PlayFragment.currentCover = null;
        PlayFragment.serviceRunning = false;
        PlayFragment.isBuffering = false;
        MainActivity.videoVisible = false;
    }

    private static PlayFragment radio(MainActivity main) {
        return (PlayFragment) main.getTabFragment(MainActivity.radioTab);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Bitmap logo(PlayFragment fragment) {
        // The logo view must hold a BitmapDrawable; any other drawable fails the cast.
        return ((BitmapDrawable) fragment.radioLogoView.getDrawable()).getBitmap();
    }

    private static int state() {
        // Asks BASS about whichever handle is current at the moment of the call, so a value read
        // before a switch refers to the old stream.
        return BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle());
    }

    private static String get(String url) throws Exception {
        // A plain blocking GET from the test thread, read whole as UTF-8, used to fetch the same
        // data the app fetches.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static JSONObject songInfo(String artist, String title) throws Exception {
        // Both parts are URL-encoded, so names with spaces or ampersands arrive intact; "Elio
        // Brandt", for example, is sent as Elio+Brandt.
        return new JSONObject(get(server.getBaseUrl() + "/songinfo?artist=" + URLEncoder.encode(artist, "UTF-8")
                + "&title=" + URLEncoder.encode(title, "UTF-8")));
    }

    // R1: the live screen shows the default channel's logo, show and station names and a background.
    @Test
    public void liveScreenShowsDefaultChannel() {
        MainActivity main = launch();
        PlayFragment fragment = radio(main);
        PodcastCategory channel = RadioTelveniaApplication.getAppState().getDefaultChannel();
        assertEquals(MainActivity.radioTab, main.getCurrentTab());
        // The same picture; PlayFragment's static default cover may still hold an earlier launch's copy of it.
        assertTrue(channel.getLogoBitmap().sameAs(logo(fragment)));
        assertEquals("Radio One", text(fragment.getView(), R.id.play_artist_text_view));
        assertEquals("Radio Telvenia One", text(fragment.getView(), R.id.play_title_text_view));
        // The title bar shows the same channel name as the artist line.
        assertEquals("Radio One", text(main.getWindow().getDecorView(), R.id.main_textview_title));
        assertNotNull(((ImageView) fragment.getView().findViewById(R.id.logo_bg)).getDrawable());
    }

    // R2: play and stop from the screen and the play bar; PlayService holds the foreground while playing.
    @Test
    public void playPauseRunsPlayServiceInForeground() {
        MainActivity main = launch();
        PlayFragment fragment = radio(main);
        // Autoplay starts playback at launch, so a PlayService start is queued; the test builds
        // the service by hand to keep it for the foreground checks.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Service service = Robolectric.buildService(PlayFragment.PlayService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1).get();
        // the stream's open has run to its end (the playing state shown)
        waitFor(() -> state() == BASS.BASS_ACTIVE_PLAYING && !PlayFragment.isBuffering);
        assertEquals(608, shadowOf(service).getLastForegroundNotificationId());

        fragment.getView().findViewById(R.id.play_play_pause_button).performClick();
        // The stop must both stop the BASS channel and take the service out of the foreground.
        waitFor(() -> state() == BASS.BASS_ACTIVE_STOPPED && shadowOf(service).isForegroundStopped());

        // The play bar's button starts playback again; waitForPlaying runs the service that this
        // start asks for.
        main.findViewById(R.id.playbar_play_pause_button).performClick();
        waitForPlaying();
    }

    // A PlayService the system destroyed after a stop stays out of the foreground when playback starts
    // again (the new service takes it).
    @Test
    public void destroyedPlayServiceStaysOutOfForeground() {
        MainActivity main = launch();
        PlayFragment fragment = radio(main);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        ServiceController<PlayFragment.PlayService> controller = Robolectric.buildService(PlayFragment.PlayService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        Service service = controller.get();
        waitFor(() -> state() == BASS.BASS_ACTIVE_PLAYING && !PlayFragment.isBuffering);
        fragment.getView().findViewById(R.id.play_play_pause_button).performClick();
        waitFor(() -> state() == BASS.BASS_ACTIVE_STOPPED && shadowOf(service).isForegroundStopped());
        // Destroying the first service stands for the system reclaiming it after the stop. Its
        // shadow keeps the foreground state for the final check.
        controller.destroy();

        AtomicBoolean foregroundAsked = new AtomicBoolean();
        // The receiver only records that the start-foreground broadcast was sent.
        BroadcastReceiver listener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                foregroundAsked.set(true);
            }
        };
        LocalBroadcastManager.getInstance(main).registerReceiver(listener, new IntentFilter("com.telvenia.app906.startforeground"));
        fragment.getView().findViewById(R.id.play_play_pause_button).performClick();
        // waitWithServices runs the new PlayService that the second tap starts, until the
        // broadcast arrives. The destroyed service must not have gone back into the foreground.
        waitWithServices(foregroundAsked::get);
        LocalBroadcastManager.getInstance(main).unregisterReceiver(listener);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    // R3: with autoplay off the app starts stopped; a channel changed while playing in the background
    // (a headset's next) starts when the paused app's player is rebuilt.
    @Test
    public void autoplayFollowsSettingAndResume() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.sp_key_settings_autoplay), false).commit();
        MainActivity main = launch();
        // A second of looper time lets any delayed autoplay run, so the checks below would see it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(!PlayFragment.isBuffering);
        // An empty queue shows that no PlayService start was requested at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertEquals(BASS.BASS_ACTIVE_STOPPED, state());

        radio(main).getView().findViewById(R.id.play_play_pause_button).performClick();
        waitForPlaying();
        // Radio One's handle is kept to detect the switch, because the next channel opens a new
        // handle.
        int radioOne = PlayFragment.getChannelHandle();
        // Pausing the activity puts the app in the background before the media session's next
        // arrives, as with a headset button.
        mainController.pause();
        // onNext goes to the session's callback stub with the app's own package and uid, standing
        // in for a controller.
        sessionControls(MainActivity.mediaSession).onNext(main.getPackageName(), 0, android.os.Process.myUid());
        // Services run on every turn because the switch may start PlayService. The switch is done
        // when a different handle plays.
        waitWithServices(() -> PlayFragment.getChannelHandle() != radioOne && state() == BASS.BASS_ACTIVE_PLAYING);
        assertEquals("Radio Two", radio(main).currentChannel.name);
    }

    // The song on the radio screen: "artist - title".
    private static String shownSong(PlayFragment fragment) {
        // An artist "Elio Brandt" and a title "Slow Summer" give "Elio Brandt - Slow Summer", the
        // same form as a playlist line.
        return text(fragment.getView(), R.id.play_artist_text_view) + " - " + text(fragment.getView(), R.id.play_title_text_view);
    }

    // The song info of each line of a live channel's playlist.
    private static Map<String, JSONObject> playlist(String channel) throws Exception {
        Map<String, JSONObject> songs = new HashMap<>();
        // Each line is split on " - " into artist and title, so every stub line needs that
        // separator. The key stays the whole line, to match shownSong.
        for (String line : Files.readAllLines(Paths.get("../stubs/data/live/" + channel + ".txt"))) {
            songs.put(line, songInfo(line.split(" - ")[0], line.split(" - ")[1]));
        }
        return songs;
    }

    // On screen: a song of the playlist, with its album from the song info and its cover (if it has one)
    // flipped onto the logo. (The checks read the screen: earlier tests' players still write the shared track.)
    private static boolean showsSongOf(PlayFragment fragment, Map<String, JSONObject> playlist) {
        // Null when the screen shows something outside the playlist, such as the station names
        // before any track arrives.
        JSONObject info = playlist.get(shownSong(fragment));
        // The expected album line is empty when the song info has no album, otherwise "(year)
        // album"; year 1999 with album Blue gives "(1999) Blue". A cover is required only when the
        // song info names a coverUrl, and is judged by the logo's tag holding a Bitmap.
        return info != null && text(fragment.getView(), R.id.play_album_text_view).equals(info.optString("album").isEmpty()
                ? "" : "(" + info.optString("year") + ") " + info.optString("album"))
                && (info.optString("coverUrl").isEmpty() || fragment.radioLogoView.getTag() instanceof Bitmap);
    }

    // R4: the stream's ICY StreamTitle gives artist and title, the server's song info the album and cover.
    @Test
    public void streamTitleGivesNowPlayingAndCover() throws Exception {
        Map<String, JSONObject> radioTwo = playlist("radio2");
        MainActivity main = launch();
        waitForPlaying();
        // This test's titles are read on Radio Two, which next reaches from Radio One.
        radio(main).getView().findViewById(R.id.play_next_button).performClick();
        PlayFragment fragment = radio(main);
        waitWithServices(() -> "Radio Two".equals(fragment.currentChannel.name) && showsSongOf(fragment, radioTwo)
                && fragment.radioLogoView.getTag() instanceof Bitmap);
        assertEquals(text(fragment.getView(), R.id.play_artist_text_view),
                text(main.getWindow().getDecorView(), R.id.playbar_artist_text_view));
        // assertSame: the tag and the shown bitmap must be the same object, so the flip ended on
        // the cover itself.
        assertSame(fragment.radioLogoView.getTag(), logo(fragment));
    }

    // R5: the channel's metadata provider gives the song on air; its cover comes from the song info.
    @Test
    public void providerFeedGivesNowPlaying() throws Exception {
        Map<String, JSONObject> radioOne = playlist("radio1");
        MainActivity main = launch();
        PlayFragment fragment = radio(main);
        waitWithServices(() -> radioOne.containsKey(shownSong(fragment)) && fragment.radioLogoView.getTag() instanceof Bitmap);
        assertSame(fragment.radioLogoView.getTag(), logo(fragment));
    }

    // R6: a new cover flips onto the logo; while playing, the logo flips to the station logo and back.
    @Test
    public void logoFlipsToCoverAndRotates() {
        MainActivity main = launch();
        PlayFragment fragment = radio(main);
        // Here the cover must be both the tag and the shown image, meaning the cover flip has
        // finished.
        waitWithServices(() -> fragment.radioLogoView.getTag() instanceof Bitmap && logo(fragment) == fragment.radioLogoView.getTag());
        // The rotation loop waits 20 s after the stream opens.
        waitFor(() -> logo(fragment) == PlayFragment.defaultCover, 60000);
        // The rotation then turns back from the station logo to the cover bitmap, which completes
        // one cycle.
        waitFor(() -> logo(fragment) != PlayFragment.defaultCover && fragment.radioLogoView.getTag() instanceof Bitmap);
    }

    // R7: the heart adds the song to the favourites (and a second tap takes it out); the snackbar's action
    // opens them.
    @Test
    public void heartAddsSongToFavourites() {
        MainActivity main = launch();
        PlayFragment fragment = radio(main);
        // Waits only until a track exists; the heart acts on whichever track is current at that
        // point.
        waitWithServices(() -> PlayFragment.currentTrack != null);
        // Kept so the checks follow this song even if a newer track replaces currentTrack in the
        // meantime.
        FavoritePodcast song = PlayFragment.currentTrack;
        fragment.heartButton.performClick();
        assertTrue(song.isFavorite());
        // getCreatedFromResId tells which drawable resource the heart now shows: filled after
        // adding, outline after removing.
        assertEquals(R.drawable.ic_ms_heart_filled, shadowOf(fragment.heartButton.getDrawable()).getCreatedFromResId());
        fragment.heartButton.performClick();
        assertTrue(!song.isFavorite());
        assertEquals(R.drawable.ic_ms_heart, shadowOf(fragment.heartButton.getDrawable()).getCreatedFromResId());
        // The third tap makes the song a favourite again, and the snackbar checked below must
        // carry the added message.
        fragment.heartButton.performClick();

        View snackbar = main.getWindow().getDecorView();
        waitFor(() -> snackbar.findViewById(R.id.snackbar_text) != null);
        assertEquals(main.getString(R.string.added_favorites_snack_msg), text(snackbar, R.id.snackbar_text));
        snackbar.findViewById(R.id.snackbar_action).performClick();
        waitFor(() -> main.getCurrentTab() == MainActivity.USER_INDEX);
        com.google.android.material.tabs.TabLayout pages = main.getTabFragment(MainActivity.USER_INDEX).getView()
                .findViewById(R.id.user_tab_layout);
        // The snackbar's action must leave the user tab on its second page, index 1.
        assertEquals(1, pages.getSelectedTabPosition());
    }

    // R8: a shareable song is shared as a short link that leads to the station's share page for it.
    @Test
    public void songIsSharedThroughShortLink() throws Exception {
        MainActivity main = launch();
        waitForPlaying();
        radio(main).getView().findViewById(R.id.play_next_button).performClick();
        PlayFragment fragment = radio(main);
        // Waits for a shareable track on Radio Two, since the share checked here is for such a
        // song.
        waitWithServices(() -> PlayFragment.currentTrack != null && PlayFragment.currentTrack.shareable
                && "Radio Two".equals(fragment.currentChannel.name));
        String artist = PlayFragment.currentTrack.artist;
        fragment.getView().findViewById(R.id.play_share_button).performClick();
        // The share button starts a chooser; the send intent is carried inside it as EXTRA_INTENT.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        android.content.Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        String shortUrl = send.getStringExtra(android.content.Intent.EXTRA_TEXT);
        assertTrue(shortUrl, shortUrl.startsWith(server.getBaseUrl() + "/s/"));
        java.net.HttpURLConnection link = (java.net.HttpURLConnection) new URL(shortUrl).openConnection();
        // Redirects aren't followed, so the Location header shows where the short link leads
        // instead of the page being fetched.
        link.setInstanceFollowRedirects(false);
        android.net.Uri page = android.net.Uri.parse(link.getHeaderField("Location"));
        // The query is cleared to compare the page's address alone; the artist is then read from
        // that query.
        assertEquals(server.getBaseUrl() + "/pages/share.html", page.buildUpon().clearQuery().build().toString());
        assertEquals(artist, page.getQueryParameter("artist"));
    }

    // R9: prev / next step through the channels; the picker plays the chosen one.
    @Test
    public void channelButtonsAndPickerSwitchChannel() {
        MainActivity main = launch();
        waitForPlaying();
        int radioOne = PlayFragment.getChannelHandle();
        radio(main).getView().findViewById(R.id.play_next_button).performClick();
        // The switch counts as done once a different handle plays.
        waitWithServices(() -> PlayFragment.getChannelHandle() != radioOne && state() == BASS.BASS_ACTIVE_PLAYING);
        assertEquals("Radio Two", text(main.getWindow().getDecorView(), R.id.main_textview_title));

        int radioTwo = PlayFragment.getChannelHandle();
        radio(main).getView().findViewById(R.id.play_channels_cardview).performClick();
        // The channel card opens an AlertDialog whose list is the picker, taken from Robolectric's
        // record of shown dialogs.
        android.app.Dialog picker = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        android.widget.ListView channels = ((androidx.appcompat.app.AlertDialog) picker).getListView();
        assertEquals(3, channels.getCount());
        assertEquals("Radio One", channels.getItemAtPosition(0));
        // Picking position 0 goes back from Radio Two to Radio One.
        shadowOf(channels).performItemClick(0);
        waitWithServices(() -> PlayFragment.getChannelHandle() != radioTwo && state() == BASS.BASS_ACTIVE_PLAYING);
        assertEquals("Radio One", radio(main).currentChannel.name);
    }

    private ArrayList<Podcast> harbourTalks() throws Exception {
        // parseSeries gives a map by show, then by season; this takes the stub feed's Season 1
        // episodes of Harbour Talks.
        return Podcast.parseSeries(new JSONObject(get(server.getBaseUrl() + "/feeds/podcasts.json")))
                .get("Harbour Talks").get("Season 1");
    }

    // The episode's details screen, as the podcast lists open it, and its play tap.
    private static void playFromDetails(MainActivity main, ArrayList<Podcast> episodes, int index) {
        // The details screen gets the whole list and an index, so next and previous move within
        // that list.
        main.showFragment(PodcastDetailsFragment.createForEpisodes(episodes, index));
        waitFor(() -> main.findViewById(R.id.podcast_details_cover_imageview) != null);
        // A tap on the cover is the details screen's play action.
        main.findViewById(R.id.podcast_details_cover_imageview).performClick();
        waitWithServices(() -> episodes.get(index).equals(RadioTelveniaApplication.currentPodcast) && state() == BASS.BASS_ACTIVE_PLAYING);
    }

    // R10: an episode played from its details screen plays in the radio tab with its own controls:
    // progress, seek, pause and resume in place, next, the episode list and back to live.
    @Test
    public void episodePlaysWithPodcastControls() throws Exception {
        MainActivity main = launch();
        waitForPlaying();
        ArrayList<Podcast> episodes = harbourTalks();
        playFromDetails(main, episodes, 0);
        PlayFragment fragment = radio(main);
        View panel = fragment.getView();
        assertEquals(MainActivity.radioTab, main.getCurrentTab());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.play_podcast_bottom_layout).getVisibility());
        assertEquals("Harbour Talks", text(main.getWindow().getDecorView(), R.id.main_textview_title));
        android.widget.SeekBar seekBar = panel.findViewById(R.id.play_podcast_slider_seek_bar);
        // The stub episode lasts six seconds, so the bar's maximum is 6 and the length reads
        // 00:06.
        waitFor(() -> seekBar.getMax() == 6 && "00:06".equals(text(panel, R.id.play_podcast_timer_length))
                && "The lighthouse keepers".equals(text(panel, R.id.play_title_text_view)));

        // The listener's start and stop calls bracket the change, as a drag would; the checks
        // below show the seek has happened by the time stop returns.
        android.widget.SeekBar.OnSeekBarChangeListener seek = shadowOf(seekBar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(seekBar);
        seekBar.setProgress(4);
        seek.onStopTrackingTouch(seekBar);
        int handle = PlayFragment.getChannelHandle();
        // The byte position converted to seconds must be at least the 4 s the bar was set to.
        assertTrue(BASS.BASS_ChannelBytes2Seconds(handle, BASS.BASS_ChannelGetPosition(handle, BASS.BASS_POS_BYTE)) >= 4);
        assertEquals("00:04", text(panel, R.id.play_podcast_timer_pos));

        panel.findViewById(R.id.play_podcast_play_pause_button).performClick();
        // A podcast pauses rather than stops, which is what lets it resume in place.
        assertEquals(BASS.BASS_ACTIVE_PAUSED, state());
        panel.findViewById(R.id.play_podcast_play_pause_button).performClick();
        waitForPlaying();
        // The same handle and a position still past 4 s show that the resume didn't reopen the
        // stream.
        assertEquals(handle, PlayFragment.getChannelHandle());
        assertTrue(BASS.BASS_ChannelBytes2Seconds(handle, BASS.BASS_ChannelGetPosition(handle, BASS.BASS_POS_BYTE)) >= 4);

        panel.findViewById(R.id.play_podcast_next_button).performClick();
        waitWithServices(() -> episodes.get(1).equals(RadioTelveniaApplication.currentPodcast) && state() == BASS.BASS_ACTIVE_PLAYING);
        // currentEpisode is compared as an Integer, hence the boxed expected value.
        assertEquals(Integer.valueOf(1), PodcastDetailsFragment.currentEpisode);

        fragment.getView().findViewById(R.id.play_podcast_list_button).performClick();
        waitFor(() -> main.getCurrentTab() != MainActivity.radioTab);
        // The episode list opens in the podcast tab when that is the tab shown, otherwise inside
        // the menu tab, and the anchor follows that choice.
        int anchor = main.getCurrentTab() == MainActivity.PODCAST_INDEX ? R.id.podcast_wrapper_anchor : R.id.menu_wrapper_anchor;
        waitFor(() -> tabScreen(main, main.getCurrentTab(), anchor)
                instanceof app.fragments.PodcastListFragment);

        main.selectTab(MainActivity.radioTab);
        // Back to live drops the current podcast and plays Radio One, the channel that was live
        // before the episode.
        fragment.getView().findViewById(R.id.play_podcast_back_to_live_cardview).performClick();
        waitWithServices(() -> RadioTelveniaApplication.currentPodcast == null && state() == BASS.BASS_ACTIVE_PLAYING);
        assertEquals("Radio One", fragment.currentChannel.name);
    }

    // An episode with no show name plays under the podcast label.
    @Test
    public void episodeWithoutShowNamePlays() throws Exception {
        MainActivity main = launch();
        waitForPlaying();
        ArrayList<Podcast> episodes = harbourTalks();
        // Only the parsed copy loses its show name; the feed on the server stays as it is.
        episodes.get(0).showName = null;
        playFromDetails(main, episodes, 0);
        waitFor(() -> PlayFragment.currentTrack != null && "The lighthouse keepers".equals(PlayFragment.currentTrack.title));
        // Without a show name, the track's artist falls back to the podcast label string.
        assertEquals(main.getString(R.string.podcast), PlayFragment.currentTrack.artist);
    }

    // R11: a tap on the logo opens the song's details.
    @Test
    public void logoTapOpensSongInfo() {
        MainActivity main = launch();
        PlayFragment fragment = radio(main);
        waitWithServices(() -> PlayFragment.currentTrack != null);
        fragment.radioLogoView.performClick();
        waitFor(() -> overlay(main)
                instanceof app.fragments.SongDetailsFragment);
    }

    // R12: the channel's news run as a ticker; a tap opens the news in the menu tab.
    @Test
    public void newsTickerOpensNews() throws Exception {
        MainActivity main = launch();
        PlayFragment fragment = radio(main);
        // The first news title, read from the same feed the app loads.
        String first = new JSONObject(get(server.getBaseUrl() + "/feeds/news.json")).getJSONArray("items")
                .getJSONObject(0).getString("title");
        // The ticker joins the titles with "  ||  ", so the first title is followed by it: two
        // titles A and B read "A  ||  B".
        waitFor(() -> text(fragment.getView(), R.id.play_audio_news_scroll_textview).contains(first + "  ||  "));
        fragment.getView().findViewById(R.id.play_audio_news_scroll_layout).performClick();
        waitFor(() -> main.getCurrentTab() == MainActivity.MENU_INDEX
                && tabScreen(main, MainActivity.MENU_INDEX, R.id.menu_wrapper_anchor) instanceof app.fragments.NewsCategoryFragment);
    }

    // The ticker tapped while the menu tab shows a screen past its root: the news open over it.
    @Test
    public void newsTickerOpensNewsOverAnOpenMenuScreen() {
        MainActivity main = launch();
        tapTab(main, MainActivity.menuTab);
        waitFor(() -> tabScreen(main, MainActivity.menuTab, R.id.menu_wrapper_anchor) instanceof app.fragments.MenuFragment);
        // The last songs card opens a screen past the menu tab's root, which the ticker must then
        // cover with the news.
        tabScreen(main, MainActivity.menuTab, R.id.menu_wrapper_anchor).getView().findViewById(R.id.menu_last_songs_card_view).performClick();
        waitFor(() -> tabScreen(main, MainActivity.menuTab, R.id.menu_wrapper_anchor) instanceof app.fragments.LastSongsFragment);
        tapTab(main, MainActivity.radioTab);
        radio(main).getView().findViewById(R.id.play_audio_news_scroll_layout).performClick();
        // No condition marks the news opening, so the looper just runs for a second before the
        // checks.
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(MainActivity.menuTab, main.getCurrentTab());
        assertTrue(tabScreen(main, MainActivity.menuTab, R.id.menu_wrapper_anchor) instanceof app.fragments.NewsCategoryFragment);
    }

    // R13: the video channel plays in an ExoPlayer with today's programme; fullscreen and back; share.
    @Test
    public void videoChannelWithProgrammeAndFullscreen() throws Exception {
        MainActivity main = launch();
        waitForPlaying();
        PlayFragment fragment = radio(main);
        // prev from Radio One reaches the video channel, which leaves BASS stopped and shows the
        // ExoPlayer view.
        fragment.getView().findViewById(R.id.play_prev_button).performClick();
        // The view is checked for null before the lookup, because the wait can poll before the
        // view exists.
        waitFor(() -> PlayFragment.isPlayerVisible() && fragment.getView() != null
                && ((PlayerView) fragment.getView().findViewById(R.id.player_view)).getPlayer() != null);
        View screen = fragment.getView();
        Player player = ((PlayerView) screen.findViewById(R.id.player_view)).getPlayer();
        assertEquals(server.getBaseUrl() + "/video/live.mp4", player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(player.getPlayWhenReady());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play_video_layout).getVisibility());
        assertEquals(BASS.BASS_ACTIVE_STOPPED, state());

        waitFor(() -> screen.findViewById(R.id.play_video_title_layout).getVisibility() == View.VISIBLE);
        String programme = text(screen, R.id.play_video_title);
        // The shown title must appear as a title value in the planning feed, with the feed's own
        // spacing around the colon.
        assertTrue(programme, get(server.getBaseUrl() + "/feeds/planning.json").contains("\"title\": \"" + programme + "\""));
        screen.findViewById(R.id.play_video_title_layout).performClick();
        waitFor(() -> overlay(main)
                instanceof app.fragments.PlanningDetailsFragment);
        // The back key closes the planning details and shows the pager again.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> main.findViewById(R.id.pager).getVisibility() == View.VISIBLE);

        screen.findViewById(R.id.play_video_fullscreen_button).performClick();
        waitFor(() -> main.findViewById(R.id.fullscreen_layout).getVisibility() == View.VISIBLE);
        // The same player moves into the full-screen view, not a second player, and back again on
        // back.
        assertSame(player, ((PlayerView) main.findViewById(R.id.player_view_fullscreen)).getPlayer());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, main.findViewById(R.id.fullscreen_layout).getVisibility());
        assertSame(player, ((PlayerView) screen.findViewById(R.id.player_view)).getPlayer());

        screen.findViewById(R.id.play_video_share_button).performClick();
        android.content.Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        // The expected text is share_msg_4, a space, the channel's name, a newline, then the share
        // page's address.
        assertEquals(main.getString(R.string.share_msg_4) + " Telvenia TV\n" + server.getBaseUrl() + "/pages/share.html",
                send.getStringExtra(android.content.Intent.EXTRA_TEXT));
    }

    // The video channel's screen (R13), its programme title shown.
    private static View videoScreen(MainActivity main) {
        PlayFragment fragment = radio(main);
        fragment.getView().findViewById(R.id.play_prev_button).performClick();
        // Waits for the programme title, which appears only once the planning has loaded.
        waitFor(() -> PlayFragment.isPlayerVisible() && fragment.getView() != null
                && fragment.getView().findViewById(R.id.play_video_title_layout).getVisibility() == View.VISIBLE);
        return fragment.getView();
    }

    // A planning with no entry for today has no programme on air: its title tap opens nothing.
    @Test
    public void planningWithoutTodayHasNoProgramme() {
        MainActivity main = launch();
        waitForPlaying();
        View screen = videoScreen(main);
        // planningByDay is private and read by reflection. The map is the fragment's own, so
        // removing today's key takes effect at once.
        Map<String, ?> planning = ReflectionHelpers.getField(radio(main), "planningByDay");
        planning.remove(PlayFragment.getTodayKey());
        screen.findViewById(R.id.play_video_title_layout).performClick();
        // An always-true condition still idles the looper for one 20 ms turn, which lets the tap's
        // work run before the check.
        waitFor(() -> true);
        assertNull(overlay(main));
    }

    // The programme refresh of the video channel ends quietly once its activity is gone.
    @Test
    public void programmeRefreshEndsWithTheActivity() {
        List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Errors from any thread are collected; the old handler is restored in finally so later
        // tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> errors.add(error));
        try {
            // the radio left stopped, so the video channel is all that runs
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.sp_key_settings_autoplay), false).commit();
            MainActivity main = launch();
            videoScreen(main);
            PlayFragment fragment = radio(main);
            // The activity goes through its full teardown while the programme refresh may be
            // running or pending.
            mainController.pause().stop().destroy();
            // tryLock succeeds, on the test thread, once no refresh holds refreshLock; the refresh
            // is given up to 20 s.
            waitFor(() -> fragment.refreshLock.tryLock(), 20000);
            // An empty list means no thread ended with an uncaught error on the way.
            assertEquals(List.of(), errors);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    // Exit (OK) while the radio plays: the screen's pending updates end quietly.
    // Opened again, the new screen plays through the PlayService that still runs.
    @Test
    public void radioPlaysAgainAfterExitAndReopen() {
        launch();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        ServiceController<PlayFragment.PlayService> service = Robolectric.buildService(PlayFragment.PlayService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> state() == BASS.BASS_ACTIVE_PLAYING && !PlayFragment.isBuffering);
        // One more idle lets the playing state's posts run before the teardown.
        shadowOf(Looper.getMainLooper()).idle();
        mainController.pause().stop().destroy();
        // Four seconds of looper turns let whatever the destroyed screen had scheduled come due
        // and run.
        long end = System.currentTimeMillis() + 4000;
        waitFor(() -> System.currentTimeMillis() > end);

        PlayFragment fragment = radio(launch());
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        // The same controller takes the new intent as start id 2, as the system delivers a new
        // start to a service that still runs.
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        waitFor(() -> state() == BASS.BASS_ACTIVE_PLAYING && !PlayFragment.isBuffering);
        shadowOf(Looper.getMainLooper()).idle();
        // The running service must now refer to the new fragment, not the destroyed one.
        assertSame(fragment, service.get().playFragment);
    }

    // R14: the volume button opens a bar that sets the music volume and hides itself; the video
    // channel's volume button mutes and restores.
    @Test
    public void volumeBarAndMute() {
        MainActivity main = launch();
        PlayFragment fragment = radio(main);
        View bar = fragment.getView().findViewById(R.id.play_volume_seek_bar);
        fragment.getView().findViewById(R.id.play_volume_button).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        ((android.widget.SeekBar) bar).setProgress(5);
        assertEquals(5, MainActivity.audioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
        // The bar hides itself after a delay, and waitFor's idling lets that delayed post run.
        waitFor(() -> bar.getVisibility() == View.INVISIBLE);

        waitForPlaying();
        fragment.getView().findViewById(R.id.play_prev_button).performClick();
        waitFor(() -> PlayFragment.isPlayerVisible());
        View mute = fragment.getView().findViewById(R.id.play_video_volume_button);
        // The first tap mutes to 0 and shows the zero-volume icon; the second restores the 5 set
        // above.
        mute.performClick();
        assertEquals(0, MainActivity.audioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
        assertEquals(R.drawable.ic_volume_0_24dp, shadowOf(((ImageView) mute).getDrawable()).getCreatedFromResId());
        mute.performClick();
        assertEquals(5, MainActivity.audioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
    }

    // R15: when the live stream drops, the player reconnects once the server is back.
    @Test
    public void droppedStreamReconnects() throws Exception {
        MainActivity main = launch();
        waitForPlaying();
        int dropped = PlayFragment.getChannelHandle();
        // Restarting the server drops the open connection, and the app must open a new handle on
        // the same channel.
        server.close();
        server = StationServer.start(StationServer.DEFAULT_PORT, new File("../stubs/data"));
        waitWithServices(() -> PlayFragment.getChannelHandle() != dropped && state() == BASS.BASS_ACTIVE_PLAYING);
        assertEquals("Radio One", radio(main).currentChannel.name);
    }

    // StreamTitle forms: "Artist~Title~Album" gives artist and title; a title with no separator leaves
    // the show and station names (the live/forms stream alternates the two, a line per 2 s loop).
    @Test
    public void streamTitleForms() {
        MainActivity main = launch();
        waitForPlaying();
        // Index 1 is Radio Two; pointing it at the forms stream before the switch makes the next
        // press open that stream.
        RadioTelveniaApplication.getAppState().getChannels().get(1).url = server.getBaseUrl() + "/live/forms";
        radio(main).getView().findViewById(R.id.play_next_button).performClick();
        PlayFragment fragment = radio(main);
        // First the "Artist~Title~Album" form, split on "~" into artist and title.
        waitWithServices(() -> "Elio Brandt".equals(text(fragment.getView(), R.id.play_artist_text_view))
                && "Slow Summer".equals(text(fragment.getView(), R.id.play_title_text_view)));
        // Then the title without a separator: the screen falls back to Radio Two's show and
        // station names.
        waitFor(() -> "Radio Two".equals(text(fragment.getView(), R.id.play_artist_text_view))
                && "Radio Telvenia Two".equals(text(fragment.getView(), R.id.play_title_text_view)));
    }

    // Channel lists wrap at both ends: prev / next over all channels, and the audio-only skip the
    // notification and media session use.
    @Test
    public void channelListsWrapAround() {
        MainActivity main = launch();
        waitForPlaying();
        PlayFragment fragment = radio(main);
        fragment.getView().findViewById(R.id.play_prev_button).performClick();
        // prev from Radio One wraps to the video channel, where currentChannel is null.
        waitFor(() -> PlayFragment.isPlayerVisible() && fragment.currentChannel == null);
        // Each press waits until the previous switch has finished.
        waitFor(() -> !fragment.switchingChannel);
        // next from the video channel wraps back to Radio One.
        fragment.getView().findViewById(R.id.play_next_button).performClick();
        waitFor(() -> fragment.currentChannel != null && "Radio One".equals(fragment.currentChannel.name)
                && !PlayFragment.isPlayerVisible());

        waitFor(() -> !fragment.switchingChannel);
        // skipAudioChannel passes over the video channel: -1 from Radio One wraps to Radio Two,
        // and +1 from there wraps back to Radio One.
        fragment.skipAudioChannel(-1);
        waitFor(() -> "Radio Two".equals(fragment.currentChannel.name));
        waitFor(() -> !fragment.switchingChannel);
        fragment.skipAudioChannel(1);
        waitFor(() -> "Radio One".equals(fragment.currentChannel.name));
    }

    // Episode navigation: the last episode's end plays the first; "previous" past 2 s restarts the
    // episode, within 2 s it plays the previous one (from the first, the last).
    @Test
    public void episodeEndAndPreviousWrap() throws Exception {
        MainActivity main = launch();
        waitForPlaying();
        ArrayList<Podcast> episodes = harbourTalks();
        // Starts on the last episode, index 1, so its end must play the first, index 0.
        playFromDetails(main, episodes, 1);
        PlayFragment fragment = radio(main);
        waitWithServices(() -> episodes.get(0).equals(RadioTelveniaApplication.currentPodcast) && state() == BASS.BASS_ACTIVE_PLAYING);
        int first = PlayFragment.getChannelHandle();
        // Waits until the episode is past 2.5 s with no channel change in progress, so the next
        // prev counts as past 2 s.
        waitFor(() -> !fragment.channelLock
                && BASS.BASS_ChannelBytes2Seconds(first, BASS.BASS_ChannelGetPosition(first, BASS.BASS_POS_BYTE)) > 2.5);
        fragment.getView().findViewById(R.id.play_podcast_prev_button).performClick();
        // Restarted: the same handle is now under 1 s.
        assertTrue(BASS.BASS_ChannelBytes2Seconds(first, BASS.BASS_ChannelGetPosition(first, BASS.BASS_POS_BYTE)) < 1);
        waitFor(() -> state() == BASS.BASS_ACTIVE_PLAYING);
        // Within 2 s, prev goes to the previous episode; from the first episode that wraps to the
        // last, index 1.
        fragment.getView().findViewById(R.id.play_podcast_prev_button).performClick();
        waitWithServices(() -> episodes.get(1).equals(RadioTelveniaApplication.currentPodcast) && state() == BASS.BASS_ACTIVE_PLAYING);
    }

    // A stream that cannot be opened shows the error dialog and leaves the player stopped.
    @Test
    public void unopenableStreamShowsErrorDialog() throws Exception {
        MainActivity main = launch();
        waitForPlaying();
        // Buffering must end before the tap, so the tap stops the stream instead of landing while
        // it opens.
        waitFor(() -> !PlayFragment.isBuffering);
        radio(main).getView().findViewById(R.id.play_play_pause_button).performClick();
        waitFor(() -> state() == BASS.BASS_ACTIVE_STOPPED);
        // With the server closed, the next play can't open the stream.
        server.close();
        try {
            radio(main).getView().findViewById(R.id.play_play_pause_button).performClick();
            waitWithServices(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            // The dialog's message joins the two strings with a blank line.
            assertEquals(main.getString(R.string.cant_play_error_msg) + "\n\n" + main.getString(R.string.radio_offline_msg),
                    text(dialog.getWindow().getDecorView(), android.R.id.message));
            assertEquals(BASS.BASS_ACTIVE_STOPPED, state());
            assertTrue(!PlayFragment.isBuffering);
            View play = radio(main).getView().findViewById(R.id.play_play_pause_button);
            // After the failure the button shows the play icon again.
            assertEquals(R.drawable.ic_ms_play, shadowOf(((ImageView) play).getDrawable()).getCreatedFromResId());
        } finally {
            // Started again in finally so that later tests and the class's AfterClass close find a
            // running server.
            server = StationServer.start(StationServer.DEFAULT_PORT, new File("../stubs/data"));
        }
    }
}
