/*
 * Runs the app's main screen: a ViewPager of tab pages whose positions are chosen at startup, an
 * overlay frame for pages opened on top of the tabs, a toolbar, a play bar with a volume slider, a
 * stereo level meter, and an ad or rotating banner strip. onCreate sets the static tab indices,
 * theme colors and media session before it builds the pager, because the adapter, the tab icons
 * and the fragments all read those statics. Playback state comes from the BASS channel owned by
 * PlayFragment. updatePlaybackState turns that state into a media notification, media-session
 * metadata and, in car mode, local broadcasts, while MediaSessionCallback sends session commands
 * back to that fragment on the main thread. Banner rotation, the volume-bar hide timer and the
 * level meter run on plain threads that share instance fields with the UI thread, and locks or
 * flags keep only one of each running. Many members are static, so fragments and services reach
 * this screen's state through them and through getInstance.
 */
package com.telvenia.radioxdevel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.un4seen.bass.BASS;
import com.telvenia.app906.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.telvenia.radioxdevel.utils.BitmapDataObject;
import com.telvenia.radioxdevel.utils.CustomViewPager;
import com.telvenia.radioxdevel.utils.MyOneSignal;

import ads.AdEventListener;
import ads.AdLoadError;
import ads.AdLoadRequest;
import ads.AdsInitializer;

import adsetup.InitCompleteListener;
import adsetup.InitStatus;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.fragments.ChartWrapperFragment;
import app.fragments.DashboardFragment;
import app.fragments.FavoritesFragment;
import app.fragments.FrequencyFragment;
import app.fragments.InfoFragment;
import app.fragments.MediaFragment;
import app.fragments.MediaWrapperFragment;
import app.fragments.MenuFragment;
import app.fragments.MenuWrapperFragment;
import app.fragments.PlanningListFragment;
import app.fragments.PodcastCategoryFragment;
import app.fragments.PodcastCategoryFragment2;
import app.fragments.PodcastCategoryFragment3;
import app.fragments.PodcastWrapperFragment;
import app.fragments.SettingsFragment;
import app.fragments.SongDetailsFragment;
import app.fragments.UserFragment;
import app.fragments.WebPageFragment;

import contracts.RadioXdevelInterface;

import model.AppConfig;
import model.AppState;
import model.BannerItem;
import model.ContentItem;
import model.PodcastCategory;
import model.FavoritePodcast;

