/*
 * Full-screen activity that plays a stream URL through ExoPlayer, with an optional IMA ad tag URL.
 * The URLs arrive as the "param1" and "param2" extras that startVideoActivity puts on the intent,
 * and are kept in static fields. Player setup depends on the API level. Above 23 it is built in
 * onStart and released in onStop only in TV mode. At 23 or below it is built in onResume and
 * released in onPause. onDestroy releases it in every case. initializePlayer creates the player
 * once and wires the ads loader and listener, then playVideo loads the media item, skipping the
 * reload when the same URL is already playing.
 */
package com.telvenia.radioxdevel;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import androidx.multidex.MultiDex;
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.ui.PlayerView;
import com.telvenia.app906.R;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.MediaItem;

import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;

import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import com.google.android.exoplayer2.util.Util;

import util.Utils;

public class PlayVideoActivity extends FragmentActivity {

    public static final String TAG = PlayVideoActivity.class.getSimpleName();
    /**
     * Static, so the URLs from the latest launch are shared across instances; the retry in
     * onPlayerError reads them.
     */
    private static String streamUrl;
    private static String tagUrl;
    private ExoPlayer player;
    private FrameLayout playerLayout;
    private PlayerView playerView;
    private ImageView pipButton;
    /**
     * Set in onCreate and cleared in onDestroy. startVideoActivity checks it, and the error
     * snackbar uses it as its context.
     */
    public static PlayVideoActivity instance;
    private ImaAdsLoader adsLoader;
    /**
     * Holds the URL last handed to the player; playVideo compares it to avoid restarting a stream
     * that is already playing.
     */
    String lastStreamUrl = "";

