// Stand-in for the OneSignal SDK's device state: whether notifications are allowed for the app.
package com.onesignal;

/**
 * Holds only the notifications flag, with no user ID or push token.
 */
public class OSDeviceState {
    private final boolean notificationsEnabled;

    OSDeviceState(boolean notificationsEnabled) {
        this.notificationsEnabled = notificationsEnabled;
    }

    public boolean areNotificationsEnabled() {
        return notificationsEnabled;
    }
}
