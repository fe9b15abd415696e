// Stand-in for the OneSignal push SDK: just the calls MyOneSignal makes; the subscription state lives in memory.
package com.onesignal;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

public class OneSignal {
    private static Context context;
    private static String appId;

    public static void initWithContext(Context context) {
        OneSignal.context = context.getApplicationContext();
    }

    /**
     * Only stores the ID, where the real SDK then starts registering the device.
     */
    public static void setAppId(String appId) {
        OneSignal.appId = appId;
    }

    public static OSDeviceState getDeviceState() {
        if (context == null || appId == null) {
            return null;
        }
        return new OSDeviceState(NotificationManagerCompat.from(context).areNotificationsEnabled());
    }
}
