/*
 * Starts OneSignal push notifications with the app id from resources, but only when that id is
 * non-empty. The instance keeps the application context rather than the one passed in. The static
 * checks read the application's context, so they need RadioTelveniaApplication.onCreate to have
 * run.
 */
package com.telvenia.radioxdevel.utils;

import android.content.Context;

import com.onesignal.OneSignal;
import com.telvenia.app906.R;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

// Push notifications through OneSignal, enabled when the onesignal_app_id setting is set.
public class MyOneSignal {
    private final Context context;

    public MyOneSignal(Context context) {
        this.context = context.getApplicationContext();
    }

    public void initialize() {
        if (isEnabled()) {
            OneSignal.initWithContext(context);
            OneSignal.setAppId(context.getString(R.string.onesignal_app_id));
        }
    }

    public static boolean isEnabled() {
        return !RadioTelveniaApplication.getAppContext().getString(R.string.onesignal_app_id).equals("");
    }

    public static boolean areNotificationsEnabled() {
        // Returns false if push is disabled or OneSignal has no device state yet; otherwise it
        // reports the device state's setting.
        return isEnabled() && OneSignal.getDeviceState() != null && OneSignal.getDeviceState().areNotificationsEnabled();
    }
}
