/*
 * Runs the launch flow. onCreate shows the layout and calls loadConfig, which shows a retry dialog
 * when offline or otherwise requests the config JSON. onConfigLoaded parses the JSON into an
 * AppState and downloads its images on a background thread. Back on the main thread, it publishes
 * the state to the application and starts MainActivity. An offline device or a failed request
 * leads to the dialog, where Retry repeats loadConfig and Cancel closes the activity.
 */
package com.telvenia.radioxdevel;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.telvenia.app906.R;

import org.json.JSONObject;

import model.AppState;
import util.Utils;

// The launcher: loads the station config from the station server, fills the app state and opens MainActivity.
public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        loadConfig();
    }

    private void loadConfig() {
        if (!Utils.isOnline(this)) {
            showConnectionDialog();
            return;
        }
        findViewById(R.id.splash_progress).setVisibility(View.VISIBLE);
        // The config URL comes from a string resource. An error is logged and turned into the
        // retry dialog.
        RadioTelveniaApplication.requestJson(getString(R.string.station_config_url), this::onConfigLoaded, error -> {
            Log.e(TAG, "config " + error);
            showConnectionDialog();
        });
    }

    private void onConfigLoaded(JSONObject config) {
        AppState state = new AppState(config);
        // loadImages blocks on network downloads, so it runs on a new thread. The result is posted
        // back to the main looper before the UI and activities are touched.
        new Thread(() -> {
            state.loadImages();
            new Handler(Looper.getMainLooper()).post(() -> {
                // If the activity is closing by the time the images finish, the state is not
                // published and MainActivity is not started.
                if (isFinishing()) {
                    return;
                }
                // The state is stored before MainActivity starts so that MainActivity can read it
                // through the application.
                RadioTelveniaApplication.setAppState(state);
                startActivity(new Intent(this, MainActivity.class));
                finish();
            });
        }).start();
    }

    private void showConnectionDialog() {
        // A late error callback that arrives while the activity is closing does nothing.
        if (isFinishing()) {
            return;
        }
        findViewById(R.id.splash_progress).setVisibility(View.INVISIBLE);
        // Not cancelable, so the user must choose Retry or Cancel.
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setMessage(R.string.splash_dialog_check_connection_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.splash_dialog_retry, (dialog, which) -> loadConfig())
                .setNegativeButton(R.string.dialog_cancel, (dialog, which) -> finish())
                .show();
    }
}
