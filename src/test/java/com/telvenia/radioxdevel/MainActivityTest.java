/*
 * Drives the main screen against the stub server: tabs and the play bar, toolbar overlays,
 * back-key handling and the exit dialog, theme colours from the config, rotating banners, volume,
 * the level meter, the media session, TV mode and the push switch. The click and pressBack helpers
 * follow each action with waitFor(() -> true), so work posted by the action can run before the
 * test reads the screen. Tests read static state on PlayFragment, MainActivity and the
 * application. Those that force TV mode clear MainActivity.tvModeCache in finally. waitForPlaying
 * is used wherever a check depends on audio actually running.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Process;
import android.support.v4.media.MediaMetadataCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.app906.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.un4seen.bass.BASS;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import app.fragments.DashboardFragment;
import app.fragments.FrequencyFragment;
import app.fragments.InfoFragment;
import app.fragments.MenuWrapperFragment;
import app.fragments.SettingsFragment;
import app.fragments.WebPageFragment;
import utils.PackageUtils;

// Jobs S2-S8, S10, S11 and S14: the main screen and what MainActivity joins to it.
public class MainActivityTest extends StationTestBase {

    private static void click(MainActivity main, int id) {
        main.findViewById(id).performClick();
        waitFor(() -> true);
    }

    private static void pressBack(MainActivity main) {
        // onKeyDown is called directly, so only the activity's own back handling runs, not the
        // framework's dispatch.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> true);
    }

    private static PlayFragment radio(MainActivity main) {
        // The radio page of the pager is always a PlayFragment, so the cast holds.
        return (PlayFragment) main.getTabFragment(MainActivity.radioTab);
    }

    private static int meterLevel(MainActivity main) {
        // The level is the sum of the left and right bars, so it is zero only when both are zero.
        // For example, left 12 and right 0 gives 12, which counts as moving.
        return ((ProgressBar) main.findViewById(R.id.db_level_progress_bar_left)).getProgress()
                + ((ProgressBar) main.findViewById(R.id.db_level_progress_bar_right)).getProgress();
    }

    // S2
    @Test
    public void mainScreenStartsOnRadioTabAndSwitchesTabs() {
        MainActivity main = launch();
        TabLayout tabs = main.findViewById(R.id.tbl);
        ViewPager pager = main.findViewById(R.id.pager);
        View playBar = main.findViewById(R.id.play_bar_view);
        // menuType 0 starts on the radio tab, where the play bar is hidden.
        assertEquals(MainActivity.radioTab, pager.getCurrentItem());
        assertEquals(View.GONE, playBar.getVisibility());

        tabs.getTabAt(MainActivity.menuTab).select();
        // The play bar appears on any tab other than radio.
        waitFor(() -> playBar.getVisibility() == View.VISIBLE);
        assertEquals(MainActivity.menuTab, pager.getCurrentItem());
        assertEquals(main.getString(R.string.tab_menu_name), ((TextView) main.findViewById(R.id.main_textview_title)).getText().toString());

        // A screen opened inside the menu tab is popped when the tab is reselected.
        FragmentManager menuStack = ((MenuWrapperFragment) main.getTabFragment(MainActivity.menuTab)).getChildFragmentManager();
        Fragment menuRoot = menuStack.findFragmentById(R.id.menu_wrapper_anchor);
        // An InfoFragment is pushed with a back-stack entry, so reselecting the tab has something
        // to pop.
        menuStack.beginTransaction().replace(R.id.menu_wrapper_anchor, InfoFragment.newInstance()).addToBackStack("info").commit();
        waitFor(() -> menuStack.findFragmentById(R.id.menu_wrapper_anchor) instanceof InfoFragment);
        tabs.getTabAt(MainActivity.menuTab).select();
        // Classes are compared instead of instances, in case the root is re-created after the pop.
        waitFor(() -> menuStack.findFragmentById(R.id.menu_wrapper_anchor).getClass() == menuRoot.getClass());

        tabs.getTabAt(MainActivity.radioTab).select();
        waitFor(() -> playBar.getVisibility() == View.GONE);
    }

    // S3
    @Test
    public void toolbarButtonsOpenTheirScreens() {
        MainActivity main = launch();
        click(main, R.id.settings_imagebutton);
        assertTrue(overlay(main) instanceof SettingsFragment);
        // An overlay hides the pager and shows the back button in its place.
        assertEquals(View.GONE, main.findViewById(R.id.pager).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.back_imagebutton).getVisibility());
        // A toolbar button pressed while an overlay is open replaces the overlay rather than
        // stacking on it.
        click(main, R.id.info_imagebutton);
        assertTrue(overlay(main) instanceof InfoFragment);
        click(main, R.id.freq_imagebutton);
        assertTrue(overlay(main) instanceof FrequencyFragment);
        click(main, R.id.back_imagebutton);
        assertEquals(View.VISIBLE, main.findViewById(R.id.pager).getVisibility());
        // After back, the pager returns and the overlay container is hidden.
        assertEquals(View.GONE, main.findViewById(R.id.main_anchor_point).getVisibility());
        // A frequencies section of type HTML is a web page.
        RadioTelveniaApplication.getAppState().getFrequency().type = "HTML";
        click(main, R.id.freq_imagebutton);
        assertTrue(overlay(main) instanceof WebPageFragment);
    }

    // S4
    @Test
    public void backLeavesOverlaysThenTabsThenAsksBeforeExitingWhilePlaying() {
        MainActivity main = launch();
        ViewPager pager = main.findViewById(R.id.pager);
        // showFragment opens an overlay without going through a toolbar button.
        main.showFragment(InfoFragment.newInstance());
        waitFor(() -> overlay(main) instanceof InfoFragment);
        pressBack(main);
        assertEquals(View.VISIBLE, pager.getVisibility());

        pager.setCurrentItem(MainActivity.menuTab);
        // Back on a tab other than the start tab returns to the start tab rather than leaving.
        pressBack(main);
        assertEquals(MainActivity.startTab, pager.getCurrentItem());

        // On the start tab while the radio plays: the exit dialog; "background" goes home and keeps playing.
        waitForPlaying();
        pressBack(main);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The neutral button is the background choice: it starts the home screen and leaves the
        // activity running.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> !dialog.isShowing());
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertFalse(main.isFinishing());
        // Back again shows a new dialog, and its positive button finishes the activity.
        pressBack(main);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> main.isFinishing());
    }

    @Test
    public void backOnStartTabGoesHomeWithoutDialogWhenStopped() {
        MainActivity main = launch();
        waitForPlaying();
        radio(main).togglePlayback(true);
        // The test waits until BASS reports the channel stopped and buffering is over, so a late
        // restart cannot count as stopped.
        waitFor(() -> BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle()) == BASS.BASS_ACTIVE_STOPPED && !PlayFragment.isBuffering);
        Dialog before = ShadowDialog.getLatestDialog();
        pressBack(main);
        // The same latest dialog as before shows that no exit dialog was opened.
        assertEquals(before, ShadowDialog.getLatestDialog());
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    // S5
    @Test
    public void themeColoursComeFromTheConfig() {
        MainActivity main = launch();
        // The expected toolbar colour is the value given in the config.
        int toolbar = 0xFF1A237E;
        assertEquals(toolbar, ((ColorDrawable) main.findViewById(R.id.toolbar).getBackground()).getColor());
        // The status bar colour is derived from the toolbar colour with PackageUtils.scaleColor at
        // 0.8, so the test uses the same helper instead of a fixed value.
        assertEquals(PackageUtils.scaleColor(toolbar, 0.8f), main.getWindow().getStatusBarColor());
        assertEquals(0xFF1A237E, ((ColorDrawable) main.findViewById(R.id.tbl).getBackground()).getColor());
        assertEquals(0xFF283593, ((ColorDrawable) main.findViewById(R.id.play_bar_view).getBackground()).getColor());
        assertEquals(0xFF303F9F, ((ColorDrawable) main.findViewById(R.id.main_meter_view).getBackground()).getColor());
        assertEquals(0xFFFFFFFF, ((TextView) main.findViewById(R.id.main_textview_title)).getCurrentTextColor());
    }

    // S6
    @Test
    public void houseBannersRotateAndOpenTheirLink() {
        MainActivity main = launch();
        ImageView banner = main.findViewById(R.id.banner_imageview);
        waitFor(() -> banner.getVisibility() == View.VISIBLE && banner.getDrawable() != null);
        assertTrue(DashboardFragment.defaultImage != null);
        // The queue is drained so the next started activity can only come from the banner click.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // earlier starts (the play service's) are not the banner's
        }
        banner.performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The banner link is relative to the stub server, so its base URL is part of the expected
        // address.
        assertEquals(server.getBaseUrl() + "/pages/website.html", open.getDataString());
        // The second banner follows after the first one's 6 s, with its own link.
        Bitmap first = ((BitmapDrawable) banner.getDrawable()).getBitmap();
        // A different Bitmap object shows that the next banner has been loaded.
        waitFor(() -> ((BitmapDrawable) banner.getDrawable()).getBitmap() != first);
        banner.performClick();
        assertEquals(server.getBaseUrl() + "/pages/share.html", shadowOf(main).getNextStartedActivity().getDataString());
    }

    // The banner rotation ends with its activity (a recreated one starts its own).
    @Test
    public void bannerRotationEndsWithTheActivity() {
        MainActivity main = launch();
        ImageView banner = main.findViewById(R.id.banner_imageview);
        waitFor(() -> banner.getVisibility() == View.VISIBLE && banner.getDrawable() != null);
        // Destroying the activity must end its rotation thread.
        mainController.pause().stop().destroy();
        // The lock can be taken only once the rotation has released it; the wait gets a longer
        // limit than usual.
        waitFor(() -> main.turnoverLock.tryLock(), 20000);
    }

    // S7
    @Test
    public void playBarVolumeAndVolumeKeysSetTheStreamVolume() {
        MainActivity main = launch();
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(MainActivity.menuTab);
        // The volume button swaps the info part of the play bar for the volume part.
        click(main, R.id.playbar_volume_button);
        View volumeLayout = main.findViewById(R.id.playbar_volume_layout);
        assertEquals(View.VISIBLE, volumeLayout.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.playbar_info_layout).getVisibility());
        ((SeekBar) main.findViewById(R.id.playbar_volume_seek_bar)).setProgress(3);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Each volume key moves the stream by one step and moves the seek bar with it: 3 becomes
        // 4, then down brings it back to 3.
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(4, ((SeekBar) main.findViewById(R.id.playbar_volume_seek_bar)).getProgress());
        main.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The bar hides itself 3 s after the last touch.
        waitFor(() -> volumeLayout.getVisibility() == View.GONE);
    }

    // S8
    @Test
    public void meterFollowsTheChannelAndItsSetting() {
        MainActivity main = launch();
        waitForPlaying();
        // The meter moves only while audio is playing.
        waitFor(() -> meterLevel(main) > 0);
        click(main, R.id.settings_imagebutton);
        // The switch is found from the activity because the settings overlay is inside its view
        // tree.
        SwitchCompat meterSwitch = main.findViewById(R.id.settings_meter_switch);
        assertTrue(meterSwitch.isChecked());
        meterSwitch.performClick();
        assertFalse(main.isMeterEnabled());
        // Turning the meter off must bring both bars to zero, not just stop them where they are.
        waitFor(() -> meterLevel(main) == 0);
        meterSwitch.performClick();
        assertTrue(main.isMeterEnabled());
        waitFor(() -> meterLevel(main) > 0);
    }

    // S10
    @Test
    public void mediaSessionTakesCommandsAndShowsTheTrack() throws Exception {
        ((AudioManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).setBluetoothA2dpOn(true);
        // The A2DP flag is set before launch, so the activity sees it from the start.
        MainActivity main = launch();
        waitForPlaying();
        // The wait ends only when the session title matches the current track, so the metadata has
        // caught up with the stream.
        waitFor(() -> PlayFragment.currentTrack != null && sessionMetadata(MainActivity.mediaSession) != null
                && PlayFragment.currentTrack.title.equals(sessionMetadata(MainActivity.mediaSession).getString(MediaMetadataCompat.METADATA_KEY_TITLE)));
        MediaMetadataCompat metadata = sessionMetadata(MainActivity.mediaSession);
        assertEquals(PlayFragment.currentTrack.artist, metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        // The album field carries the channel title.
        assertEquals("Radio One", metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));

        String me = main.getPackageName();
        int uid = Process.myUid();
        // The session callbacks are called directly, with this app as the caller and its own uid.
        sessionControls(MainActivity.mediaSession).onPause(me, 0, uid);
        waitFor(() -> BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle()) == BASS.BASS_ACTIVE_STOPPED && !PlayFragment.isBuffering);
        // The session reports paused even though the BASS channel shows stopped.
        assertEquals(android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED, MainActivity.mediaSession.getController().getPlaybackState().getState());
        sessionControls(MainActivity.mediaSession).onPlay(me, 0, uid);
        waitForPlaying();
        sessionControls(MainActivity.mediaSession).onNext(me, 0, uid);
        waitFor(() -> "Radio Two".equals(radio(main).getCurrentChannel().title));
        // The next command waits until the channel switch has settled, so it starts from a known
        // channel.
        waitFor(() -> !radio(main).switchingChannel);
        sessionControls(MainActivity.mediaSession).onPrevious(me, 0, uid);
        waitFor(() -> "Radio One".equals(radio(main).getCurrentChannel().title));
        // Media id "1" is expected to select the second channel, Radio Two.
        sessionControls(MainActivity.mediaSession).onPlayFromMediaId(me, 0, uid, "1", null);
        waitFor(() -> "Radio Two".equals(radio(main).getCurrentChannel().title));
    }

    // S11
    @Test
    public void tvModeShowsTheButtonBarAndTakesRemoteKeys() {
        // The system UI mode is set to TV and the cache is cleared, so the activity has to detect
        // TV mode from the system.
        shadowOf((UiModeManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        MainActivity.tvModeCache = null;
        try {
            MainActivity main = launch();
            assertEquals(View.VISIBLE, main.findViewById(R.id.tv_tab).getVisibility());
            // In TV mode the button bar takes the place of the tab layout.
            assertEquals(View.GONE, main.findViewById(R.id.tbl).getVisibility());
            click(main, R.id.tv_tab_menu);
            // The menu button selects the menu tab, just as a tab tap would.
            assertEquals(MainActivity.menuTab, main.getCurrentTab());
            click(main, R.id.tv_tab_info);
            assertTrue(overlay(main) instanceof InfoFragment);
            // The remote's fast-forward (90) and rewind (89) keys step the radio channel.
            main.onKeyDown(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD));
            waitFor(() -> "Radio Two".equals(radio(main).getCurrentChannel().title));
            // The test waits for the switch to settle before the rewind key, so that key starts
            // from Radio Two.
            waitFor(() -> !radio(main).switchingChannel);
            main.onKeyDown(89, new KeyEvent(KeyEvent.ACTION_DOWN, 89));
            waitFor(() -> "Radio One".equals(radio(main).getCurrentChannel().title));
        } finally {
            MainActivity.tvModeCache = null;
        }
    }

    // S14
    @Test
    public void startIsLoggedAndThePushSwitchFollowsNotifications() {
        // The log is cleared so only this launch's events can match.
        ShadowLog.clear();
        MainActivity main = launch();
        String log = ShadowLog.getLogsForTag("FacebookLogger").toString();
        // The whole log is given as the failure message, to show what was logged instead.
        assertTrue(log, log.contains("event: APP_start"));
        assertTrue(log, log.contains("event: Android - startup completed"));

        click(main, R.id.settings_imagebutton);
        SwitchCompat push = main.findViewById(R.id.settings_onesignal_switch);
        waitFor(() -> push.isChecked());
        // Touching it opens the system's notification settings for the app; back from there, it shows their state.
        push.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.getAction());
        assertEquals(main.getPackageName(), settings.getStringExtra("android.provider.extra.APP_PACKAGE"));
        shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        // Pausing and resuming makes the activity read the notification state again.
        mainController.pause().resume();
        // Both the checked state and the label must show that notifications are off.
        waitFor(() -> !push.isChecked() && push.getText().toString().equals(main.getString(R.string.settings_onesignal_off)));
    }
}
