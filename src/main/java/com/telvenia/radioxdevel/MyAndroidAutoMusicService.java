/*
 * Exposes the app's radio channels and podcast episodes to Android Auto as a browsable media tree,
 * and mirrors the player's state into a media session. Browsing flows from onGetRoot through
 * onLoadChildren, which picks a builder by media ID; podcast IDs are prefixes joined with "~" and
 * are parsed back when an item is played. Playback commands are forwarded to the radio tab's
 * PlayFragment on the main thread. Now-playing data flows the other way: local broadcasts reach
 * onAndroidAutoNotify, which lazily creates the session and pushes metadata or playback state read
 * from static PlayFragment fields and the BASS channel.
 */
package com.telvenia.radioxdevel;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import com.un4seen.bass.BASS;
import com.telvenia.app906.R;
import com.telvenia.radioxdevel.fragments.PlayFragment;

import app.fragments.PodcastDetailsFragment;

import model.Podcast;
import model.PodcastCategory;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.media.MediaBrowserServiceCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class MyAndroidAutoMusicService extends MediaBrowserServiceCompat {
    public static final String TAG = MyAndroidAutoMusicService.class.getSimpleName();
    private static final String MY_MEDIA_ROOT_ID = "radioxdevel_root_608";
    private static final String MY_MEDIA_CHANNELS_ID = "radioxdevel_channels_id";
    private static final String MY_MEDIA_PODCASTS_ID = "radioxdevel_podcasts_id";
    private static final String PODCAST_SERIES_ID = "podcast_series_id";
    private static final String PODCAST_CATEGORY_ID = "podcast_category_id";
    private static final String PODCAST_ID = "podcast_id";
    /**
     * Bitmask sent by updatePlaybackState when skipping makes sense; the other mask offers only
     * play and pause.
     */
    private static final long AA_ALL_AVAILABLE_ACTIONS = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_SKIP_TO_NEXT;
    private static final long AA_PAUSE_PLAY_AVAILABLE_ACTIONS = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE;
    public static String currentTitle = "";
    public static String currentSubtitle = "";
    public static String currentAlbum = "";
    public static int currentChannelIndex = -1;
    public static int currentPlayState;

    /**
     * Series name to category name to podcasts; being TreeMaps, both levels iterate in sorted key
     * order. Each successful load replaces the whole map.
     */
    private static TreeMap<String, TreeMap<String, ArrayList<Podcast>>> podcastSeries = new TreeMap<>();
    public static String currentPodcastMediaId = "";
    /**
     * Set once a client binds; isCarMode returns this flag on Android 12 and later instead of
     * asking UiModeManager.
     */
    public static boolean carUiMode = false;
    /**
     * Uptime in ms when the last podcast request was started; null until the first one, and set
     * even if that request later fails.
     */
    private static Long lastPodcastLoadTime;
    private MediaSessionCompat mediaSession;
    private BroadcastReceiver androidAutoReceiver;

    /**
     * Cached result of isAndroidAutoCompatible, computed on first use and kept for the life of the
     * process.
     */
    private static Boolean carCompatible;

    private final class MediaSessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            Log.d(TAG, "onPlayFromMediaId " + mediaId);
            if (PODCAST_ID.equals(mediaId.split("~")[0])) {
                try {
                    currentPodcastMediaId = mediaId;
                    String series = mediaId.split("~")[1];
                    String category = mediaId.split("~")[2];
                    int index = Integer.parseInt(mediaId.split("~")[3]);
                    TreeMap<String, ArrayList<Podcast>> firstLevelMap = podcastSeries.get(series);
                    ArrayList<Podcast> list = filterOutVideos(firstLevelMap.get(category));
                    if (!list.isEmpty()) {
                        Podcast podcast = list.get(index);
                        if (podcast != null) {
                            if (RadioTelveniaApplication.currentPodcast == null || !RadioTelveniaApplication.currentPodcast.equals(podcast)) {
                                // The filtered list is shared as the episode list, so it matches
                                // the indices in the media ID.
                                PodcastDetailsFragment.episodes = list;
                                playEpisode(podcast);
                            }
                        }
                    }
                } catch (NullPointerException | NumberFormatException e) {
                    Log.e(TAG, e.toString());
                }
            } else {
                // Clearing the podcast ID drops it from later metadata and playback-state extras.
                currentPodcastMediaId = null;
                try {
                    PlayFragment playFragment = (PlayFragment) MainActivity.getInstance().getTabFragment(MainActivity.radioTab);
                    if (playFragment != null) {
                        // For example, media ID "2" plays the third entry of getChannels().
                        PodcastCategory cat = RadioTelveniaApplication.getInstance().getChannels().get(Integer.parseInt(mediaId));
                        playFragment.playChannel(cat);
                    }
                } catch (NullPointerException | NumberFormatException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }

        @Override
        public void onPlay() {
            onAndroidAutoPlay();
        }

        @Override
        public void onPause() {
            onAndroidAutoPause();
        }

        @Override
        public void onSkipToPrevious() {
            // In podcast mode it moves to the previous episode unless the channel is locked; in
            // radio mode it steps back one channel unless a switch is already running. In any
            // other state the command is dropped.
            PlayFragment playFragment = hasMainActivity() ? (PlayFragment) MainActivity.getInstance().getTabFragment(MainActivity.radioTab) : null;
            if (playFragment != null) {
                if (PlayFragment.isPodcastMode() && !playFragment.channelLock) {
                    // PlayFragment methods are posted to the main looper so they run on the UI
                    // thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            playFragment.onPreviousClicked();
                        }
                    });
                } else if (!PlayFragment.isPodcastMode() && !playFragment.switchingChannel) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            playFragment.skipAudioChannel(-1);
                        }
                    });
                }
            }
        }

        @Override
        public void onCustomAction(String action, Bundle parameters) {
        }

        @Override
        public void onSkipToQueueItem(long position) {
        }

        @Override
        public void onSeekTo(long position) {
        }

        @Override
        public void onSkipToNext() {
            // Same rules as onSkipToPrevious but forward one step; a missing MainActivity is
            // caught as a NullPointerException rather than checked first.
            try {
                PlayFragment playFragment = (PlayFragment) MainActivity.getInstance().getTabFragment(MainActivity.radioTab);
                if (playFragment != null) {
                    if (PlayFragment.isPodcastMode() && !playFragment.channelLock) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                playFragment.skipEpisode(1);
                            }
                        });
                    } else if (!PlayFragment.isPodcastMode() && !playFragment.switchingChannel) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                playFragment.skipAudioChannel(1);
                            }
                        });
                    }
                }
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }

        @Override
        public void onStop() {
            Log.d(TAG, "onStop");
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "car step 0 ");
        try {
            Log.d(TAG, "car step 1 " + isCarMode(getApplicationContext()));
            // The receiver is registered only for builds whose Auto metadata resource matches and
            // that are not in TV mode; otherwise no broadcasts update the session.
            if (isAndroidAutoCompatible(getApplicationContext())) {
                registerAndroidAutoReceiver();
                Log.d(TAG, "car step 2 " + isCarMode(getApplicationContext()));
            }
        } catch (NullPointerException e) {
            Log.d(TAG, "car step 1b");
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Set before isCarMode is called below, so on Android 12 and later the car check passes
        // and the branch depends only on whether MainActivity exists.
        carUiMode = true;
        if (!hasMainActivity() && isCarMode(getApplicationContext())) {
            Log.d(TAG, "car step 3a");
            // With no MainActivity there is no PlayFragment to drive, so an activity is started;
            // NEW_TASK is required when starting an activity from a service context.
            Intent startIntent = new Intent(this, NotificationPlayerActivity.class);
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startIntent);
        } else {
            Log.d(TAG, "car step 3b");
            // Pushing cover then state creates and activates the session on first bind.
            onAndroidAutoNotify("AndroidAutoIntentActionUpdateCover");
            onAndroidAutoNotify("AndroidAutoIntentActionUpdateState");
        }
        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (mediaSession != null) {
            mediaSession.release();
        }
        if (androidAutoReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(androidAutoReceiver);
        }
    }

    /**
     * Any action creates the session if needed and activates it; only the cover and state actions
     * change what it shows, so the filter's own "AndroidAutoNotifyIntentFilter" action just
     * activates it.
     */
    private void onAndroidAutoNotify(String intentAction) {
        Log.d(TAG, "androidAutoNotifyChange 1");
        if (mediaSession == null) {
            Log.d(TAG, "androidAutoNotifyChange 2");
            initMediaSession();
        }
        if (mediaSession != null) {
            if (!mediaSession.isActive()) {
                Log.d(TAG, "androidAutoNotifyChange 3");
                mediaSession.setActive(true);
            }
            if (intentAction.equals("AndroidAutoIntentActionUpdateCover")) {
                String artist;
                String track;
                String album = "";
                // Track data wins when present; otherwise the show name becomes the subtitle and
                // the station name the title.
                if (PlayFragment.currentTrack != null) {
                    artist = PlayFragment.currentTrack.artist;
                } else {
                    artist = PlayFragment.showName;
                }
                if (PlayFragment.currentTrack != null) {
                    track = PlayFragment.currentTrack.title;
                } else {
                    track = PlayFragment.stationName;
                }
                try {
                    // Album is the show name unless that is empty, then the channel name; a null
                    // show name is caught and leaves the album empty.
                    album = !PlayFragment.showName.equals("") ? PlayFragment.showName : RadioTelveniaApplication.getInstance().getChannelName();
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
                updateMediaMetadata(track, artist, album, 0, -1, 0);
            } else if (intentAction.equals("AndroidAutoIntentActionUpdateState")) {
                long pos = getPositionMs();
                updatePlaybackState(pos);
            }
        }
    }

    private Boolean hasMainActivity() {
        return MainActivity.getInstance() != null;
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        Log.d(TAG, "onGetRoot: clientPackageName " + clientPackageName + "; clientUid " + clientUid);
        // Every client gets the same root with no extras; the caller is only logged.
        return new BrowserRoot(MY_MEDIA_ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(String parentMediaId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        try {
            Log.d(TAG, "onLoadChildren parentMediaId " + parentMediaId);
            List<MediaBrowserCompat.MediaItem> list;
            if (MY_MEDIA_ROOT_ID.equals(parentMediaId)) {
                list = getRootItems();
            } else if (MY_MEDIA_CHANNELS_ID.equals(parentMediaId)) {
                list = getChannelItems();
            } else if (MY_MEDIA_PODCASTS_ID.equals(parentMediaId)) {
                list = getSeriesItems();
            } else if (PODCAST_SERIES_ID.equals(parentMediaId.split("~")[0])) {
                list = getCategoryItems(parentMediaId.split("~")[1]);
            } else if (PODCAST_CATEGORY_ID.equals(parentMediaId.split("~")[0])) {
                list = getEpisodeItems(parentMediaId.split("~")[1], parentMediaId.split("~")[2]);
            } else {
                list = null;
            }
            result.sendResult(list);
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    public List<MediaBrowserCompat.MediaItem> getSeriesItems() {
        // a single series is shown directly as its categories
        if(podcastSeries.size() == 1){
            // The TreeMap's only key names that series; its categories then sit directly under the
            // podcasts folder.
            return getCategoryItems(podcastSeries.keySet().toArray()[0].toString());
        }

        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        try {
            for(String key : podcastSeries.keySet()){
                Log.d(TAG, "key: " + key + "; Value: " + podcastSeries.get(key));

                TreeMap<String, ArrayList<Podcast>> firstLevelMap = podcastSeries.get(key);
                // The icon comes from the first podcast of the first category in sorted order; an
                // empty category list ends the loop through the caught exception, keeping items
                // added so far.
                String firstCategory = firstLevelMap.keySet().toArray()[0].toString();
                Uri iconUri = Uri.parse(firstLevelMap.get(firstCategory).get(0).categoryImageUrl);
                items.add(createBrowsableItem(PODCAST_SERIES_ID + "~" + key, key, iconUri));
            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
        return items;
    }

    /**
     * Each channel's media ID is its index in getChannels(), which onPlayFromMediaId parses back;
     * the logo bitmap is embedded in the item rather than linked by URI.
     */
    public static List<MediaBrowserCompat.MediaItem> getChannelItems() {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        try {
            ArrayList<PodcastCategory> arrayList = RadioTelveniaApplication.getInstance().getChannels();
            for (int i = 0; i < arrayList.size(); i++) {
                items.add(new MediaBrowserCompat.MediaItem(new MediaMetadataCompat.Builder()
                        .putString(MediaMetadata.METADATA_KEY_MEDIA_ID, String.valueOf(i))
                        .putString(MediaMetadata.METADATA_KEY_ARTIST, "")
                        .putString(MediaMetadata.METADATA_KEY_TITLE, arrayList.get(i).title)
                        .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, arrayList.get(i).getLogoBitmap()).build().getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
        return items;
    }

    /**
     * Returns an empty list if the series or category is unknown, because the NullPointerException
     * is caught.
     */
    public List<MediaBrowserCompat.MediaItem> getEpisodeItems(String series, String category) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        TreeMap<String, ArrayList<Podcast>> firstLevelMap = podcastSeries.get(series);
        try {
            ArrayList<Podcast> podcasts = filterOutVideos(firstLevelMap.get(category));
            for (int i = 0; i < podcasts.size(); i++) {
                Podcast podcast = podcasts.get(i);
                String name = podcast.title;
                // Subtitle prefers the formatted date, falling back to the raw date when it is
                // empty; the icon falls back the same way.
                String dateStr = podcast.formattedDate.equals("") ? podcast.date : podcast.formattedDate;
                Uri iconUri = Uri.parse(podcast.imageUrl.equals("") ? podcast.fallbackImageUrl : podcast.imageUrl);
                items.add(createPlayableEpisodeItem(podcast.mediaId, name, dateStr, iconUri));
            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
        return items;
    }

    /**
     * Keeps podcasts whose mediaType does not contain "video", so "audio/mpeg" stays and
     * "video/mp4" is dropped. A null list throws NullPointerException, which both callers catch.
     */
    private ArrayList<Podcast> filterOutVideos(ArrayList<Podcast> podcasts) {
        ArrayList<Podcast> onlyPodcastsWithNoVideos = new ArrayList<>();
        for (Podcast podcast : podcasts) {
            if (!podcast.mediaType.contains("video")) {
                onlyPodcastsWithNoVideos.add(podcast);
            }
        }
        return onlyPodcastsWithNoVideos;
    }

    public List<MediaBrowserCompat.MediaItem> getCategoryItems(String series) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        TreeMap<String, ArrayList<Podcast>> firstLevelMap = podcastSeries.get(series);
        try {
            // Each category's icon is its first podcast's categoryImageUrl, and its ID carries
            // both series and category for getEpisodeItems.
            for (String category : firstLevelMap.keySet()) {
                ArrayList<Podcast> podcasts = firstLevelMap.get(category);
                Uri iconUri = Uri.parse(podcasts.get(0).categoryImageUrl);
                items.add(createBrowsableItem(PODCAST_CATEGORY_ID + "~" + series + "~" + category, category, iconUri));
            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
        return items;
    }

    public List<MediaBrowserCompat.MediaItem> getRootItems() {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        // The channels folder is always listed; the podcasts folder only when the app has a
        // podcast category.
        String channels = getString(R.string.play_channels).toUpperCase();
        items.add(createBrowsableItem(MY_MEDIA_CHANNELS_ID, channels, null));
        PodcastCategory cat = RadioTelveniaApplication.getInstance().getPodcastCategory();
        if (cat != null) {
            String podcasts = getString(R.string.podcast).toUpperCase();
            items.add(createBrowsableItem(MY_MEDIA_PODCASTS_ID, podcasts, null));
            // The forced load is asynchronous; the first listing of the podcasts folder may be
            // empty until the success callback calls notifyChildrenChanged.
            if (podcastSeries.size() == 0) loadPodcastCategories(Boolean.TRUE);
        }
        return items;
    }

    private MediaBrowserCompat.MediaItem createBrowsableItem(String mediaId, String folderTitle, Uri iconUri) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder().setMediaId(mediaId).setTitle(folderTitle).setIconUri(iconUri);
        Bundle extras = new Bundle();
        extras.putInt(
                "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT",
                1);
        // Hint value 1 asks for list style and 2 for grid; the channels folder shows as a grid
        // only with three or fewer channels. The channel count is read only for that folder, since
        // && short-circuits.
        extras.putInt(
                "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT",
                mediaId.equals(MY_MEDIA_CHANNELS_ID) && RadioTelveniaApplication.getInstance().getChannels().size() <= 3 ? 2
                        : 1);
        builder.setExtras(extras);
        return new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    private MediaBrowserCompat.MediaItem createPlayableEpisodeItem(String mediaId, String folderTitle, String subtitle, Uri iconUri) {
        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder().setMediaId(mediaId).setTitle(folderTitle).setSubtitle(subtitle).setDescription(subtitle).setIconUri(iconUri);
        Bundle extras = new Bundle();
        extras.putInt(
                "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT",
                2);
        // extras are attached only to the episode that is currently playing
        if (mediaId.equals(currentPodcastMediaId)) {
            extras.putLong("android.media.IS_EXPLICIT", 1L);
            extras.putInt("android.media.extra.PLAYBACK_STATUS", 1);
            builder.setExtras(extras);
        }
        return new MediaBrowserCompat.MediaItem(builder.build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
    }

    /**
     * Creating the session also publishes its token through setSessionToken, which browsers need
     * before they can connect to it.
     */
    private void initMediaSession() {
        Log.d(TAG, "initAndroidAutoMediaSession 1");
        if (mediaSession == null) {
            Log.d(TAG, "initAndroidAutoMediaSession 2");
            mediaSession = new MediaSessionCompat(this, getPackageName() + ".aaservice");
            setSessionToken(mediaSession.getSessionToken());
            mediaSession.setCallback(new MyAndroidAutoMusicService.MediaSessionCallback());
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setActive(true);
        }
    }

    /**
     * Requires a MainActivity with a radio tab, and a Looper on the calling thread because
     * Handler() binds to the current thread's looper.
     */
    private void playEpisode(Podcast podcast) {
        PlayFragment playFragment = (PlayFragment) MainActivity.getInstance().getTabFragment(MainActivity.radioTab);
        playFragment.stopPlayback();
        playFragment.shouldAutoPlay = Boolean.TRUE;
        // wait for the player to release its lock before switching
        long timeout = 0;
        // If progressLock is held, the switch waits 1100 ms; if it was free, it is released at
        // once and the switch is posted with no delay.
        if (!playFragment.progressLock.tryLock()) {
            timeout = 1100;
        } else {
            playFragment.progressLock.unlock();
        }
        new Handler().postDelayed(() -> applyEpisode(podcast, playFragment), timeout);
    }

    /**
     * Sets the episode first because restartPlayer runs after the radio tab is selected and starts
     * from currentPodcast.
     */
    private static void applyEpisode(Podcast podcast, PlayFragment playFragment) {
        RadioTelveniaApplication.currentPodcast = podcast;
        playFragment.host.selectTab(MainActivity.radioTab);
        playFragment.host.restartPlayer();
    }

    /**
     * Returns -1 outside podcast mode. The seconds value is truncated before multiplying, so a
     * position of 12.7 s gives 12000 ms.
     */
    public long getPositionMs() {
        long pos = -1;
        if (PlayFragment.isPodcastMode()) {
            pos = BASS.BASS_ChannelGetPosition(PlayFragment.getChannelHandle(), 0);
            pos = (long) (BASS.BASS_ChannelBytes2Seconds(PlayFragment.getChannelHandle(), pos)) * 1000;
        }
        return pos;
    }

    /**
     * Returns 0 outside podcast mode; like getPositionMs it is whole seconds times 1000.
     */
    public long getDurationMs() {
        long duration = 0;
        if (PlayFragment.isPodcastMode()) {
            duration = BASS.BASS_ChannelGetLength(PlayFragment.getChannelHandle(), 0);
            duration = (long) (BASS.BASS_ChannelBytes2Seconds(PlayFragment.getChannelHandle(), duration)) * 1000;
        }
        return duration;
    }

    private void registerAndroidAutoReceiver() {
        Log.d(TAG, "registerAAReceiver");
        BroadcastReceiver androidAutoBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String intentAction = intent.getAction();
                if (intentAction != null) {
                    onAndroidAutoNotify(intentAction);
                }
            }
        };

        // The receiver is only registered here and lives until onDestroy unregisters it.
        IntentFilter intentFilter = new IntentFilter("AndroidAutoNotifyIntentFilter");
        intentFilter.addAction("AndroidAutoIntentActionUpdateCover");
        intentFilter.addAction("AndroidAutoIntentActionUpdateState");
        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        LocalBroadcastManager.getInstance(this).registerReceiver(androidAutoBroadcastReceiver, intentFilter);
        androidAutoReceiver = androidAutoBroadcastReceiver;
    }

    private void updateMediaMetadata(String title, String artist, String album, long duration, long pos, long index) {
        Log.d(TAG, "updateAAmediaSessionMetadata");
        MediaMetadata.Builder metadataBuilder = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE, artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, album);
        // The default cover is always used for ART and DISPLAY_ICON, while ALBUM_ART prefers the
        // current cover.
        if (PlayFragment.defaultCover != null) {
            metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ART, PlayFragment.defaultCover)
                    .putBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON, PlayFragment.defaultCover);
        }
        Bitmap bitmap2use = null;
        if (PlayFragment.currentCover != null) {
            bitmap2use = PlayFragment.currentCover;
        } else if (PlayFragment.defaultCover != null) {
            bitmap2use = PlayFragment.defaultCover;
        }
        if (bitmap2use != null) {
            metadataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, bitmap2use);
        }
        // Duration is added only in podcast mode and only when the caller passes 0, which
        // onAndroidAutoNotify does; live radio carries no duration.
        if (PlayFragment.isPodcastMode()) {
            if (duration == 0) {
                duration = getDurationMs();
                metadataBuilder.putLong(MediaMetadata.METADATA_KEY_DURATION, duration); // Should be in ms
            }
            Log.d(TAG, "mCurrentPodcastMediaId 1 " + currentPodcastMediaId);
            if (currentPodcastMediaId != null) {
                metadataBuilder.putString(MediaMetadata.METADATA_KEY_MEDIA_ID, currentPodcastMediaId);
            }
        }
        mediaSession.setMetadata(MediaMetadataCompat.fromMediaMetadata(metadataBuilder.build()));
    }

    private void updatePlaybackState(long pos) {
        Log.d(TAG, "updateAAmediaSessionPlaybackState 1");
        int playbackState = BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle());
        // anything but stopped (0) or paused (3) counts as playing
        int currentState = playbackState != BASS.BASS_ACTIVE_STOPPED && playbackState != BASS.BASS_ACTIVE_PAUSED ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
        // Podcasts, or more than one channel, get all four actions; a single live channel gets
        // only play and pause, so Auto shows no skip buttons.
        long actions = PlayFragment.isPodcastMode() || RadioTelveniaApplication.getInstance().getChannels().size() > 1 ? AA_ALL_AVAILABLE_ACTIONS : AA_PAUSE_PLAY_AVAILABLE_ACTIONS;

        PlaybackState.Builder stateBuilder = new PlaybackState.Builder();
        stateBuilder.setActions(actions);
        // Speed 0 while paused and 1 while playing lets the client extrapolate position from pos.
        if (PlaybackState.STATE_PAUSED == currentState) {
            stateBuilder.setState(PlaybackState.STATE_PAUSED, pos, 0);
            Log.d(TAG, "updateAAmediaSessionPlaybackState 2a STATE_PAUSED");
        } else {
            stateBuilder.setState(PlaybackState.STATE_PLAYING, pos, 1);
            Log.d(TAG, "updateAAmediaSessionPlaybackState 2b STATE_PLAYING");
        }
        if (currentPodcastMediaId != null) {
            Bundle extras = new Bundle();
            Log.d(TAG, "mCurrentPodcastMediaId 2 " + currentPodcastMediaId);
            // The current episode's ID lets the client link this state to the matching item in the
            // tree.
            extras.putString("androidx.media.PlaybackStateCompat.Extras.KEY_MEDIA_ID", currentPodcastMediaId);
            stateBuilder.setExtras(extras);
        }
        mediaSession.setPlaybackState(PlaybackStateCompat.fromPlaybackState(stateBuilder.build()));
    }

    private void loadPodcastCategories(Boolean forceLoadData) {
        Response.Listener<JSONObject> successCallback = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    podcastSeries = Podcast.parseSeries(response);
                    notifyChildrenChanged(MY_MEDIA_PODCASTS_ID);
                } catch (JSONException | IllegalStateException e) {
                    Log.e(TAG, e.toString());
                }
            }
        };
        Response.ErrorListener errorCallback = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
                } catch (NullPointerException | IllegalStateException e2) {
                    Log.e(TAG, e2.toString());
                }
            }
        };

        // Uptime excludes deep sleep, so the one-hour limit is measured in awake time.
        long current = SystemClock.uptimeMillis();
        // cached data is reused for an hour unless a reload is forced
        if (!podcastSeries.isEmpty() && !forceLoadData) {
            // For example, a load at uptime 1000000 is reused until uptime 4600000; one ms later a
            // new request goes out.
            if (lastPodcastLoadTime != null && current <= lastPodcastLoadTime + 3600000L) {
                return;
            }
        }
        // Stored before the request, so failed or pending requests also hold off reloads for an
        // hour.
        lastPodcastLoadTime = current;
        PodcastCategory cat = RadioTelveniaApplication.getInstance().getPodcastCategory();
        if (cat != null && cat.url != null) {
            Log.d(TAG, "volleyGetMainPodcastCategories GetUrl " + cat.url);
            RadioTelveniaApplication.requestJson(cat.url, successCallback, errorCallback);
        }
    }

    private void onAndroidAutoPause() {
        int playbackState = BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle());
        Log.d(TAG, "aaOnPause 1 " + playbackState);
        // Pauses only when the channel is active or buffering; the session is deactivated before
        // the toggle is posted.
        if ((playbackState != BASS.BASS_ACTIVE_STOPPED && playbackState != BASS.BASS_ACTIVE_PAUSED) || PlayFragment.isBuffering) {
            Log.d(TAG, "aaOnPause 2 " + playbackState);
            mediaSession.setActive(false);
            togglePlayPauseOnChannel(playbackState);
        }
    }

    private void onAndroidAutoPlay() {
        int playbackState = BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle());
        Log.d(TAG, "aaOnPlay 1 " + playbackState);
        // Plays only when the channel is stopped or paused and not buffering, reactivating the
        // session first.
        if ((playbackState == BASS.BASS_ACTIVE_STOPPED || playbackState == BASS.BASS_ACTIVE_PAUSED) && !PlayFragment.isBuffering) {
            Log.d(TAG, "aaOnPlay 2 ");
            if (!mediaSession.isActive()) {
                Log.d(TAG, "aaOnPlay 3 ");
                mediaSession.setActive(true);
            }
            togglePlayPauseOnChannel(playbackState);
        }
    }

    /**
     * Calls togglePlayback on the main thread, but only if the channel still has the state the
     * caller saw.
     */
    private void togglePlayPauseOnChannel(int playbackState) {
        try {
            // The passed state is compared again on the main thread, so a command that raced with
            // another state change is dropped.
            PlayFragment playFragment = (PlayFragment) MainActivity.getInstance().getTabFragment(MainActivity.radioTab);
            Log.d(TAG, "aaOnClickPlayPause 1 ");
            if (playFragment != null) {
                Log.d(TAG, "aaOnClickPlayPause 2 ");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "aaOnClickPlayPause 3 ");
                        // toggle only if the channel state has not changed meanwhile
                        int chStatus = BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle());
                        if (chStatus == playbackState) {
                            Log.d(TAG, "aaOnClickPlayPause 4 " + playbackState);
                            playFragment.togglePlayback(true);
                        }
                    }
                });
            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    public static boolean isCarMode(Context ctx) {
        // From Android 12 the answer is only whether a client has bound, not the system UI mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Log.d(TAG, "IsCarUiMode "+carUiMode);
            return carUiMode;
        }
        boolean carMode = false;
        try {
            // Car mode requires both the Auto compatibility check and the UI mode type; a missing
            // UiModeManager is caught and gives false.
            if (isAndroidAutoCompatible(ctx) && ((UiModeManager) ctx.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR) {
                carMode = true;
                Log.d(TAG, "Running in Car mode");
            } else {
                Log.d(TAG, "NOT Running on a Car mode");
            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }

        return carMode;
    }

    private static boolean isAndroidAutoCompatible(Context context) {
        if (carCompatible == null) {
            // Compares the metadata resource ignoring case and excludes TV mode; the result is
            // fixed after the first call, so later changes to either are not seen.
            carCompatible = context.getString(R.string.android_auto_meta).equalsIgnoreCase("com.google.android.gms.car.application") && !MainActivity.isTvMode();
        }
        return carCompatible;
    }
}
