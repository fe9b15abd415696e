/*
 * Drives the play screen for three kinds of content: live audio channels and podcast episodes
 * played through the BASS library, and video channels played through ExoPlayer with an IMA ads
 * loader. onCreateView binds the views, initMetadataSource chooses podcast, audio-channel or
 * channel-switch handling, and initBass configures BASS and builds the status poll. A play request
 * goes from togglePlayback to startPlayback, then either straight to playStream or through
 * PlayService, whose onStartCommand calls playStream. playStream opens the stream with
 * StreamOpener on a worker thread, registers the BASS syncs and starts the progress, metadata and
 * logo loops. Song data comes from stream tags or a provider URL, passes through Volley requests
 * into handleSongInfo, and ends in rotateLogo and refreshNowPlayingUi. The static fields hold the
 * current track, covers, names and service flags, which PlayService and the other tab instance
 * read too.
 */
package com.telvenia.radioxdevel.fragments;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import app.ui.list.PodcastAdapter;

import sharemodel.SharePhoto;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.DeviceInfo;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.text.CueGroup;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import jp.wasabeef.blurry.Blurry;
import org.apache.commons.text.StringEscapeUtils;
import sharemodel.ShareHashtag;
import sharemodel.ShareLinkContent;
import sharewidget.ShareDialog;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.snackbar.Snackbar;
import com.un4seen.bass.BASS;
import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.MyAndroidAutoMusicService;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.MediaItem;

import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;

import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;

import contracts.RadioXdevelInterface;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import model.AppState;
import model.FavoritePodcast;
import model.NewsItem;
import model.PlanningItem;
import model.PodcastCategory;

import org.json.JSONException;
import org.json.JSONObject;

import app.fragments.MenuWrapperFragment;
import app.fragments.NewsCategoryFragment;
import app.fragments.NewsListFragment;
import app.fragments.PlanningDetailsFragment;
import app.fragments.PodcastDetailsFragment;
import app.fragments.PodcastListFragment;
import app.fragments.PodcastWrapperFragment;
import app.fragments.UserFragment;

import util.FlipAnimation;
import util.OrientationManager;
import util.UrlBuilder;
import util.Utils;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.google.android.exoplayer2.util.Util;

import com.google.android.exoplayer2.video.VideoSize;

public class PlayFragment extends Fragment implements OrientationManager.Listener {

    public static final String TAG = PlayFragment.class.getSimpleName();

    /**
     * Shared by every instance and by PlayService. Null means no song is known, and
     * refreshNowPlayingUi then shows showName as artist and stationName as title. Podcast mode
     * fills it from the episode, and live mode fills it from the song-info response.
     */
    public static FavoritePodcast currentTrack;      // solo la canzone
    /**
     * Uptime in milliseconds of the last planning request. It is static, so the 15-minute planning
     * cache in fetchPlanning holds across fragment instances.
     */
    private static Long lastUpdateTime;
    /**
     * BASS handle of the stream being played. StreamOpener.play writes it under syncLock, and the
     * value is 0 after a failed open. Every BASS call in the fragment goes through this one
     * handle.
     */
    private static int channelHandle;
    public static Boolean playerStateFlag;
    /**
     * Set TRUE by startVideo while a video start is pending. It is cleared when ExoPlayer reports
     * ready or an error, or by the delayed stop in toggleVideoPlayPause.
     */
    public static Boolean videoReady;
    /**
     * Blurry sampling and radius for the blurred logo background, used by applyChannel and
     * onResume.
     */
    public static final Integer blurSampling;
    public static final Integer blurRadius;
    /**
     * Last song cover. rotateLogo stores it only for non-rotation calls whose bitmap is not
     * defaultCover. applyChannel clears it on an audio channel change, and onResume and the share
     * body read it.
     */
    public static Bitmap currentCover;
    /**
     * Logo of the current channel or podcast. It is the fallback image whenever no song cover is
     * available.
     */
    public static Bitmap defaultCover;
    /**
     * Used as the fallback title line and in the share-text checks.
     */
    public static String stationName;        // nome stazione/podcast
    /**
     * Used as the fallback artist line, the tab title and the share text. A value of "null" or ""
     * disables show sharing.
     */
    public static String showName;           // titolo programma
    /**
     * PlayService.onStartCommand sets this TRUE. stopMusic and onDestroy clear it. While it is
     * TRUE, startPlayback calls playStream directly instead of starting the service again.
     */
    public static Boolean serviceRunning;
    /**
     * TRUE once PlayService has called startForeground. The service receiver uses it to decide
     * whether a stop request should also stop the service.
     */
    public static Boolean serviceForeground;
    /**
     * TRUE from a play request or showBuffering until showPlaying or showStopped. togglePlayback
     * treats a buffering stream as running, so a tap during buffering stops it.
     */
    public static Boolean isBuffering;

    static {
        playerStateFlag = Boolean.FALSE;
        videoReady = Boolean.FALSE;
        blurSampling = 2;
        blurRadius = 25;
        currentCover = null;
        defaultCover = null;
        stationName = "";
        showName = "";
        serviceRunning = Boolean.FALSE;
        serviceForeground = Boolean.FALSE;
        isBuffering = Boolean.FALSE;
    }

    private AppCompatImageButton videoShareButton;
    private AppCompatTextView podcastPosText;
    private LinearLayout tvVideoChannelsLayout;
    private AppCompatTextView podcastLengthText;
    private CardView tvVideoChannelsCard;
    private AppCompatImageButton podcastShareButton;
    private TextView tvVideoChannelsText;
    private AppCompatImageButton playbarPlayPauseButton;
    private CardView playVideoChannelsCard;
    private ProgressBar playbarProgressBar;
    /**
     * BASS channel state recorded when audio focus is lost. On regaining focus, playback resumes
     * only if this value was playing.
     */
    private int audioFocusState;
    private TextView playVideoChannelsText;
    private AppCompatImageButton playbarVolumeButton;
    /**
     * Stream volume saved before ducking. Null means no duck is pending, so regaining focus leaves
     * the volume alone.
     */
    private Integer duckedVolume;
    private ExoPlayer exoPlayer;
    private TextView playbarArtistText;
    private ImaAdsLoader adsLoader;
    private TextView playbarTitleText;
    private PlayerView videoPlayerView;
    AppCompatImageView playbarLogo;
    private ProgressBar videoProgressBar;
    /**
     * Uptime of the last volume change. The hide thread in showVolumeBar waits until 3 s after
     * this moment.
     */
    private long lastVolumeTouch;
    private LinearLayout videoTitleLayout;
    private AppCompatTextView videoTitleText;
    private AppCompatTextView videoDateText;
    /**
     * Audio channel being shown. It is null in podcast mode and while a video channel is active,
     * because applyChannel clears it when switching to video.
     */
    PodcastCategory currentChannel;
    private AppCompatImageButton videoPlayPauseButton;
    private AppCompatImageButton videoPrevButton;
    private AppCompatImageButton videoNextButton;
    private ProgressBar videoCircleProgress;
    private Drawable defaultLogo;
    private AppCompatImageButton videoFullscreenButton;
    Drawable savedLogo;
    private AppCompatImageButton videoVolumeButton;
    private String streamUrl;
    public AppCompatImageView radioLogoView;
    AppCompatImageView logoBackground;
    private FrameLayout logoFrame;
    private AppCompatImageView maskView;
    private CardView logoCard;
    private AppCompatImageButton shareButton;
    private LinearLayout tvChannelsLayout;
    private CardView tvChannelsCard;
    private CardView playChannelsCard;
    private TextView playChannelsText;
    private AppCompatTextView artistText;
    private AppCompatTextView titleText;
    private AppCompatTextView albumText;
    private LinearLayout newsScrollLayout;
    private AppCompatTextView newsScrollText;
    public AppCompatImageButton heartButton;
    public AppCompatImageButton prevButton;
    public AppCompatImageButton nextButton;
    /**
     * Count of stream opens, guarded by syncLock. Each StreamOpener.play takes the next number,
     * and an open whose number no longer matches was superseded by a newer one.
     */
    int openCounter;
    private AppCompatImageButton playPauseButton;
    /**
     * Status poll built in initBass. It is posted after each open, on a stall sync, and by itself
     * every 50 ms while the stream is neither playing nor stopped.
     */
    Runnable metaPollRunnable;
    private AppCompatImageButton volumeButton;
    // Instance of the interface to deliver action events.
    public RadioXdevelInterface host;
    private LinearLayout volumeSeekLayout;
    private View rootView;
    private AppCompatSeekBar volumeSeekBar;
    LinearLayout audioLayout;
    private ProgressBar circleProgress;
    LinearLayout videoLayout;
    private AppCompatImageButton podcastListButton;
    private FrameLayout audioSupLayout;
    private CardView backToLiveCard;
    private FrameLayout podcastSupLayout;
    private AppCompatTextView backToLiveText;
    private AppCompatTextView mainTitleText;
    private AppCompatSeekBar podcastSeekBar;
    private AppCompatTextView overlayText;
    LinearLayout podcastBottomLayout;
    LinearLayout audioBottomLayout;
    private FrameLayout videoFrameLayout;
    private AppCompatImageButton podcastPrevButton;
    private CardView videoProgressCard;
    private AppCompatImageButton podcastNextButton;
    private CardView videoCard;
    private AppCompatImageButton podcastPlayPauseButton;
    /**
     * Video channel being shown or played. It is null while an audio channel is current.
     */
    private PodcastCategory videoChannel;
    private ProgressBar podcastCircleProgress;

    /**
     * Applies only on TV. A focused image button gets the rounded focus background and the focus
     * tint. A focused card passes the background to its parent. Any other view is left unchanged.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (MainActivity.isTv()) {
                int backgroundRes;
                // Check if the button is in focus
                if (hasFocus) {
                    backgroundRes = R.drawable.focus_background_rounded;
                    if (view instanceof ImageView) {
                        ((ImageView) view).setColorFilter(MainActivity.focusColor, PorterDuff.Mode.SRC_IN);
                    } else if (view instanceof CardView) {
                        // The card sits inside a wrapper view, so the wrapper receives the focus
                        // background.
                        view = (View) view.getParent();
                    } else {
                        return;
                    }
                } else {
                    backgroundRes = 0;
                    if (view instanceof ImageView) {
                        // On losing focus the icon tint returns to the theme text colour on white
                        // themes, or to white on dark themes.
                        if (RadioTelveniaApplication.getAppState().getTheme().background.equals("white")) {
                            ((ImageView) view).setColorFilter(MainActivity.themeTextColor, PorterDuff.Mode.SRC_IN);
                        } else {
                            ((ImageView) view).setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.SRC_IN);
                        }
                    } else if (view instanceof CardView) {
                        view = (View) view.getParent();
                    } else {
                        return;
                    }
                }
                // Zero clears the background when the view loses focus.
                view.setBackgroundResource(backgroundRes);
            }
        }
    };

    /**
     * Tag placed on the logo view while it shows the default logo. animateLogo compares against it
     * to skip flipping to the same default image.
     */
    private final String radioLogoTag = "radioLogoTag";
    /**
     * Which tab this instance serves, read from "param1" in onCreate. It decides audio versus
     * video layout, which lists the channel picker uses and which instance handles fullscreen
     * exit.
     */
    private int layoutMode = MainActivity.PLAY_AUDIO_INDEX;
    /**
     * TRUE after a channel change until initMetadataSource has loaded that channel's names, URL
     * and covers.
     */
    private Boolean channelChanged = Boolean.FALSE;
    /**
     * Records whether something was playing before a restart, so the rebuilt player resumes.
     * onResume and autoPlayCheck(2) consume it.
     */
    public Boolean shouldAutoPlay = Boolean.FALSE;
    Bitmap channelCover = null;
    /**
     * Program schedule keyed by the day keys from getTodayKey. planningSuccess replaces the whole
     * map.
     */
    private Map<String, ArrayList<PlanningItem>> planningByDay = new HashMap<>();
    private ArrayList<NewsItem> newsItems = new ArrayList<>();
    private final int modeOne = 1;
    private final int modeTwo = 2;
    /**
     * TRUE while the volume hide thread runs, so repeated changes do not start more threads.
     */
    private Boolean volumeBarShowing = Boolean.FALSE;
    /**
     * Guards the marquee thread in startArtistScroll. Setting it FALSE ends the loop at its next
     * cycle.
     */
    private Boolean artistScrolling = Boolean.FALSE;
    private Boolean logoRotating = Boolean.FALSE;        // indica se il logo sta ruotando
    /**
     * Set TRUE on each new stream open. It lets the first song-info request go through even when
     * the song matches currentTrack, and requestSongInfoInternal consumes it once.
     */
    private Boolean songChanged = Boolean.FALSE;
    /**
     * Debounce for updateStreamMetadata. While TRUE, further calls return, and it is released 500
     * ms after each run.
     */
    private Boolean metaBusy = Boolean.FALSE;
    /**
     * TRUE while the view is being built. The volume seek listener clears it on its first change.
     */
    private Boolean creatingView = Boolean.TRUE;
    /**
     * TRUE while a delayed title check from scheduleTitleRefresh is queued, so at most one is
     * pending.
     */
    private Boolean metaRefreshPending = Boolean.FALSE;
    /**
     * TRUE while the delayed stop after a second video tap is queued.
     */
    private Boolean videoRetryPending = Boolean.FALSE;
    /**
     * Stops the podcast progress loop at its next one-second check. startProgressUpdates clears
     * it.
     */
    private Boolean pausedFlag = Boolean.FALSE;
    /**
     * TRUE while the user drags the podcast seek bar, so the progress loop does not move the
     * thumb.
     */
    private Boolean seekTracking = Boolean.FALSE;
    /**
     * Blocks skipEpisode until the delayed reset runs, which is 1.5 s after the skip's own delay.
     */
    public Boolean channelLock = Boolean.FALSE;
    /**
     * Debounce for channel switching. It stays TRUE for 1.5 s after each switch.
     */
    public Boolean switchingChannel = Boolean.FALSE;
    /**
     * Set by downloadSync when a live download ends. endSync then tries to reconnect instead of
     * stopping.
     */
    private Boolean connectionLost = Boolean.FALSE;
    /**
     * Bound to the looper of the thread that constructs the fragment. It carries the status poll,
     * and onDestroy clears it.
     */
    Handler handler = new Handler();
    /**
     * Guards openCounter and the assignment of channelHandle between overlapping StreamOpener.play
     * threads.
     */
    Object syncLock = new Object();
    /**
     * Each background loop takes its lock with tryLock, so starting a loop that is already running
     * returns at once.
     */
    public Lock rotationLock = new ReentrantLock();
    public Lock spareLock = new ReentrantLock();
    public Lock metadataLock = new ReentrantLock();
    public Lock progressLock = new ReentrantLock();
    public Lock refreshLock = new ReentrantLock();
    /**
     * Counts status polls that are neither playing nor stopped. At 50 ms per poll, 200 polls
     * (about 10 s) trigger a stop and restart.
     */
    double progressTicks = 0.0;

