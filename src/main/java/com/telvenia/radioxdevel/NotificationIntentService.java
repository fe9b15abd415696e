/*
 * Receives notification button actions on the IntentService worker thread and forwards them to the
 * player screen. When MainActivity.getInstance() returns null, the action is not carried out;
 * NotificationPlayerActivity is started through a PendingIntent instead. Otherwise the
 * PlayFragment of the radio tab is looked up and each action string is mapped to one fragment
 * call. Each call is posted to a main-looper Handler because onHandleIntent runs off the UI
 * thread. Prev and next choose between episode navigation and channel navigation by whether
 * RadioTelveniaApplication.currentPodcast is set.
 */
package com.telvenia.radioxdevel;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telvenia.radioxdevel.fragments.PlayFragment;

public class NotificationIntentService extends IntentService {

    /**
     * The name passed to super is the name IntentService gives its worker thread.
     */
    public NotificationIntentService() {
        super("notificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null) {
            //MainActivity is dead, launch a new activity to replicate it
            Intent newMainActivityIntent = new Intent(getApplicationContext(), NotificationPlayerActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot for this
            // activity. A mutability flag is required when targeting Android 12 or later.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, newMainActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            try {
                // send() starts the activity. If the PendingIntent was cancelled, the error is
                // only logged and this intent is finished without a relaunch.
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                Log.e(MainActivity.logTag, e.toString());
            }
        } else {
            //We are alive, send the command to the PlayFragment
            final PlayFragment playFragment = (PlayFragment) mainActivity.getTabFragment(MainActivity.radioTab);
            // If the radio tab holds no fragment, every action is dropped.
            if (playFragment != null) {
                // Unrecognized actions fall through to default and do nothing.
                switch (intent.getAction()) {
                    case "com.telvenia.app906.prev":
                        // In podcast mode nothing is posted while channelLock is set. In live mode
                        // (currentPodcast null) nothing is posted while switchingChannel is set.
                        // Both flags are read here on the worker thread when the intent arrives,
                        // not later when the Runnable runs.
                        if (RadioTelveniaApplication.currentPodcast != null && !playFragment.channelLock) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    playFragment.onPreviousClicked();
                                }
                            });
                        } else if (RadioTelveniaApplication.currentPodcast == null && !playFragment.switchingChannel) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // -1 moves to the previous audio channel.
                                    playFragment.skipAudioChannel(-1);
                                }
                            });
                        }
                        break;
                    case "com.telvenia.app906.next":
                        // Uses the same podcast and live split and the same lock flags as the prev
                        // case.
                        if (RadioTelveniaApplication.currentPodcast != null && !playFragment.channelLock) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // Next skips one track forward. Prev calls onPreviousClicked
                                    // instead of skipEpisode(-1).
                                    playFragment.skipEpisode(1);
                                }
                            });
                        } else if (RadioTelveniaApplication.currentPodcast == null && !playFragment.switchingChannel) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // +1 moves to the next audio channel.
                                    playFragment.skipAudioChannel(1);
                                }
                            });
                        }
                        break;
                    case "com.telvenia.app906.volume":
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // The volume action toggles mute rather than stepping the volume.
                                playFragment.onClickMuteButton();
                            }
                        });
                        break;
                    case "com.telvenia.app906.play":
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                playFragment.togglePlayback(true);
                            }
                        });
                        break;
                    case "com.telvenia.app906.favorite":
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                playFragment.toggleFavorite(false);
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
