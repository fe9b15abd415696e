/*
 * Short-lived activity that NotificationIntentService opens when MainActivity is gone; it chooses
 * where to go and then always finishes itself. As task root it starts SplashActivity for a full
 * app start. Otherwise, unless car mode is active, it brings MainActivity forward. In car mode it
 * starts nothing.
 */
package com.telvenia.radioxdevel;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

public class NotificationPlayerActivity extends FragmentActivity {
    private static final String TAG = NotificationPlayerActivity.class.getSimpleName();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "car step 4 " + MyAndroidAutoMusicService.isCarMode(this) );
        if (isTaskRoot()) {
            //playing from notification start the initial activity
            Log.d(TAG, "car step 5a" );
            Intent intent = new Intent(this, SplashActivity.class);
            startActivity(intent);
        }else if (!MyAndroidAutoMusicService.isCarMode(this)){
            Log.d(TAG, "car step 5b" );
            Intent i = new Intent(this, MainActivity.class);
            // REORDER_TO_FRONT moves an existing MainActivity in this task to the front instead of
            // stacking a new one.
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
        }
        finish();
    }
}