    /**
     * Picasso target for song and podcast covers. A null bitmap and a failed load both show the
     * default logo through updateCover(null).
     */
    private Target coverTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap coverBitmap, Picasso.LoadedFrom from) {
            // operazioni con bitmap
            Log.d(TAG, "coverUrl 3a");
            if (coverBitmap != null) {
                Log.d(TAG, "coverUrl 3b");
                updateCover(coverBitmap);
            } else {
                updateCover(null);
            }
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // operazioni di fallback
            updateCover(null);
            Log.d(TAG, "coverUrl 3c failded " + errorDrawable);
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            // operazioni con placeholder
            Log.d(TAG, "coverUrl 3d");
        }
    };

    /**
     * Fills the news ticker. It prefixes six spaces and puts "  ||  " after each title, so items
     * "A" and "B" give "      A  ||  B  ||  ". setSelected(true) starts the marquee. A parse error
     * leaves the old text.
     */
    private Response.Listener<String> urlListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            JSONObject jsonBody = Utils.toJson(response);
            try {
                newsItems.clear();
                newsItems.addAll(NewsItem.parseList(jsonBody));
                StringBuilder newsString = new StringBuilder();
                newsString.append("      ");
                for (NewsItem item : newsItems) {
                    newsString.append(item.title);
                    newsString.append("  ||  ");
                }
                newsScrollText.setText(newsString.toString());
                newsScrollText.setSelected(true);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    String currentUrl = "";      // per evitare di ricaricare la stessa url

    /**
     * BASS calls this on its own thread. The work moves to the UI thread, then reads episode data
     * in podcast mode or stream tags otherwise.
     */
    BASS.SYNCPROC metaSync = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "MetaSync dometa 3");
                    if (isPodcastMode()) {
                        updatePodcastTrack();
                    } else {
                        updateStreamMetadata();
                    }
                }
            });
        }
    };

    /**
     * With data 0, the status poll is queued after 100 ms. It shows buffering and counts toward
     * the 10-second restart.
     */
    BASS.SYNCPROC stallSync = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Log.d(TAG, "StallSync mtimer step5a");
            if (data == 0) {
                Log.d(TAG, "StallSync mtimer step5b");
                handler.postDelayed(metaPollRunnable, 100L);
            }
        }
    };

    /**
     * Only acts for live streams with data 0. It starts playback again and sets connectionLost, so
     * endSync later retries instead of stopping.
     */
    BASS.SYNCPROC downloadSync = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Log.d(TAG, "DownloadSync mtimer step7a");
            if (data == 0) {
                Log.d(TAG, "DownloadSync mtimer step7b");
                if (!isPodcastMode()) {
                    RadioTelveniaApplication.logEvent("PLAYER_sync_download");
                    startPlayback();
                    connectionLost = Boolean.TRUE;
                    Log.d(TAG, "DownloadSync mtimer step7c connectionLost " + String.valueOf(connectionLost));
                }
            }
        }
    };

    /**
     * Counts consecutive offline checks in reconnectRunnable.
     */
    int retryCount = 0;

    // Retries the stream while the connection is missing, giving up after 60 attempts
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "EndSync mtimer step6d");
            // Continues only while the audio spinner is visible. Once playback has resumed or been
            // stopped elsewhere, the counter and flag are reset.
            if (circleProgress.getVisibility() == View.VISIBLE) {
                connectionLost = !Utils.isOnline(getContext());
                Log.d(TAG, "EndSync mtimer step6d connectionLost " + String.valueOf(connectionLost));
                if (connectionLost) {
                    retryCount++;
                    Log.d(TAG, "EndSync mtimer step6d1 connectionLost " + String.valueOf(connectionLost) + " "
                            + retryCount);
                    // The failure event is logged once per outage, on the first offline check.
                    if (retryCount == 1) {
                        RadioTelveniaApplication.logEvent("PLAYER_after_sync_download_failed");
                    }
                    // Attempts 1 to 60 reschedule. The 61st resets the counter and stops playback.
                    if (retryCount <= 60) {
                        new Handler().postDelayed(reconnectRunnable, 1500L);
                    } else {
                        retryCount = 0;
                        stopPlayback();
                    }
                } else {
                    retryCount = 0;
                    Log.d(TAG, "EndSync mtimer step6d2 connectionLost " + String.valueOf(connectionLost));
                    startPlayback();
                }
            } else {
                retryCount = 0;
                connectionLost = Boolean.FALSE;
            }
        }
    };

    /**
     * BASS end-of-stream callback, run on the UI thread. Podcasts advance to the next episode with
     * forceStay, so it plays. Live streams retry after a lost connection and stop otherwise.
     */
    BASS.SYNCPROC endSync = new BASS.SYNCPROC() {
        @Override
        public void SYNCPROC(int handle, int channel, int data, Object user) {
            Log.d(TAG, "EndSync mtimer step6");
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isPodcastMode()) {
                        Log.d(TAG, "EndSync mtimer step6a");
                        Bundle bundle = new Bundle();
                        bundle.putString("title", RadioTelveniaApplication.currentPodcast.title);
                        RadioTelveniaApplication.logEventParams("PODCAST_end", bundle);
                        // forceStay TRUE sets shouldAutoPlay even though the finished stream is no
                        // longer playing.
                        skipEpisode(1, true);
                    } else {
                        Log.d(TAG, "EndSync mtimer step6b");
                        if (connectionLost) {
                            Log.d(TAG, "EndSync mtimer step6c");
                            connectionLost = Boolean.FALSE;
                            // showBuffering makes circleProgress visible, which reconnectRunnable
                            // requires before it keeps retrying.
                            showBuffering(Boolean.FALSE);
                            new Handler().postDelayed(reconnectRunnable, 500L);
                        } else {
                            Log.d(TAG, "EndSync mtimer step6e");
                            stopPlayback();
                        }
                    }
                }
            });
        }
    };

    /**
     * Passed to BASS_StreamCreateURL together with the open number. The body does nothing with the
     * received data.
     */
    BASS.DOWNLOADPROC downloadProc = new BASS.DOWNLOADPROC() {
        @Override
        public void DOWNLOADPROC(ByteBuffer buffer, int length, Object user) {
        }
    };

    /**
     * Loss and transient loss pause by toggling when playing. Duck lowers the music stream to 1.
     * Gain resumes only if the channel was playing at loss time and is now stopped or paused, then
     * restores any ducked volume.
     */
    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "AUDIOFOCUS focusChange " + focusChange);
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                Log.d(TAG, "AUDIOFOCUS_LOSS");
                // Recorded so the later gain can tell whether the fragment paused the stream
                // itself.
                audioFocusState = BASS.BASS_ChannelIsActive(getChannelHandle());
                if (audioFocusState == BASS.BASS_ACTIVE_PLAYING) {
                    togglePlayPause();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                audioFocusState = BASS.BASS_ChannelIsActive(getChannelHandle());
                if (audioFocusState == BASS.BASS_ACTIVE_PLAYING) {
                    togglePlayPause();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                Log.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                audioFocusState = BASS.BASS_ChannelIsActive(getChannelHandle());
                if (audioFocusState == BASS.BASS_ACTIVE_PLAYING) {
                    AudioManager audioManager = MainActivity.audioManager;
                    Objects.requireNonNull(audioManager);
                    int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // Ducks only above volume 1. For example, volume 7 is saved and set to 1. At
                    // volume 1 nothing changes and duckedVolume stays null.
                    if (streamVolume > 1) {
                        duckedVolume = streamVolume;
                        MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
                    }
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                Log.d(TAG, "AUDIOFOCUS_GAIN");
                int status = BASS.BASS_ChannelIsActive(getChannelHandle());
                // audioFocusState holds the state from the last loss, so a stream the user had
                // stopped before the loss is not restarted.
                if (audioFocusState == BASS.BASS_ACTIVE_PLAYING
                        && (status == BASS.BASS_ACTIVE_STOPPED || status == BASS.BASS_ACTIVE_PAUSED)) {
                    togglePlayPause();
                }
                // Restores the saved level once, then clears it so a later gain does not reuse it.
                if (duckedVolume != null) {
                    MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, duckedVolume, 0);
                    duckedVolume = null;
                }
            } else {
                Log.d(TAG, "AUDIOFOCUS focusChange2 " + focusChange);
            }
        }
    };

    /**
     * Song-info response: parsed into currentTrack and a cover by handleSongInfo.
     */
    private Response.Listener<JSONObject> metaSuccess = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject jsonBody) {
            handleMetadata(jsonBody);
        }
    };

    /**
     * Song-info failure: the track is cleared so the fallback names and default cover are shown. A
     * NullPointerException from views or host is logged.
     */
    private Response.ErrorListener metaError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(TAG, getString(R.string.connection_error_msg) + " " + error.toString());
                PlayFragment.currentTrack = null;
                refreshNowPlayingUi();
                updateCover(null);
            } catch (NullPointerException exception) {
                Log.e(TAG, exception.toString());
            }
        }
    };

    /**
     * Metadata-provider response. With metadata enabled, a delayed title check is queued. With a
     * provider URL, a song without a cover first goes through requestSongCover, and the found
     * cover is merged later.
     */
    private Response.Listener<JSONObject> providerSuccess = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject jsonBody) {
            try {
                if (currentChannel != null && currentChannel.metadataEnabled) {
                    scheduleTitleRefresh();
                }
                if (currentChannel != null && !currentChannel.metadataProviderUrl.equals("")) {
                    try {
                        FavoritePodcast song = FavoritePodcast.fromJson(jsonBody, Boolean.TRUE);
                        // An empty coverUrl means the provider gave no image, so a cover lookup by
                        // artist and title is made.
                        if (song != null && song.coverUrl.equals("")) {
                            requestSongCover(song.artist, song.title, jsonBody);
                        } else {
                            handleMetadata(jsonBody);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());
                    }
                } else {
                    handleMetadata(jsonBody);
                }
            } catch (NullPointerException exception) {
                Log.e(TAG, exception.toString());
            }
        }
    };

    /**
     * Short-link response for sharing. The link is cut out by text search rather than JSON
     * parsing, and 11 is the length of the text shortUrl":" that precedes it.
     */
    private Response.Listener<String> shareUrlSuccess = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {
                int startUrlIndex = response.indexOf("shortUrl\":\"") + 11;
                // The link ends at the first "\"}" after its start. Every backslash is removed, so
                // ab\/c becomes ab/c. A missing key or end throws and is logged.
                String url = response.substring(startUrlIndex, response.indexOf("\"}", startUrlIndex))
                        .replaceAll("\\\\", "");

                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, url);

                startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_msg)));
            } catch (Exception exception) {
                Log.e(TAG, exception.toString());
            }
        }
    };

    /**
     * Builds share content with text and a cover. It uses the same short-link extraction as
     * shareUrlSuccess.
     */
    private Response.Listener<String> shareBodySuccess = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try {
                int startUrlIndex = response.indexOf("shortUrl\":\"") + 11;
                String url = response.substring(startUrlIndex, response.indexOf("\"}", startUrlIndex))
                        .replaceAll("\\\\", "");
                String shareBody = null;

                // Song text is used only for a shareable track whose title and artist are neither
                // empty nor the station or show fallback. Otherwise the show name is used if it is
                // real.
                if (currentTrack != null && currentTrack.shareable
                        && !currentTrack.title.equals("") && !currentTrack.title.equals(stationName)
                        && !currentTrack.artist.equals("") && !currentTrack.artist.equals(showName)) {
                    shareBody = getString(R.string.share_body, currentTrack.title, currentTrack.artist, showName);
                } else if (!showName.equals("") && !showName.equals("null")) {
                    shareBody = getString(R.string.share_msg_1) + " " + showName;
                }
                // The song cover is preferred, and the channel logo is the fallback.
                Bitmap cover = currentCover;
                if (cover == null) {
                    cover = defaultCover;
                }
                ShareLinkContent.Builder message = new ShareLinkContent.Builder();
                if (shareBody != null) {
                    message.setShareHashtag(new ShareHashtag.Builder().setHashtag(shareBody + "\n" + url).build());
                }
                if (cover != null) {
                    message.addPhoto(new SharePhoto.Builder().setBitmap(cover).build());
                }
                // The dialog opens only when there is text or an image to share.
                if (shareBody != null || cover != null) {
                    new ShareDialog(getActivity()).show(message.build(), ShareDialog.Mode.AUTOMATIC);
                }
            } catch (Exception exception) {
                Log.e(TAG, exception.toString());
            }
        }
    };

    /**
     * Shared error handler. It only logs the failure.
     */
    private Response.ErrorListener commonError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(TAG, getString(R.string.connection_error_msg) + " " + error.toString());
            } catch (NullPointerException exception) {
                Log.e(TAG, exception.toString());
            }
        }
    };

    // Planning of the video channel
    private Response.Listener<JSONObject> planningSuccess = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject jsonBody) {
            try {
                // The old schedule is dropped before the new one is added. startProgramRefresh
                // then shows the current program.
                planningByDay.clear();
                planningByDay.putAll(PlanningItem.parseMap(jsonBody));
                startProgramRefresh();
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    boolean extraFlag = false;

    public PlayFragment() {
        // Required empty public constructor
    }

    /**
     * TRUE only when the app state marks an audio channel and this instance is the audio tab, so
     * the video tab instance returns FALSE.
     */
    private boolean isAudioChannelSelected() {
        Boolean audioIndexFlag = RadioTelveniaApplication.getAppState().isAudioChannel()
                && layoutMode == MainActivity.PLAY_AUDIO_INDEX;
        Log.d(TAG, "checkDualGraphics isPlayAudioIndex " + audioIndexFlag);
        return RadioTelveniaApplication.getAppState().isAudioChannel() && layoutMode == MainActivity.PLAY_AUDIO_INDEX;
    }

    /**
     * Uses the banner height as the offset.
     */
    public void resetLogoSize() {
        resizeLogoForBanner(null);
    }

    /**
     * Shrinks the logo square by the offset while banners are shown or pending. With a 300 px
     * cover dimension and a 50 px offset, the logo becomes 250 by 250.
     */
    public void resizeLogoForBanner(Integer offset) {
        if (offset == null) {
            offset = MainActivity.bannerHeight;
        }
        if (host.hasBanners("resizeLogoForBanner") || host.isBannerPending()) {
            radioLogoView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.play_cover_dimen) - offset.intValue();
            radioLogoView.getLayoutParams().width = (int) getResources().getDimension(R.dimen.play_cover_dimen) - offset.intValue();
        }
    }

    /**
     * Acts only when fullscreen is enabled and not already on. The inline player view is saved in
     * MainActivity.savedPlayerView, so exitFullScreen can move playback back to it.
     */
    public void enterFullScreen() {
        Log.d(TAG, "enterFullScreen 1 " + layoutMode);
        if (!host.getFullscreenState().isFullscreen() && host.getFullscreenState().isEnabled()) {
            Log.d(TAG, "enterFullScreen 2 " + layoutMode);
            // Set the requested orientation to landscape for fullscreen play
            if (!MainActivity.isTv()) {
                host.getHostActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            // The fullscreen layout replaces the main container. The status bar is hidden next.
            host.getHostActivity().findViewById(R.id.fullscreen_layout).setVisibility(View.VISIBLE);
            host.getHostActivity().findViewById(R.id.container).setVisibility(View.GONE);

            // Hide status bar for a full-screen experience
            host.getHostActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            MainActivity.savedPlayerView = videoPlayerView;

            // Moves the running video to the fullscreen player view without restarting it.
            switchView((PlayerView) host.getHostActivity().findViewById(R.id.player_view_fullscreen));
        }
    }

    /**
     * Shrinks the logo to make room for the news ticker, only when the channel has a news URL.
     * initMetadataSource passes 28 dp on phones.
     */
    public void resizeLogoForNews(Integer offset) {
        if (!currentChannel.newsUrl.equals("")) {
            Log.d(TAG, "resizeLogoForNews offset " + offset);
            radioLogoView.getLayoutParams().height = (int) getResources().getDimension(R.dimen.play_cover_dimen) - offset.intValue();
            radioLogoView.getLayoutParams().width = (int) getResources().getDimension(R.dimen.play_cover_dimen) - offset.intValue();
        }
    }

    /**
     * Only the instance that owns playback undoes fullscreen: the video tab in multi-channel apps,
     * the audio tab otherwise.
     */
    public void exitFullScreen() {
        Log.d(TAG, "enterFullScreen exitFullScreen 3 " + layoutMode);
        if (host.getFullscreenState().isFullscreen()
                && ((MainActivity.isMultiChannel() && layoutMode == MainActivity.PLAY_VIDEO_INDEX)
                || (!MainActivity.isMultiChannel() && layoutMode == MainActivity.PLAY_AUDIO_INDEX))) {
            Log.d(TAG, "enterFullScreen exitFullScreen 4 " + layoutMode);
            if (!MainActivity.isTv()) {
                // Phones go back to portrait. TV keeps its orientation.
                host.getHostActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // Show the container layout
            host.getHostActivity().findViewById(R.id.fullscreen_layout).setVisibility(View.GONE);
            host.getHostActivity().findViewById(R.id.container).setVisibility(View.VISIBLE);

            // Restore status bar
            host.getHostActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // Returns the video to the inline view saved on entry.
            switchView(MainActivity.savedPlayerView);
        }
    }

    // EXOPLAYER METHODS

    public void switchPlayerView(PlayerView playerView) {
        // The old view is detached first, so only one view renders the player.
        if (videoPlayerView != null) {
            videoPlayerView.setPlayer(null);
        }
        videoPlayerView = playerView;
        playerView.setPlayer(exoPlayer);
    }

    /**
     * Without a current view, the player is attached directly. Otherwise
     * PlayerView.switchTargetView moves the surface to the new view. A null new view is ignored.
     */
    public void switchView(PlayerView newPlayerView) {
        Log.d(TAG, "switchView ");
        if (videoPlayerView == null) {
            Log.d(TAG, "switchView setPlayerView");
            switchPlayerView(newPlayerView);
            return;
        }
        if (newPlayerView != null) {
            videoPlayerView.setVisibility(View.INVISIBLE);
            newPlayerView.setVisibility(View.VISIBLE);
            Log.d(TAG, "switchView " + videoPlayerView.getTag() + " -> " + newPlayerView.getTag());
            PlayerView.switchTargetView(exoPlayer, videoPlayerView, newPlayerView);
            videoPlayerView = newPlayerView;
        }
    }

    /**
     * Every ad configuration gets the single loader built in applyChannel.
     */
    private AdsLoader getAdsLoader(MediaItem.AdsConfiguration adsConfiguration) {
        return adsLoader;
    }

    /**
     * The next episode plays if forceStay is set or the current one is playing. The stream stops
     * first, and the index moves after sleepMillis, which gives a running progress loop time to
     * exit.
     */
    private void skipPodcastEpisode(int offset, boolean forceStay, long sleepMillis) {
        if (PodcastDetailsFragment.episodes != null) {
            shouldAutoPlay = forceStay || BASS.BASS_ChannelIsActive(channelHandle) == BASS.BASS_ACTIVE_PLAYING;
            stopPlayback();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // scorrimento lista podcast nella schermata di riproduzione
                    PodcastDetailsFragment.currentEpisode = PodcastDetailsFragment.currentEpisode + offset;
                    if (PodcastDetailsFragment.currentEpisode > PodcastDetailsFragment.episodes.size() - 1) {
                        PodcastDetailsFragment.currentEpisode = 0;
                    } else if (PodcastDetailsFragment.currentEpisode < 0) {
                        PodcastDetailsFragment.currentEpisode = PodcastDetailsFragment.episodes.size() - 1;
                    }
                    // Sets both the current podcast and the media id read by
                    // MyAndroidAutoMusicService, then rebuilds the player through the host.
                    MyAndroidAutoMusicService.currentPodcastMediaId = (RadioTelveniaApplication.currentPodcast =
                            PodcastDetailsFragment.episodes.get(PodcastDetailsFragment.currentEpisode)).mediaId;
                    host.restartPlayer();
                }
            }, sleepMillis);
        }
    }

    /**
     * Only for live audio channels, and only when there are at least two. With 3 channels and the
     * current one at index 2, offset +1 gives 3, which wraps to 0.
     */
    private void skipAudioChannelInList(int offSet) {
        if (!isPodcastMode() && currentChannel.type.equals("AudioLive")) {
            // scorrimento lista canali su schermata di riproduzione
            ArrayList<PodcastCategory> sourceChannels = RadioTelveniaApplication.getAppState().getAudioChannels();
            if (sourceChannels.size() > 1) {
                for (int i = 0; i < sourceChannels.size(); i++) {
                    if (currentChannel.equals(sourceChannels.get(i))) {
                        int position = i + offSet;
                        if (offSet > 0) {
                            if (position > sourceChannels.size() - 1) position = 0;
                        } else {
                            if (position < 0) position = sourceChannels.size() - 1;
                        }
                        playChannel(sourceChannels.get(position));
                        return;
                    }
                }
            }
        }
    }

    public static PlayFragment newInstance() {
        return new PlayFragment();
    }

    /**
     * Searches the combined channel list and matches either the current audio channel or the
     * current video channel. The step wraps around like skipAudioChannelInList.
     */
    private void switchChannelInList(int offSet) {
        if (!isPodcastMode()) {
            // scorrimento lista canali su schermata di riproduzione
            ArrayList<PodcastCategory> sourceChannels = RadioTelveniaApplication.getAppState().getChannels();
            if (sourceChannels.size() > 1) {
                for (int i = 0; i < sourceChannels.size(); i++) {
                    if ((currentChannel != null && currentChannel.equals(sourceChannels.get(i)))
                            || (videoChannel != null && videoChannel.equals(sourceChannels.get(i)))) {
                        int position = i + offSet;
                        if (offSet > 0) {
                            if (position > sourceChannels.size() - 1) position = 0;
                        } else {
                            if (position < 0) position = sourceChannels.size() - 1;
                        }
                        playChannel(sourceChannels.get(position));
                        return;
                    }
                }
            }
        }
    }

    /**
     * The argument becomes layoutMode in onCreate, choosing the audio or video tab role.
     */
    public static PlayFragment newInstanceWithParam(int param1) {
        PlayFragment fragment = new PlayFragment();
        Bundle args = new Bundle();
        args.putInt("param1", param1);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs only while the video player is visible. A worker thread shows the current program at
     * once, then every 10 s until the player is hidden or the fragment leaves its activity.
     * refreshLock keeps it to one loop.
     */
    private void startProgramRefresh() {
        if (!isPlayerVisible()) {
            return;
        }
        Runnable programRefresh = new Runnable() {
            @Override
            public void run() {
                // Do not wait until the runnable was finished
                if (refreshLock.tryLock()) {
                    try {
                        FragmentActivity activity = getActivity();
                        if (activity == null) return;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateProgramInfo();
                            }
                        });
                        do {
                            try {
                                Thread.sleep(10000L);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                            // A fragment that has left its activity ends the loop.
                            activity = getActivity();
                            if (activity == null) break;
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updateProgramInfo();
                                }
                            });
                        } while (isPlayerVisible());
                    } finally {
                        refreshLock.unlock();
                    }
                }
            }
        };
        new Thread(programRefresh).start();
    }

    private void enterFullScreenDelayed() {
        enterFullScreen();
    }

    /**
     * Signature matching View.OnClickListener, so it can be used as a method lambda.
     */
    private void onFullscreenClick(View view) {
        toggleFullScreen();
    }

    /**
     * The snackbar carries the launcher icon, and its action opens the user tab and selects tab 1
     * there. A missing user fragment is logged.
     */
    private void showFavoriteSnack(Boolean added) {
        Snackbar mySnackbar = Snackbar.make(rootView, added.booleanValue() ? R.string.added_favorites_snack_msg
                : R.string.removed_favorites_snack_msg, Snackbar.LENGTH_SHORT);

        // Find the TextView within the snackbar view
        TextView textView = mySnackbar.getView().findViewById(R.id.snackbar_text);

        // Set the icon drawable for the TextView
        textView.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.ic_launcher, 0, 0, 0);

        // Set the drawable padding
        textView.setCompoundDrawablePadding(getResources().getDimensionPixelOffset(R.dimen.snackbar_icon_padding));
        textView.setGravity(Gravity.CENTER_VERTICAL);

        mySnackbar.setAction(R.string.goto_favorites_snack_msg, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.selectTab(MainActivity.USER_INDEX);
                try {
                    ((UserFragment) host.getTabFragment(MainActivity.USER_INDEX)).selectTab(1);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        });
        mySnackbar.show();
    }

    /**
     * Puts the current show name in the activity title bar.
     */
    private void updateTitleText() {
        mainTitleText.setText(showName);
    }

    /**
     * Marquee text starts 10 s after the first call and then restarts every 30 s. artistScrolling
     * stops the loop, and onDetach clears it.
     */
    private void startArtistScroll() {

        // Each call first clears marquee selection on all five labels, so text restarts from the
        // beginning.
        artistText.setSelected(false);
        titleText.setSelected(false);
        albumText.setSelected(false);

        playbarArtistText.setSelected(false);
        playbarTitleText.setSelected(false);

        if (!artistScrolling) {
            artistScrolling = Boolean.TRUE;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(10000L);
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.toString());
                        artistScrolling = Boolean.FALSE;
                        return;
                    }
                    while (true) {
                        if (!artistScrolling) return;
                        // Selecting the labels starts their marquee. Clearing the selection 30 s
                        // later resets it.
                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                artistText.setSelected(true);
                                titleText.setSelected(true);
                                albumText.setSelected(true);
                                playbarArtistText.setSelected(true);
                                playbarTitleText.setSelected(true);
                            }
                        });
                        try {
                            Thread.sleep(30000L);
                        } catch (InterruptedException e) {
                            Log.e(TAG, e.toString());
                            artistScrolling = Boolean.FALSE;
                            return;
                        }
                        try {
                            requireActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    artistText.setSelected(false);
                                    titleText.setSelected(false);
                                    albumText.setSelected(false);
                                    playbarArtistText.setSelected(false);
                                    playbarTitleText.setSelected(false);
                                }
                            });
                        } catch (NullPointerException e) {
                            Log.e(TAG, e.toString());
                            artistScrolling = Boolean.FALSE;
                            return;
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Backed by MainActivity.videoVisible, which applyChannel sets for video channels and clears
     * for audio.
     */
    public static Boolean isPlayerVisible() {
        return MainActivity.videoVisible;
    }

    /**
     * Podcast mode lasts exactly while currentPodcast is non-null. clearCurrentSession ends it.
     */
    public static Boolean isPodcastMode() {
        return RadioTelveniaApplication.currentPodcast != null;
    }

    public static void setPlayerVisible(Boolean flag) {
        MainActivity.videoVisible = flag;
    }

    /**
     * Static so that PlayService and other screens can query BASS about the same stream.
     */
    public static int getChannelHandle() {
        return channelHandle;
    }

    // MEDIAPLAYER METHODS

    private PlanningItem findCurrentProgram() {
        if (!planningByDay.isEmpty()) {
            List<PlanningItem> planList = planningByDay.get(getTodayKey());
            // No schedule for today gives no program.
            if (planList == null) return null;
            String now = new SimpleDateFormat("HH:mm", Locale.ITALY)
                    .format(Calendar.getInstance().getTime());

            for (PlanningItem item : planList) {
                String start = item.startTime;
                String end = item.endTime;
                if (now.compareTo(start) >= 0 && now.compareTo(end) <= 0) {
                    // it is the current program
                    return item;
                }
            }
        }
        return null;
    }

    /**
     * Maps today to the three-letter day keys used as planning map keys, for example
     * Calendar.SUNDAY becomes "sun".
     */
    public static String getTodayKey() {
        // Key used by planning json
        String todayKey = "mon";
        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DAY_OF_WEEK);
        switch (day) {
            case Calendar.MONDAY:
                todayKey = "mon";
                break;
            case Calendar.TUESDAY:
                todayKey = "tue";
                break;
            case Calendar.WEDNESDAY:
                todayKey = "wed";
                break;
            case Calendar.THURSDAY:
                todayKey = "thu";
                break;
            case Calendar.FRIDAY:
                todayKey = "fri";
                break;
            case Calendar.SATURDAY:
                todayKey = "sat";
                break;
            case Calendar.SUNDAY:
                todayKey = "sun";
                break;
        }
        return todayKey;
    }

    /**
     * Only the white theme gets the darker controls on a translucent white overlay.
     */
    private void applyLightTheme() {
        if (RadioTelveniaApplication.getAppState().getTheme().background.equals("white")) {
            applyColorTheme(R.color.transparent_white, MainActivity.themeTextColor);
        }
    }

    /**
     * Applies one tint to every audio, podcast and video control and sets the text overlay
     * background, so all three layouts match.
     */
    private void applyColorTheme(int backgroundRes, int color) {
        overlayText.setBackgroundResource(backgroundRes);
        shareButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        artistText.setTextColor(color);
        titleText.setTextColor(color);
        albumText.setTextColor(color);

        volumeSeekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        heartButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        prevButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        nextButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        playPauseButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        volumeButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        podcastListButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        podcastSeekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        podcastPrevButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        podcastNextButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        podcastPlayPauseButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        podcastPosText.setTextColor(color);
        podcastLengthText.setTextColor(color);
        podcastShareButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        videoShareButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        videoPlayPauseButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        videoPrevButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        videoNextButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        videoFullscreenButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        videoVolumeButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        videoTitleText.setTextColor(color);
        videoDateText.setTextColor(color);
    }

    private void initMetadataSource() {

        // Three outcomes: podcast mode loads episode data, an audio channel loads channel data,
        // and anything else switches to the default channel through playChannel.
        AppState state = RadioTelveniaApplication.getAppState();

        // Podcast mode - load podcast metadata
        if (isPodcastMode()) {
            // Both channels are cleared, so later code treats the screen as podcast-only.
            currentChannel = null;
            videoChannel = null;
            stationName = state.getChannelName();
            String podcastShow = RadioTelveniaApplication.currentPodcast.showName;
            // An empty show name becomes the generic podcast label.
            showName = podcastShow != null && !podcastShow.equals("") ?
                    RadioTelveniaApplication.currentPodcast.showName : getString(R.string.podcast);
            streamUrl = RadioTelveniaApplication.currentPodcast.mediaUrl;

            // play token podcast urls
            String token = RadioTelveniaApplication.currentPodcast.authToken;
            if (token != null && !token.equals("")) {
                // BASS_StreamCreateURL accepts extra HTTP request headers after a CRLF. The token
                // therefore travels as an Authorization header, and the log calls print only the
                // text before the first CRLF.
                streamUrl = streamUrl + "\r\naccept: application/json; charset=utf-8\r\n" +
                        "Authorization: OAuth " + RadioTelveniaApplication.currentPodcast.authToken + "\r\n";
            }

            defaultCover = state.getPodcastLogo();
            channelCover = state.getPodcastLogo();
            defaultLogo = new BitmapDrawable(getResources(), defaultCover);

            // While the app is paused, onResume is called here directly, which redraws the cover and
            // play state for the podcast.
            if (host.isAppPaused()) {
                Log.d(TAG, "onCreateView3");
                onResume();
            }
            // Audio radio channel selected - load channel metadata
        } else if (channelChanged && isAudioChannelSelected() ||
                state.getDefaultChannel().type.equals("AudioLive")) {
            // On the first run the default channel is taken and marked changed, so the block below
            // loads it.
            if (currentChannel == null) {
                currentChannel = state.getDefaultChannel();
                channelChanged = Boolean.TRUE;
            }
            if (channelChanged) {
                channelChanged = Boolean.FALSE;
                stationName = currentChannel.getStationName();
                // The literal text "null" from the configuration keeps the previous show name.
                if (!currentChannel.name.equals("null")) {
                    // Set the FM content to channel generic name
                    showName = currentChannel.name;
                }
                // The stream URL is built for the selected channel.
                streamUrl = UrlBuilder.getStreamUrl(currentChannel);
                Log.d(TAG, "GetWasKey mUrlStream " + streamUrl);
                defaultCover = currentChannel.getLogoBitmap();

                // bgOnair channels use their background image with a themed overlay. Others blur
                // their logo as the background.
                if (currentChannel.background.equals("bgOnair")) {
                    channelCover = currentChannel.getBackgroundBitmap();
                    int backgroundRes;
                    int textColor;

                    if (state.getTheme().background.equals("white")) {
                        backgroundRes = R.drawable.bg_onair_background_light;
                        textColor = MainActivity.themeTextColor;
                    } else {
                        backgroundRes = R.drawable.bg_onair_background_dark;
                        textColor = Color.parseColor("#FFFFFF");
                    }
                    applyColorTheme(backgroundRes, textColor);
                } else {
                    channelCover = currentChannel.getLogoBitmap();
                }
                defaultLogo = new BitmapDrawable(getResources(), defaultCover);
                // A null bitmap loads the channel logo, or its GIF version, into the logo view.
                loadLogo(null);

                // hideInfo channels hide the logo and all three text lines.
                if (currentChannel.hideInfo) {
                    radioLogoView.setVisibility(View.INVISIBLE);
                    artistText.setVisibility(View.INVISIBLE);
                    titleText.setVisibility(View.INVISIBLE);
                    albumText.setVisibility(View.INVISIBLE);
                }
                refreshNowPlayingUi();
            }

            // Hide favorite button without metadata or on TV
            if (!currentChannel.metadataEnabled || MainActivity.isTv()) {
                heartButton.setVisibility(View.INVISIBLE);
            }

            // The ticker is shown only for channels with a news URL. Phones shrink the logo by 28
            // dp to make room.
            if (!currentChannel.newsUrl.equals("")) {
                newsScrollLayout.setVisibility(View.VISIBLE);
                if (!host.isTablet()) {
                    resizeLogoForNews(Utils.dpToPx(getContext(), 28));
                }
                requestMetadataUrl(currentChannel);
            } else {
                newsScrollLayout.setVisibility(View.GONE);
            }

            // Video radio channel selected - load video metadata
            if (layoutMode == MainActivity.PLAY_VIDEO_INDEX) {
                // The first configured video channel is the default.
                if (videoChannel == null) {
                    videoChannel = RadioTelveniaApplication.getAppState().getVideoChannels().get(0);
                }
                Log.d(TAG, "updateRadioChannelAAA 1 0");
                applyChannel(videoChannel, Boolean.FALSE);
            }
        } else {
            Log.d(TAG, "updateRadioChannelAAA B 6 " + layoutMode);
            playChannel(state.getDefaultChannel());
        }

        // TV starts with the default logo through the cover target.
        if (MainActivity.isTv()) {
            loadPlaceholderCover();
        }
    }

    /**
     * Always autoplays and never uses an ad tag through this path.
     */
    private void preparePlayerInternal(String streamUrl, String tagUrl) {
        preparePlayer(streamUrl, tagUrl, true);
    }

    private void preparePlayer(String streamUrl, String tagUrl, boolean autoplay) {
        Log.d(TAG, "initializePlayer initVideo "
                + " sPlayer " + (exoPlayer != null)
                + " streamUrl " + streamUrl
                + " tagUrl " + tagUrl);
        // Skipped when isPlaying() reports true for the same URL, which is the check isVideoPlaying()
        // uses. This avoids restarting a stream that is already running.
        if (exoPlayer.isPlaying() && currentUrl.equals(streamUrl)) {
            Log.d(TAG, "initializePlayer initVideo 2 exit");
            return;
        }
        // Stored so the next call can recognise the same running stream.
        currentUrl = streamUrl;
        MediaItem.Builder item = new MediaItem.Builder().setUri(Uri.parse(streamUrl));
        // A non-null tagUrl attaches an ad tag, which the ads loader from getAdsLoader serves.
        if (tagUrl != null) {
            item.setAdTagUri(Uri.parse(tagUrl));
        }

        // Prepare the player with the source.
        exoPlayer.setMediaItem(item.build());
        exoPlayer.prepare();
        // When autoplay is off, the item is prepared but waits for setPlayWhenReady.
        if (autoplay) {
            exoPlayer.setPlayWhenReady(true);
        }
    }

    public void toggleFullScreen() {
        // A playing video goes fullscreen at once. Otherwise the video is started first and
        // fullscreen follows 500 ms later. enterFullScreen checks its own conditions again at that
        // point.
        if (isVideoPlaying()) {
            Log.d(TAG, "enterFullScreen launchFullScreen 1 " + layoutMode);
            enterFullScreen();
        } else {
            // With an existing player, the current video channel is prepared directly. Otherwise
            // startVideo builds the player through applyChannel.
            if (exoPlayer != null && videoChannel != null) {
                Log.d(TAG, "enterFullScreen launchFullScreen 2 " + layoutMode);
                preparePlayerInternal(UrlBuilder.getStreamUrl(videoChannel), null);
            } else {
                Log.d(TAG, "enterFullScreen launchFullScreen 3 " + layoutMode);
                startVideo();
            }
            new Handler().postDelayed(() -> enterFullScreenDelayed(), 500L);
        }
    }

    /**
     * Runs only for channels with a metadata provider URL. A worker fetches at once, then every 15
     * s, and stops after the first wait in which BASS is not playing. metadataLock keeps it to one
     * loop.
     */
    public void startMetadataMonitoring() {
        String providerUrl = "";

        if (currentChannel != null) {
            providerUrl = currentChannel.metadataProviderUrl;
        }
        Log.d(TAG, "startMetadataProviderMonitoring 1 " + providerUrl);
        if (!providerUrl.equals("")) {
            Log.d(TAG, "startMetadataProviderMonitoring 2");
            Runnable progressThread = new Runnable() {
                @Override
                public void run() {
                    // Do not wait until the runnable was finished
                    if (metadataLock.tryLock()) {
                        try {
                            for (; ; ) {
                                fetchMetadataProvider();
                                try {
                                    Thread.sleep(15000L);
                                } catch (InterruptedException e) {
                                    Log.e(TAG, e.toString());
                                }
                                // Exit if current player is not in playing status
                                if (BASS.BASS_ChannelIsActive(channelHandle) != BASS.BASS_ACTIVE_PLAYING)
                                    break;
                            }
                        } finally {
                            metadataLock.unlock();
                        }
                    }
                }
            };
            new Thread(progressThread).start();
        }
    }

    public void startPlayback() {
        // Analytics event first: podcast plays log the episode title, live plays log the show
        // name.
        if (isPodcastMode()) {
            Bundle bundle = new Bundle();
            bundle.putString("title", RadioTelveniaApplication.currentPodcast.title);
            RadioTelveniaApplication.logEventParams("PODCAST_play", bundle);
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("ViewTitle", showName);
            RadioTelveniaApplication.logEventParams("ONAIR_play_audio_stream", bundle);
            host.trackEvent("ONAIR_play_audio_stream");
        }

        // Once the service runs, the stream opens directly. Otherwise the service is started, and
        // its onStartCommand calls playStream on the audio tab fragment.
        if (serviceRunning) {
            playStream();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (getContext() != null) {
                        try {
                            // Use startForegroundService for API 26 (Android 8.0) or higher
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                getContext().startForegroundService(new Intent(getContext(), PlayService.class));
                            } else {
                                getContext().startService(new Intent(getContext(), PlayService.class));
                            }
                        } catch (IllegalStateException e) {
                            // A refused service start is logged. Playback then does not begin from
                            // this request.
                            Log.e(TAG, e.toString());
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * With no song attached to the podcast, the episode list opens in the podcast tab, or in the
     * menu tab when that tab is missing or the adapter is already initialised. With a song, the
     * episode tab opens instead.
     */
    private void openWrapper() {
        if (RadioTelveniaApplication.currentPodcast.song == null) {
            FragmentTransaction ft;
            int anchorResId;
            if (MainActivity.hasPodcastTab() && !PodcastAdapter.initialized) {
                host.selectTab(MainActivity.PODCAST_INDEX);
                ft = ((PodcastWrapperFragment) host.getTabFragment(MainActivity.PODCAST_INDEX)).getChildFragmentManager().beginTransaction();
                anchorResId = R.id.podcast_wrapper_anchor;
            } else {
                host.selectTab(MainActivity.MENU_INDEX);
                ft = ((MenuWrapperFragment) host.getTabFragment(MainActivity.MENU_INDEX)).getChildFragmentManager().beginTransaction();
                anchorResId = R.id.menu_wrapper_anchor;
            }
            PodcastListFragment fragment = PodcastListFragment.newInstance(PodcastDetailsFragment.episodes);
            String fragmentTag = PodcastListFragment.TAG;
            // The list is put on the back stack, so back returns to the previous screen in that
            // tab.
            ft.replace(anchorResId, fragment, fragmentTag).addToBackStack(fragmentTag).commit();
        } else {
            host.selectTab(MainActivity.PODCAST_EPISODE_INDEX);
        }
    }

    /**
     * Without a current program the previous title and time range stay on screen.
     */
    private void updateProgramInfo() {
        PlanningItem current = findCurrentProgram();
        if (current != null) {
            videoTitleLayout.setVisibility(View.VISIBLE);
            videoTitleText.setText(current.title);
            videoDateText.setText(getString(R.string.video_planning_date_range, current.startTime, current.endTime));
        }
    }

    /**
     * Length in bytes is converted to whole seconds, so 3725 s shows "1:02:05". A length of zero
     * or below shows "--:--". The seek bar maximum uses seconds, the same unit as the progress.
     */
    private void updateDurationDisplay() {
        // Always on UI thread of course
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long lengthBytes = BASS.BASS_ChannelGetLength(channelHandle, BASS.BASS_POS_BYTE);
                long lengthSecs = (long) BASS.BASS_ChannelBytes2Seconds(channelHandle, lengthBytes);
                String timeString = lengthSecs > 0L ? DateUtils.formatElapsedTime(lengthSecs) : "--:--";
                podcastLengthText.setText(timeString);
                podcastSeekBar.setMax((int) lengthSecs);
            }
        });
    }

    /**
     * The position is read in bytes and shown in whole seconds. It is skipped while the user
     * drags, so the thumb does not jump under their finger.
     */
    private void updateProgressDisplay() {
        // Always on UI thread of course
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long posBytes = BASS.BASS_ChannelGetPosition(channelHandle, BASS.BASS_POS_BYTE);
                long posSecs = (long) BASS.BASS_ChannelBytes2Seconds(channelHandle, posBytes);
                if (!seekTracking) {
                    podcastSeekBar.setProgress((int) posSecs);
                }
            }
        });
    }

    /**
     * Not forced, so a schedule younger than 15 minutes is reused.
     */
    private void startVideoRequest() {
        fetchPlanning(Boolean.FALSE);
    }

    /**
     * Video channels stop audio and any running video, then show the video layout and start or
     * just display the channel. Audio channels act only when they differ from the current one, and
     * then reset state and rebuild the player.
     */
    private void applyChannel(PodcastCategory channel, Boolean startPlay) {
        boolean isVideoChannel = channel.type.equals("VideoLive");

        if (isVideoChannel) {
            // finished TRUE also cancels the playback notification 200 ms later.
            stopMusic(true);
            stopVideoPlayback();
            setPlayerVisible(Boolean.TRUE);
            videoLayout.setVisibility(View.VISIBLE);
            audioLayout.setVisibility(View.GONE);

            videoProgressCard.setVisibility(View.VISIBLE);
            videoProgressBar.setVisibility(View.VISIBLE);

            // 16:9 ratio
            videoProgressCard.getLayoutParams().height = (int) (videoProgressCard.getWidth() * 0.5625);
            videoCard.setVisibility(View.INVISIBLE);

            refreshVideoVolumeGraphic();

            // Clearing the audio channel makes initMetadataSource and the metadata code treat this
            // screen as video.
            currentChannel = null;
            videoChannel = channel;

            startVideoRequest();

            // An existing channelCover is kept. Only a missing one is taken from the video channel
            // background.
            if (channelCover == null) {
                if (videoChannel != null) {
                    channelCover = videoChannel.getBackgroundBitmap();
                }
            }
            try {
                // bgOnair shows the background image as it is. Others are blurred. Blurry can run
                // out of memory, which is caught so the channel still opens.
                if (videoChannel.background.equals("bgOnair")) {
                    logoBackground.setImageBitmap(channelCover);
                } else {
                    Blurry.with(getActivity())
                            .radius(blurRadius)
                            .sampling(blurSampling)
                            .async()
                            .from(channelCover)
                            .into(logoBackground);
                }
            } catch (Exception | OutOfMemoryError exception) {
                Log.e(TAG, exception.toString());
            }

            // In single-channel apps the video name becomes the title, set 50 ms later through the
            // main looper.
            if (!MainActivity.isMultiChannel()) {
                showName = videoChannel.name;

                new Handler(Looper.getMainLooper()).postDelayed(() ->
                        updateTitleText(), 50L);
            }

            String videoUrl = UrlBuilder.getStreamUrl(videoChannel);
            Log.d(TAG, "GetWasKey videoUrl " + videoUrl);

            // The inline player view is the default target when no view is set.
            if (videoPlayerView == null) {
                videoPlayerView = (PlayerView) rootView.findViewById(R.id.player_view);
            }

            // Without startPlay, only the stopped graphics are shown and nothing is prepared.
            if (!startPlay) {
                showVideoStopped();
                return;
            }

            // The ExoPlayer and its ads loader are created once and reused for later channels
            // until released.
            if (exoPlayer == null) {
                // The ads loader exists before the player and is bound to it right after building,
                // and the media source factory hands it out for every ad configuration.
                adsLoader = new ImaAdsLoader.Builder(getContext()).build();

                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(getContext(), Util.getUserAgent(getContext(), getString(R.string.app_name)));
                DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory)
                        .setAdsLoaderProvider(adsConfiguration -> getAdsLoader(adsConfiguration))
                        .setAdViewProvider(videoPlayerView);

                exoPlayer = new ExoPlayer.Builder(getContext())
                        .setMediaSourceFactory(mediaSourceFactory)
                        .build();
                adsLoader.setPlayer(exoPlayer);
                // Most callbacks here only call the default implementation. Playback state and
                // errors are the ones handled.
                exoPlayer.addListener(new Player.Listener() {

                    @Override
                    public void onPlaybackParametersChanged(PlaybackParameters parameters) {
                        Player.Listener.super.onPlaybackParametersChanged(parameters);
                    }

                    @Override
                    public void onCues(List list) {
                        Player.Listener.super.onCues(list);
                    }

                    @Override
                    public void onCues(CueGroup cues) {
                        Player.Listener.super.onCues(cues);
                    }

                    @Override
                    public void onPlaybackSuppressionReasonChanged(int value) {
                        Player.Listener.super.onPlaybackSuppressionReasonChanged(value);
                    }

                    @Override
                    public void onLoadingChanged(boolean flag) {
                        Player.Listener.super.onLoadingChanged(flag);
                    }

                    @Override
                    public void onPositionDiscontinuity(int value) {
                        Player.Listener.super.onPositionDiscontinuity(value);
                    }

                    @Override
                    public void onIsLoadingChanged(boolean flag) {
                        Player.Listener.super.onIsLoadingChanged(flag);
                    }

                    public void onSeekProcessed() {
                    }

                    @Override
                    public void onPlaybackStateChanged(int playbackState) {
                        switch (playbackState) {
                            case 2: { // buffering
                                Log.d(TAG, "initializePlayer onPlaybackStateChanged STATE_BUFFERING");
                                // The screen stays on while buffering or playing, and may sleep
                                // when ended or idle.
                                videoPlayerView.setKeepScreenOn(true);
                                showVideoBuffering();
                                break;
                            }
                            case 3: { // ready
                                Log.d(TAG, "initializePlayer onPlaybackStateChanged STATE_READY");
                                videoPlayerView.setKeepScreenOn(true);
                                // Clearing videoReady makes the next tap in toggleVideoPlayPause
                                // pause through the isPlaying path.
                                videoReady = Boolean.FALSE;
                                showVideoPlaying();
                                break;
                            }
                            case 4: { // ended
                                videoPlayerView.setKeepScreenOn(false);
                                Log.d(TAG, "initializePlayer onPlaybackStateChanged STATE_ENDED");
                                break;
                            }
                            case 1: { // idle
                                videoPlayerView.setKeepScreenOn(false);
                                Log.d(TAG, "initializePlayer onPlaybackStateChanged STATE_IDLE");
                                break;
                            }
                            default: {
                                Log.d(TAG, "initializePlayer onPlaybackStateChanged default");
                            }
                        }
                    }

                    @Override
                    public void onShuffleModeEnabledChanged(boolean flag) {
                        Player.Listener.super.onShuffleModeEnabledChanged(flag);
                    }

                    @Override
                    public void onDeviceVolumeChanged(int value, boolean flag) {
                        Player.Listener.super.onDeviceVolumeChanged(value, flag);
                    }

                    @Override
                    public void onPlayerStateChanged(boolean flag, int value) {
                        Player.Listener.super.onPlayerStateChanged(flag, value);
                    }

                    @Override
                    public void onEvents(Player player, Player.Events events) {
                        Player.Listener.super.onEvents(player, events);
                    }

                    @Override
                    public void onPlayerError(PlaybackException playerError) {
                        Log.d(TAG, "initializePlayer onPlayerError errorCode: " + playerError.errorCode + " - " + playerError.getErrorCodeName());
                        int errorCode = playerError.errorCode;
                        // A bad HTTP status prepares the same URL again. preparePlayer does not
                        // skip it because the player is no longer playing. Other errors stop the
                        // video, and a network failure also shows a message.
                        if (errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
                            preparePlayerInternal(videoUrl, null);
                        } else {
                            if (errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED) {
                                String error = PlayFragment.this.getString(R.string.cant_play_error_msg) + " "
                                        + PlayFragment.this.getString(R.string.splash_dialog_check_connection_msg);
                                Utils.showError(PlayFragment.this.getContext(), rootView, error);
                            }
                            stopVideoPlayback();
                            videoReady = Boolean.FALSE;
                        }
                    }

                    @Override
                    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
                        Player.Listener.super.onPositionDiscontinuity(oldPosition, newPosition, reason);
                    }

                    @Override
                    public void onRenderedFirstFrame() {
                        Player.Listener.super.onRenderedFirstFrame();
                    }

                    @Override
                    public void onSkipSilenceEnabledChanged(boolean flag) {
                        Player.Listener.super.onSkipSilenceEnabledChanged(flag);
                    }

                    @Override
                    public void onTracksChanged(Tracks tracks) {
                        Player.Listener.super.onTracksChanged(tracks);
                    }

                    @Override
                    public void onPlayerErrorChanged(PlaybackException error) {
                        Player.Listener.super.onPlayerErrorChanged(error);
                    }

                    @Override
                    public void onPlayWhenReadyChanged(boolean flag, int value) {
                        Player.Listener.super.onPlayWhenReadyChanged(flag, value);
                    }

                    @Override
                    public void onDeviceInfoChanged(DeviceInfo deviceInfo) {
                        Player.Listener.super.onDeviceInfoChanged(deviceInfo);
                    }

                    @Override
                    public void onSurfaceSizeChanged(int width, int height) {
                        Player.Listener.super.onSurfaceSizeChanged(width, height);
                    }

                    @Override
                    public void onMediaItemTransition(MediaItem mediaItem, int reason) {
                        Player.Listener.super.onMediaItemTransition(mediaItem, reason);
                    }

                    @Override
                    public void onTimelineChanged(Timeline timeline, int reason) {
                        Player.Listener.super.onTimelineChanged(timeline, reason);
                    }

                    @Override
                    public void onAvailableCommandsChanged(Player.Commands commands) {
                        Player.Listener.super.onAvailableCommandsChanged(commands);
                    }

                    @Override
                    public void onMediaMetadataChanged(MediaMetadata metadata) {
                        Player.Listener.super.onMediaMetadataChanged(metadata);
                    }

                    @Override
                    public void onMetadata(Metadata metadata) {
                        Player.Listener.super.onMetadata(metadata);
                    }

                    @Override
                    public void onIsPlayingChanged(boolean flag) {
                        Player.Listener.super.onIsPlayingChanged(flag);
                    }

                    @Override
                    public void onVideoSizeChanged(VideoSize videoSize) {
                        Player.Listener.super.onVideoSizeChanged(videoSize);
                    }

                    @Override
                    public void onRepeatModeChanged(int value) {
                        Player.Listener.super.onRepeatModeChanged(value);
                    }
                });

                // The controller does not pop up on its own. showVideoPlaying decides whether it
                // is used at all.
                videoPlayerView.setControllerAutoShow(false);
            }

            // The view is reattached on each start, so a view left over from fullscreen switching
            // gets the player back.
            videoPlayerView.setPlayer(exoPlayer);
            preparePlayerInternal(videoUrl, null);

            // On TV a started video goes fullscreen at once.
            if (startPlay && MainActivity.isTv()) {
                Log.d(TAG, "updateRadioChannelAAA 1");
                toggleFullScreen();
            }
        } else if (!channel.equals(currentChannel)) {
            setPlayerVisible(Boolean.FALSE);
            videoLayout.setVisibility(View.INVISIBLE);
            audioLayout.setVisibility(View.VISIBLE);

            videoProgressCard.setVisibility(View.VISIBLE);
            videoProgressBar.setVisibility(View.VISIBLE);
            videoCard.setVisibility(View.INVISIBLE);

            // The new channel replaces the old one. The track and cover are cleared so no stale
            // song shows.
            currentChannel = channel;
            currentTrack = null;
            currentCover = null;
            videoChannel = null;
            channelChanged = Boolean.TRUE;

            // Playback resumes after the restart if either the BASS stream or the video was
            // playing.
            shouldAutoPlay = BASS.BASS_ChannelIsActive(PlayFragment.channelHandle) == BASS.BASS_ACTIVE_PLAYING
                    || isVideoPlaying();
            stopVideoPlayback();
            stopPlayback();
            // The host rebuilds the player screen, which runs initMetadataSource with
            // channelChanged set.
            host.restartPlayer();
        }
    }

    public void refreshVideoVolumeGraphic() {
        Log.d(TAG, "refreshVideoVolumeGraphic " + MainActivity.currentVolume);
        AppCompatImageButton volumeImageButton =
                (AppCompatImageButton) rootView.findViewById(R.id.play_video_volume_button);
        // Zero volume shows the muted icon, and any other level the full icon.
        int imageRes = MainActivity.currentVolume.intValue() <= 0 ? R.drawable.ic_volume_0_24dp
                : R.drawable.ic_volume_3_24dp;
        volumeImageButton.setImageResource(imageRes);
    }

    public void stopPlayback() {
        // finished FALSE keeps the playback notification.
        stopMusic(false);
    }

    private void fetchPlanning(Boolean force) {
        long now = SystemClock.uptimeMillis();
        // A stored schedule younger than 900000 ms is reused. For example, if the last fetch was
        // at uptime 1,000,000, it is reused until 1,900,000.
        if (!planningByDay.isEmpty() && !force) {
            Long lastUpdate = lastUpdateTime;
            // Planning is kept for 15 minutes
            if (lastUpdate != null && now <= lastUpdate + 900000L) {
                startProgramRefresh();
                return;
            }
        }
        // The time is recorded before the request, even when the channel has no planning URL.
        lastUpdateTime = now;
        if (videoChannel != null) {
            String planningUrl = videoChannel.planningUrl;
            // Empty or "null" planning URLs make no request.
            if (planningUrl != null && !planningUrl.equals("") && !planningUrl.equals("null")) {
                Log.d(TAG, "GetUrl " + planningUrl);
                RadioTelveniaApplication.requestJson(planningUrl, planningSuccess, commonError);
            }
        }
    }

    /**
     * Builds currentTrack from the episode, with the show name or podcast label as artist and the
     * episode title as title. Then its image is loaded, or the default logo is shown.
     */
    private void updatePodcastTrack() {
        if (isPodcastMode()) {
            String podcastShow = RadioTelveniaApplication.currentPodcast.showName;
            String song = podcastShow != null && !podcastShow.equals("")
                    ? RadioTelveniaApplication.currentPodcast.showName : getString(R.string.podcast);
            currentTrack = FavoritePodcast.Builder.of(song, RadioTelveniaApplication.currentPodcast.title)
                    .setCoverUrl(RadioTelveniaApplication.currentPodcast.imageUrl)
                    .build();

            if (currentTrack != null && !currentTrack.coverUrl.equals("") &&
                    !currentTrack.coverUrl.equals("null")) {
                Picasso.with(getContext())
                        .load(currentTrack.coverUrl)
                        .transform(Utils.getCoverTransformation())
                        .into(coverTarget);
            } else {
                updateCover(null);
            }
        }
    }

    /**
     * Posted to the main looper, so any thread may call it. Missing fields fall back: artist to
     * showName, title to stationName, album to an empty line.
     */
    final void refreshNowPlayingUi() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String song = "", title = null, artist = null, album = null;

                FavoritePodcast track = PlayFragment.currentTrack;
                if (track != null) {
                    try {
                        artist = track.artist;
                        title = track.title;
                        String songAlbum = track.album;
                        String year = track.year;
                        // A year becomes a prefix, so year "1999" and album "X" show "(1999) X".
                        if (year != null && !year.equals("")) {
                            songAlbum = "(" + PlayFragment.currentTrack.year + ") " + songAlbum;
                        }
                        album = songAlbum;
                    } catch (NullPointerException e) {
                        Log.e(TAG, e.toString());
                    }
                }
                if (artist == null) artist = PlayFragment.showName;
                if (title == null) title = PlayFragment.stationName;
                if (album != null) song = album;

                artistText.setText(artist);
                playbarArtistText.setText(artist);
                titleText.setText(title);
                albumText.setText(song);
                playbarTitleText.setText(title);
                // Deselecting stops the marquee until startArtistScroll selects the labels again.
                artistText.setSelected(false);
                titleText.setSelected(false);
                albumText.setSelected(false);
                playbarArtistText.setSelected(false);
                playbarTitleText.setSelected(false);

                if (PlayFragment.currentTrack != null && PlayFragment.currentTrack.isFavorite()) {
                    heartButton.setImageResource(R.drawable.ic_ms_heart_filled);
                } else {
                    heartButton.setImageResource(R.drawable.ic_ms_heart);
                }
                host.updatePlaybackState();
            }
        });
    }

    /**
     * After 3 s, the labels are redrawn if the artist line still shows the buffering text. The
     * pending flag is cleared in finally, even when the fragment is gone.
     */
    private void scheduleTitleRefresh() {
        if (!metaRefreshPending) {
            metaRefreshPending = Boolean.TRUE;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!isAdded()) return;
                        if (artistText.getText().toString()
                                .contains(getString(R.string.buffering_check))) {
                            refreshNowPlayingUi();
                        }
                    } finally {
                        metaRefreshPending = Boolean.FALSE;
                    }
                }
            }, 3000L);
        }
    }

    /**
     * Only for tablets without banners. Landscape uses the land cover size and a card at 75% of
     * the smallest screen width. Portrait uses that width minus 32 dp. With a 600 dp smallest
     * width, that gives 450 dp and 568 dp.
     */
    private void checkTabletVideoPlayerGraphic() {
        if (host.isTablet() && !host.hasBanners("checkTabletVideoPlayerGraphic")) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int dimen = getActivity().getResources().getDimensionPixelSize(R.dimen.play_cover_dimen_land);
                radioLogoView.getLayoutParams().height = dimen;
                radioLogoView.getLayoutParams().width = dimen;

                videoCard.getLayoutParams().width = (int) (Utils.dpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp) * 0.75);
                videoProgressCard.getLayoutParams().width = (int) (Utils.dpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp) * 0.75);
            } else {
                int dimen = getActivity().getResources().getDimensionPixelSize(R.dimen.play_cover_dimen);
                radioLogoView.getLayoutParams().height = dimen;
                radioLogoView.getLayoutParams().width = dimen;

                videoCard.getLayoutParams().width = Utils.dpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp - 32);
                videoProgressCard.getLayoutParams().width = Utils.dpToPx(getContext(), getResources().getConfiguration().smallestScreenWidthDp - 32);
            }
            // The height is 9/16 of the card's measured width, read before the new width is laid
            // out.
            videoProgressCard.getLayoutParams().height = (int) (videoProgressCard.getWidth() * 0.5625);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        checkTabletVideoPlayerGraphic();
    }

    /**
     * Ignored while a switch is in progress. The flag is released 1.5 s later even if the switch
     * throws.
     */
    public void switchChannel(int offSet) {
        if (!switchingChannel) {
            try {
                switchingChannel = Boolean.TRUE;
                RadioTelveniaApplication.logEvent("ONAIR_switch_channels");
                switchChannelInList(offSet);
            } finally {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switchingChannel = Boolean.FALSE;
                    }
                }, 1500L);
            }
        }
    }

    /**
     * Same 1.5 s debounce as switchChannel, but it steps only through audio channels.
     */
    public void skipAudioChannel(int offSet) {
        if (!switchingChannel) {
            try {
                switchingChannel = Boolean.TRUE;
                RadioTelveniaApplication.logEvent("ONAIR_switch_channels");
                skipAudioChannelInList(offSet);
            } finally {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        switchingChannel = Boolean.FALSE;
                    }
                }, 1500L);
            }
        }
    }

    public void skipEpisode(int offSet, boolean forceStay) {
        // A running progress loop holds progressLock and checks the state once per second, so the
        // skip waits 1100 ms to let it see the stop and exit. channelLock is then held for that
        // delay plus 1500 ms, 2600 ms in total.
        if (!channelLock) {
            long delay;
            // Wait for the progress thread when it is still running
            if (progressLock.tryLock()) {
                delay = 0L;
                progressLock.unlock();
            } else {
                delay = 1100L;
            }
            try {
                channelLock = Boolean.TRUE;
                skipPodcastEpisode(offSet, forceStay, delay);
            } finally {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        channelLock = Boolean.FALSE;
                    }
                }, delay + 1500L);
            }
        }
    }

    public void skipEpisode(int offSet) {
        skipEpisode(offSet, false);
    }

    /**
     * A stream that is not stopped and has played at least 2 s rewinds to the start. Earlier, or
     * when stopped, the previous episode plays. At 1.5 s it goes back an episode, and at 45 s it
     * restarts.
     */
    public void onPreviousClicked() {
        if (BASS.BASS_ChannelIsActive(channelHandle) != BASS.BASS_ACTIVE_STOPPED) {
            int handle = channelHandle;
            if (!(BASS.BASS_ChannelBytes2Seconds(handle, BASS.BASS_ChannelGetPosition(handle, BASS.BASS_POS_BYTE)) < 2.0)) {
                podcastSeekBar.setProgress(0);
                BASS.BASS_ChannelSetPosition(channelHandle, 0L, BASS.BASS_POS_BYTE);
                return;
            }
        }
        skipEpisode(-1);
    }

    public void onClickMuteButton() {
        Log.d(TAG, "onClickMuteButton sCurVolume " + MainActivity.currentVolume);

        // Muting saves the level in lastVolume, and unmuting restores it.
        if (MainActivity.currentVolume.intValue() > 0) {
            MainActivity.lastVolume = MainActivity.currentVolume;
            MainActivity.currentVolume = 0;
        } else {
            MainActivity.currentVolume = MainActivity.lastVolume;
        }
        // The playbar volume row is hidden and the info row shown again after the change.
        LinearLayout volumeLayout = getActivity().findViewById(R.id.playbar_volume_layout);
        volumeLayout.setVisibility(View.GONE);

        LinearLayout infoLayout = getActivity().findViewById(R.id.playbar_info_layout);
        infoLayout.setVisibility(View.VISIBLE);
        volumeSeekBar.setVisibility(View.INVISIBLE);
        MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.currentVolume, 0);
        ((MainActivity) getActivity()).refreshVolumeGraphic();
    }

    /**
     * Mutes the volume or restores the last one.
     */
    public void toggleVolumeMute() {
        if (MainActivity.currentVolume.intValue() != 0) {
            MainActivity.lastVolume = MainActivity.currentVolume;
            MainActivity.currentVolume = 0;
        } else {
            // Unmuting restores the level saved at the last mute.
            MainActivity.currentVolume = MainActivity.lastVolume;
        }
        MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.currentVolume, 0);

        refreshVideoVolumeGraphic();
    }

    public void toggleVideoPlayPause() {

        // Playing video stops. A start still pending shows stopped graphics and stops the video
        // 1.5 s later, with one such stop queued at a time. Otherwise video starts after the audio
        // tab is cleared.
        if (exoPlayer != null && exoPlayer.isPlaying()) {
            stopVideoPlayback();
        } else if (videoReady) {
            showVideoStopped();
            if (!videoRetryPending) {
                videoRetryPending = Boolean.TRUE;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            videoReady = Boolean.FALSE;
                            stopVideoPlayback();
                        } finally {
                            videoRetryPending = Boolean.FALSE;
                        }
                    }
                }, 1500L);
            }
        } else {
            RadioTelveniaApplication.logEvent("ONAIR_play_video_stream");
            Log.d(TAG, "initializePlayer onClickVideoPlayPauseButton startVideo 1");
            prepareVideoGraphics();
            Log.d(TAG, "updateRadioChannelAAA B 4");
            startVideo();
        }
    }

    public Boolean isVideoPlaying() {
        return exoPlayer != null && exoPlayer.isPlaying();
    }

    /**
     * Stops but keeps the player, so a later start can prepare it again.
     */
    public void stopVideoPlayback() {
        if (exoPlayer != null) {
            exoPlayer.stop();
            showVideoStopped();
        }
    }

    public void initBass() {
        Log.d(TAG, "step50");
        // Only the audio tab or podcast mode uses BASS.
        if (!isAudioChannelSelected() && !isPodcastMode()) return;

        Log.d(TAG, "step51");

        Log.d(TAG, "step1 Init1");
        // -1 picks the default output device at 44100 Hz. If BASS is already initialised, the
        // method returns before configuring, checking autoplay and building the poll.
        if (!BASS.BASS_Init(-1, 44100, 131072)) {
            if (BASS.BASS_ErrorGetCode() == BASS.BASS_ERROR_ALREADY) {
                Log.d(TAG, "step1 error 14: already");
                return;
            }
            String error = getString(R.string.cant_initialize_error_msg)
                    + "\n\n" + getString(R.string.splash_dialog_check_connection_msg);
            showPlaybackError(error);
            showStopped();
            return;
        }
        // The app settings may override network buffering. {"NetPrebuffer":30} gives prebuffer 30
        // with the 25000 buffer default.
        JSONObject params = RadioTelveniaApplication.getAppState().settings.getJson().optJSONObject("BASSConfig");
        int netBuffer = 25000;
        int netPrebuffer = 20;
        if (params != null) {
            netPrebuffer = params.optInt("NetPrebuffer", 20);
            netBuffer = params.optInt("NetBuffer", 25000);
        }
        Log.d(TAG, "step1 Init2 - netPrebuffer: " + netPrebuffer + " - netBuffer: " + netBuffer);
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PLAYLIST, 1);
        BASS.BASS_SetConfig(60, 1);
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_PREBUF, netPrebuffer);
        BASS.BASS_SetConfig(BASS.BASS_CONFIG_NET_BUFFER, netBuffer);
        BASS.BASS_SetConfigPtr(BASS.BASS_CONFIG_NET_AGENT, "RadioApp/Android");
        // Plugins for HLS streams and SSL are loaded by file name.
        BASS.BASS_PluginLoad("libbasshls.so", 0);
        BASS.BASS_PluginLoad("libbass_ssl.so", 0);
        Log.d(TAG, "step60");
        autoPlayCheck(1);

        // Polls the channel status until playback starts, stops or times out
        metaPollRunnable = new Runnable() {
            @Override
            public void run() {
                int status = BASS.BASS_ChannelIsActive(channelHandle);

                if (status == BASS.BASS_ACTIVE_STOPPED) {
                    showStopped();
                    progressTicks = 0.0;

                } else if (status == BASS.BASS_ACTIVE_PLAYING) {
                    showPlaying();
                    progressTicks = 0.0;

                    if (isPodcastMode()) {
                        updatePodcastTrack();
                    } else {
                        updateStreamMetadata();
                    }

                } else {
                    // BASS_ACTIVE_PAUSED
                    // BASS_ACTIVE_STALLED

                    if (BASS.BASS_ChannelIsActive(channelHandle) != BASS.BASS_ACTIVE_PLAYING) {
                        showBuffering(Boolean.TRUE);
                    }
                    progressTicks += 1.0;
                    if (progressTicks <= 200.0) {
                        handler.postDelayed(metaPollRunnable, 50L);
                    } else {
                        progressTicks = 0.0;
                        stopPlayback();
                        startPlayback();
                    }
                }
            }
        };
    }

    public void startVideo() {
        if (videoChannel != null) {
            // Sets videoReady TRUE and passes it as startPlay, so the channel is prepared and
            // played.
            applyChannel(videoChannel, videoReady = Boolean.TRUE);
            showVideoBuffering();
        }
    }

    public void togglePlayback(Boolean autoToggle) {
        int status = BASS.BASS_ChannelIsActive(channelHandle);

        // Reads as (not stopped and not paused) or buffering. A running or buffering stream pauses
        // in podcast mode, which keeps the position, and stops on live streams.
        if (status != BASS.BASS_ACTIVE_STOPPED && status != BASS.BASS_ACTIVE_PAUSED || isBuffering) {
            if (MainActivity.mediaSession.isActive()) {
                MainActivity.mediaSession.setActive(false);
            }
            if (isPodcastMode()) {
                Log.d(TAG, "playMusic pauseMusic");
                pausePlayback();
            } else {
                Log.d(TAG, "playMusic stopMusic");
                stopPlayback();
            }
        } else {
            // The media session is active only while playback is requested, so system media
            // controls follow the player.
            if (!MainActivity.mediaSession.isActive()) {
                MainActivity.mediaSession.setActive(true);
            }
            isBuffering = Boolean.TRUE;
            startPlayback();
            // Any playing video in the other tab is stopped.
            prepareAudioGraphics();
            // An automatic toggle raises a muted volume to 2, so the started stream can be heard.
            if (autoToggle) {
                ensureVolume();
            }
        }
    }

    public void togglePlayPause() {
        togglePlayback(Boolean.FALSE);
    }

    @Override
    public void onOrientationChange(int orientation) {
        // 90 and 270 degrees count as landscape. A playing inline video then goes fullscreen if
        // the main container is showing.
        if (orientation == 90 || orientation == 270) {
            Log.d(TAG, "onOrientationChange landscape " + orientation);
            Log.d(TAG, "enterFullScreen 0 A " + layoutMode);
            if (isVideoPlaying() &&
                    host.getContainerView().getVisibility() == View.VISIBLE &&
                    !host.getFullscreenState().isFullscreen()) {
                Log.d(TAG, "enterFullScreen 0 B " + layoutMode);
                toggleFullScreen();
            }
        } else {
            Log.d(TAG, "onOrientationChange portrait " + orientation);
        }
    }

    public void onHeartClicked() {
        toggleFavorite(Boolean.TRUE);
    }

    public void startProgressUpdates() {
        // Only podcasts show a position. pausedFlag is cleared so the new loop runs.
        if (!isPodcastMode()) return;
        pausedFlag = Boolean.FALSE;
        Runnable progressThread = new Runnable() {
            @Override
            public void run() {
                // Do not wait until the runnable was finished
                if (progressLock.tryLock()) {
                    try {
                        updateDurationDisplay();
                        for (; ; ) {
                            updateProgressDisplay();
                            try {
                                Thread.sleep(1000L);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                            if (BASS.BASS_ChannelIsActive(channelHandle) != BASS.BASS_ACTIVE_PLAYING ||
                                    pausedFlag) break;
                        }
                    } finally {
                        progressLock.unlock();
                    }
                } else {
                    updateDurationDisplay();
                }
            }
        };
        new Thread(progressThread).start();
    }

    /**
     * Uses the same notification id string that PlayService passes to startForeground.
     */
    public static void cancelNotification() {
        NotificationManagerCompat.from(MainActivity.getInstance())
                .cancel(Integer.valueOf("608"));
    }

    public void playStream() {
        // The URL is copied when called, so a later channel change does not alter this open.
        String url = String.valueOf(streamUrl);
        new Thread(new Runnable() {
            @Override
            public void run() {
                int status = BASS.BASS_ChannelIsActive(channelHandle);
                StreamOpener openurl = new StreamOpener(url);
                // Stopped opens a fresh stream, and paused resumes the existing handle. Playing or
                // stalled states do nothing.
                if (status == BASS.BASS_ACTIVE_STOPPED) {
                    Log.d(TAG, "playMusic play " + url.split("\r\n")[0]);
                    openurl.play();
                } else if (status == BASS.BASS_ACTIVE_PAUSED) {
                    Log.d(TAG, "playMusic resume " + url.split("\r\n")[0]);
                    openurl.resume();
                }
            }
        }).start();
    }

    /**
     * Filled heart for a favourite track, empty otherwise, then the host media state is refreshed.
     */
    public void updateFavoriteIcon() {
        if (currentTrack != null && currentTrack.isFavorite()) {
            heartButton.setImageResource(R.drawable.ic_ms_heart_filled);
        } else {
            heartButton.setImageResource(R.drawable.ic_ms_heart);
        }
        host.updatePlaybackState();
    }

    /**
     * Shows pause icons and spinners on the audio, podcast and playbar controls. With
     * showProgress, the artist lines show a percentage, for example a returned 35 shows 65.
     */
    public void showBuffering(Boolean showProgress) {
        isBuffering = Boolean.TRUE;
        circleProgress.setVisibility(View.VISIBLE);
        playPauseButton.setVisibility(View.VISIBLE);
        playPauseButton.setImageResource(R.drawable.ic_ms_pause);

        podcastCircleProgress.setVisibility(View.VISIBLE);
        podcastPlayPauseButton.setVisibility(View.VISIBLE);
        podcastPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);

        playbarProgressBar.setVisibility(View.VISIBLE);
        playbarPlayPauseButton.setVisibility(View.VISIBLE);
        playbarPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);

        if (showProgress) {
            // 9: buffering progress of the stream file
            int filePercent = 100 - (int) BASS.BASS_StreamGetFilePosition(channelHandle, 9);
            artistText.setText(String.format(getString(R.string.buffering_msg), Integer.valueOf(filePercent)));
            playbarArtistText.setText(String.format(getString(R.string.buffering_msg), Integer.valueOf(filePercent)));

            // When the title already shows the lookup text, the artist line reports buffering
            // completed and the album line is cleared.
            if (titleText.getText().toString().contains(getString(R.string.buffering_msg_looking_for))) {
                artistText.setText(R.string.buffering_completed);
                albumText.setText("");
                playbarArtistText.setText(R.string.buffering_completed);
            }
        }
    }

    /**
     * Hides all spinners and shows pause icons. It touches views, so the poll and the syncs call
     * it on the UI thread.
     */
    public void showPlaying() {
        isBuffering = Boolean.FALSE;
        playPauseButton.setVisibility(View.VISIBLE);
        playPauseButton.setImageResource(R.drawable.ic_ms_pause);

        circleProgress.setVisibility(View.GONE);

        podcastPlayPauseButton.setVisibility(View.VISIBLE);
        podcastPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);

        podcastCircleProgress.setVisibility(View.GONE);

        playbarPlayPauseButton.setVisibility(View.VISIBLE);
        playbarPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);

        playbarProgressBar.setVisibility(View.GONE);
        host.updatePlaybackState();
    }

    /**
     * Works from any thread, because the view changes are posted to the UI thread. A
     * NullPointerException from views not yet bound is logged.
     */
    public void showStopped() {
        isBuffering = Boolean.FALSE;

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cleared again in turn on the UI thread: a failed open's showBuffering, posted before, sets it there.
                isBuffering = Boolean.FALSE;
                try {
                    playPauseButton.setVisibility(View.VISIBLE);
                    playPauseButton.setImageResource(R.drawable.ic_ms_play);
                    circleProgress.setVisibility(View.GONE);

                    podcastPlayPauseButton.setVisibility(View.VISIBLE);
                    podcastPlayPauseButton.setImageResource(R.drawable.ic_ms_play);
                    podcastCircleProgress.setVisibility(View.GONE);

                    playbarPlayPauseButton.setVisibility(View.VISIBLE);
                    playbarPlayPauseButton.setImageResource(R.drawable.ic_ms_play);
                    playbarProgressBar.setVisibility(View.GONE);
                    refreshNowPlayingUi();
                } catch (NullPointerException exception) {
                    Log.e(TAG, exception.toString());
                }
                host.updatePlaybackState();
            }
        });

    }

    /**
     * The progress card with its spinner replaces the video card while the stream loads.
     */
    public void showVideoBuffering() {
        Log.d(TAG, "initializePlayer setVideoBufferingGraphic");
        videoProgressCard.setVisibility(View.VISIBLE);
        videoCard.setVisibility(View.INVISIBLE);

        videoPlayPauseButton.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        videoCircleProgress.setVisibility(View.VISIBLE);
        videoProgressBar.setVisibility(View.VISIBLE);
    }

    public void showVideoPlaying() {
        Log.d(TAG, "initializePlayer setVideoPlayGraphic");
        videoProgressCard.setVisibility(View.INVISIBLE);
        videoCard.setVisibility(View.VISIBLE);

        videoPlayPauseButton.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setImageResource(R.drawable.ic_ms_pause);
        videoCircleProgress.setVisibility(View.INVISIBLE);
        videoProgressBar.setVisibility(View.VISIBLE);

        // The video controller is shown only when exoPlayer.getDuration() is at least 180000.
        videoPlayerView.setUseController(exoPlayer.getDuration() >= 180000L);
    }

    /**
     * The stopped state shows the app's video cover in the card area.
     */
    public void showVideoStopped() {
        Log.d(TAG, "initializePlayer setVideoStopGraphic");
        videoProgressCard.setVisibility(View.VISIBLE);
        videoCard.setVisibility(View.INVISIBLE);

        videoPlayPauseButton.setVisibility(View.VISIBLE);
        videoPlayPauseButton.setImageResource(R.drawable.ic_ms_play);
        videoCircleProgress.setVisibility(View.INVISIBLE);
        videoProgressBar.setVisibility(View.INVISIBLE);
        loadPlayVideoCover();
    }

    public void startRotationLoop() {
        // Only when the theme's logoRotation is 1. After 20 s, the default logo is shown, then 3 s
        // later the song cover, repeated every 20 s while BASS plays. turnFlag TRUE keeps these
        // calls from changing currentCover.
        if (RadioTelveniaApplication.getAppState().getTheme().logoRotation.intValue() == 1) {
            Log.d(TAG, "startRotationLoop");
            Runnable rotationRunnable = new Runnable() {
                @Override
                public void run() {
                    // Do not wait until the runnable was finished
                    if (rotationLock.tryLock()) {
                        try {
                            try {
                                Thread.sleep(20000L);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                            do {
                                rotateLogo(PlayFragment.defaultCover, Boolean.TRUE);
                                try {
                                    Thread.sleep(3000L);
                                } catch (InterruptedException e) {
                                    Log.e(TAG, e.toString());
                                }
                                rotateLogo(PlayFragment.currentCover, Boolean.TRUE);
                                try {
                                    Thread.sleep(20000L);
                                } catch (InterruptedException e) {
                                    Log.e(TAG, e.toString());
                                }
                            } while (BASS.BASS_ChannelIsActive(channelHandle) == BASS.BASS_ACTIVE_PLAYING);
                        } finally {
                            rotationLock.unlock();
                        }
                    }
                }
            };
            new Thread(rotationRunnable).start();
        }
    }

    public void startVideoChannel(PodcastCategory channel) {
        // Non-video channels are ignored.
        if (channel.type.equals("VideoLive")) {
            videoChannel = channel;
            Log.d(TAG, "initializePlayer startVideo 4");
            startVideo();
        }
    }

    /**
     * Ends podcast mode and forgets the episode list, the position and the track.
     */
    private void clearCurrentSession() {
        RadioTelveniaApplication.currentPodcast = null;
        PodcastDetailsFragment.episodes = null;
        PodcastDetailsFragment.currentEpisode = 0;
        currentTrack = null;
    }

    /**
     * The bar is refreshed from the stored volume first. A hidden bar is shown and hidden 3 s
     * after the last change, with changes at 0 and 2 s hiding it near 5 s. A visible bar with
     * active TRUE hides at once.
     */
    public void showVolumeBar(Boolean active) {
        volumeSeekBar.setMax(MainActivity.maxVolume);
        volumeSeekBar.setProgress(MainActivity.currentVolume.intValue());
        if (volumeSeekBar.getVisibility() == View.INVISIBLE) {
            volumeSeekBar.setVisibility(View.VISIBLE);

            if (MainActivity.isTv()) {
                volumeSeekBar.requestFocus();
            }

            lastVolumeTouch = SystemClock.uptimeMillis();

            // Only one hide thread runs. Later changes just move lastVolumeTouch forward.
            if (volumeBarShowing) return;
            volumeBarShowing = Boolean.TRUE;
            // Hides the bar 3 seconds after the last change
            new Thread() {
                @Override
                public void run() {
                    try {
                        while (SystemClock.uptimeMillis() < lastVolumeTouch + 3000L) {
                            Thread.sleep(250L);
                        }

                        requireActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                volumeSeekBar.setVisibility(View.INVISIBLE);

                                if (MainActivity.isTv()) {
                                    volumeButton.requestFocus();
                                }
                            }
                        });
                    } catch (InterruptedException e) {
                        Log.e(TAG, e.toString());
                    } finally {
                        volumeBarShowing = Boolean.FALSE;
                    }
                }
            }.start();
        } else if (active) {
            volumeSeekBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A pause keeps the stream position. pausedFlag ends the progress loop.
     */
    public void pausePlayback() {
        host.stopMeter();
        markPaused();
        BASS.BASS_ChannelPause(channelHandle);
        showStopped();
    }

    public void markPaused() {
        pausedFlag = Boolean.TRUE;
    }

    /**
     * Opens or resumes one stream URL on the calling worker thread. Both paths register the same
     * syncs, start the same loops and ask PlayService to go foreground.
     */
    public class StreamOpener {
        String url;

        StreamOpener(String url) {
            this.url = url;
        }

        public void play() {
            int myPlay;
            // Takes a ticket number. If a newer play starts during the blocking open, this one
            // sees a different counter and gives up.
            synchronized (syncLock) {
                myPlay = openCounter + 1;
                openCounter = myPlay;
            }
            // The previous stream is freed before opening, so only one stream holds audio.
            BASS.BASS_StreamFree(channelHandle);
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBuffering(Boolean.FALSE);
                }
            });
            Log.d(TAG, "OpenUrl step12 play " + url.split("\r\n")[0]);
            // BASS stream flags, podcasts without the no-buffer flag
            int flags = isPodcastMode() ? 8650752 : 9699328;
            // Blocks until BASS connects or fails. The ticket number goes to BASS as user data.
            int streamCheck = BASS.BASS_StreamCreateURL(url, 0, flags, downloadProc, myPlay);
            Log.e(TAG, "BASS Error: " + BASS.BASS_ErrorGetCode());
            synchronized (syncLock) {
                // A newer request has started meanwhile
                if (myPlay != openCounter) {
                    // The superseded stream is freed, so only the newest open keeps channelHandle.
                    if (streamCheck != 0) BASS.BASS_StreamFree(streamCheck);
                    return;
                }
                channelHandle = streamCheck;
            }
            BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
            BASS.BASS_ChannelGetInfo(channelHandle, info);

            // Handle 0 means the open failed. The message names the likely cause: no connection,
            // missing podcast, or offline radio.
            if (channelHandle == 0) {
                String error = getString(R.string.cant_play_error_msg) + "\n\n";
                if (!Utils.isOnline(getContext())) {
                    error += getString(R.string.splash_dialog_check_connection_msg);
                } else if (isPodcastMode()) {
                    error += getString(R.string.podcast_not_available_msg);
                } else {
                    error += getString(R.string.radio_offline_msg);
                }
                showPlaybackError(error);
                RadioTelveniaApplication.logEvent("PLAYER_play_failed");
                stopPlayback();
            } else {
                // finally ready to go
                handler.postDelayed(metaPollRunnable, 100L);

                // One metadata callback serves the three ways servers send titles. Stall, end and
                // download syncs handle connection trouble.
                BASS.BASS_ChannelSetSync(channelHandle, BASS.BASS_SYNC_META, 0L, metaSync, 0); // Shoutcast
                BASS.BASS_ChannelSetSync(channelHandle, BASS.BASS_SYNC_OGG_CHANGE, 0L, metaSync, 0); // Icecast/OGG
                BASS.BASS_ChannelSetSync(channelHandle, 66304, 0L, metaSync, 0); // HLS segment
                BASS.BASS_ChannelSetSync(channelHandle, BASS.BASS_SYNC_STALL, 0L, stallSync, 0);
                BASS.BASS_ChannelSetSync(channelHandle, BASS.BASS_SYNC_END, 0L, endSync, 0);
                BASS.BASS_ChannelSetSync(channelHandle, BASS.BASS_SYNC_DOWNLOAD, 0L, downloadSync, 0);

                // FALSE plays from the current position instead of restarting.
                BASS.BASS_ChannelPlay(channelHandle, false);

                logoRotating = Boolean.FALSE;

                // Lets the first song lookup for this stream go through even for the same song.
                songChanged = Boolean.TRUE;
                requestAudioFocus();

                // Each loop is lock-guarded, so starting them on every open does not duplicate
                // running loops.
                host.startMeterUpdates();
                startProgressUpdates();
                startMetadataMonitoring();
                startRotationLoop();
                // Received by PlayService.serviceReceiver, which moves the service to the
                // foreground with the host's notification.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.telvenia.app906.playservice")
                        .setAction("com.telvenia.app906.startforeground"));
            }
        }

        /**
         * Reuses the paused handle instead of opening again. Handle 0 shows the same failure
         * message as play.
         */
        public void resume() {
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showBuffering(Boolean.FALSE);
                }
            });
            Log.d(TAG, "OpenUrl step12 resume " + url.split("\r\n")[0]);
            BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
            BASS.BASS_ChannelGetInfo(channelHandle, info);

            if (channelHandle == 0) {
                String error = getString(R.string.cant_play_error_msg) + "\n\n";
                if (!Utils.isOnline(getContext())) {
                    error += getString(R.string.splash_dialog_check_connection_msg);
                } else if (isPodcastMode()) {
                    error += getString(R.string.podcast_not_available_msg);
                } else {
                    error += getString(R.string.radio_offline_msg);
                }
                showPlaybackError(error);
                stopPlayback();
            } else {
                // finally ready to go
                handler.postDelayed(metaPollRunnable, 100L);

                BASS.BASS_ChannelSetSync(channelHandle, BASS.BASS_SYNC_META, 0L, metaSync, 0); // Shoutcast
                BASS.BASS_ChannelSetSync(channelHandle, BASS.BASS_SYNC_OGG_CHANGE, 0L, metaSync, 0); // Icecast/OGG
                BASS.BASS_ChannelSetSync(channelHandle, 66304, 0L, metaSync, 0); // HLS segment
                BASS.BASS_ChannelSetSync(channelHandle, BASS.BASS_SYNC_STALL, 0L, stallSync, 0);
                BASS.BASS_ChannelSetSync(channelHandle, BASS.BASS_SYNC_END, 0L, endSync, 0);
                BASS.BASS_ChannelSetSync(channelHandle, BASS.BASS_SYNC_DOWNLOAD, 0L, downloadSync, 0);

                BASS.BASS_ChannelPlay(channelHandle, false);

                logoRotating = Boolean.FALSE;

                requestAudioFocus();

                host.startMeterUpdates();
                startProgressUpdates();
                startMetadataMonitoring();
                startRotationLoop();
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.telvenia.app906.playservice")
                        .setAction("com.telvenia.app906.startforeground"));
            }
        }
    }

    /**
     * Loads the channel's news feed as text for the ticker through urlListener.
     */
    private void requestMetadataUrl(PodcastCategory channel) {
        if (channel != null && channel.newsUrl != null) {
            Log.d(TAG, "GetUrl " + channel.newsUrl);
            RadioTelveniaApplication.requestString(channel.newsUrl, urlListener, commonError);
        }
    }

    /**
     * No cover override, so the cover from the response is used.
     */
    private void handleMetadata(JSONObject jsonBody) {
        handleSongInfo(jsonBody, null);
    }

    /**
     * A missing current channel raises NullPointerException, which is logged so the provider loop
     * continues.
     */
    private void fetchMetadataProvider() {
        try {
            String url = currentChannel.metadataProviderUrl;
            Log.d(TAG, "volleyGetMetadataProvider GetUrl " + url);
            RadioTelveniaApplication.requestJson(url, providerSuccess, commonError);
        } catch (NullPointerException exception) {
            Log.e(TAG, exception.toString());
        }
    }

    /**
     * Parses the song from the response, using provider parsing when the channel has a provider
     * URL. A non-null coverUrl replaces the parsed cover.
     */
    private void handleSongInfo(JSONObject jsonBody, String coverUrl) {
        try {
            FavoritePodcast song = FavoritePodcast.fromJson(jsonBody, !currentChannel.metadataProviderUrl.equals(""));
            if (coverUrl != null) {
                song = song.withCoverUrl(coverUrl);
            }
            // Same song: check again later
            if (!currentChannel.metadataKey.equals("") && currentTrack != null &&
                    song != null &&
                    song.artist.equals(currentTrack.artist) && song.title.equals(currentTrack.title)) {
                Log.d(TAG, "dometa 5");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (PlayFragment.currentTrack != null) {
                            Log.d(TAG, "dometa 6");
                            requestSongInfoInternal(currentTrack.artist, currentTrack.title, true);
                            scheduleTitleRefresh();
                        }
                    }
                }, 10000L);
                return;
            }
            currentTrack = song;

            // A null song, or an artist equal to the show name, is the fallback, so the default
            // logo is shown.
            if (song == null || song.artist.equals(showName)) {
                Log.d(TAG, "no coverUrl 2");
            } else {
                String songCoverUrl = song.coverUrl;
                Log.d(TAG, "coverUrl 1 " + songCoverUrl);
                // The cover is loaded only when non-empty and the channel allows covers.
                // coverTarget then calls updateCover.
                if (!songCoverUrl.equals("") && currentChannel.showCover) {
                    Log.d(TAG, "coverUrl 2");
                    Picasso.with(getContext())
                            .load(songCoverUrl)
                            .transform(Utils.getCoverTransformation())
                            .into(coverTarget);
                    return;
                }
                Log.d(TAG, "no coverUrl 1");
            }
            updateCover(null);
        } catch (NullPointerException | JSONException exception) {
            Log.e(TAG, exception.toString());
            Log.d(TAG, "no coverUrl 4");
            currentTrack = null;
            updateCover(null);
        }
    }

    void updateStreamMetadata() {
        // Provider channels get titles from fetchMetadataProvider instead.
        if (currentChannel != null && !currentChannel.metadataProviderUrl.equals("")) {
            // a metadata provider is used instead
            return;
        }
        Log.d(TAG, "dometa 2");
        if (currentChannel != null) {
            scheduleTitleRefresh();
        }
        // Disabled metadata still gets the title check above, but no tag reading.
        if (currentChannel != null && !currentChannel.metadataEnabled) {
            return;
        }
        if (metaBusy) {
            return;
        }
        metaBusy = Boolean.TRUE;
        // Shoutcast metadata comes first, then OGG comments, then HLS segment info.
        String metadata = (String) BASS.BASS_ChannelGetTags(channelHandle, BASS.BASS_TAG_META);
        if (metadata != null) {
            Log.d(TAG, "dometa 2a meta " + metadata);
            int startIndex = metadata.indexOf("StreamTitle='");
            String artist;
            String song;
            if (startIndex >= 0) {
                String rawArtist;
                String rawSong;
                try {
                    // 13 skips the text StreamTitle=' itself.
                    startIndex += 13;
                    String[] splitTitle = metadata.substring(startIndex).split("~");
                    // Three or more "~"-separated parts give artist and title from the first two.
                    if (splitTitle.length > 2) {
                        rawArtist = splitTitle[0];
                        rawSong = splitTitle[1];
                        Log.d(TAG, "dometa 2b meta " + rawArtist + " " + rawSong);
                    } else {
                        // Otherwise the first "-" splits artist from title, ending at "';". For
                        // "StreamTitle='Foo - Bar';" this gives "Foo" and "Bar". A title without
                        // "-" throws, and the fallback names are used.
                        rawArtist = metadata.substring(startIndex, metadata.indexOf("-", startIndex)).trim();
                        rawSong = metadata.substring(metadata.indexOf("-") + 1, metadata.indexOf("';", startIndex)).trim();
                        Log.d(TAG, "dometa 2c meta " + rawArtist + " " + rawSong);
                    }
                } catch (StringIndexOutOfBoundsException exception) {
                    rawArtist = showName;
                    rawSong = stationName;
                    Log.e(TAG, exception.toString());
                }
                // HTML entities in titles are decoded, so &amp; becomes &.
                artist = StringEscapeUtils.unescapeHtml4(rawArtist);
                song = StringEscapeUtils.unescapeHtml4(rawSong);
                // Both parts empty count as no song, so the fallback names are used.
                if (artist.isEmpty() && song.isEmpty()) {
                    artist = showName;
                    song = stationName;
                }
            } else {
                artist = showName;
                song = stationName;
            }
            requestSongInfo(artist, song);
        } else {
            String[] tags = (String[]) BASS.BASS_ChannelGetTags(channelHandle, BASS.BASS_TAG_OGG);
            if (tags != null) {
                String title = null;
                String artist = null;
                for (String tag : tags) {
                    // Field names match case-insensitively, so "ARTIST=Foo" gives "Foo". A missing
                    // field uses the show or station name.
                    if (tag.regionMatches(true, 0, "artist=", 0, 7)) {
                        artist = tag.substring(7);
                    } else if (tag.regionMatches(true, 0, "title=", 0, 6)) {
                        title = tag.substring(6);
                    }
                }
                String song = title != null ? StringEscapeUtils.unescapeHtml4(title) : stationName;
                requestSongInfo(artist != null ? StringEscapeUtils.unescapeHtml4(artist) : showName, song);
            } else {
                // HLS segment info
                String segmentInfo = (String) BASS.BASS_ChannelGetTags(channelHandle, 81920);
                if (segmentInfo != null) {
                    // The text after the first comma becomes the title, with the show name as
                    // artist. "12,Foo" gives "Foo". A leading comma or no comma makes no request.
                    int iOff = segmentInfo.indexOf(',');
                    if (iOff > 0) {
                        requestSongInfo(showName, StringEscapeUtils.unescapeHtml4(segmentInfo.substring(iOff + 1)));
                    }
                }
            }
        }
        // evita di aggiornare i metadati se lo stesso metodo parte più volte di seguito
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                metaBusy = Boolean.FALSE;
            }
        }, 500L);
    }

    /**
     * The payload goes to the shortener URL, and the short link arrives in successListener.
     */
    private void requestShortLink(String payload, Response.Listener<String> successListener) {
        String url = UrlBuilder.getShortenerUrl(payload);
        Log.d(TAG, "volleyGetShortenerLink GetUrl " + url);
        RadioTelveniaApplication.requestString(url, successListener, commonError);
    }

    /**
     * Looks up a cover by artist and title with the channel's metadata key. The original provider
     * response is then handled with the found cover URL.
     */
    private void requestSongCover(String artist, String song, JSONObject jsonBody) {
        Response.Listener<JSONObject> coverInfoSuccess = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject coverJson) {
                try {
                    FavoritePodcast coverSong = FavoritePodcast.fromJson(coverJson, Boolean.FALSE);
                    Log.d(TAG, "volleyGetSongCover 5 song_.coverurl " + coverSong.coverUrl);
                    handleSongInfo(jsonBody, coverSong.coverUrl);
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
            }
        };
        try {
            Log.d(TAG, "volleyGetSongCover 4 ");
            if (currentChannel != null) {
                RadioTelveniaApplication.requestJson(UrlBuilder.getSongInfoUrl(artist, song, currentChannel.metadataKey),
                        coverInfoSuccess, commonError);
            }
        } catch (NullPointerException exception) {
            Log.e(TAG, exception.toString());
        }
    }

    /**
     * FALSE marks a real cover change, so rotateLogo stores it in currentCover.
     */
    void updateCover(Bitmap coverBitmap) {
        rotateLogo(coverBitmap, Boolean.FALSE);
    }

    /**
     * Runs only while no song cover is known. The load goes through coverTarget, and every outcome
     * there ends in updateCover. An IllegalArgumentException from Picasso is logged.
     */
    public void loadPlaceholderCover() {
        if (currentCover == null) {
            try {
                Picasso.with(getContext())
                        .load("http://")
                        .placeholder(defaultLogo)
                        .error(defaultLogo)
                        .transform(Utils.getCoverTransformation())
                        .into(coverTarget);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    private void requestSongInfo(String artist, String song) {
        requestSongInfoInternal(artist, song, false);
    }

    /**
     * The app-wide video cover fills the stopped video card.
     */
    private void loadPlayVideoCover() {
        Bitmap videoCover = RadioTelveniaApplication.getAppState().getVideoCover();
        AppCompatImageView ivLogo = (AppCompatImageView) rootView.findViewById(R.id.play_video_card_imageview);
        ivLogo.setImageBitmap(videoCover);
    }

    /**
     * Mode 1, from initBass, plays when autoplay is on, no car mode is active and the default
     * channel is live audio. Mode 2, from onCreateView, plays when a restart asked for autoplay
     * while the app is paused. && binds tighter than ||.
     */
    private void autoPlayCheck(int mode) {
        if (mode == 1 && host.isAutoplayEnabled() && !MyAndroidAutoMusicService.isCarMode(getContext()) &&
                RadioTelveniaApplication.getAppState().getDefaultChannel().type.equals("AudioLive") ||
                mode == 2 && shouldAutoPlay && host.isAppPaused()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    int status = BASS.BASS_ChannelIsActive(channelHandle);
                    // After 250 ms, the toggle runs only if the stream is still stopped or paused,
                    // so a stream started meanwhile is not stopped.
                    if (status == BASS.BASS_ACTIVE_STOPPED || status == BASS.BASS_ACTIVE_PAUSED) {
                        Log.d(TAG, "autoPlayCheck");
                        togglePlayPause();
                    }
                }
            }, 250L);
        }
    }

    private void requestSongInfoInternal(String artist, String song, boolean isInterval) {
        try {
            // A repeat of the current song is skipped unless it is an interval check or the first
            // lookup after an open, which consumes songChanged.
            if (currentTrack != null && artist.equals(currentTrack.artist) &&
                    song.equals(currentTrack.title) && !isInterval) {
                if (!songChanged) {
                    Log.d(TAG, "volleyGetSongInfo song doesn't change");
                    return;
                }
                songChanged = Boolean.FALSE;
            }
            if (currentChannel != null) {
                // The lookup text on the title line is what showBuffering checks to show buffering
                // completed.
                titleText.setText(R.string.buffering_msg_looking_for);
                albumText.setText("");
                playbarTitleText.setText(R.string.buffering_msg_looking_for);
                String url = UrlBuilder.getSongInfoUrl(artist, song, currentChannel.metadataKey);
                Log.d(TAG, "volleyGetSongInfo GetUrl " + url);
                RadioTelveniaApplication.requestJson(url, metaSuccess, metaError);
            }
        } catch (NullPointerException exception) {
            Log.e(TAG, exception.toString());
        }
    }

    /**
     * Posted to the main looper, so the worker thread in StreamOpener can report errors.
     */
    void showErrorDialog(String error) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(getContext())
                        .setTitle(R.string.app_name)
                        .setIcon(R.mipmap.ic_launcher)
                        .setMessage(error).setPositiveButton(android.R.string.ok, null).show();
            }
        }, 50L);
    }

    /**
     * The log line includes the last BASS error code.
     */
    void showPlaybackError(String error) {
        String log = String.format(getString(R.string.error_code_log_msg),
                error, Integer.valueOf(BASS.BASS_ErrorGetCode()));
        Log.e(TAG, log);
        showErrorDialog(error);
    }

    public void toggleFavorite(Boolean isUI) {
        if (currentTrack != null) {
            // Adding is tried first. If adding returns FALSE, removing is tried, so the heart
            // toggles.
            if (currentTrack.addToFavorites(getContext())) {
                heartButton.setImageResource(R.drawable.ic_ms_heart_filled);
                // Only user taps show the snackbar.
                if (isUI) {
                    showFavoriteSnack(Boolean.TRUE);
                }
            } else if (currentTrack.removeFromFavorites(getContext())) {
                heartButton.setImageResource(R.drawable.ic_ms_heart);
                if (isUI) {
                    showFavoriteSnack(Boolean.FALSE);
                }
            }
            host.updatePlaybackState();
            host.refreshFavorites();
        }
    }

    /**
     * Runs on the main thread and stops if the fragment has left its activity. A call with a busy
     * logo only redraws the labels.
     */
    void rotateLogo(Bitmap bitmap, Boolean turnFlag) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A fragment that has left its activity has no logo to turn.
                if (getActivity() == null) return;
                scheduleTitleRefresh();

                Log.d(TAG, "rotateLogo 1a");

                // Rotation calls and the default logo leave currentCover unchanged.
                if (!turnFlag && bitmap != defaultCover) {
                    currentCover = bitmap;
                }
                if (!logoRotating) {
                    Log.d(TAG, "rotateLogo b");
                    logoRotating = Boolean.TRUE;
                    try {
                        animateLogo(bitmap, turnFlag);
                    } finally {
                        Log.d(TAG, "rotateLogo 8b finally");
                        // The guard is released when animateLogo returns.
                        logoRotating = Boolean.FALSE;
                    }
                } else {
                    Log.d(TAG, "rotateLogo 2 don't turn");
                    refreshNowPlayingUi();
                }
            }
        });
    }

    void animateLogo(Bitmap bitmap, Boolean turnFlag) {
        RadioTelveniaApplication.getAppState().getTheme().logoRotation.intValue();

        // A null bitmap while the default logo is already shown, per its tag, only redraws the
        // labels.
        if (bitmap == null) {
            if (radioLogoView.getTag() != null && radioLogoView.getTag().equals(radioLogoTag)) {
                Log.d(TAG, "rotateLogo 3 don't turn");
                refreshNowPlayingUi();
                return;
            }
        } else if (!turnFlag) {
            try {
                Log.d(TAG, "rotateLogo 4 don't turn");
                // The same bitmap already shown is not flipped again. GIF logos are not
                // BitmapDrawable, and other drawable types throw ClassCastException, which is
                // caught.
                if (!(radioLogoView.getDrawable() instanceof GifDrawable) &&
                        ((BitmapDrawable) radioLogoView.getDrawable()).getBitmap().equals(bitmap)) {
                    refreshNowPlayingUi();
                    return;
                }
            } catch (NullPointerException | ClassCastException exception) {
                Log.e(TAG, exception.toString());
            }
        }

        Log.d(TAG, "rotateLogo 5");
        LinearLayout playBarViewLayout = getActivity().findViewById(R.id.play_bar_view);
        // With the now-playing bar visible, its logo shows the cover or the default logo.
        if (playBarViewLayout.getVisibility() == View.VISIBLE) {
            Log.d(TAG, "rotateLogo 5b");
            refreshNowPlayingUi();
            if (playbarLogo != null) {
                if (bitmap != null) {
                    playbarLogo.setImageBitmap(bitmap);
                } else {
                    playbarLogo.setImageBitmap(defaultCover);
                }
            }
        }

        // In the background the logo is set without animation.
        if (host.isAppPaused()) {
            Log.d(TAG, "rotateLogo appIsInPause 1");
            loadLogo(bitmap);
            refreshNowPlayingUi();
            return;
        }

        Animation logoAnimation = new FlipAnimation();
        // The flip animation gets the bitmap and turn flag through LogoAnimationListener.
        logoAnimation.setAnimationListener(new LogoAnimationListener(this, bitmap, turnFlag, logoAnimation));
        logoFrame.startAnimation(logoAnimation);
    }

    /**
     * A null bitmap loads the channel logo URL, or the app logo, as a GIF when it is one, and
     * otherwise the defaultCover bitmap. A non-null bitmap shows the current track's GIF cover or
     * the bitmap itself.
     */
    void loadLogo(Bitmap bitmap) {
        try {
            if (bitmap == null) {
                String imageUrl;
                if (currentChannel != null && !currentChannel.logoUrl.equals("")) {
                    imageUrl = currentChannel.logoUrl;
                } else {
                    imageUrl = RadioTelveniaApplication.getAppState().getLogoUrl();
                }

                if (Utils.isGifUrl(imageUrl)) {
                    Glide.with(getContext())
                            .asGif()
                            .load(imageUrl)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(radioLogoView);
                } else {
                    radioLogoView.setImageBitmap(defaultCover);
                }
            } else {
                if (Utils.isGifUrl(currentTrack.coverUrl)) {
                    Glide.with(getContext())
                            .asGif()
                            .load(currentTrack.coverUrl)
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(radioLogoView);
                } else {
                    radioLogoView.setImageBitmap(bitmap);
                }
            }
        } catch (NullPointerException exception) {
            Log.e(TAG, exception.toString());
        }
    }

    /**
     * The focus listener handles later losses and gains. The request result is only logged and
     * returned.
     */
    private int requestAudioFocus() {
        // Request audio focus for playback
        int result = MainActivity.audioManager.requestAudioFocus(audioFocusListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        String resultStr = "AUDIOFOCUS REQUEST NOTGRANTED " + result;
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            resultStr = "AUDIOFOCUS REQUEST GRANTED";
        }
        Log.d(TAG, "requestAudioFocus " + resultStr);
        return result;
    }

    private void shareAudioInternal() {
        Intent chooser;
        // Podcasts share the episode title and media URL directly.
        if (isPodcastMode()) {
            StringBuilder shareText = new StringBuilder().append(getString(R.string.share_msg_1))
                    .append(!RadioTelveniaApplication.currentPodcast.title.equals("")
                            ? " " + RadioTelveniaApplication.currentPodcast.title + " " + getString(R.string.share_msg_3) : "")
                    .append(" ").append(getString(R.string.app_name)).append("\n")
                    .append(RadioTelveniaApplication.currentPodcast.mediaUrl);
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText.toString());
            chooser = Intent.createChooser(sharingIntent, getString(R.string.share_msg));
        } else {
            FavoritePodcast track = currentTrack;
            // A shareable real song is shared as a short link, and shareUrlSuccess opens the
            // chooser. Only show-name text is shared otherwise.
            if (track != null && !track.title.equals("") && !currentTrack.title.equals(stationName)
                    && !currentTrack.artist.equals("") && !currentTrack.artist.equals(showName) && currentTrack.shareable) {
                FavoritePodcast shared = currentTrack;
                // The share link for the song is Base64-encoded before shortening.
                requestShortLink(Base64.encodeToString(UrlBuilder.buildShareLink("608", shared.artist, shared.title,
                        shared.coverUrl).getBytes(), Base64.DEFAULT), shareUrlSuccess);
                return;
            }
            // No show name means nothing is shared.
            if (showName.equals("") || showName.equals("null")) {
                return;
            }
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT,
                    new StringBuilder().append(getString(R.string.share_msg_1) + " " + showName).append("\n")
                            .append(RadioTelveniaApplication.getAppState().settings.shareUrl).toString());
            chooser = Intent.createChooser(sharingIntent, getString(R.string.share_msg));
        }
        startActivity(chooser);
    }

    private void shareShowInternal() {
        // The video share URL is preferred, then the general share URL, otherwise only text.
        if (!showName.equals("") && !showName.equals("null")) {
            StringBuilder shareText = new StringBuilder();
            shareText.append(getString(R.string.share_msg_4));
            shareText.append(" ");
            shareText.append(showName);
            if (!RadioTelveniaApplication.getAppState().settings.videoShareUrl.equals("")) {
                shareText.append("\n");
                shareText.append(RadioTelveniaApplication.getAppState().settings.videoShareUrl);
            } else if (!RadioTelveniaApplication.getAppState().settings.shareUrl.equals("")) {
                shareText.append("\n");
                shareText.append(RadioTelveniaApplication.getAppState().settings.shareUrl);
            }
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText.toString());
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_msg)));
        }
    }

    /**
     * Multi-channel apps list video channels on the video tab and audio channels otherwise.
     * Single-channel apps list all channels.
     */
    public void showChannelPicker(View view) {
        ArrayList<PodcastCategory> channels;
        if (MainActivity.isMultiChannel()) {
            if (layoutMode == MainActivity.PLAY_VIDEO_INDEX) {
                channels = RadioTelveniaApplication.getAppState().getVideoChannels();
            } else {
                channels = RadioTelveniaApplication.getAppState().getAudioChannels();
            }
        } else {
            channels = RadioTelveniaApplication.getAppState().getChannels();
        }
        List<String> names = new ArrayList<>();
        for (PodcastCategory channel : channels) {
            names.add(channel.name);
        }
        String[] items = names.toArray(new String[names.size()]);
        String title = RadioTelveniaApplication.getAppState().getChannelName();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        ArrayList<PodcastCategory> channelList = channels;
        builder.setTitle(title).setIcon(R.mipmap.ic_launcher)
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.cancel();
                    }
                }).setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.cancel();
                        RadioTelveniaApplication.logEvent("ONAIR_switch_channels");
                        // A pick jumps to the audio tab and plays the chosen channel.
                        host.selectTab(MainActivity.PLAY_AUDIO_INDEX);
                        playChannel(channelList.get(which));
                    }
                });
        AlertDialog dialog = builder.create();
        ListView listView = dialog.getListView();
        listView.setDivider(new ColorDrawable(MainActivity.dividerColor));
        listView.setDividerHeight(2);
        dialog.show();
    }

    /**
     * In multi-channel apps, sets the title from the audio channel. If the video player is
     * visible, the video tab's instance stops its video.
     */
    public void prepareAudioGraphics() {
        if (MainActivity.isMultiChannel()) {
            if (currentChannel != null) {
                showName = currentChannel.name;
                mainTitleText.setText(showName);
                if (layoutMode == MainActivity.PLAY_AUDIO_INDEX
                        && !RadioTelveniaApplication.getAppState().getVideoChannels().isEmpty() && isPlayerVisible()) {
                    Log.d(TAG, "checkDualGraphics 1 ");
                    PlayFragment fragment = (PlayFragment) host.getTabFragment(MainActivity.PLAY_VIDEO_INDEX);
                    if (fragment != null) {
                        Log.d(TAG, "checkDualGraphics 2");
                        fragment.stopVideoPlayback();
                        setPlayerVisible(Boolean.FALSE);
                        Log.d(TAG, "checkDualGraphics 3");
                    }
                }
            }
        }
    }

    /**
     * The reverse of prepareAudioGraphics: shows the video title and stops the audio tab
     * instance's stream graphics and video.
     */
    public void prepareVideoGraphics() {
        if (MainActivity.isMultiChannel() && layoutMode == MainActivity.PLAY_VIDEO_INDEX
                && !RadioTelveniaApplication.getAppState().getVideoChannels().isEmpty() && !isPlayerVisible()) {
            Log.d(TAG, "checkDualGraphics 4");
            if (host.getTabFragment(MainActivity.PLAY_VIDEO_INDEX) != null) {
                if (videoChannel == null) {
                    videoChannel = RadioTelveniaApplication.getAppState().getVideoChannels().get(0);
                }
                showName = videoChannel.name;
                Log.d(TAG, "checkDualVideoGraphics " + showName);
                mainTitleText.setText(showName);
                PlayFragment fragment = (PlayFragment) host.getTabFragment(MainActivity.PLAY_AUDIO_INDEX);
                if (fragment != null) {
                    Log.d(TAG, "checkDualGraphics 6");
                    fragment.showStopped();
                    fragment.stopVideoPlayback();
                }
                Log.d(TAG, "checkDualGraphics 7");
            }
        }
    }

    /**
     * A muted stream is raised to level 2, so a started stream is audible.
     */
    public void ensureVolume() {
        if (MainActivity.currentVolume.intValue() == 0) {
            MainActivity.currentVolume = 2;
            MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, MainActivity.currentVolume, 0);
            ((MainActivity) getActivity()).refreshVolumeGraphic();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the instance acts as the audio tab.
        layoutMode = getArguments() != null ? getArguments().getInt("param1") : MainActivity.PLAY_AUDIO_INDEX;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_play, container, false);

        Log.d(TAG, "onCreateView isMultiChannel 1 " + layoutMode);
        logoBackground = rootView.findViewById(R.id.logo_bg);
        logoFrame = rootView.findViewById(R.id.logo_radio_frame_layout);
        maskView = rootView.findViewById(R.id.mask_imageview);
        logoCard = rootView.findViewById(R.id.logo_radio_card_view);
        logoCard.setCardElevation(0.0F);
        // Channel navigation shows only with more than one channel in the relevant list. A
        // multi-channel audio tab with 3 audio channels is selectable.
        boolean selectable = MainActivity.isMultiChannel() ?
                (layoutMode == MainActivity.PLAY_VIDEO_INDEX ?
                        RadioTelveniaApplication.getAppState().getVideoChannels().size() > 1 :
                        RadioTelveniaApplication.getAppState().getAudioChannels().size() > 1) :
                RadioTelveniaApplication.getAppState().getChannels().size() > 1;
        overlayText = rootView.findViewById(R.id.play_overlay);
        audioLayout = rootView.findViewById(R.id.play_audio_layout);
        audioSupLayout = rootView.findViewById(R.id.play_audio_sup_layout);
        audioBottomLayout = rootView.findViewById(R.id.play_audio_bottom_layout);
        podcastSupLayout = rootView.findViewById(R.id.play_podcast_sup_layout);
        podcastBottomLayout = rootView.findViewById(R.id.play_podcast_bottom_layout);
        videoLayout = rootView.findViewById(R.id.play_video_layout);
        boolean isAudioChannel = isAudioChannelSelected();
        // The audio tab shows the audio layout, and the video tab shows the video layout.
        if (isAudioChannel) {
            audioLayout.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.INVISIBLE);
        } else {
            audioLayout.setVisibility(View.INVISIBLE);
            videoLayout.setVisibility(View.VISIBLE);
        }

        // The activity's back button is hidden on the play screen.
        getActivity().findViewById(R.id.back_imagebutton).setVisibility(View.GONE);

        creatingView = Boolean.TRUE;
        mainTitleText = requireActivity().findViewById(R.id.main_textview_title);
        videoFrameLayout = rootView.findViewById(R.id.play_video_frame_layout);
        videoProgressCard = rootView.findViewById(R.id.play_video_progress_card_view);
        videoCard = rootView.findViewById(R.id.play_video_card_view);
        videoProgressBar = rootView.findViewById(R.id.play_video_card_progress_bar);
        videoTitleLayout = rootView.findViewById(R.id.play_video_title_layout);
        // A tap opens the details of the program airing now, if any.
        videoTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlanningItem currentProgram = findCurrentProgram();
                RadioXdevelInterface currentHost = host;
                if (currentHost != null && currentProgram != null) {
                    currentHost.showFragment(PlanningDetailsFragment.newInstance(currentProgram, getTodayKey()));
                }
            }
        });
        videoTitleText = rootView.findViewById(R.id.play_video_title);
        videoDateText = rootView.findViewById(R.id.play_video_date_range);
        if (host.hasVideoLogo()) {
            AppCompatImageView videoLogoImageView = rootView.findViewById(R.id.play_video_logo_image_view);
        }

        // TV toggles fullscreen, and phones toggle play. Returning FALSE leaves the event to other
        // handlers.
        videoFrameLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MainActivity.isTv()) {
                    toggleFullScreen();
                } else {
                    toggleVideoPlayPause();
                }
                return false;
            }
        });

        videoShareButton = rootView.findViewById(R.id.play_video_share_button);
        videoShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioTelveniaApplication.logEvent("ONAIR_share_video");
                shareShowInternal();
            }
        });
        tvVideoChannelsLayout = rootView.findViewById(R.id.tv_video_channels_layout);
        // TV uses a separate channel picker row, and phones use the card.
        tvVideoChannelsLayout.setVisibility(selectable && MainActivity.isTv() ? View.VISIBLE : View.GONE);

        tvVideoChannelsCard = rootView.findViewById(R.id.tv_video_channels_cardview);
        tvVideoChannelsCard.setCardBackgroundColor(MainActivity.cardBackgroundColor);
        tvVideoChannelsCard.setOnFocusChangeListener(focusListener);
        tvVideoChannelsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChannelPicker(view);
            }
        });

        tvVideoChannelsText = rootView.findViewById(R.id.tv_video_channels_textview);
        tvVideoChannelsText.setTextColor(MainActivity.cardTextColor);

        playVideoChannelsCard = rootView.findViewById(R.id.play_video_channels_cardview);
        playVideoChannelsCard.setCardBackgroundColor(MainActivity.cardBackgroundColor);
        playVideoChannelsCard.setVisibility(selectable && !MainActivity.isTv() ? View.VISIBLE : View.INVISIBLE);
        playVideoChannelsCard.setOnFocusChangeListener(focusListener);
        playVideoChannelsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChannelPicker(view);
            }
        });

        playVideoChannelsText = rootView.findViewById(R.id.play_video_channels_textview);
        playVideoChannelsText.setTextColor(MainActivity.cardTextColor);

        // Play/pause video button
        videoPlayPauseButton = rootView.findViewById(R.id.play_video_play_pause_button);
        videoPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleVideoPlayPause();
            }
        });
        videoPlayPauseButton.setOnFocusChangeListener(focusListener);
        videoPrevButton = rootView.findViewById(R.id.play_video_prev_button);
        videoPrevButton.setVisibility(selectable ? View.VISIBLE : View.GONE);
        videoPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchChannel(-1);
            }
        });
        videoPrevButton.setOnFocusChangeListener(focusListener);
        videoNextButton = rootView.findViewById(R.id.play_video_next_button);
        videoNextButton.setVisibility(selectable ? View.VISIBLE : View.GONE);
        videoNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchChannel(1);
            }
        });
        videoNextButton.setOnFocusChangeListener(focusListener);

        videoCircleProgress = rootView.findViewById(R.id.play_video_circle_progress_bar);

        // Fullscreen video button
        videoFullscreenButton = rootView.findViewById(R.id.play_video_fullscreen_button);
        videoFullscreenButton.setOnClickListener(view -> onFullscreenClick(view));
        videoFullscreenButton.setOnFocusChangeListener(focusListener);

        // Volume video button
        videoVolumeButton = rootView.findViewById(R.id.play_video_volume_button);
        videoVolumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleVolumeMute();
            }
        });
        videoVolumeButton.setOnFocusChangeListener(focusListener);
        videoVolumeButton.setVisibility(MainActivity.isTv() ? View.GONE : View.VISIBLE);

        shareButton = rootView.findViewById(R.id.play_share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioTelveniaApplication.logEvent("ONAIR_share_audio");
                shareAudioInternal();
            }
        });

        // Share button for podcasts
        podcastShareButton = rootView.findViewById(R.id.podcast_share_button);
        podcastShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RadioTelveniaApplication.logEvent("PODCAST_share");
                shareAudioInternal();
            }
        });

        // TV
        if (MainActivity.isTv()) {
            // TV cards are 75% of the screen width at 16:9, so 1920 px becomes 1440 by 810.
            videoCard.getLayoutParams().width = (int) (RadioTelveniaApplication.getScreenWidth() * 0.75);
            videoCard.getLayoutParams().height = (int) (RadioTelveniaApplication.getScreenWidth() * 0.75 * 0.5625);
            videoProgressCard.getLayoutParams().width = (int) (RadioTelveniaApplication.getScreenWidth() * 0.75);
            videoProgressCard.getLayoutParams().height = (int) (RadioTelveniaApplication.getScreenWidth() * 0.75 * 0.5625);

            volumeSeekLayout = rootView.findViewById(R.id.play_volume_seek_bar_layout);
            volumeSeekLayout.setVisibility(View.GONE);
            shareButton.setVisibility(View.GONE);
            videoShareButton.setVisibility(View.GONE);
            podcastShareButton.setVisibility(View.GONE);
        }

        tvChannelsLayout = rootView.findViewById(R.id.tv_channels_layout);
        tvChannelsLayout.setVisibility(selectable && MainActivity.isTv() ? View.VISIBLE : View.GONE);

        tvChannelsCard = rootView.findViewById(R.id.tv_channels_cardview);
        tvChannelsCard.setCardBackgroundColor(MainActivity.cardBackgroundColor);
        tvChannelsCard.setOnFocusChangeListener(focusListener);
        tvChannelsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChannelPicker(view);
            }
        });

        playChannelsCard = rootView.findViewById(R.id.play_channels_cardview);
        playChannelsCard.setCardBackgroundColor(MainActivity.cardBackgroundColor);
        playChannelsCard.setVisibility(selectable && !MainActivity.isTv() ? View.VISIBLE : View.INVISIBLE);
        playChannelsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showChannelPicker(view);
            }
        });
        playChannelsCard.setOnFocusChangeListener(focusListener);

        playChannelsText = rootView.findViewById(R.id.play_channels_textview);
        playChannelsText.setTextColor(MainActivity.cardTextColor);

        radioLogoView = rootView.findViewById(R.id.logo_radio);
        // Up-focus goes to back-to-live in podcast mode and to the channel picker otherwise.
        radioLogoView.setNextFocusUpId(isPodcastMode() ?
                R.id.play_podcast_back_to_live_cardview :
                R.id.play_channels_cardview);

        // The logo opens song info unless songInfoMode is "0", or when the channel has a metadata
        // provider.
        if (!RadioTelveniaApplication.getAppState().settings.songInfoMode.equals("0") ||
                (currentChannel != null && !currentChannel.metadataProviderUrl.equals(""))) {
            radioLogoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RadioTelveniaApplication.logEvent("ONAIR_display_song_info");
                    if (!isPodcastMode() && currentTrack != null) {
                        host.showSongInfo(currentTrack, Boolean.FALSE);
                    } else if (isPodcastMode() && RadioTelveniaApplication.currentPodcast.song != null) {
                        host.showSongInfo(RadioTelveniaApplication.currentPodcast.song, Boolean.TRUE);
                    }
                }
            });
        }
        // The focus background goes on the logo's grandparent, which frames the whole logo card.
        radioLogoView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                ((View) v.getParent().getParent()).setBackgroundResource(hasFocus ?
                        R.drawable.focus_background_rounded : 0);
            }
        });

        // Phones start with the logo shrunk for the banner.
        if (!host.isTablet() && !MainActivity.isTv()) {
            resetLogoSize();
        }

        artistText = rootView.findViewById(R.id.play_artist_text_view);
        titleText = rootView.findViewById(R.id.play_title_text_view);
        albumText = rootView.findViewById(R.id.play_album_text_view);
        newsScrollLayout = rootView.findViewById(R.id.play_audio_news_scroll_layout);
        // A tap opens the news category list inside the menu tab.
        newsScrollLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                host.selectTab(MainActivity.MENU_INDEX);
                Fragment wrapperFragment = host.getTabFragment(MainActivity.MENU_INDEX);
                if (wrapperFragment != null) {
                    FragmentTransaction ft = wrapperFragment.getChildFragmentManager().beginTransaction();
                    NewsCategoryFragment newsFragment = NewsCategoryFragment.newInstance();
                    String fragmentTag = NewsListFragment.TAG;
                    // committed after the tab switch, which pops the menu tab's screens back to its root
                    new Handler().post(() -> ft.replace(R.id.menu_wrapper_anchor, newsFragment, fragmentTag).addToBackStack(fragmentTag).commit());
                }
            }
        });
        newsScrollText = rootView.findViewById(R.id.play_audio_news_scroll_textview);

        heartButton = rootView.findViewById(R.id.play_heart_button);
        heartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHeartClicked();
            }
        });
        heartButton.setOnFocusChangeListener(focusListener);

        prevButton = rootView.findViewById(R.id.play_prev_button);
        prevButton.setVisibility(selectable ? View.VISIBLE : View.GONE);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchChannel(-1);
            }
        });
        prevButton.setOnFocusChangeListener(focusListener);
        nextButton = rootView.findViewById(R.id.play_next_button);
        nextButton.setVisibility(selectable ? View.VISIBLE : View.GONE);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchChannel(1);
            }
        });
        nextButton.setOnFocusChangeListener(focusListener);

        // Play/pause audio button
        playPauseButton = rootView.findViewById(R.id.play_play_pause_button);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });
        playPauseButton.setOnFocusChangeListener(focusListener);

        circleProgress = rootView.findViewById(R.id.play_circle_progress_bar);
        // Spinners use the meter colour.
        MainActivity.tintProgressBar(circleProgress, MainActivity.meterProgressColor);
        circleProgress.setVisibility(View.GONE);

        volumeButton = rootView.findViewById(R.id.play_volume_button);
        ((MainActivity) getActivity()).refreshVolumeGraphic();

        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVolumeClicked();
            }
        });
        volumeButton.setOnFocusChangeListener(focusListener);
        volumeButton.setVisibility(MainActivity.isTv() ? View.GONE : View.VISIBLE);

        Log.d(TAG, "sCurVolume " + MainActivity.currentVolume);

        volumeSeekBar = rootView.findViewById(R.id.play_volume_seek_bar);
        volumeSeekBar.setMax(MainActivity.maxVolume);
        volumeSeekBar.setProgress(MainActivity.currentVolume.intValue());

        // Every change sets the music stream volume, records the time for the hide thread and
        // updates the stored level.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (creatingView && !MainActivity.isAdjustingVolume()) {
                    Log.d(TAG, "sCurVolume setStreamVolume mCreatingView " + progress);
                    creatingView = Boolean.FALSE;
                }

                MainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                Log.d(TAG, "sCurVolume setStreamVolume " + progress);
                lastVolumeTouch = SystemClock.uptimeMillis();
                MainActivity.currentVolume = progress;
                ((MainActivity) getActivity()).refreshVolumeGraphic();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // NOW PLAYING VIEWS
        playbarPlayPauseButton = requireActivity().findViewById(R.id.playbar_play_pause_button);
        playbarPlayPauseButton.setColorFilter(MainActivity.playbarIconColor,
                PorterDuff.Mode.SRC_IN);
        playbarProgressBar = getActivity().findViewById(R.id.playbar_circle_progress_bar);
        MainActivity.tintProgressBar(playbarProgressBar, MainActivity.meterProgressColor);

        playbarVolumeButton = getActivity().findViewById(R.id.playbar_volume_button);
        playbarVolumeButton.setColorFilter(MainActivity.playbarIconColor,
                PorterDuff.Mode.SRC_IN);

        playbarArtistText = getActivity().findViewById(R.id.playbar_artist_text_view);
        playbarArtistText.setTextColor(MainActivity.playbarIconColor);
        playbarTitleText = getActivity().findViewById(R.id.playbar_title_text_view);
        playbarTitleText.setTextColor(MainActivity.playbarIconColor);

        playbarLogo = getActivity().findViewById(R.id.playbar_logo);

        playbarPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });

        Log.d(TAG, "onCreateView1");

        podcastListButton = rootView.findViewById(R.id.play_podcast_list_button);

        backToLiveCard = rootView.findViewById(R.id.play_podcast_back_to_live_cardview);
        backToLiveText = rootView.findViewById(R.id.play_podcast_back_to_live_textview);
        podcastPrevButton = rootView.findViewById(R.id.play_podcast_prev_button);

        podcastPlayPauseButton = rootView.findViewById(R.id.play_podcast_play_pause_button);
        podcastCircleProgress = rootView.findViewById(R.id.play_podcast_circle_progress_bar);

        podcastNextButton = rootView.findViewById(R.id.play_podcast_next_button);
        podcastSeekBar = rootView.findViewById(R.id.play_podcast_slider_seek_bar);
        podcastPosText = rootView.findViewById(R.id.play_podcast_timer_pos);
        podcastLengthText = rootView.findViewById(R.id.play_podcast_timer_length);

        podcastListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWrapper();
            }
        });
        podcastListButton.setOnFocusChangeListener(focusListener);
        backToLiveText.setText(R.string.podcast_back_to_live);
        backToLiveText.setTextColor(MainActivity.cardTextColor);
        backToLiveCard.setCardBackgroundColor(MainActivity.cardBackgroundColor);
        // Back to live plays the default channel. playChannel ends podcast mode first.
        backToLiveCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playChannel(RadioTelveniaApplication.getAppState().getDefaultChannel());
            }
        });
        backToLiveCard.setOnFocusChangeListener(focusListener);

        podcastCircleProgress.setVisibility(View.GONE);
        podcastPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayPause();
            }
        });
        podcastPlayPauseButton.setOnFocusChangeListener(focusListener);
        // Podcasts with a song hide episode stepping.
        podcastPrevButton.setVisibility(RadioTelveniaApplication.currentPodcast != null &&
                RadioTelveniaApplication.currentPodcast.song != null ? View.GONE : View.VISIBLE);
        podcastPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPreviousClicked();
            }
        });
        podcastPrevButton.setOnFocusChangeListener(focusListener);
        podcastNextButton.setVisibility(RadioTelveniaApplication.currentPodcast != null &&
                RadioTelveniaApplication.currentPodcast.song != null ? View.GONE : View.VISIBLE);
        podcastNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipEpisode(1);
            }
        });
        podcastNextButton.setOnFocusChangeListener(focusListener);

        // Podcast mode shows the seek bar and episode controls instead of the live controls and
        // news ticker.
        if (isPodcastMode()) {
            audioSupLayout.setVisibility(View.GONE);
            audioBottomLayout.setVisibility(View.GONE);
            podcastSupLayout.setVisibility(View.VISIBLE);
            newsScrollLayout.setVisibility(View.GONE);
            podcastBottomLayout.setVisibility(View.VISIBLE);
            artistText.setVisibility(View.GONE);
        } else {
            audioSupLayout.setVisibility(View.VISIBLE);
            audioBottomLayout.setVisibility(View.VISIBLE);
            podcastSupLayout.setVisibility(View.GONE);
            podcastBottomLayout.setVisibility(View.GONE);
            artistText.setVisibility(View.VISIBLE);
        }

        podcastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Updates the time label both while dragging and when the progress loop moves the
                // bar.
                podcastPosText.setText(DateUtils.formatElapsedTime(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seekTracking = Boolean.TRUE;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The chosen second is converted to bytes before seeking.
                long posBytes = BASS.BASS_ChannelSeconds2Bytes(channelHandle, seekBar.getProgress());
                // 7: position not available
                if (!BASS.BASS_ChannelSetPosition(channelHandle, posBytes, BASS.BASS_POS_BYTE)
                        && BASS.BASS_ErrorGetCode() == BASS.BASS_ERROR_POSITION) {
                    Snackbar.make(rootView, R.string.podcast_no_position_snack_error_msg,
                            Snackbar.LENGTH_SHORT).setAction("Action", null).show();
                }
                seekTracking = Boolean.FALSE;
            }
        });

        applyLightTheme();

        // The audio tab loads at once. The video tab waits until the view is attached, so sizes
        // read from views such as the progress card can be non-zero.
        if (isAudioChannelSelected()) {
            initMetadataSource();
        } else {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    initMetadataSource();
                }
            });
        }

        // BASS is set up before the autoplay check for the resumed-restart case.
        initBass();
        autoPlayCheck(2);

        return rootView;
    }

    public void resizeLogoDefault() {
        resetLogoSize();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        // Video stops on the audio tab state or on TV. markPaused ends the progress loop.
        if (RadioTelveniaApplication.getAppState().isAudioChannel() || MainActivity.isTv()) {
            stopVideoPlayback();
        }
        markPaused();
        // The background drawable is saved so that onResume can restore it before redrawing covers.
        savedLogo = logoBackground.getDrawable();
        // The guard is reset, so the next rotateLogo can animate.
        logoRotating = Boolean.FALSE;
        super.onPause();
        // Landscape changes no longer reach this fragment until onResume.
        OrientationManager.getInstance().removeListener(this);
    }

    @Override
    public void onDestroy() {
        // Frees BASS and every stream it owns. Focus is released.
        BASS.BASS_Free();
        MainActivity.audioManager.abandonAudioFocus(audioFocusListener);
        Log.d(TAG, "onDestroy abandon AUDIOFOCUS");

        releasePlayer();
        // Nothing plays any more: the status poll ends, and the next start goes through the
        // service again.
        handler.removeCallbacksAndMessages(null);
        serviceRunning = Boolean.FALSE;

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Ends the marquee thread, and drops the host. Later host calls need a new attach.
        artistScrolling = Boolean.FALSE;
        host = null;
    }

    public void releasePlayer() {
        Log.d(TAG, "releaseExoPlayer");
        try {
            // The ads loader and view are detached before the player is released. exoPlayer is
            // then nulled so isVideoPlaying reports false.
            if (adsLoader != null) {
                adsLoader.setPlayer(null);
            }
            if (videoPlayerView != null) {
                videoPlayerView.setPlayer(null);
            }
            if (exoPlayer != null) {
                exoPlayer.release();
                exoPlayer = null;
            }
        } catch (NullPointerException exception) {
            Log.e(TAG, exception.toString());
        }
    }

    /**
     * Stops the meter and progress loop, stops the channel, which drops the position, and shows
     * stopped graphics. serviceRunning is cleared, so the next start goes through the service
     * again.
     */
    public void stopMusic(boolean finished) {
        host.stopMeter();
        markPaused();
        BASS.BASS_ChannelStop(channelHandle);
        showStopped();

        Log.d(TAG, "playMusic stopMusic 1");
        Log.d(TAG, "playMusic stopMusic 2 stop service");
        serviceRunning = Boolean.FALSE;
        // Received by PlayService, which leaves the foreground.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.telvenia.app906.playservice")
                .setAction("com.telvenia.app906.stopforeground"));

        // A finished session also removes the notification 200 ms later.
        if (finished) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancelNotification();
                }
            }, 200L);
        }
    }

    /**
     * Started by startPlayback. It opens the stream through the audio tab fragment and keeps a
     * foreground notification while playing.
     */
    public static class PlayService extends Service {
        /**
         * The audio tab fragment found in onStartCommand. The receiver uses its host to build the
         * notification.
         */
        PlayFragment playFragment;

        final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Boolean foreground;
                // A stop request leaves the foreground: newer systems keep the notification
                // detached, older ones remove it. The service then stops itself unless, on Android
                // 8.0 or higher, it is not in the foreground.
                if (intent.getAction().equals("com.telvenia.app906.stopforeground")) {
                    Log.d(TAG, "stopMusicService 1");
                    int sdkInt = Build.VERSION.SDK_INT;
                    if (sdkInt >= Build.VERSION_CODES.N) {
                        PlayService.this.stopForeground(Service.STOP_FOREGROUND_DETACH);
                    } else {
                        PlayService.this.stopForeground(true);
                    }
                    if (!PlayFragment.serviceForeground && sdkInt >= Build.VERSION_CODES.O) {
                        Log.d(TAG, "stopMusicService 2b");
                    } else {
                        Log.d(TAG, "stopMusicService 2a");
                        PlayService.this.stopSelf();
                    }
                    foreground = Boolean.FALSE;
                } else {
                    // Actions other than start and stop are ignored.
                    if (!intent.getAction().equals("com.telvenia.app906.startforeground")) {
                        return;
                    }
                    // A start request returns to the foreground with a fresh notification.
                    PlayService.this.startForeground(Integer.valueOf("608").intValue(),
                            PlayService.this.playFragment.host.buildNotification());
                    foreground = Boolean.TRUE;
                }
                PlayFragment.serviceForeground = foreground;
            }
        };

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            try {
                playFragment = (PlayFragment) MainActivity.getInstance().getTabFragment(MainActivity.PLAY_AUDIO_INDEX);

                serviceRunning = Boolean.TRUE;
                playFragment.playStream();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    serviceForeground = Boolean.TRUE;
                    startForeground(Integer.valueOf("608").intValue(), playFragment.host.buildNotification());
                }
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("com.telvenia.app906.startforeground");
                intentFilter.addAction("com.telvenia.app906.stopforeground");
                // One registration per service, so the foreground state can then be toggled by
                // the fragment's start/stop broadcasts.
                LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceReceiver);
                LocalBroadcastManager.getInstance(this).registerReceiver(serviceReceiver, intentFilter);
            } catch (NullPointerException exception) {
                Log.e(TAG, "PlayService onStartCommand " + exception.toString());
                serviceRunning = Boolean.FALSE;
            }
            // START_STICKY asks the system to restart the service if it is killed.
            return Service.START_STICKY;
        }

        @Override
        public void onDestroy() {
            // Unregisters the receiver registered in onStartCommand.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceReceiver);
            super.onDestroy();
        }
    }

    private void onVolumeClicked() {
        showVolumeBar(Boolean.TRUE);
    }

    @Override
    public void onResume() {
        super.onResume();
        RadioTelveniaApplication.logEvent("ONAIR_display");
        // Only the instance of the current tab sets the title.
        if (layoutMode == host.getCurrentTab()) {
            mainTitleText.setText(showName);
        }
        OrientationManager.getInstance().addListener(this);
        Log.d(TAG, "onResume");
        // The play screen scrolls to the bottom after layout.
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.play_scroll_view);
        if (scrollView != null) {
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        }
        // The video path only restores fullscreen playback and card sizes, then returns.
        if (isPlayerVisible()) {
            Log.d(TAG, "onResume 2");
            if (host.getFullscreenState().isEnabled() && host.getFullscreenState().isFullscreen()) {
                Log.d(TAG, "onResume 3");
                startVideo();
            }
            checkTabletVideoPlayerGraphic();
            return;
        }
        checkTabletVideoPlayerGraphic();
        if (!isAudioChannelSelected() && !isPodcastMode()) {
            return;
        }
        int status = BASS.BASS_ChannelIsActive(channelHandle);
        // Stopped or paused audio restarts when autoplay was requested or on TV.
        if ((shouldAutoPlay || MainActivity.isTv())
                && (status == BASS.BASS_ACTIVE_STOPPED || status == BASS.BASS_ACTIVE_PAUSED)) {
            togglePlayPause();
        }
        // Playing shows pause. A stall or lost connection shows buffering. Anything else shows
        // stopped.
        if (status == BASS.BASS_ACTIVE_PLAYING) {
            showPlaying();
        } else if (status != BASS.BASS_ACTIVE_STALLED && !connectionLost) {
            showStopped();
        } else {
            showBuffering(Boolean.FALSE);
        }

        AudioManager audioManager = MainActivity.audioManager;
        Objects.requireNonNull(audioManager);
        // The stored volume is synced from the system, which may have changed while paused.
        MainActivity.currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        ((MainActivity) getActivity()).refreshVolumeGraphic();

        refreshNowPlayingUi();

        startArtistScroll();

        // The saved background is restored before new covers are drawn.
        if (savedLogo != null) {
            logoBackground.setImageDrawable(savedLogo);
        }
        // With a song cover, the background, logo and playbar show it. Otherwise they use the
        // channel cover and default logo. The logo tag lets animateLogo detect the default image.
        if (currentCover != null) {
            try {
                // Null currentChannel in podcast mode throws here. The exception is caught, so the
                // logo still loads.
                if (currentChannel.background.equals("bgOnair")) {
                    logoBackground.setImageBitmap(channelCover);
                } else {
                    Blurry.with(getActivity())
                            .radius(blurRadius)
                            .sampling(blurSampling)
                            .async()
                            .from(currentCover)
                            .into(logoBackground);
                }
            } catch (Exception | OutOfMemoryError e) {
                Log.e(TAG, e.toString());
            }
            loadLogo(currentCover);
            radioLogoView.setTag(currentCover);

            playbarLogo.setImageBitmap(currentCover);
        } else {
            try {
                if (currentChannel.background.equals("bgOnair")) {
                    logoBackground.setImageBitmap(channelCover);
                } else {
                    Blurry.with(getActivity())
                            .radius(blurRadius)
                            .sampling(blurSampling)
                            .async()
                            .from(channelCover)
                            .into(logoBackground);
                }
            } catch (Exception | OutOfMemoryError e) {
                Log.e(TAG, e.toString());
            }
            loadLogo(null);
            radioLogoView.setTag(radioLogoTag);

            playbarLogo.setImageBitmap(defaultCover);
        }
        // A pending autoplay is consumed once. Otherwise the podcast progress and track are
        // refreshed.
        if (!shouldAutoPlay) {
            startProgressUpdates();
            updatePodcastTrack();
        } else {
            shouldAutoPlay = Boolean.FALSE;
        }
    }

    /**
     * Null is ignored. Podcast mode ends first. A new audio channel starts per the autoplay
     * setting. The same audio channel, or a video channel already playing, does nothing. A video
     * channel starts at once with autoplay, or is shown stopped.
     */
    public void playChannel(PodcastCategory channel) {
        if (channel != null) {
            if (isPodcastMode()) {
                clearCurrentSession();
                updateCover(null);
            }
            Boolean startPlay;
            if (channel.type.equals("AudioLive") && !channel.equals(currentChannel)) {
                startPlay = host.isAutoplayEnabled();
            } else {
                if (!channel.type.equals("VideoLive") || channel.equals(videoChannel) && isVideoPlaying()) {
                    return;
                }
                if (host.isAutoplayEnabled()) {
                    startVideoChannel(channel);
                    return;
                }
                startPlay = Boolean.FALSE;
            }
            applyChannel(channel, startPlay);
        }
    }

    /**
     * Null while a video channel or podcast is current.
     */
    public PodcastCategory getCurrentChannel() {
        return currentChannel;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context must implement RadioXdevelInterface, because almost every action goes through
        // host.
        if (!(context instanceof RadioXdevelInterface)) {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
        // The host is kept until onDetach clears it.
        host = (RadioXdevelInterface) context;
    }
}
