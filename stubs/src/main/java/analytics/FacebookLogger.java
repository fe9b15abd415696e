// Stand-in for Facebook's AppEventsLogger: logs the events it is given.
package analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FacebookLogger {
    private final String appId;

    private FacebookLogger(String appId) {
        this.appId = appId;
    }

    /**
     * The context is ignored, and events only reach logcat; nothing is sent.
     */
    public static FacebookLogger create(Context context, String appId) {
        return new FacebookLogger(appId);
    }

    public void logEvent(String eventName) {
        Log.d("FacebookLogger", "app " + appId + " event: " + eventName);
    }

    public void logEvent(String eventName, Bundle params) {
        Log.d("FacebookLogger", "app " + appId + " event: " + eventName + " " + params);
    }
}