    /**
     * Holds whether the player was playing at the last onPause; setResumePlayback can also set it.
     */
    public static Boolean resumePlayback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, so it comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Outside TV mode the screen is locked to landscape, either way round by sensor; onStop
        // puts portrait back.
        if (!MainActivity.isTvMode()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_play_video);
        instance = this;
        // Extras are read as Serializable and cast to String; a missing extra gives null.
        streamUrl = (String) getIntent().getSerializableExtra("param1");
        tagUrl = (String) getIntent().getSerializableExtra("param2");
        MultiDex.install(this);
        playerLayout = (FrameLayout) findViewById(R.id.player_layout);
        playerView = (PlayerView) findViewById(R.id.player_view);
        pipButton = (ImageView) findViewById(R.id.pip_button);
        // One IMA loader per activity, reused by every player built later through getAdsLoader.
        adsLoader = new ImaAdsLoader.Builder(this).build();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Clearing outState after super drops the saved view and fragment state, so nothing from
        // it is restored when the activity is recreated.
        outState.clear();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart 1");
        // Above API 23 the player is built here, paired with the release in onStop; onResume then
        // finds player non-null and skips setup.
        if (Util.SDK_INT > 23) {
            initializePlayer();
            if (playerView != null) {
                Log.d(TAG, "onStart 2");
                playerView.onResume();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume 1");
        // At 23 or below this is the only setup point. On newer APIs the null check still rebuilds
        // the player if none exists.
        if (Util.SDK_INT <= 23 || player == null) {
            initializePlayer();
            if (playerView != null) {
                Log.d(TAG, "onResume 2");
                playerView.onResume();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG,"onPause");
        // Read before any release. The player is non-null here because onResume builds it when it
        // is missing.
        resumePlayback = player.isPlaying();
        // At 23 or below the player is released on every pause, so onResume builds a new one and
        // reloads the stream.
        if (Util.SDK_INT <= 23) {
            if (playerView != null) {
                playerView.onPause();
            }
            releaseExoPlayer();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG,"onStop");
        if (Util.SDK_INT > 23) {
            if (playerView != null) {
                playerView.onPause();
            }
            // Above 23 outside TV mode the player outlives onStop. On return, onStart reuses it,
            // and the same-URL check in playVideo avoids restarting a stream that is still
            // playing.
            if (MainActivity.isTvMode()) {
                releaseExoPlayer();
            }
        }
        // Runs on every stop outside TV mode and undoes the landscape lock set in onCreate.
        if (!MainActivity.isTvMode()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // adsLoader.release() runs before releaseExoPlayer, which then detaches the loader from the
        // player.
        adsLoader.release();
        releaseExoPlayer();
        // With instance null, startVideoActivity treats the activity as gone.
        instance = null;
    }

    @Override
    public boolean isInPictureInPictureMode() {
        boolean isPip = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Is 24+
            isPip = super.isInPictureInPictureMode();
        }
        else {
            // Is 23 or under so use legacy method defaulting to worst case
            isPip = false;
        }
        return isPip;
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        try {
            Log.d(TAG,"onPictureInPictureModeChanged " + isInPictureInPictureMode);
            // Entering PiP hides the PiP button. Leaving it re-enables the controller, which stays
            // off in TV mode, and returns focus to the player view.
            if (isInPictureInPictureMode) {
                pipButton.setVisibility(View.GONE);
            } else {
                setControllerEnabled(true);
                playerView.requestFocus();
            }
        } catch (NullPointerException npe) {
            Log.e(TAG, npe.toString());
        }
    }

    @Override
    protected void onUserLeaveHint() {
        Log.d(TAG,"onUserLeaveHint");
    }


    private void playStream(String streamUrl, String tagUrl) {
        // Always starts playback once prepared.
        playVideo(streamUrl,tagUrl,true);
    }

    private void playVideo(String streamUrl, String tagUrl,boolean autoPlay) {

        Log.d(TAG,"initializePlayer " + "initVideo " + " sPlayer " + (player != null) + " streamUrl " + streamUrl + " tagUrl " + tagUrl);
        // When the player is playing and the URL equals the last one, nothing is reloaded. Repeated
        // onStart or onResume calls then keep the current stream. Any other case sets a new media
        // item and prepares it again.
        if (player.isPlaying()) {
            if (lastStreamUrl.equals(streamUrl)) {
                Log.d(TAG,"initializePlayer " + "initVideo 2" + " exit");
                return;
            }
        }
        lastStreamUrl = streamUrl;
        // The ad tag is attached only when tagUrl is non-null; only then does the media source
        // factory ask getAdsLoader for a loader.
        MediaItem.Builder midiaItemBuilder = new MediaItem.Builder().setUri(Uri.parse(streamUrl));
        
        if (tagUrl != null) {
            midiaItemBuilder = midiaItemBuilder.setAdTagUri(Uri.parse(tagUrl));
        }

        player.setMediaItem(midiaItemBuilder.build());

        // prepare() starts loading, and playWhenReady lets playback begin as soon as enough is
        // buffered.
        player.prepare();
        if (autoPlay) {
            player.setPlayWhenReady(true);
        }
    }

    private void  initializePlayer() {
        Log.d(TAG,"initializePlayer " + "1");
        
        // The player is built only when none exists. After releaseExoPlayer sets it to null, the
        // next call builds a new player with a fresh listener and ads wiring.
        if (player == null) {
            Log.d(TAG,"initializePlayer " + "2"  + " ");
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, getString(R.string.app_name)));
            DefaultMediaSourceFactory adsMediaSourceFactory = new DefaultMediaSourceFactory(dataSourceFactory)
                    .setAdsLoaderProvider(adsConfiguration -> getAdsLoader(adsConfiguration))
                    .setAdViewProvider(playerView);
            player = new ExoPlayer.Builder(this)
                    .setMediaSourceFactory(adsMediaSourceFactory).build();
            player.addListener(new Player.Listener() {

                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    String stateString;
                    // ExoPlayer states 1 to 4 are IDLE, BUFFERING, READY and ENDED, as the log
                    // strings show. The screen is kept on while buffering or ready and released
                    // when idle or ended.
                    switch (playbackState) {
                        case 1:
                            playerView.setKeepScreenOn(false);
                            stateString = "initializePlayer onPlaybackStateChanged STATE_IDLE";
                            break;
                        case 2:
                            playerView.setKeepScreenOn(true);
                            stateString = "initializePlayer onPlaybackStateChanged STATE_BUFFERING";
                            break;
                        case 3:
                            playerView.setKeepScreenOn(true);
                            stateString = "initializePlayer onPlaybackStateChanged STATE_READY";
                            break;
                        case 4:
                            playerView.setKeepScreenOn(false);
                            stateString = "initializePlayer onPlaybackStateChanged STATE_ENDED";
                            break;
                        default:
                            stateString = "initializePlayer onPlaybackStateChanged default";
                            break;
                    }
                    Log.d(TAG, stateString);
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    String errorString = "initializePlayer onPlayerError errorCode: " + error.errorCode + " - " + error.getErrorCodeName();
                    Log.d(TAG, errorString);
                    // On a bad HTTP status the same static URLs are loaded again. After an error
                    // the player is not playing, so the same-URL check does not skip the reload.
                    if (error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
                        playStream(streamUrl,tagUrl);
                    } else if (error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED) {
                        String errorMsg = getString(R.string.cant_play_error_msg) + " " + getString(R.string.splash_dialog_check_connection_msg);
                        Utils.showError(instance, findViewById(R.id.player_layout), errorMsg);
                    }
                }
            });
            // The shared ads loader has to be attached to every newly built player.
            adsLoader.setPlayer(player);
        }
        // Runs on every call, so the view is bound again after a release has cleared it.
        playerView.setPlayer(player);
        setControllerEnabled(true);
        Log.d(TAG,"initializePlayer " + "3");
        playStream(streamUrl,tagUrl);
    }

    private void releaseExoPlayer() {
        Log.d(TAG, "releaseExoPlayer");
        try {
            if (adsLoader != null) {
                // The ads loader and the view drop their references before the player is released.
                // Setting player to null then marks it for rebuilding.
                adsLoader.setPlayer(null);
            }
            if (playerView != null) {
                playerView.setPlayer(null);
            }
            if (player != null) {
                player.release();
                player = null;
            }
        } catch (NullPointerException npe) {
            Log.e(TAG, npe.toString());
        }
    }

    private void setControllerEnabled(boolean enabled) {
        if (playerView != null) {
            // In TV mode the controller stays hidden whatever enabled is.
            playerView.setUseController(enabled && !MainActivity.isTvMode());
        }
    }

    /**
     * The ads configuration is ignored; every ad uses the same loader.
     */
    private AdsLoader getAdsLoader(MediaItem.AdsConfiguration adsConfiguration) {
        return adsLoader;
    }

    public static void setResumePlayback(Boolean status) {
        resumePlayback = status;
    }

    public static  void startVideoActivity( Context ctx, String param1, String param2) {
        Log.d(TAG, "startVideoActivity 1" );
        Log.d(TAG, "updateRadioChannelAAA 4");
        // A new activity is started unless an instance exists and is already finishing. No launch
        // flags are added, so each call opens a new PlayVideoActivity from ctx.
        if ((instance == null) ||  (!instance.isFinishing())){
            Log.d(TAG, "updateRadioChannelAAA 5");
            Log.d(TAG, "startVideoActivity 2");
            Intent intent = new Intent(ctx, PlayVideoActivity.class);
            intent.putExtra("param1", param1);
            intent.putExtra("param2", param2);
            ctx.startActivity(intent);
        }
    }
}