import utils.PackageUtils;
import helpers.ThemeHelper;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import analytics.FacebookLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements RadioXdevelInterface {
    /**
     * Filled on the first isTvMode call and reused for the rest of the process; null means the UI
     * mode has not been read yet.
     */
    public static Boolean tvModeCache;

    /**
     * Page the app opens on and the page returnToStartTab goes back to. onCreate sets it to
     * menuTab for the menu-first layouts and to radioTab otherwise.
     */
    public static int startTab;
    /**
     * One session for the whole process, created by initMediaSession. Each onCreate replaces its
     * callback, so session commands reach the newest activity.
     */
    public static MediaSessionCompat mediaSession;
    public static AudioManager audioManager;
    /**
     * Music-stream volume range and level read in onCreate. After that, currentVolume is updated
     * by the slider listener and the volume keys, and it drives the volume icons and the
     * notification's volume action.
     */
    public static Integer maxVolume, currentVolume;
    public static Integer lastVolume = 2;
    // color config
    public static int toolbarColor;
    /**
     * Not read from the config: applyThemeColors derives it from toolbarColor with factor 0.8.
     */
    public static int statusBarColor;
    public static int titleColor;
    public static int subtitleColor;
    public static int tabTextColor;
    public static int tabIconColor;
    public static int tabBarColor;
    public static int selectedIconColor;
    public static int playBarColor;
    public static int playbarIconColor;
    public static int meterBackgroundColor;
    public static int meterProgressColor;
    public static int menuBaseColor;
    public static int menuBackgroundColor;
    public static int menuPressedColor;
    public static int selectedTabColor;
    public static int playbarBaseColor;
    public static int playbarLightColor;
    public static int customColor;
    /**
     * Aliases of other theme colors, filled at the end of applyThemeColors from selectedIconColor,
     * toolbarColor, playbarBaseColor, playbarIconColor and menuBaseColor in that order.
     */
    public static int focusColor, themeTextColor, cardBackgroundColor, cardTextColor, dividerColor;
    public static final String logTag = "MainActivity";
    public static PlayerView savedPlayerView;
    public static Boolean videoVisible = false;
    public static Boolean sharedFlag = false;
    /**
     * Most recently created activity. onCreate sets it, and getInstance and getHostActivity return
     * it, so static code and the session callback can reach the live screen.
     */
    private static MainActivity instance;
    /**
     * Created in onCreate before createNotificationChannel and updatePlaybackState use it.
     */
    private static NotificationManagerCompat notificationManager;
    /**
     * Last metadata sent to the media session. updateMediaMetadata compares new values against
     * these so unchanged track data is not sent again. Because they are static, they also survive
     * a recreated activity.
     */
    private static String lastTitle = "", lastArtist = "", lastAlbum = "";
    /**
     * Last PlaybackState constant published. -1 matches no state, so the first call to
     * updatePlaybackState(long) in the process always publishes.
     */
    private static int lastPlaybackState = -1;
    /**
     * Pixel height of the banner image view. initBanners computes it before startBannerRotation
     * applies it to the view's layout params.
     */
    public static int bannerHeight = 0;
    public static final Boolean autoplayDefault = true;
    /**
     * The meter preference defaults to the same value as autoplay.
     */
    private static final Boolean meterDefault = autoplayDefault;
    /**
     * Pager position of each tab, with -1 meaning the tab is not shown. configureTabs overwrites
     * these in onCreate. The adapter's page count is favoritesTab + 1, so no page exists past the
     * favorites position.
     */
    public static int menuTab = 0;
    public static int podcastTab = 1;
    public static int mediaTab = 2;
    public static int radioTab = 3;
    public static int tvTab = 4;
    public static int chartTab = 5;
    public static int planningTab = 6;
    public static int favoritesTab = 7;
    /**
     * Copies of the tab indices under other names, reassigned at the end of configureTabs; both
     * podcast names hold podcastTab.
     */
    public static int PLAY_AUDIO_INDEX = radioTab, PLAY_VIDEO_INDEX = tvTab, MENU_INDEX = menuTab, PODCAST_INDEX = podcastTab, PODCAST_EPISODE_INDEX = podcastTab, USER_INDEX = favoritesTab;
    public static Integer defaultCount = 2;
    /**
     * setupTvLayout sets this to 5 in TV mode.
     */
    public static int layoutMode = 1;
    /**
     * Banners parsed from the last successful banner response. A non-empty list switches the strip
     * from ads to banner rotation, and the rotation thread reads the list by index.
     */
    private List<BannerItem> banners = new ArrayList<>();
    /**
     * Featured entries from the same response. Only the first entry's image is used, as the
     * dashboard's default image.
     */
    public List<BannerItem> featuredBanners = new ArrayList<>();
    FacebookLogger facebookLogger;
    private Response.Listener<JSONObject> bannerSuccessListener;
    private Response.ErrorListener bannerErrorListener;
    /**
     * Guard the meter and banner threads. Each thread runs its body only if tryLock succeeds, so a
     * thread started while another holds the lock ends without doing anything.
     */
    Lock meterLock = new ReentrantLock();
    Lock turnoverLock = new ReentrantLock();
    private CustomViewPager viewPager;
    private FrameLayout anchorLayout;
    private TabLayout tabLayout;
    private LinearLayout tvTabBar;
    private LinearLayout playBarLayout;
    private LinearLayout meterLayout;
    private ProgressBar leftMeter, rightMeter;
    private AppCompatImageButton backButton;
    private TextView titleView;
    private AppCompatImageView logoView;
    private AppCompatImageButton settingsButton, infoButton, frequencyButton;
    private LinearLayout volumeLayout, volumeInfoLayout;
    private AppCompatImageButton volumeButton;
    private AppCompatSeekBar volumeSeekBar;
    private AppCompatImageButton menuTabButton, mediaTabButton, playTabButton, playVideoTabButton, chartTabButton, userTabButton, infoTabButton;
    private FragmentPagerAdapter pagerAdapter;
    /**
     * Set when the tab-selection listener is added, so a later initTabLayout call from
     * restartPlayer does not add a second one.
     */
    private Boolean tabListenerAttached = false;
    /**
     * True while a volume-bar hide thread is polling. While it is set, another showVolumeBar call
     * only refreshes lastTouchTime and does not start a second thread.
     */
    private Boolean volumeHidePending = false;
    /**
     * Read by the meter loop. stopMeter sets it and startMeterUpdates clears it.
     */
    private Boolean meterStopped = false;
    private Boolean inBackground = false;
    /**
     * Uptime in ms of the last volume interaction. The hide thread waits until 3000 ms past this
     * value.
     */
    private long lastTouchTime;
    private Context appContext;
    private SharedPreferences preferences;
    private AppState appConfig;
    private Toolbar toolbar;
    private AdView adView;
    private String bannerLink;
    private String bannerUrl;
    private ThemeHelper themeHelper;
    /**
     * True after the ad view reports a loaded ad and false after a load failure; isBannerPending
     * returns it.
     */
    public Boolean adLoaded = false;

    /**
     * Builds the Volley listeners for the banner request. A response with at least one banner
     * starts banner rotation. An empty list, a JSON parse error or a request error falls back to
     * initAdMob.
     */
    public MainActivity() {
        bannerSuccessListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Both lists are cleared before they are refilled, so a repeated response
                    // replaces the banners instead of appending to them.
                    banners.clear();
                    banners.addAll(BannerItem.parseBanners(response));

                    featuredBanners.clear();
                    featuredBanners.addAll(BannerItem.parseFeatured(response));

                    // Only the first featured banner is used. Its image bytes are wrapped in a
                    // BitmapDataObject, and the resulting bitmap becomes DashboardFragment's
                    // static default image.
                    if (featuredBanners.size()>0) {
                        BitmapDataObject data = new BitmapDataObject(
                                PackageUtils.downloadBytes(featuredBanners.get(0).imageUrl)
                        );
                        DashboardFragment.defaultImage = data.getBitmap();
                    }
                    // disable ads if banners are present
                    if (banners != null && !banners.isEmpty()) {
                        startBannerRotation();
                    } else {
                        initAdMob();
                    }
                } catch (JSONException e) {
                    // A JSON parse failure falls back to ads, the same as an empty banner list.
                    initAdMob();
                    Log.e(logTag, e.toString());
                }
            }
        };
        bannerErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // If building the log message throws a NullPointerException, the catch logs it and
                // initAdMob does not run for this error.
                try {
                    Log.d(logTag, getString(R.string.connection_error_msg) + error.toString());
                    initAdMob();
                } catch (NullPointerException e) {
                    Log.e(logTag, e.toString());
                }
            }
        };
    }

    /**
     * Prepares the TV-mode button bar that setupTvLayout shows in place of the TabLayout. Every
     * button starts tinted light grey and is hidden when its tab index is -1. The menu button is
     * marked selected for menu-first layouts and the play button otherwise, matching startTab.
     * Each click listener selects its page through selectTab, tints its own button with
     * selectedIconColor and resets the other six to light grey. The info button has no page: it
     * opens InfoFragment in the overlay, and its visibility is not changed here.
     */
    private void setupTabButtons() {
        tvTabBar.setBackgroundColor(menuBackgroundColor);
        menuTabButton = (AppCompatImageButton) findViewById(R.id.tv_tab_menu);
        mediaTabButton = (AppCompatImageButton) findViewById(R.id.tv_tab_media);
        playTabButton = (AppCompatImageButton) findViewById(R.id.tv_tab_play);
        playVideoTabButton = (AppCompatImageButton) findViewById(R.id.tv_tab_play_video);
        chartTabButton = (AppCompatImageButton) findViewById(R.id.tv_tab_chart);
        userTabButton = (AppCompatImageButton) findViewById(R.id.tv_tab_user);
        infoTabButton = (AppCompatImageButton) findViewById(R.id.tv_tab_info);

        // A tab index of -1 means that page does not exist in this configuration, so its button is
        // removed from the bar.
        menuTabButton.setVisibility(menuTab == -1 ? View.GONE : View.VISIBLE);
        mediaTabButton.setVisibility(mediaTab == -1 ? View.GONE : View.VISIBLE);
        playTabButton.setVisibility(radioTab == -1 ? View.GONE : View.VISIBLE);
        playVideoTabButton.setVisibility(tvTab == -1 ? View.GONE : View.VISIBLE);
        chartTabButton.setVisibility(chartTab == -1 ? View.GONE : View.VISIBLE);
        userTabButton.setVisibility(favoritesTab == -1 ? View.GONE : View.VISIBLE);

        menuTabButton.setColorFilter(ContextCompat.getColor(this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
        mediaTabButton.setColorFilter(ContextCompat.getColor(this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
        playTabButton.setColorFilter(ContextCompat.getColor(this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
        playVideoTabButton.setColorFilter(ContextCompat.getColor(this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
        chartTabButton.setColorFilter(ContextCompat.getColor(this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
        userTabButton.setColorFilter(ContextCompat.getColor(this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
        infoTabButton.setColorFilter(ContextCompat.getColor(this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);

        // Matches the start tab chosen in onCreate: menu-first layouts open on menuTab and the
        // others on radioTab.
        if (isMenuFirstLayout()) {
            menuTabButton.setColorFilter(selectedIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        } else {
            playTabButton.setColorFilter(selectedIconColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        menuTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(menuTab);
                menuTabButton.setColorFilter(MainActivity.selectedIconColor, android.graphics.PorterDuff.Mode.SRC_IN);

                mediaTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                playTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                playVideoTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                chartTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                userTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                infoTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
            }
        });
        mediaTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(mediaTab);
                mediaTabButton.setColorFilter(MainActivity.selectedIconColor, android.graphics.PorterDuff.Mode.SRC_IN);

                menuTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                playTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                playVideoTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                chartTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                userTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                infoTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
            }
        });

        playTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(radioTab);
                playTabButton.setColorFilter(MainActivity.selectedIconColor, android.graphics.PorterDuff.Mode.SRC_IN);

                menuTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                playVideoTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                mediaTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                chartTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                userTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                infoTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
            }
        });

        playVideoTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(tvTab);
                playVideoTabButton.setColorFilter(MainActivity.selectedIconColor, android.graphics.PorterDuff.Mode.SRC_IN);

                playTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                menuTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                mediaTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                chartTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                userTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                infoTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
            }
        });
        chartTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(chartTab);
                chartTabButton.setColorFilter(MainActivity.selectedIconColor, android.graphics.PorterDuff.Mode.SRC_IN);

                playVideoTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                playTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                menuTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                userTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                mediaTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                infoTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);

            }
        });
        userTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectTab(favoritesTab);
                userTabButton.setColorFilter(MainActivity.selectedIconColor, android.graphics.PorterDuff.Mode.SRC_IN);

                menuTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                playVideoTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                playTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                chartTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                mediaTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                infoTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
            }
        });
        infoTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the other buttons, this one does not change the pager page. The overlay
                // that showFragment opens hides the pager until back is pressed or another tab is
                // selected.
                showFragment(InfoFragment.newInstance());
                infoTabButton.setColorFilter(MainActivity.selectedIconColor, android.graphics.PorterDuff.Mode.SRC_IN);

                menuTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                playVideoTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                playTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                chartTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                mediaTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
                userTabButton.setColorFilter(ContextCompat.getColor(MainActivity.this, R.color.light_grey), android.graphics.PorterDuff.Mode.SRC_IN);
            }
        });
    }

    /**
     * Publishes a playback state to the media session, but only when the playing/paused state
     * differs from lastPlaybackState, so calls that change only the position do nothing. Any BASS
     * state other than stopped or paused, such as stalled, counts as playing. Skip actions are
     * offered only in podcast mode or with more than one channel. Example: playing with two
     * channels publishes STATE_PLAYING at speed 1 with all four actions; a later pause publishes
     * STATE_PAUSED at speed 0.
     */
    private void updatePlaybackState(long trackPosition) {
        PlaybackState.Builder pBuilder;
        int newState = BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle());
        if (newState != BASS.BASS_ACTIVE_STOPPED && newState != BASS.BASS_ACTIVE_PAUSED) newState = PlaybackState.STATE_PLAYING;
        else newState = PlaybackState.STATE_PAUSED;

        // lastPlaybackState is static, so this change filter also spans recreated activities.
        if (newState != lastPlaybackState) {
            lastPlaybackState = newState;
            pBuilder = new PlaybackState.Builder();
            pBuilder.setActions(PlayFragment.isPodcastMode() || RadioTelveniaApplication.getAppState().getChannels().size() > 1
                    ? PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT
                    : PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE);
            if (PlaybackState.STATE_PAUSED == newState) {
                pBuilder.setState(PlaybackState.STATE_PAUSED, trackPosition, 0);
                Log.d(logTag, "mediasession STATE_PAUSED");
            } else {
                pBuilder.setState(PlaybackState.STATE_PLAYING, trackPosition, 1);
                Log.d(logTag, "mediasession STATE_PLAYING");
            }
            mediaSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(pBuilder.build()));
        }
    }

    /**
     * Requests the banner JSON only when a non-empty banner URL is configured. The result arrives
     * on bannerSuccessListener or bannerErrorListener, both built in the constructor.
     */
    private void loadBannerList() {
        String requestUrl = RadioTelveniaApplication.getAppState().getBannerUrl();
        if (requestUrl != null && !requestUrl.equals("")) {
            Log.d(logTag, "volleyGetBannerList GetUrl " + requestUrl);
            RadioTelveniaApplication.requestJson(requestUrl, bannerSuccessListener, bannerErrorListener);
        }
    }

    /**
     * Serves both the toolbar back button and the hardware back key. In fullscreen video it only
     * leaves fullscreen. With the pager showing, the wrapper tabs (menu, media, chart, podcast)
     * pop their own child back stack until they reach their root page, and then back returns to
     * the start tab; other tabs go straight to the start tab. With the overlay showing, back pops
     * the activity back stack if it holds more than one entry; otherwise it closes the overlay and
     * restores the pager, title and back button.
     */
    private void handleBackButton() {
        if (themeHelper.isFullscreen()) {
            // The fullscreen player is the TV tab's PlayFragment in the radio-TV version and the
            // radio tab's otherwise. A null page is skipped because the pager may not have created
            // it.
            PlayFragment playFragment = (PlayFragment) getTabFragment(isRadioTvVersion() ? tvTab : radioTab);
            if (playFragment != null) {
                playFragment.exitFullScreen();
            }
        } else {
            int fragmentContainerId;
            if (viewPager.getVisibility() != View.GONE) {
                if (viewPager.getCurrentItem() == menuTab || viewPager.getCurrentItem() == mediaTab || viewPager.getCurrentItem() == chartTab || viewPager.getCurrentItem() == podcastTab) {
                    if (viewPager.getCurrentItem() == menuTab) {
                        fragmentContainerId = R.id.menu_wrapper_anchor;
                    } else if (viewPager.getCurrentItem() == mediaTab) {
                        fragmentContainerId = R.id.media_wrapper_anchor;
                    } else if (viewPager.getCurrentItem() == chartTab) {
                        fragmentContainerId = R.id.chart_wrapper_anchor;
                    } else if (viewPager.getCurrentItem() == podcastTab) {
                        fragmentContainerId = R.id.podcast_wrapper_anchor;
                    } else {
                        fragmentContainerId = -1;
                    }
                    // getCurrentFragment is the pager's primary page, here a wrapper fragment. Its
                    // child manager holds the nested pages in the container chosen above.
                    Fragment fragment = getCurrentFragment().getChildFragmentManager().findFragmentById(fragmentContainerId);
                    // && binds tighter than ||, so the PodcastCategoryFragment case applies only
                    // outside the radio-TV version, and PodcastCategoryFragment3 only on the
                    // podcast tab. A root page, or a child stack with at most one entry, leaves
                    // nothing to pop inside the tab, so back leaves the tab.
                    if (fragment instanceof MenuFragment
                            || fragment instanceof MediaFragment
                            || fragment instanceof PodcastCategoryFragment && !isRadioTvVersion()
                            || fragment instanceof PodcastCategoryFragment3 && viewPager.getCurrentItem() == podcastTab
                            || getCurrentFragment().getChildFragmentManager().getBackStackEntryCount() <= 1) {
                        returnToStartTab();
                    } else {
                        // For a page tagged web_radio two pops are queued, so one back press
                        // removes that page and the entry beneath it.
                        if (fragment.getTag().equals("web_radio")) {
                            getCurrentFragment().getChildFragmentManager().popBackStack();
                        }
                        getCurrentFragment().getChildFragmentManager().popBackStack();
                    }
                } else {
                    returnToStartTab();
                }
            } else {
                // if we are in an anchor fragment
                FragmentManager fragmentManager = getSupportFragmentManager();
                // showFragment commits without a back-stack entry, so pages opened through it
                // reach the else branch on the first back press. Only repeated addFragment(f,
                // true) calls build enough entries to pop here.
                if (fragmentManager.getBackStackEntryCount() > 1) {
                    fragmentManager.popBackStack();
                } else {
                    // Closing the overlay brings the pager back on its current page. The back
                    // button reappears only if that wrapper tab shows a nested page rather than
                    // its root. The root type checked differs per tab: MenuFragment for menu,
                    // MediaFragment for media, PodcastCategoryFragment for chart and
                    // PodcastCategoryFragment2 for podcast.
                    viewPager.setVisibility(View.VISIBLE);
                    anchorLayout.setVisibility(View.GONE);
                    updateTitle(viewPager.getCurrentItem());
                    backButton.setVisibility(View.GONE);
                    if (viewPager.getCurrentItem() == menuTab) {
                        Fragment fragment = getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.menu_wrapper_anchor);
                        if (fragment != null && !(fragment instanceof MenuFragment)) {
                            backButton.setVisibility(View.VISIBLE);
                        }
                    } else if (viewPager.getCurrentItem() == mediaTab) {
                        Fragment fragment = getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.media_wrapper_anchor);
                        if (fragment != null && !(fragment instanceof MediaFragment)) {
                            backButton.setVisibility(View.VISIBLE);
                        }
                    } else if (viewPager.getCurrentItem() == chartTab) {
                        Fragment fragment = getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.chart_wrapper_anchor);
                        if (fragment != null && !(fragment instanceof PodcastCategoryFragment)) {
                            backButton.setVisibility(View.VISIBLE);
                        }
                    } else if (viewPager.getCurrentItem() == podcastTab) {
                        Fragment fragment = getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.podcast_wrapper_anchor);
                        if (fragment != null && !(fragment instanceof PodcastCategoryFragment2)) {
                            backButton.setVisibility(View.VISIBLE);
                        }
                    }
                    // On a player page, hideVolumeBar also hides the play bar, which is what
                    // onTabSelected does when a player tab is chosen.
                    if(getCurrentFragment() instanceof PlayFragment) {
                        hideVolumeBar();
                    }
                }
            }
        }
    }

    /**
     * Back on any page other than startTab jumps to startTab; back on startTab itself goes to
     * exitOrGoHome.
     */
    private void returnToStartTab() {
        if (viewPager.getCurrentItem() != startTab) {
            viewPager.setCurrentItem(startTab);
            backButton.setVisibility(View.GONE);
        } else {
            exitOrGoHome();
        }
    }

    /**
     * Creates the audio manager and media session on demand, then sends metadata only when audio
     * is routed over Bluetooth A2DP or the device is a TV. The position -1 passed here is replaced
     * with the real position inside updateMediaMetadata only in podcast mode, and only when the
     * metadata changed.
     */
    private void notifyBluetoothMetadata(String title, String artist, String album) {
        if (audioManager == null)
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (mediaSession == null)
            initMediaSession();
        if (audioManager != null && (audioManager.isBluetoothA2dpOn() || isTvMode())) {
            updateMediaMetadata(title, artist, album, 0, -1, 0);
        }
    }

    /**
     * Entry point of the banner/ad strip, called once from onCreate. Without a banner URL it goes
     * straight to ads; otherwise it fetches the banner list, and the listeners then choose banners
     * or ads. bannerHeight is the computed value times 0.15625, truncated: a value of 320 gives
     * 50, and 600 gives 93.
     */
    private void initBanners() {
        String requestUrl = RadioTelveniaApplication.getAppState().getBannerUrl();
        // determine banner height
        bannerHeight = (int) (PackageUtils.computeBannerHeight(this, this.getResources().getConfiguration().smallestScreenWidthDp) * 0.15625);

        if (requestUrl == null || requestUrl.equals("")) {
            initAdMob();
        } else {
            loadBannerList();
        }
    }

    /**
     * While the channel is playing or buffering, the user is asked before leaving. Otherwise the
     * home screen is brought to the front and this activity stays alive in the background instead
     * of finishing.
     */
    private void exitOrGoHome() {
        int activeState = BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle());
        if ((activeState != BASS.BASS_ACTIVE_STOPPED && activeState != BASS.BASS_ACTIVE_PAUSED) || PlayFragment.isBuffering) {
            showExitDialog();
        } else {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startActivity(startMain);
        }
    }

    // Creates the notification channel on Android O and later.
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = appConfig.getChannelName();
            String channelDescription = appConfig.getDefaultSubtitle();

            // The same id literal is passed to the NotificationCompat.Builder in buildNotification
            // and, parsed as an integer, serves as the notification id in updatePlaybackState.
            // Changing it here alone would post notifications to a channel that was never created.
            // Low importance keeps the notification from making a sound.
            NotificationChannel notificationChannel = new NotificationChannel("608", channelName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setDescription(channelDescription);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    /**
     * The isFinishing guard avoids opening a dialog window for an activity that is already
     * closing. OK logs the exit and finishes the activity. The neutral button logs and sends the
     * app to the home screen without finishing it. Cancel only closes the dialog.
     */
    private void showExitDialog() {
        if (!isFinishing()) {
            new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher).setTitle(R.string.app_name).setMessage(R.string.exit_dialog_msg).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    RadioTelveniaApplication.logEvent("APP_exit");
                    finish();
                }
            }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            }).setNeutralButton(R.string.exit_dialog_background_msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    RadioTelveniaApplication.logEvent("APP_background");
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startActivity(startMain);
                }
            }).create().show();
        }
    }

    /**
     * Returns "podcast" whenever the app state is loaded and an empty string before that; the
     * three tab flags feed only the log line. Every is...Version check below compares against this
     * result, so once the state is loaded isPodcastVersion is the only one that returns true, and
     * configureTabs takes its podcast branch.
     */
    public static String getAppVersionType() {
        String config;
        AppState appConfig = RadioTelveniaApplication.getAppState();
        if (appConfig != null) {
            Boolean menuTab = appConfig.getLastSongsCategory() != null || appConfig.getSchedule() != null
                    || appConfig.getNewsCategory() != null || appConfig.getPodcastCategory() != null
                    || appConfig.getVideoPodcastCategory() != null;
            Boolean chartTab = appConfig.getChartSection() != null;
            Boolean mediaTab = appConfig.getMedia() != null && !isTvMode();

            Log.d(logTag, "getAppVersionType tabs: menuTab "+ menuTab +
                    ", chartTab "+ chartTab + ", mediaTab "+ mediaTab);

            config = "podcast";
            Log.d(logTag, "getAppVersionType "+ config);
        } else {
            config = "";
        }

        return config;
    }

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Returns the drawable for a tab position, or -1 for no icon, which initTabLayout skips. The
     * radio-TV version shows only the favorites heart. Otherwise the menu tab's icon depends on
     * which single menu feature is configured, the podcast tab gets the headphone, and other
     * positions are matched by index. A position that matches no tab throws
     * IllegalArgumentException.
     */
    private int getTabIcon(int tabId) {
        if (isRadioTvVersion()) {
            if (tabId == favoritesTab) {
                return R.drawable.ic_ms_heart;
            }
            return -1;
        } else {
            if (tabId == menuTab) {
                // Each feature adds its own bit: timer 1, schedule 2, news 4, podcast 8, video
                // podcast 16. Only a single feature gets its own icon. Timer plus schedule gives 3
                // and falls to the menu icon, as does any menuType other than 0, which leaves c at
                // 0.
                int c = 0;
                if (appConfig.getAppConfig().menuType == 0) {
                    // The timer feature counts only when the last-songs category has a non-empty
                    // URL, not just when the category exists.
                    if (appConfig.getLastSongsCategory() != null && !RadioTelveniaApplication.getAppState().getLastSongsCategory().url.equals(""))
                        c += 1;
                    if (appConfig.getSchedule() != null)
                        c += 2;
                    if (appConfig.getNewsCategory() != null)
                        c += 4;
                    if (appConfig.getPodcastCategory() != null)
                        c += 8;
                    if (appConfig.getVideoPodcastCategory() != null)
                        c += 16;
                }
                switch (c) {
                    case 1:
                        return R.drawable.ic_ms_timer;
                    case 2:
                        return R.drawable.ic_ms_calendar;
                    case 4:
                        return R.drawable.ic_ms_globe;
                    case 8:
                        return R.drawable.ic_headphone;
                    case 16:
                        return R.drawable.ic_ms_video_podcast;
                    default:
                        return R.drawable.ic_ms_menu;
                }
            } else if (tabId != podcastTab) {
                if (tabId == mediaTab) {
                    return R.drawable.ic_photo_filter;
                } else if (tabId == radioTab) {
                    return R.drawable.ic_play_circle_outline_white_24dp;
                } else if (tabId == tvTab) {
                    return R.drawable.ic_channel_chooser;
                } else if (tabId == chartTab) {
                    return R.drawable.ic_chart_24dp;
                } else if (tabId == planningTab) {
                    return R.drawable.ic_ms_calendar;
                } else if (tabId == favoritesTab) {
                    return R.drawable.ic_account_circle_white_24dp;
                }
            }
            else {
                return R.drawable.ic_headphone;
            }
        }
        throw new IllegalArgumentException("No icon id for the given tab id");
    }

    /**
     * Only the radio-TV version has tab captions, taken from string resources and upper-cased.
     * Every other version gets an empty caption, which leaves icon-only tabs. In the radio-TV
     * version an unknown position throws.
     */
    private String getTabTitle(int tabId) {
        String title = "";
        if (isRadioTvVersion()) {
            int titleId;
            if (tabId == menuTab) {
                titleId = R.string.tab_menu;
            } else if (tabId == podcastTab) {
                titleId = R.string.tab_podcast;
            }  else if (tabId == mediaTab) {
                titleId = R.string.tab_social;
            } else if (tabId == radioTab) {
                titleId = R.string.tab_radio;
            } else if (tabId == tvTab) {
                titleId = R.string.tab_tv;
            } else if (tabId == chartTab) {
                titleId = R.string.tab_chart;
            } else if (tabId == planningTab) {
                titleId = R.string.tab_planning;
            } else if (tabId == favoritesTab) {
                titleId = R.string.tab_favorites;
            } else
                throw new IllegalArgumentException("No icon id for the given tab id");
            // toUpperCase without an argument uses the default locale.
            title = getString(titleId).toUpperCase();
        }
        return title;
    }

    /**
     * Shows the ad view when there are no banners and an ad configuration exists; otherwise it
     * does nothing. initBanners calls it when no banner URL is set, and the banner listeners call
     * it on empty, unparsable or failed responses. The load callbacks adjust the radio tab's logo
     * on phones: a failure hides the view and sizes the logo for a zero-height banner, and a load
     * shows the view and restores the logo size.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    private void initAdMob() {
        if (!hasBanners("initAdMob") && hasFeatureConfig()) {
            // always portrait for ads
            if(isTablet()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            // The initialization result is not waited for; the ad request below is sent right
            // away.
            AdsInitializer.initialize(this, new InitCompleteListener() {
                @Override
                public void onInitComplete(InitStatus initializationStatus) {
                }
            });

            adView = (AdView) findViewById(R.id.adView);
            adView.setVisibility(View.VISIBLE);
            // Both callbacks also update adLoaded, which isBannerPending reports.
            adView.setAdListener(new AdEventListener() {
                @Override
                public void onAdFailedToLoad(AdLoadError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    Log.d(logTag, "initAdMob onAdFailedToLoad ");
                    adView.setVisibility(View.GONE);
                    adLoaded = false;
                    if (!isTablet()) {
                        PlayFragment playFragment = (PlayFragment) getTabFragment(radioTab);
                        if (playFragment != null) {
                            playFragment.resizeLogoForBanner(0);
                        }
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Log.d(logTag, "initAdMob onAdLoaded");
                    // Code to be executed when an ad finishes loading.
                    adView.setVisibility(View.VISIBLE);
                    adLoaded = true;
                    if (!isTablet() && !MainActivity.isTvMode()) {
                        PlayFragment playFragment = (PlayFragment) getTabFragment(radioTab);
                        if (playFragment != null) {
                            playFragment.resetLogoSize();
                        }
                    }
                }
            });

            AdLoadRequest adRequest = new AdLoadRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * Parses the configured hex color strings into the static color fields and derives the rest
     * with PackageUtils.scaleColor. It must run before any view or fragment reads these statics;
     * onCreate calls it before tinting the toolbar, play bar and pager. Each configured color must
     * be a string Color.parseColor accepts, such as #RRGGBB or #AARRGGBB; otherwise it throws
     * IllegalArgumentException.
     */
    private void applyThemeColors() {
        AppConfig config = appConfig.getAppConfig();
        toolbarColor = Color.parseColor(config.toolbarBackground);
        statusBarColor = PackageUtils.scaleColor(toolbarColor, 0.8f);
        titleColor = Color.parseColor(config.titleText);
        subtitleColor = Color.parseColor(config.subtitleText);
        tabTextColor = Color.parseColor(config.tabText);
        tabIconColor = Color.parseColor(config.tabIcon);
        tabBarColor = Color.parseColor(config.tabBar);
        selectedIconColor = Color.parseColor(config.selectedIcon);
        playBarColor = Color.parseColor(config.playBar);
        playbarIconColor = Color.parseColor(config.playbarIcon);
        meterBackgroundColor = Color.parseColor(config.meterBackground);
        meterProgressColor = Color.parseColor(config.meterProgress);
        menuBaseColor = Color.parseColor(config.menuBase);
        // Menu shades are not configured directly: the background uses factor 1.25 of menuBase and
        // the pressed color uses factor 2. playbarLightColor is likewise factor 2 of playbarBase.
        menuBackgroundColor = PackageUtils.scaleColor(menuBaseColor, 1.25f);
        menuPressedColor = PackageUtils.scaleColor(menuBaseColor, 2);
        selectedTabColor = Color.parseColor(config.selectedTab);
        // set status bar content color
        setLightStatusBar(this, config.theme.toLowerCase().equals("light"));
        playbarBaseColor = Color.parseColor(config.playbarBase);
        playbarLightColor = PackageUtils.scaleColor(playbarBaseColor, 2);

        // The string #000000 leaves customColor at its earlier value, which is 0 on first run,
        // instead of parsing it to opaque black.
        if (!config.customColor.equals("#000000")) {
            customColor = Color.parseColor(config.customColor);
        }
        focusColor = selectedIconColor;
        themeTextColor = toolbarColor;
        cardBackgroundColor = playbarBaseColor;
        cardTextColor = playbarIconColor;
        dividerColor = menuBaseColor;
    }

    /**
     * Slides the play bar back to its resting position, except while the video player is visible.
     * When the animation starts, the meter is pushed down by its own height and the bar is made
     * visible; when it ends, the meter slides back to 0.
     */
    private void showPlayBar() {
        if (PlayFragment.isPlayerVisible()) {
            return;
        }
        playBarLayout
                .animate()
                .translationY(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        meterLayout.animate().translationY(meterLayout.getHeight());
                        playBarLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        meterLayout.animate().translationY(0);
                    }
                });
    }

    private void initMediaSession() {
        // The session is static and created once per process. Later activities reuse it with its
        // first callback until onCreate sets its own.
        if (mediaSession == null) {
            mediaSession = new MediaSessionCompat(this, this.getPackageName());
            // set callback
            mediaSession.setCallback(new MediaSessionCallback());
            // These flags route media buttons and transport controls to the callback.
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            // The session must be active for controllers and media buttons to reach it.
            mediaSession.setActive(true);
        }
    }

    /**
     * True when configureTabs gave the TV tab a position.
     */
    public static Boolean isMultiChannel() {
        return tvTab != -1;
    }

    public static Boolean hasPodcastTab() {
        return podcastTab != -1;
    }

    /**
     * Reads the newest activity's hide flag; it is false before any activity exists.
     */
    public static Boolean isAdjustingVolume() {
        return instance != null && instance.volumeHidePending;
    }

    /**
     * These switches return constants and do not depend on the configuration.
     */
    public static Boolean isNewsPagerEnabled() {
        return true;
    }

    public static Boolean isForceRefreshMode() {
        return false;
    }

    public static Boolean useJsonNewsRequests() {
        return true;
    }

    public static Boolean isTwoColumnVersion() {
        return false;
    }

    public static Boolean isFavoritesOnlyVersion() {
        return false;
    }

    public static Boolean isFeatureEnabled() {
        return true;
    }

    /**
     * Like the other string checks below, this compares with getAppVersionType and is true only
     * when that method returns the matching text.
     */
    public static Boolean isBasicVersion() {
        return getAppVersionType().equals("basic");
    }

    public static Boolean isChartMediaVersion() {
        return getAppVersionType().equals("chart_3nd_media");
    }

    public static Boolean isMenuChartVersion() {
        return getAppVersionType().equals("menu_chart");
    }

    /**
     * Menu-first layouts are menuType 1, 2, 3 and 5. They start on the menu tab and use the
     * channel name as the menu tab's title. Example: menuType 0 or 4 returns false, and the app
     * starts on the radio tab.
     */
    public static Boolean isMenuFirstLayout() {
        int menuType = RadioTelveniaApplication.getAppState().getAppConfig().menuType;
        return menuType == 1 || menuType == 2 || menuType == 3 || menuType == 5;
    }

    /**
     * Several choices in this class branch on this check: tab titles, tab icons, which tab holds
     * the fullscreen player, and tab tint colors.
     */
    public static Boolean isRadioTvVersion() {
        return getAppVersionType().equals("kisskiss");
    }

    public static Boolean isRadioTvPlanningVersion() {
        return getAppVersionType().equals("kisskiss_");
    }

    public static Boolean isMediaVersion() {
        return getAppVersionType().equals("media");
    }

    public static Boolean isMenuThirdChartVersion() {
        return getAppVersionType().equals("menu_3nd_chart");
    }

    public static Boolean isMenuThirdMediaVersion() {
        return getAppVersionType().equals("menu_3nd_media");
    }

    public static Boolean isMenuVersion() {
        return getAppVersionType().equals("menu");
    }

    public static Boolean isPodcastVersion() {
        return getAppVersionType().equals("podcast");
    }

    public static Boolean isTv() {
        return isTvMode();
    }

    /**
     * Asks UiModeManager once and caches the answer in tvModeCache. It uses the application
     * context rather than an activity.
     */
    public static Boolean isTvMode() {
        if (tvModeCache == null) {
            UiModeManager uiModeManager = (UiModeManager) RadioTelveniaApplication.getAppContext().getSystemService(UI_MODE_SERVICE);
            tvModeCache = uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        }
        return tvModeCache;
    }

    /**
     * Shows the play bar's volume slider in place of the info area and starts a background thread
     * that hides it again after 3000 ms without interaction. The thread polls every 250 ms against
     * lastTouchTime, which every slider change refreshes, so each change extends the timeout.
     * Example: shown at uptime 10000 and moved at 12000, the slider hides between 15000 and 15250.
     * With toggle true, a visible slider is hidden at once; with toggle false, as from the volume
     * keys, a visible slider only gets its max and progress updated.
     */
    private void showVolumeBar(Boolean toggle) {
        // setProgress fires the slider's onProgressChanged when the value changes. That sets the
        // stream volume and refreshes lastTouchTime.
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(currentVolume);
        if (volumeLayout.getVisibility() != View.VISIBLE) {
            volumeLayout.setVisibility(View.VISIBLE);
            volumeInfoLayout.setVisibility(View.GONE);

            // On a TV the slider takes focus so the D-pad can move it.
            if (isTvMode()) {
                volumeSeekBar.requestFocus();
            }

            lastTouchTime = SystemClock.uptimeMillis();
            // A hide thread that is already polling will see the refreshed lastTouchTime, so no
            // second thread is started.
            if (volumeHidePending) {
                return;
            }
            volumeHidePending = true;
            // hide the volume bar again 3 seconds after the last touch
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        while (SystemClock.uptimeMillis() < lastTouchTime + 3000) {
                            Thread.sleep(250);
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                volumeLayout.setVisibility(View.GONE);
                                volumeInfoLayout.setVisibility(View.VISIBLE);
                                if (isTvMode()) {
                                    volumeButton.requestFocus();
                                }
                            }
                        });
                        // The flag is cleared once the hide has been posted to the UI thread, so
                        // the next showVolumeBar call starts a fresh thread.
                        volumeHidePending = false;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            };
            thread.start();
        } else if (toggle) {
            volumeLayout.setVisibility(View.GONE);
            volumeInfoLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides both the play bar and the volume slider. The play bar slides down by twice its height
     * and is marked gone when the animation starts, the meter returns to 0, and the info area
     * replaces the slider.
     */
    private void hideVolumeBar() {
        // hide the play bar
        playBarLayout.animate()
                .translationY(playBarLayout.getHeight() * 2)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        super.onAnimationStart(animation);
                        meterLayout.animate().translationY(0);
                        playBarLayout.setVisibility(View.GONE);
                    }
                });
        volumeLayout.setVisibility(View.GONE);
        volumeInfoLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Passes track data to MyAndroidAutoMusicService through its static fields and local
     * broadcasts. One broadcast is sent when title, artist or album changed, and another when the
     * playing/paused state changed, so repeated calls with equal data send nothing. Any BASS state
     * other than stopped or paused counts as playing, as in updatePlaybackState(long).
     */
    private void notifyAndroidAuto(String title, String artist, String album) {
        // update the current track data for android auto when it changed
        if (!title.equals(MyAndroidAutoMusicService.currentTitle)
                || !artist.equals(MyAndroidAutoMusicService.currentSubtitle)
                || !album.equals(MyAndroidAutoMusicService.currentAlbum)) {
            // update title, subtitle and album
            MyAndroidAutoMusicService.currentTitle = title;
            MyAndroidAutoMusicService.currentSubtitle = artist;
            MyAndroidAutoMusicService.currentAlbum = album;
            Intent startIntent = new Intent("AndroidAutoNotifyIntentFilter").setAction("AndroidAutoIntentActionUpdateCover");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(startIntent);
        }
        // check and update play state
        int newState = BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle());
        if (newState == BASS.BASS_ACTIVE_STOPPED || newState == BASS.BASS_ACTIVE_PAUSED) newState = PlaybackState.STATE_PAUSED;
        else newState = PlaybackState.STATE_PLAYING;

        if (newState != MyAndroidAutoMusicService.currentPlayState) {
            MyAndroidAutoMusicService.currentPlayState = newState;
            // tell android auto to update the play state
            Intent startIntent = new Intent("AndroidAutoNotifyIntentFilter").setAction("AndroidAutoIntentActionUpdateState");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(startIntent);
        }
    }

    /**
     * Sends new metadata to the media session only when title, artist or album differ from the
     * last values sent. It then always calls updatePlaybackState(long), which has its own change
     * filter. In podcast mode it adds the duration and an artwork URI and replaces trackPosition
     * with the live position; otherwise it attaches the current cover, or the default cover when
     * there is none yet. mediaSession must already exist; notifyBluetoothMetadata creates it
     * first.
     */
    private void updateMediaMetadata(String title, String artist, String album, long pauseDuration, long trackPosition, long trackDuration) {
        if (!artist.equals(lastArtist) || !title.equals(lastTitle) || !album.equals(lastAlbum)) {
            lastArtist = artist;
            lastTitle = title;
            lastAlbum = album;
            MediaMetadata.Builder metadataBuilder;

            metadataBuilder = new MediaMetadata.Builder();

            metadataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, lastArtist)
                    .putString(MediaMetadata.METADATA_KEY_TITLE, lastTitle)
                    .putString(MediaMetadata.METADATA_KEY_ALBUM, lastAlbum);
            if (PlayFragment.isPodcastMode()) {
                // An empty imageUrl falls back to fallbackImageUrl for the artwork URI.
                metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, getTrackDuration())
                        .putString(MediaMetadata.METADATA_KEY_DISPLAY_ICON_URI,
                                !RadioTelveniaApplication.currentPodcast.imageUrl.equals("")
                                        ? RadioTelveniaApplication.currentPodcast.imageUrl
                                        : RadioTelveniaApplication.currentPodcast.fallbackImageUrl);
                // Reached only when the metadata changed. An unchanged podcast therefore keeps the
                // caller's position, which is -1 from notifyBluetoothMetadata.
                trackPosition = getTrackPosition();
            } else if (PlayFragment.defaultCover != null || PlayFragment.currentCover != null) {
                metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART,
                        PlayFragment.currentCover != null ? PlayFragment.currentCover : PlayFragment.defaultCover);
            }

            mediaSession.setMetadata(MediaMetadataCompat.fromMediaMetadata(metadataBuilder.build()));
        }
        updatePlaybackState(trackPosition);
    }

    /**
     * Sets the toolbar title for a page. The player pages show the current show name and fall back
     * to the channel name when it is null or empty. A position matching no tab leaves an empty
     * title.
     */
    private void updateTitle(int position) {
        String title = "";
        if (position == menuTab) {
            if (isMenuFirstLayout()) {
                title = RadioTelveniaApplication.getAppState().getChannelName();
            } else {
                title = getString(R.string.tab_menu_name);
            }
        } else if (position == mediaTab) {
            title = getString(R.string.tab_media_name);
        } else if (position == radioTab) {
            String showName = PlayFragment.showName;
            if (showName == null || showName.equals("")) {
                title = appConfig.getChannelName();
            } else {
                title = PlayFragment.showName;
            }
        } else if (position == tvTab) {
            String tvShowName = PlayFragment.showName;
            if (tvShowName == null || tvShowName.equals("")) {
                title = appConfig.getChannelName();
            } else {
                title = PlayFragment.showName;
            }
        } else if (position == chartTab) {
            title = getString(R.string.tab_chart_name);
        } else if (position == planningTab) {
            title = getString(R.string.tab_planing_name);
        } else if (position == favoritesTab) {
            // The favorites page is captioned as the user page only when both the play bar and
            // favorites are enabled.
            title = appConfig.isPlayBarEnabled()
                    && appConfig.isFavoritesEnabled()
                    ? getString(R.string.tab_user_name): getString(R.string.tab1_name);
        } else if (position == podcastTab) {
            title = getString(R.string.tab_podcast_name);
        }
        titleView.setText(title);
    }

    /**
     * Must run before the pager's setAdapter in onCreate. The adapter reads the tab statics, so
     * configureTabs must already have run.
     */
    private void createPagerAdapter() {
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
    }

    /**
     * Tints only the indeterminate drawable. onCreate tints the meters through
     * PackageUtils.tintProgressBar instead.
     */
    public static void tintProgressBar(ProgressBar progressBar, int color) {
        progressBar.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * A light theme clears SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, which gives light status-bar icons;
     * any other theme sets the flag, which gives dark icons. Other visibility flags are kept
     * because the current value is read and edited.
     */
    private static final void setLightStatusBar(Activity activity, boolean lightStatusBar) {
        View view = activity.getWindow().getDecorView();
        int flags = view.getSystemUiVisibility();
        if (lightStatusBar) {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    /**
     * Assigns each tab its pager position for the detected version, with -1 for tabs that are not
     * shown. It runs first in onCreate because the adapter's page count, getItem, the tab icons
     * and the TV buttons all read these statics. Example: the podcast branch gives menu 0, podcast
     * 1, radio 2 and favorites 3, so the pager has four pages. While the app state is still null,
     * getAppVersionType returns an empty string and the final branch applies.
     */
    private void configureTabs() {
        if (isBasicVersion()) {
            menuTab = -1;
            podcastTab = -1;
            mediaTab = -1;

            radioTab = 0;
            tvTab = -1;
            chartTab = -1;
            planningTab = -1;
            favoritesTab = 1;
        } else if (isMenuVersion()) {
            menuTab = 0;
            podcastTab = -1;
            mediaTab = -1;

            radioTab = 1;
            tvTab = -1;
            chartTab = -1;
            planningTab = -1;
            favoritesTab = 2;
        } else if (isMenuChartVersion()) {
            menuTab = -1;
            podcastTab = -1;
            mediaTab = -1;

            radioTab = 0;
            tvTab = -1;
            chartTab = 1;
            planningTab = -1;
            favoritesTab = 2;
        } else if (isMenuThirdChartVersion()) {
            menuTab = 0;
            podcastTab = -1;
            mediaTab = -1;

            radioTab = 1;
            tvTab = -1;
            chartTab = 2;
            planningTab = -1;
            favoritesTab = 3;
        } else if (isMediaVersion()) {
            menuTab = -1;
            podcastTab = -1;
            mediaTab = 0;

            radioTab = 1;
            tvTab = -1;
            chartTab = -1;
            planningTab = -1;
            favoritesTab = 2;
        } else if (isMenuThirdMediaVersion()) {
            menuTab = 0;
            podcastTab = -1;
            mediaTab = 1;

            radioTab = 2;
            tvTab = -1;
            chartTab = -1;
            planningTab = -1;
            favoritesTab = 3;
        } else if (isChartMediaVersion()) {
            menuTab = -1;
            podcastTab = -1;
            mediaTab = 0;

            radioTab = 1;
            tvTab = -1;
            chartTab = 2;
            planningTab = -1;
            favoritesTab = 3;
        } else if (isPodcastVersion()) {
            menuTab = 0;
            podcastTab = 1;
            mediaTab = -1;

            radioTab = 2;
            tvTab = -1;
            chartTab = -1;
            favoritesTab = 3;
        } else if (isRadioTvVersion()) {
            menuTab = 0;
            podcastTab = -1;
            mediaTab = 1;

            radioTab = 2;
            tvTab = 3;
            chartTab = -1;
            planningTab = -1;
            favoritesTab = 4;
        } else if (isRadioTvPlanningVersion()) {
            menuTab = 0;
            podcastTab = -1;
            mediaTab = -1;

            radioTab = 1;
            tvTab = 2;
            chartTab = -1;
            planningTab = 3;
            favoritesTab = 4;
        } else {
            menuTab = 0;
            podcastTab = -1;
            mediaTab = 1;

            radioTab = 2;
            tvTab = -1;
            chartTab = 3;
            planningTab = -1;
            favoritesTab = 4;
        }
        // The alias names are refreshed here, so code that reads them sees this configuration
        // rather than the initial defaults.
        PLAY_AUDIO_INDEX = radioTab;
        PLAY_VIDEO_INDEX = tvTab;
        MENU_INDEX = menuTab;
        PODCAST_INDEX = podcastTab;
        PODCAST_EPISODE_INDEX = podcastTab;
        USER_INDEX = favoritesTab;
    }

    /**
     * Tab 0 is tinted as selected at first. The selection that selectTab(startTab) posts later
     * retints the tabs through the tab listener.
     */
    private void setupTabs() {
        initTabLayout(0);
    }

    /**
     * Applies an icon, caption and tint to every tab, with selectedTab tinted as selected. It
     * hides the play bar when selectedTab is the radio tab or the play bar is disabled, sets the
     * title, and attaches the selection listener once. setupTabs calls it with 0, and
     * restartPlayer calls it with the current page after the pages are rebuilt.
     */
    private void initTabLayout(int selectedTab) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            int iconId = getTabIcon(i);
            if (iconId != -1) {
                tabLayout.getTabAt(i).setIcon(iconId);
            }
            // and tab title
            tabLayout.getTabAt(i).setText(getTabTitle(i));

            // The null check skips tabs without an icon, where getTabIcon returned -1. A
            // NullPointerException is logged and the loop continues with the next tab.
            try {
                if (tabLayout.getTabAt(i).getIcon() != null) {
                    if (i == selectedTab) {
                        tabLayout.getTabAt(i).getIcon().setColorFilter(
                                isRadioTvVersion() ? selectedTabColor : selectedIconColor,
                                android.graphics.PorterDuff.Mode.SRC_IN
                        );
                    } else {
                        tabLayout.getTabAt(i).getIcon().setColorFilter(
                                isRadioTvVersion() ? ContextCompat.getColor(this, R.color.colorPrimaryDark) :
                                        ContextCompat.getColor(this, R.color.light_grey),
                                android.graphics.PorterDuff.Mode.SRC_IN
                        );
                    }
                }
            } catch (NullPointerException e) {
                Log.e(logTag, e.toString());
            }
        }
        // hide the play bar on the radio tab or when it is disabled
        if (selectedTab == radioTab || !appConfig.isPlayBarEnabled()) {
            playBarLayout.setVisibility(View.GONE);
        }
        // update title
        updateTitle(selectedTab);
        // restartPlayer calls this again after a data change. The flag keeps a single selection
        // listener, so one tap does not run the handler twice.
        if (!tabListenerAttached) {
            tabListenerAttached = true;
            tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                // Tapping the current tab runs the full selection logic again, which also pops a
                // menu, media or chart tab back to its root page.
                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    onTabSelected(tab);
                }

                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Selecting any tab first closes an open overlay page, without popping the
                    // activity back stack.
                    if (viewPager.getVisibility() == View.GONE) {
                        viewPager.setVisibility(View.VISIBLE);
                        anchorLayout.setVisibility(View.GONE);
                        backButton.setVisibility(View.GONE);
                    }
                    if (tab.getIcon() != null) {
                        try {
                            tab.getIcon().setColorFilter(
                                    isRadioTvVersion() ? selectedTabColor : selectedIconColor,
                                    android.graphics.PorterDuff.Mode.SRC_IN
                            );
                        } catch (NullPointerException e) {
                            Log.e(logTag, e.toString());
                        }
                    }
                    // hide playbar on the player tabs
                    if (tab.getPosition() == radioTab || tab.getPosition() == tvTab) {
                        // Player pages hide the play bar; every other page shows it again through
                        // showPlayBar.
                        hideVolumeBar();
                    } else {
                        showPlayBar();
                    }

                    // pop nested fragments back to the root when menu, media or chart tab is selected
                    if (tab.getPosition() == menuTab || tab.getPosition() == mediaTab || tab.getPosition() == chartTab) {
                        int fragmentContainerId = -1;
                        if (tab.getPosition() == menuTab) {
                            fragmentContainerId = R.id.menu_wrapper_anchor;
                        } else if (tab.getPosition() == mediaTab) {
                            fragmentContainerId = R.id.media_wrapper_anchor;
                        } else if (tab.getPosition() == chartTab) {
                            fragmentContainerId = R.id.chart_wrapper_anchor;
                        }
                        FragmentManager fm = getCurrentFragment().getChildFragmentManager();
                        Fragment fragment = fm.findFragmentById(fragmentContainerId);
                        if (fragment != null && !(fragment instanceof MenuFragment)
                                && !(fragment instanceof MediaFragment)
                                && !(fragment instanceof PodcastCategoryFragment)) {
                            // Pops entryCount - 1 times, which leaves the root entry. popBackStack
                            // is queued, so the count is read once up front. Example: three
                            // entries give two pops. The podcast tab is not reset by this block.
                            int entryCount = fm.getBackStackEntryCount();
                            if (entryCount > 1) {
                                for (int i = 1; i < entryCount; ++i) {
                                    fm.popBackStack();
                                }
                            }
                        }
                    }
                    updateTitle(tab.getPosition());
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    // The unselected tint uses colorPrimaryDark in the radio-TV version and light
                    // grey otherwise, the same as initTabLayout.
                    if (tab.getIcon() != null) {
                        try {
                            tab.getIcon().setColorFilter(
                                    isRadioTvVersion() ? ContextCompat.getColor(RadioTelveniaApplication.getAppContext(), R.color.colorPrimaryDark) :
                                            ContextCompat.getColor(RadioTelveniaApplication.getAppContext(), R.color.light_grey),
                                    android.graphics.PorterDuff.Mode.SRC_IN
                            );
                        } catch (NullPointerException e) {
                            Log.e(logTag, e.toString());
                        }
                    }
                }
            });
        }
    }

    /**
     * Acts only in TV mode. It hides either the toolbar buttons (logo layout style 1) or the whole
     * toolbar, replaces the TabLayout with the button bar, and disables swiping, so pages change
     * only through the buttons. It runs last in onCreate, after every view it touches has been
     * found.
     */
    private void setupTvLayout() {
        if (isTvMode()) {
            RadioTelveniaApplication.logEvent("ANDROID_TV_start");
            layoutMode = 5;

            if (RadioTelveniaApplication.getAppState().getAppConfig().layoutStyle == 1) {
                settingsButton.setVisibility(View.GONE);
                infoButton.setVisibility(View.GONE);
                frequencyButton.setVisibility(View.GONE);
            } else {
                toolbar.setVisibility(View.GONE);
            }
            tabLayout.setVisibility(View.GONE);
            tvTabBar.setVisibility(View.VISIBLE);
            // disable swipe
            viewPager.setSwipeDisabled(true);

            setupTabButtons();
        }
    }

    /**
     * Rebuilds every pager page, because getItemPosition returns POSITION_NONE, and then reapplies
     * the tabs around the current page. tabListenerAttached keeps initTabLayout from adding a
     * second listener.
     */
    @Override
    public void restartPlayer() {
        // requireNonNull makes a missing adapter fail here with a NullPointerException.
        Objects.requireNonNull(viewPager.getAdapter()).notifyDataSetChanged();
        initTabLayout(viewPager.getCurrentItem());
    }

    /**
     * Builds the media-style playback notification from PlayFragment's static state. The title
     * comes from the current track or the show name, the text from the track artist or the station
     * name, and the large icon from the current or default cover. Tapping the notification opens
     * NotificationPlayerActivity. Each action button is a PendingIntent to
     * NotificationIntentService with its own action string. Podcast playback gets previous, play
     * and next; live radio gets play and a volume toggle, plus favorites when enabled and previous
     * and next when there is more than one channel.
     */
    @Override
    public Notification buildNotification() {
        Intent intent = new Intent(getApplicationContext(), NotificationPlayerActivity.class);
        // Recent platform releases require PendingIntents to declare their mutability.
        // FLAG_UPDATE_CURRENT lets a rebuilt notification refresh the extras of an existing
        // matching intent.
        PendingIntent mContentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        // All service intents use request code 0, but their action strings differ, so each becomes
        // a separate PendingIntent rather than replacing another.
        Intent intentR = new Intent(this, NotificationIntentService.class);
        intentR.setAction("com.telvenia.app906.favorite");
        intentR.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
        PendingIntent pendingIntentR = PendingIntent.getService(this, 0, intentR, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

        Intent intentT = new Intent(this, NotificationIntentService.class);
        intentT.setAction("com.telvenia.app906.play");
        intentT.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
        PendingIntent pendingIntentT = PendingIntent.getService(this, 0, intentT, PendingIntent.FLAG_MUTABLE);

        Intent intentP = new Intent(this, NotificationIntentService.class);
        intentP.setAction("com.telvenia.app906.volume");
        intentP.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
        PendingIntent pendingIntentP = PendingIntent.getService(this, 0, intentP, PendingIntent.FLAG_MUTABLE);

        Intent intentV = new Intent(this, NotificationIntentService.class);
        intentV.setAction("com.telvenia.app906.prev");
        intentV.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
        PendingIntent pendingIntentV = PendingIntent.getService(this, 0, intentV, PendingIntent.FLAG_MUTABLE);

        Intent intentN = new Intent(this, NotificationIntentService.class);
        intentN.setAction("com.telvenia.app906.next");
        intentN.putExtra("android.intent.extra.NOTIFICATION_ID", 0);
        PendingIntent pendingIntentN = PendingIntent.getService(this, 0, intentN, PendingIntent.FLAG_MUTABLE);

        int vId, favResId;
        String favText, volText;

        // The heart icon and its label show whether the current track is already a favorite.
        if (PlayFragment.currentTrack != null && PlayFragment.currentTrack.isFavorite()) {
            favResId = R.drawable.ic_ms_heart_filled;
            favText = "REMOVE";
        } else {
            favResId = R.drawable.ic_ms_heart;
            favText = "ADD";
        }

        int playState = BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle());

        int playImageResource;
        String playText;
        // Any state other than stopped or paused shows the pause icon and the STOP label, so a
        // stalled stream also offers STOP.
        if (playState != BASS.BASS_ACTIVE_STOPPED
                && playState != BASS.BASS_ACTIVE_PAUSED) {
            playImageResource = R.drawable.ic_if_notification_pause;
            playText = "STOP";
        } else {
            playImageResource = R.drawable.ic_if_notification_play;
            playText = "PLAY";
        }
        // The volume action works as a toggle: at volume 0 or below it offers VOLUME UP, and at
        // any higher level SILENCE.
        if (currentVolume <= 0) {
            vId = R.drawable.ic_volume_0_24dp;
            volText = "VOLUME UP";
        } else {
            vId = R.drawable.ic_volume_3_24dp;
            volText = "SILENCE";
        }
        String noteTitle;
        String noteText;
        Bitmap image;

        if (PlayFragment.currentTrack != null) {
            noteTitle = PlayFragment.currentTrack.title;
        } else {
            noteTitle = PlayFragment.showName;
        }
        if (PlayFragment.currentTrack != null) {
            noteText = PlayFragment.currentTrack.artist;
        } else {
            noteText = PlayFragment.stationName;
        }

        if (PlayFragment.currentCover != null) {
            image = PlayFragment.currentCover;
        } else {
            image = PlayFragment.defaultCover;
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "608")
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSmallIcon(R.drawable.ic_music_note_white_24dp)
                .setColor(MainActivity.toolbarColor)
                .setContentIntent(mContentIntent)
                .setContentTitle(noteTitle)
                .setContentText(noteText)
                .setLargeIcon(image);

        // index of the play action shown in the compact view
        int favCount = 0;
        // favCount ends as the index of the play action. Examples: favorites on with one channel
        // gives favorite, play, volume and index 1; favorites on with several channels gives
        // favorite, previous, play, next, volume and index 2; a podcast gives previous, play, next
        // and index 1.
        if (RadioTelveniaApplication.currentPodcast == null && RadioTelveniaApplication.getAppState().isFavoritesEnabled()) {
            mBuilder.addAction(favResId, favText, pendingIntentR);
            favCount = 1;
        }
        if (RadioTelveniaApplication.currentPodcast == null && RadioTelveniaApplication.getAppState().getChannels().size() <= 1) {
            mBuilder.addAction(playImageResource, playText, pendingIntentT);
        } else {
            mBuilder.addAction(R.drawable.ic_skip_previous_32dp, "PREV", pendingIntentV)
                    .addAction(playImageResource, playText, pendingIntentT)
                    .addAction(R.drawable.ic_skip_next_32dp, "NEXT", pendingIntentN);
            favCount++;
        }
        if (RadioTelveniaApplication.currentPodcast == null) {
            mBuilder.addAction(vId, volText, pendingIntentP);
        }
        // From API level R onward the session token is left off the style; older levels link the
        // notification to mediaSession.
        mBuilder.setStyle(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(favCount)
                : new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(favCount).setMediaSession(mediaSession.getSessionToken()));

        Notification notification = mBuilder.build();
        // Clears the default sound, vibration and light flags.
        notification.defaults = 0;

        return notification;
    }

    /**
     * Shows the banner strip and cycles through the banners on a background thread, showing each
     * image for its duration in seconds. The banner success listener calls it when the list is
     * non-empty. Image loading and bannerUrl updates are posted to the UI thread; the thread
     * itself only sleeps and counts. A thread started while another holds turnoverLock ends at
     * once.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    public void startBannerRotation() {
        if (!hasBanners("startBannerTurnover")) {
            return;
        }
        // always portrait for banners
        if(isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        final AppCompatImageView bannerImageView = (AppCompatImageView) findViewById(R.id.banner_imageview);

        if (isTvMode() || isTablet()) {
            bannerImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        // bannerLink follows the image actually shown: it is copied from bannerUrl only after the
        // bitmap loads. A tap during loading therefore opens the previous banner's link, and
        // before any image loads bannerLink is null, which openUrl ignores.
        bannerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioTelveniaApplication.logEvent("BANNER_open_link");
                openUrl(bannerLink);
            }
        });
        // change height dynamically
        bannerImageView.getLayoutParams().height = bannerHeight;

        // The rotation runnable below refers to this target, which keeps it reachable while the
        // thread runs.
        final Target imageTarget = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                bannerImageView.setImageBitmap(bitmap);
                bannerLink = bannerUrl;
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        // Showing the banner restores the radio tab logo's normal size on phones, the same as a
        // loaded ad does.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // show
                bannerImageView.setVisibility(View.VISIBLE);

                // play
                if (!isTablet() && !MainActivity.isTvMode()) {
                    PlayFragment playFragment = (PlayFragment) getTabFragment(radioTab);
                    if (playFragment != null) {
                        playFragment.resetLogoSize();
                    }
                }
            }
        });

        // Used for any banner whose own duration is 0.
        final Integer defaultDuration = RadioTelveniaApplication.getAppState().getDefaultBannerDuration();

        Runnable turnoverRunnable = new Runnable() {
            @Override
            public void run() {
                if (turnoverLock.tryLock()) {
                    try {
                        // With two or more banners the outer loop starts again at index 0 after
                        // the last one. It leaves when the list holds at most one banner or the
                        // activity is destroyed, so the thread lasts no longer than the activity.
                        rotation:
                        while (true) {
                            int i = 0;
                            do {
                                final int current = i;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        bannerUrl = banners.get(current).link;
                                        Picasso.with(MainActivity.this).load(banners.get(current).imageUrl).into(imageTarget);
                                    }
                                });

                                try {
                                    // custom or load default duration
                                    Integer duration = banners.get(i).duration == 0 ? defaultDuration : banners.get(i).duration;
                                    // Durations are seconds multiplied by 1000. Example: banners
                                    // with durations 0 and 5 and a default of 10 are shown for 10
                                    // s and 5 s.
                                    Thread.sleep(1000 * duration);
                                } catch (InterruptedException e) {
                                    Log.e(logTag, e.toString());
                                }
                                i++;
                                // A single banner is loaded once and then the thread ends; its
                                // image stays on screen.
                                if (banners.size() <= 1) {
                                    break rotation;
                                }
                                // A destroyed activity ends its rotation; a recreated one runs its own.
                                if (isDestroyed()) {
                                    break rotation;
                                }
                            } while (i < banners.size());
                        }
                    } finally {
                        turnoverLock.unlock();
                    }
                }
            }
        };

        Thread turnoverThread = new Thread(turnoverRunnable);
        turnoverThread.start();
    }

    /**
     * Only sets a flag; the meter thread sees it at its next check, which happens every 500 ms.
     */
    @Override
    public void stopMeter() {
        meterStopped = true;
    }

    /**
     * Finds the favorites page by its tag; when that page is not attached, nothing is reloaded.
     */
    @Override
    public void refreshFavorites() {
        FavoritesFragment favoritesFragment = (FavoritesFragment) getSupportFragmentManager().findFragmentByTag(FavoritesFragment.TAG);
        if (favoritesFragment != null) {
            favoritesFragment.reloadFavorites();
        }
    }

    /**
     * An ad configuration in the app state is what lets initAdMob show ads.
     */
    @Override
    public Boolean hasFeatureConfig() {
        return RadioTelveniaApplication.getAppState().getAdMobConfig() != null;
    }

    @Override
    public ThemeHelper getFullscreenState() {
        return themeHelper;
    }

    /**
     * Opens a page in the overlay without a back-stack entry; see addFragment.
     */
    @Override
    public void showFragment(Fragment f) {
        addFragment(f, false);
    }

    /**
     * Asks before removing a favorite. OK hands the swiped row to the favorites page, which must
     * be attached under FavoritesFragment.TAG.
     */
    @Override
    public void showDeleteSongDialog(final RecyclerView.ViewHolder viewHolder) {
        new AlertDialog.Builder(this).setIcon(R.mipmap.ic_launcher).setTitle(R.string.app_name).setMessage(getString(R.string.delete_song_dialog_msg)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((FavoritesFragment) getSupportFragmentManager().findFragmentByTag(FavoritesFragment.TAG)).removeFavorite(viewHolder);
            }
        }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).create().show();
    }

    /**
     * The page the pager last made primary, tracked by SectionsPagerAdapter.setPrimaryItem. It is
     * null until the pager has shown its first page.
     */
    public Fragment getCurrentFragment() {
        return ((SectionsPagerAdapter) pagerAdapter).getPrimaryFragment();
    }

    /**
     * Episode length in ms for podcasts, and 0 for live streams. BASS reports the length in bytes;
     * converting it to seconds and casting to long drops the fraction, so 125.7 s gives 125000 ms.
     */
    public long getTrackDuration() {
        if (PlayFragment.isPodcastMode()) {
            long timeInBytes = BASS.BASS_ChannelGetLength(PlayFragment.getChannelHandle(), 0/*BASS_POS_BYTE*/);
            timeInBytes = (long) BASS.BASS_ChannelBytes2Seconds(PlayFragment.getChannelHandle(), timeInBytes);
            return timeInBytes * 1000;
        }
        return 0;
    }

    /**
     * Same conversion for the play position. Outside podcast mode it returns -1, the value
     * PlaybackState uses for an unknown position.
     */
    public long getTrackPosition() {
        if (PlayFragment.isPodcastMode()) {
            long timeInBytes = BASS.BASS_ChannelGetPosition(PlayFragment.getChannelHandle(), 0/*BASS_POS_BYTE*/);
            timeInBytes = (long) BASS.BASS_ChannelBytes2Seconds(PlayFragment.getChannelHandle(), timeInBytes);
            return timeInBytes * 1000;
        }
        return -1;
    }

    /**
     * Shows f in the overlay frame above the pager. When the overlay is hidden, any leftover
     * overlay fragment is removed, the pager is hidden and the overlay is shown. When the overlay
     * is already visible, a request for the class already there is ignored, so repeated taps do
     * not stack copies. The fragment is tagged with its simple class name, which is also the
     * back-stack name when addToBackstack is true, and the play bar is shown again.
     */
    @Override
    public void addFragment(Fragment f, Boolean addToBackstack) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment anchor = fm.findFragmentById(R.id.main_anchor_point);
        if (anchorLayout.getVisibility() != View.VISIBLE) {
            if (anchor != null) {
                fm.beginTransaction()
                        .remove(anchor)
                        .commit();
            }
            viewPager.setVisibility(View.GONE);
            anchorLayout.setVisibility(View.VISIBLE);
        } else if (anchor != null && anchor.getClass().equals(f.getClass())) {
            return;
        }
        backButton.setVisibility(View.VISIBLE);
        String tag = f.getClass().getSimpleName();
        FragmentTransaction transaction = fm.beginTransaction()
                .setCustomAnimations(R.anim.slide_in_top, R.anim.slide_out_bottom)
                .replace(R.id.main_anchor_point, f, tag);
        if (addToBackstack) {
            transaction.addToBackStack(tag);
        }
        transaction.commit();
        // show playbar
        showPlayBar();
    }

    /**
     * Starts a thread that drives the stereo level bars while the channel plays, but only if the
     * meter preference is on. The thread waits up to 20 × 250 ms = 5 s for playback to begin.
     * Then, every 100 ms, it reads the left and right levels over a 0.02 s window and scales them
     * from 0–1 to 0–1000. meterLock allows one meter thread at a time; a thread that finds the
     * lock taken ends.
     */
    @Override
    public void startMeterUpdates() {
        if (!isMeterEnabled()) {
            return;
        }
        // Cleared before the thread starts, so a stop from onPause is undone by the next onResume.
        meterStopped = false;

        Runnable meterRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Log.e(logTag, e.toString());
                }
                if (meterLock.tryLock()) {
                    try {
                        int retries = 0;
                        // wait up to 5 seconds for the channel to start playing
                        while (retries < 20 && BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle()) != BASS.BASS_ACTIVE_PLAYING) {
                            try {
                                Thread.sleep(250);
                            } catch (InterruptedException e) {
                                Log.e(logTag, e.toString());
                            }
                            retries++;
                        }
                        int channel = PlayFragment.getChannelHandle();
                        leftMeter = (ProgressBar) findViewById(R.id.db_level_progress_bar_left);
                        leftMeter.setMax(1000);
                        rightMeter = (ProgressBar) findViewById(R.id.db_level_progress_bar_right);
                        rightMeter.setMax(1000);
                        retries = 0;
                        float levels[] = new float[2];
                        // The exit test takes effect only on every fifth pass. && binds tighter
                        // than ||, so the loop continues while retries is not a multiple of 5, or
                        // while the channel plays and stopMeter was not called. Example: a stop
                        // during pass 2 ends the loop after pass 5, about 300 ms later.
                        do {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                Log.e(logTag, e.toString());
                            }
                            BASS.BASS_ChannelGetLevelEx(channel, levels, 0.02f, BASS.BASS_LEVEL_STEREO);
                            leftMeter.setProgress((int) (levels[0] * 1000));
                            rightMeter.setProgress((int) (levels[1] * 1000));
                            // check if still playing every 500 ms
                        } while (++retries % 5 != 0 || BASS.BASS_ChannelIsActive(channel) == BASS.BASS_ACTIVE_PLAYING && !meterStopped);
                        // Both bars drop to 0 once playback stops or the meter is stopped.
                        leftMeter.setProgress(0);
                        rightMeter.setProgress(0);
                    } finally {
                        meterLock.unlock();

                    }
                }
            }
        };

        Thread meterThread = new Thread(meterRunnable);
        meterThread.start();
    }

    /**
     * Reads the autoplay preference, which defaults to true.
     */
    @Override
    public Boolean isAutoplayEnabled() {
        return preferences.getBoolean(getString(R.string.sp_key_settings_autoplay), autoplayDefault);
    }

    /**
     * Refreshes every outside view of playback: the notification, posted under the numeric form of
     * the channel id literal, and then either the car service or the media session. Nothing
     * happens when the play bar is disabled or the video player is visible. In car mode the data
     * goes to notifyAndroidAuto, otherwise to notifyBluetoothMetadata, which sends only over A2DP
     * or on a TV. The value passed as album is the show name, or the channel name when the show
     * name is empty.
     */
    @Override
    public void updatePlaybackState() {
        try {
            if (appConfig.isPlayBarEnabled() && !PlayFragment.isPlayerVisible()) {
                Notification notification = buildNotification();
                notificationManager.notify(Integer.valueOf("608"), notification);

                String title = PlayFragment.currentTrack != null ? PlayFragment.currentTrack.title : PlayFragment.showName;
                String artist = PlayFragment.currentTrack != null ? PlayFragment.currentTrack.artist : PlayFragment.stationName;
                String description = !PlayFragment.showName.equals("") ? PlayFragment.showName : RadioTelveniaApplication.getAppState().getChannelName();
                // Car mode is checked on every call, so entering or leaving it changes the target
                // without restarting anything.
                if (MyAndroidAutoMusicService.isCarMode(this)) {
                    Log.d(logTag, "IsCarUiMode 6a true");
                    notifyAndroidAuto(title, artist, description);
                } else {
                    Log.d(logTag, "IsCarUiMode 6b false");
                    notifyBluetoothMetadata(title, artist, description);
                }
            }
        } catch (IllegalArgumentException e) {
            Log.e(logTag, e.toString());
        }
    }

    /**
     * Opens track details unless the track is explicitly disabled or is titled Podcast. A null
     * enabled flag counts as enabled.
     */
    @Override
    public void showSongInfo(FavoritePodcast currentTrack, Boolean qp) {
        if ((currentTrack.enabled == null || currentTrack.enabled)
                && !currentTrack.title.equals("Podcast")
        ) {
            showFragment(SongDetailsFragment.newInstance(currentTrack, qp));
        }
    }

    /**
     * Logging runs only when the string resource fb_login_protocol_scheme is non-empty. The logger
     * is created on first use, and event names get an "Android - " prefix.
     */
    @Override
    public void trackEvent(String eventName) {
        if (!getString(R.string.fb_login_protocol_scheme).equals("")) {
            if (facebookLogger == null) {
                facebookLogger = FacebookLogger.create(this, getString(R.string.facebook_app_id));
            }
            facebookLogger.logEvent("Android - " + eventName);
            Log.d(logTag, "fbLogAppEvent " + eventName);
        }
    }

    /**
     * Posts the page change to the main looper, so it can be called from any thread and takes
     * effect after the current message. The call in onCreate therefore runs after onCreate
     * returns.
     */
    @Override
    public void selectTab(final int tabPosition) {
        Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(tabPosition);
            }
        });
    }

    @Override
    public Boolean isAppPaused() {
        return inBackground;
    }

    /**
     * Reads a resource flag; a missing resource counts as false.
     */
    @Override
    public Boolean isH600dp() {
        try {
            boolean h600dp = getResources().getBoolean(R.bool.isH600dp);
            return h600dp;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    /**
     * Setup order matters. configureTabs fixes the tab indices before the adapter and tabs read
     * them. applyThemeColors fills the colors before views are tinted. The media session and
     * notification manager exist before the channel is created. setupTvLayout runs last because it
     * needs the views. Without loaded app state, the activity finishes right after configureTabs.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // LOCK screen orientation
        if(isTvMode()) {
            // TVs are locked to landscape. Tablets are left free to rotate until banners or ads
            // lock them to portrait. Other devices are not changed here.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if (isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        // Set early so static helpers and the session callback find this activity while setup
        // continues.
        instance = this;
        themeHelper = new ThemeHelper(this);

        // get menu config and set navigation tabs
        configureTabs();
        appContext = this.getApplicationContext();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        appConfig = RadioTelveniaApplication.getAppState();
        if (appConfig == null) {
            finish();
            return;
        }
        initMediaSession();
        // The static session outlives a recreated activity: its commands now reach this one.
        mediaSession.setCallback(new MediaSessionCallback());

        // Must be set before createNotificationChannel, which uses it.
        notificationManager = NotificationManagerCompat.from(this);
        // createChannelId
        createNotificationChannel();
        applyThemeColors();
        new MyOneSignal(this).initialize();

        LinearLayout container = (LinearLayout) findViewById(R.id.container);
        // set background image
        Bitmap backgroundImage = appConfig.getBackgroundImage();

        if (backgroundImage != null) {
            // if large screen go for crop
            if(isTvMode() || isTablet()){
                // On TVs and tablets the background bitmap is first passed through
                // PackageUtils.cropBitmap.
                backgroundImage = PackageUtils.cropBitmap(backgroundImage);
            }
            container.setBackground(new BitmapDrawable(getResources(), backgroundImage));
        }
        Window window = this.getWindow();
        // The window draws the status bar in statusBarColor instead of leaving it translucent.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(statusBarColor);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(toolbarColor);
        toolbar.setTitleTextColor(titleColor);
        toolbar.setSubtitleTextColor(titleColor);

        titleView = (TextView) findViewById(R.id.main_textview_title);
        titleView.setTextColor(titleColor);
        tabLayout = (TabLayout) findViewById(R.id.tbl);
        tvTabBar = (LinearLayout) findViewById(R.id.tv_tab);

        anchorLayout = (FrameLayout) findViewById(R.id.main_anchor_point);

        backButton = (AppCompatImageButton) findViewById(R.id.back_imagebutton);
        backButton.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleBackButton();
            }
        });

        settingsButton = (AppCompatImageButton) findViewById(R.id.settings_imagebutton);
        settingsButton.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(SettingsFragment.newInstance());
            }
        });

        infoButton = (AppCompatImageButton) findViewById(R.id.info_imagebutton);
        logoView = (AppCompatImageView) findViewById(R.id.toolbar_logo);

        // Layout style 1 replaces the text title with the logo bitmap. Both branches give the info
        // button the same tint and the same action.
        if (RadioTelveniaApplication.getAppState().getAppConfig().layoutStyle == 1) {
            titleView.setVisibility(View.GONE);
            logoView.setVisibility(View.VISIBLE);
            logoView.setImageBitmap(RadioTelveniaApplication.getAppState().getLogo());

            infoButton.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFragment(InfoFragment.newInstance());
                }
            });
        } else {
            titleView.setVisibility(View.VISIBLE);
            logoView.setVisibility(View.GONE);

            // infoButton
            infoButton.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFragment(InfoFragment.newInstance());
                }
            });
        }
        // frequency button config
        final ContentItem freqConfig = RadioTelveniaApplication.getAppState().getFrequency();
        frequencyButton = (AppCompatImageButton) findViewById(R.id.freq_imagebutton);
        frequencyButton.setColorFilter(titleColor, PorterDuff.Mode.SRC_IN);
        // The button is hidden when no frequency item is configured, so freqConfig is not null
        // whenever the button can be tapped. An HTML item opens its URL in a web page; any other
        // type opens FrequencyFragment.
        frequencyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment freqFragment = freqConfig.type.equals("HTML")
                        ? WebPageFragment.newInstance(freqConfig.url, freqConfig.title)
                        : FrequencyFragment.newInstance();
                showFragment(freqFragment);
            }
        });

        frequencyButton.setVisibility(freqConfig != null ? View.VISIBLE : View.GONE);
        playBarLayout = (LinearLayout) findViewById(R.id.play_bar_view);
        playBarLayout.setBackgroundColor(playBarColor);

        // Reads the music stream's range and level. The slider gets the same range, so its
        // progress equals the stream volume.
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        maxVolume = Objects.requireNonNull(audioManager).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = Objects.requireNonNull(audioManager).getStreamVolume(AudioManager.STREAM_MUSIC);

        volumeLayout = (LinearLayout) findViewById(R.id.playbar_volume_layout);
        volumeInfoLayout = (LinearLayout) findViewById(R.id.playbar_info_layout);
        volumeSeekBar = (AppCompatSeekBar) findViewById(R.id.playbar_volume_seek_bar);
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(currentVolume);

        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Runs for user drags and for programmatic setProgress calls alike. It sets the
                // stream volume without showing system UI (flags 0), records the interaction time
                // for the hide timer, and refreshes the icons and the notification.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                currentVolume = progress;
                lastTouchTime = SystemClock.uptimeMillis();
                refreshVolumeGraphic();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        volumeButton = (AppCompatImageButton) findViewById(R.id.playbar_volume_button);
        // Hidden on TVs; volume changes there come through the key handling in onKeyDown.
        volumeButton.setVisibility(isTvMode() ? View.GONE : View.VISIBLE);
        refreshVolumeGraphic();
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVolumeBar(true);
            }
        });
        meterLayout = (LinearLayout) findViewById(R.id.main_meter_view);
        meterLayout.setBackgroundColor(meterBackgroundColor);
        leftMeter = (ProgressBar) findViewById(R.id.db_level_progress_bar_left);
        PackageUtils.tintProgressBar(leftMeter, meterProgressColor, meterBackgroundColor);
        rightMeter = (ProgressBar) findViewById(R.id.db_level_progress_bar_right);
        PackageUtils.tintProgressBar(rightMeter, meterProgressColor, meterBackgroundColor);

        // Create the adapter that will return a fragment for each tab.
        createPagerAdapter();
        // Set up the ViewPager with the sections adapter.
        viewPager = (CustomViewPager) findViewById(R.id.pager);
        // With four pages, the offscreen limit set below is 3, so no page is destroyed while
        // moving between them.
        viewPager.setAdapter(pagerAdapter);
        // keep all tabs alive
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);

        tabLayout.setBackgroundColor(tabBarColor);
        // setupWithViewPager builds one tab per page. The empty page titles are replaced by
        // initTabLayout, which setupTabs calls next.
        tabLayout.setupWithViewPager(viewPager);
        setupTabs();
        // set correct, tab base on app configuration
        startTab = isMenuFirstLayout() ? menuTab : radioTab;
        // The delayed updateTitle(startTab) runs 50 ms later, after the posted page change.
        selectTab(startTab);
        // set correct title on start tab
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateTitle(startTab);
            }
        }, 50);
        // Banners or ads are chosen only after the pager exists, because their callbacks resize
        // the radio page's logo.
        initBanners();
        setupTvLayout();
    }

    /**
     * Turns on swipe-to-delete for the favorites list found under FavoritesFragment.TAG.
     */
    public void onFavoriteRecordLongClick(View view) {
        // enable all items
        ((FavoritesFragment) getSupportFragmentManager().findFragmentByTag(FavoritesFragment.TAG)).setSwipeToDeleteEnabled(true);
    }

    /**
     * Adds handling for volume, media and D-pad keys; super.onKeyDown still runs for every key at
     * the end. Volume keys compute the next level from the stream volume and move either the radio
     * page's own slider or the play bar's slider. Media rewind and fast-forward act only on TVs.
     * D-pad down moves focus from the toolbar to the radio logo. Back runs handleBackButton.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(logTag, "onKeyDown " +keyCode);
        try {
            Log.d(logTag, "onKeyDown view id "+ getResources().getResourceName(getCurrentFocus().getId()));
        } catch (NullPointerException | Resources.NotFoundException e) {
            Log.e(logTag, e.toString());
        }
        // The radio page's own slider, looked up in the whole view tree; it is null when no such
        // view exists.
        AppCompatSeekBar volumeBar = (AppCompatSeekBar) findViewById(R.id.play_volume_seek_bar);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                {
                    // One step above the current stream level. On the radio tab the page's own
                    // slider and volume bar are updated; elsewhere the play bar slider is set and
                    // shown, and its listener applies the level to the stream. The slider clamps
                    // the value to its max, and refreshVolumeGraphic shows anything at or above
                    // maxVolume as full. Example: level 7 becomes 8.
                    int curVolume = Objects.requireNonNull(audioManager).getStreamVolume(AudioManager.STREAM_MUSIC) + 1;
                    currentVolume = curVolume;
                    // update tab radio tab volume bar
                    if (tabLayout.getSelectedTabPosition() == radioTab) {
                        if (volumeBar != null) {
                            volumeBar.setProgress(curVolume);
                            Fragment fragment = getCurrentFragment();
                            if (fragment instanceof PlayFragment) {
                                ((PlayFragment) fragment).showVolumeBar(false);
                            }
                        }
                    } else {
                        volumeSeekBar.setProgress(curVolume);
                        // update default bar
                        showVolumeBar(false);
                    }
                    ((PlayFragment) getTabFragment(radioTab)).refreshVideoVolumeGraphic();
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                {
                    int curVolume = Objects.requireNonNull(audioManager).getStreamVolume(AudioManager.STREAM_MUSIC) - 1;
                    currentVolume = curVolume;
                    // update tab radio tab volume bar
                    if (tabLayout.getSelectedTabPosition() == radioTab) {
                        if (volumeBar != null) {
                            volumeBar.setProgress(curVolume);
                            Fragment fragment = getCurrentFragment();
                            if (fragment instanceof PlayFragment) {
                                ((PlayFragment) fragment).showVolumeBar(false);
                            }
                        }
                    } else {
                        volumeSeekBar.setProgress(curVolume);
                        // update default bar
                        showVolumeBar(false);
                    }
                    ((PlayFragment) getTabFragment(radioTab)).refreshVideoVolumeGraphic();
                }
                break;
            case KeyEvent.KEYCODE_MEDIA_REWIND: // remote control: previous
            {
                if (isTvMode()) {
                    final PlayFragment f = (PlayFragment) getTabFragment(radioTab);
                    if (f != null) {
                        Handler uiHandler;
                        // During podcast playback the key goes to the previous episode unless
                        // channelLock is set. On live radio it switches one channel back unless a
                        // switch is already running. Both actions run on the main thread.
                        if (RadioTelveniaApplication.currentPodcast != null && !f.channelLock) {
                            uiHandler = new Handler(Looper.getMainLooper());
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    f.onPreviousClicked();
                                }
                            });
                        } else if (RadioTelveniaApplication.currentPodcast == null && !f.switchingChannel) {
                            uiHandler = new Handler(Looper.getMainLooper());
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    f.switchChannel(-1);
                                }
                            });
                        }
                    }
                }
            }
            break;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: // remote control: next
            {
                if (isTvMode()) {
                    final PlayFragment f = (PlayFragment) getTabFragment(radioTab);
                    if (f != null) {
                        Handler uiHandler;
                        if (RadioTelveniaApplication.currentPodcast != null && !f.channelLock) {
                            uiHandler = new Handler(Looper.getMainLooper());
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    f.skipEpisode(1);
                                }
                            });
                        } else if (RadioTelveniaApplication.currentPodcast == null && !f.switchingChannel) {
                            uiHandler = new Handler(Looper.getMainLooper());
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    f.switchChannel(1);
                                }
                            });
                        }
                    }
                }
            }
            break;
            case KeyEvent.KEYCODE_DPAD_DOWN: // remote control: down
            {
                if (isTvMode()) {
                    // Only when focus is on a direct child of the toolbar does D-pad down move
                    // focus to the radio logo.
                    if (getCurrentFocus() != null && ((View) getCurrentFocus().getParent()).getId() == R.id.toolbar) {
                        View view = findViewById(R.id.logo_radio);
                        view.requestFocus();
                    }
                }
            }
            break;
            case KeyEvent.KEYCODE_BACK:
            {
                handleBackButton();
            }
            break;
        }
        // Every key, handled above or not, is also passed to the default implementation.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The long-press, multiple and key-up overrides report every key as unhandled and do not call
     * super.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Marks the app as in the background for isAppPaused and stops the meter thread at its next
     * check.
     */
    @Override
    protected void onPause() {
        super.onPause();
        inBackground = true;
        stopMeter();
    }

    /**
     * Records the startup events. In car mode the task is moved to the back right away, and the
     * activity stays alive in the background.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.d(logTag, "onPostCreate");
        trackEvent("startup completed");
        RadioTelveniaApplication.logEvent("APP_start");

        if (MyAndroidAutoMusicService.isCarMode(this)) {
            trackEvent("android auto startup");
            RadioTelveniaApplication.logEvent("ANDROID_AUTO_connect");
            Log.d(logTag, "IsCarUiMode 5");
            moveTaskToBack(true);
        }
    }

    /**
     * The background flag is cleared before super.onResume, and the meter restarts if the
     * preference allows it. An IllegalArgumentException from either step is logged rather than
     * thrown.
     */
    @Override
    protected void onResume() {
        try {
            inBackground = false;
            super.onResume();
            startMeterUpdates();

        } catch(IllegalArgumentException e) {
            Log.e(logTag, e.toString());
        }
    }

    /**
     * The bundle is emptied after super fills it. A recreated activity therefore restores no
     * fragment or view state and builds its pages from scratch.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.clear();
    }

    @Override
    public ViewPager getContainerView() {
        return viewPager;
    }

    /**
     * Reads the meter preference, with the same default as autoplay.
     */
    @Override
    public Boolean isMeterEnabled() {
        return preferences.getBoolean(getString(R.string.sp_key_settings_meter), meterDefault);
    }

    @Override
    public Boolean isTablet() {
        return getResources().getBoolean(R.bool.isTablet);
    }

    /**
     * Returns the static newest activity, which can differ from this instance after a recreation.
     */
    @Override
    public MainActivity getHostActivity() {
        return instance;
    }

    /**
     * Ignores null, the empty string and the literal text "null". Otherwise it first tells
     * PlayVideoActivity not to resume playback, then opens the link with any app that handles
     * ACTION_VIEW, and shows it in an in-app web page when no app can.
     */
    @Override
    public void openUrl(String link) {
        if (link != null && !link.equals("null") && !link.equals("")) {
            PlayVideoActivity.setResumePlayback(false);
            try {
                Uri address = Uri.parse(link);
                Intent openLink = new Intent(Intent.ACTION_VIEW, address);
                startActivity(openLink);
            } catch (ActivityNotFoundException e) {
                Log.e(logTag, e.toString());
                showFragment(WebPageFragment.newInstance(link));
            }
        }
    }

    /**
     * Returns adLoaded, which is true only after the ad view reported a loaded ad.
     */
    @Override
    public Boolean isBannerPending() {
        return adLoaded;
    }

    @Override
    public Boolean hasVideoLogo() {
        return RadioTelveniaApplication.getAppState().getLogo() != null;
    }

    @Override
    public void openVideo(String url) {
        PlayVideoActivity.startVideoActivity(this, url, null);
    }

    @Override
    public MainActivity getActions() {
        return this;
    }

    /**
     * The social-link openers all delegate to openUrl, which applies its empty-link checks.
     */
    public void openFacebook(String name, String url) {
        openUrl(url);
    }

    public void openTiktok(String url) {
        openUrl(url);
    }

    public void openTwitter(String url) {
        openUrl(url);
    }

    public void openYoutube(String url) {
        openUrl(url);
    }

    public void openInstagram(String url) {
        openUrl(url);
    }

    /**
     * Uses the contact number from the app settings. When the package checked by name is not
     * installed, it shows a toast and opens that package's store page, logging the error if no
     * store app can open it. When the package is installed, it opens the send URL with a plus sign
     * before the number, but only for a non-empty number.
     */
    public void openWhatsapp() {
        String phone = RadioTelveniaApplication.getInstance().settings.whatsapp;
        if (!PackageUtils.isPackageInstalled(this, "com.whatsapp")) {
            Toast.makeText(this, R.string.contact_whatsapp_not_installed_msg, Toast.LENGTH_SHORT).show();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.whatsapp")));
            } catch (ActivityNotFoundException e) {
                Log.e(logTag, e.toString());
            }
        } else if (phone != null && !phone.equals("")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=+" + phone)));
        }
    }

    /**
     * True when the last banner response held at least one banner; this decides between banner
     * rotation and ads.
     */
    @Override
    public Boolean hasBanners(String message) {
        return banners != null && !banners.isEmpty();
    }

    /**
     * Posts to the main thread, so callers on any thread can use it. It picks the mute icon at 0
     * or below, the full icon at maxVolume or above and the middle icon otherwise, for the play
     * bar button and for the radio page's button when present. It then rebuilds the notification
     * so the volume action matches. Example with maxVolume 15: 0 gives mute, 7 middle and 15 full.
     */
    public void refreshVolumeGraphic() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (currentVolume <= 0) {
                    Log.d(logTag, "sCurVolume 4 " + currentVolume);
                    volumeButton.setImageResource(R.drawable.ic_volume_0_24dp);
                } else if (currentVolume >= maxVolume) {
                    volumeButton.setImageResource(R.drawable.ic_volume_3_24dp);
                } else {
                    volumeButton.setImageResource(R.drawable.ic_volume_1_24dp);
                }
                AppCompatImageButton mButton = (AppCompatImageButton) findViewById(R.id.play_volume_button);
                if (mButton != null) {
                    if (currentVolume <= 0) {
                        mButton.setImageResource(R.drawable.ic_volume_0_24dp);
                    } else if (currentVolume >= maxVolume) {
                        mButton.setImageResource(R.drawable.ic_volume_3_24dp);
                    } else {
                        mButton.setImageResource(R.drawable.ic_volume_1_24dp);
                    }
                }
                updatePlaybackState();
            }
        };
        new Handler(getMainLooper()).post(runnable);
    }

    /**
     * FragmentPagerAdapter tags each page it adds as android:switcher:<pager id>:<item id>, and
     * the item id defaults to the position, so this finds the page at a position. It returns null
     * until the pager has created that page.
     */
    @Override
    public Fragment getTabFragment(int position) {
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    @Override
    public int getCurrentTab() {
        return viewPager.getCurrentItem();
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        public static final String simpleName = PlaceholderFragment.class.getSimpleName();

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static PlaceholderFragment newInstance(int sectionNumber) {
            // SectionsPagerAdapter uses this for a position that matches no tab, passing the
            // position plus 1.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.place_holder_fragment_main, container, false);
            Bundle bundle = getArguments();
            // The label is filled only when arguments are present, which newInstance provides.
            if (bundle != null) {
                TextView textView = rootView.findViewById(R.id.section_label);
                textView.setText(
                        getString(R.string.section_format, getArguments().getInt("section_number"))
                );
            }
            return rootView;
        }
    }

    /**
     * Returns a fragment for each of the configured tabs.
     */
    class SectionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * The page last passed to setPrimaryItem. getCurrentFragment, the back logic and the tab
         * listener read it.
         */
        private Fragment primaryFragment;

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions are compared in this order, so when several indices share a value the
            // first match wins. -1 never matches a real position.
            if (position == menuTab) {
                return MenuWrapperFragment.newInstance();
            } else if (position == podcastTab) {
                return PodcastWrapperFragment.newInstance();
            } else if (position == mediaTab) {
                return MediaWrapperFragment.newInstance();
            } else if (position == radioTab) {
                return PlayFragment.newInstance();
            } else if (position == tvTab) {
                // The TV page is a second PlayFragment, created with the tvTab index as its
                // parameter.
                return PlayFragment.newInstanceWithParam(tvTab);
            } else if (position == chartTab) {
                return ChartWrapperFragment.newInstance();
            } else if (position == planningTab) {
                return PlanningListFragment.newInstance();
            } else if (position == favoritesTab) {
                return UserFragment.newInstance();
            }

            // A position below the page count that matches no tab gets a numbered placeholder.
            return PlaceholderFragment.newInstance(position + 1);
        }

        @Override
        public int getCount() {
            // Pages run from 0 to favoritesTab.
            return favoritesTab + 1;
        }

        @Override
        public int getItemPosition(Object object) {
            // restartPlayer relies on this: every page is treated as changed, so a data-set change
            // rebuilds all tabs.
            return POSITION_NONE;
        }

        /**
         * Empty page titles leave tab captions to initTabLayout and getTabTitle.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            // no title
            return "";
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Only the reference is cached here; the superclass call still runs on every call.
            if (getPrimaryFragment() != object) {
                primaryFragment = (Fragment) object;
            }
            super.setPrimaryItem(container, position, object);
        }

        Fragment getPrimaryFragment() {
            return primaryFragment;
        }
    }

    /**
     * Turns media-session commands into calls on the radio tab's PlayFragment, and posts the
     * player calls to the main thread. Custom actions, seeking and queue skips are accepted but do
     * nothing.
     */
    private final class MediaSessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onCustomAction(String mediaId, Bundle extras) {
            return;
        }

        @Override
        public void onPlayFromMediaId(final String mediaId, Bundle extras) {
            Log.d(logTag, "onPlayFromMediaId "+ mediaId);
            final PlayFragment playFragment = ((PlayFragment) getTabFragment(radioTab));
            if (playFragment != null) {
                // find channel by index and tell the player to play it
                final PodcastCategory channel = RadioTelveniaApplication.getAppState().getChannels().get(Integer.valueOf(mediaId));
                playFragment.playChannel(channel);
            }
        }

        @Override
        public void onSeekTo(final long pos) {
            return;
        }

        @Override
        public void onPause() {
            int newState = BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle());
            // Pause acts only while the channel is playing or buffering, so a pause on a stopped
            // channel does nothing; togglePlayback then flips the state.
            if ((newState != BASS.BASS_ACTIVE_STOPPED && newState != BASS.BASS_ACTIVE_PAUSED) || PlayFragment.isBuffering) {
                final PlayFragment playFragment = (PlayFragment) getTabFragment(radioTab);
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        playFragment.togglePlayback(true);
                    }
                });
            }

        }

        @Override
        public void onPlay() {
            int channelState = BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle());
            // Play acts only when the channel is stopped or paused and not buffering. When the
            // video player is visible, it toggles video instead of audio.
            if ((channelState == BASS.BASS_ACTIVE_STOPPED || channelState == BASS.BASS_ACTIVE_PAUSED) && !PlayFragment.isBuffering) {
                final PlayFragment playFragment = (PlayFragment) getTabFragment(radioTab);
                Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (PlayFragment.isPlayerVisible()) {
                            playFragment.toggleVideoPlayPause();
                        } else {
                            playFragment.togglePlayback(true);
                        }
                    }
                });
            }
        }

        @Override
        public void onSkipToQueueItem(final long pos) {
            return;
        }

        @Override
        public void onSkipToPrevious() {
            PlayFragment playFragment = (PlayFragment) getInstance().getTabFragment(radioTab);
            if (playFragment != null) {
                final PlayFragment f = playFragment;
                Handler uiHandler;
                // Podcasts step to the previous episode unless channelLock is set. Live radio
                // steps one audio channel back unless a switch is already running.
                if (PlayFragment.isPodcastMode() && !f.channelLock) {
                    uiHandler = new Handler(Looper.getMainLooper());
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            f.onPreviousClicked();
                        }
                    });
                } else if (!PlayFragment.isPodcastMode() && !f.switchingChannel) {
                    uiHandler = new Handler(Looper.getMainLooper());
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            f.skipAudioChannel(-1);
                        }
                    });
                }
            }
        }

        @Override
        public void onSkipToNext() {
            // A null instance or a failed fragment lookup raises a NullPointerException, which is
            // logged rather than thrown.
            try {
                PlayFragment playFragment = (PlayFragment) getInstance().getTabFragment(radioTab);
                if (playFragment != null) {
                    final PlayFragment f = playFragment;
                    Handler uiHandler;
                    if (PlayFragment.isPodcastMode() && !f.channelLock) {
                        uiHandler = new Handler(Looper.getMainLooper());
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                f.skipEpisode(1);
                            }
                        });
                    } else if (!PlayFragment.isPodcastMode() && !f.switchingChannel) {
                        uiHandler = new Handler(Looper.getMainLooper());
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                f.skipAudioChannel(1);
                            }
                        });
                    }
                }
            } catch(NullPointerException e) {
                Log.e(logTag, e.toString());
            }
        }

        @Override
        public void onStop() {
            // Stop only logs; playback is not changed.
            Log.d(logTag, "onStop");
        }
    }
}
