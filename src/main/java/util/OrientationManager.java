/*
 * A single shared instance rounds raw sensor degrees to a quarter turn and notifies listeners only
 * when that value changes. The sensor is enabled by addListener and disabled when the last
 * listener is removed, which also resets the last value.
 */
package util;

import android.view.OrientationEventListener;

import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.util.ArrayList;

// Reports device rotation as 0, 90, 180 or 270 degrees to its listeners; the sensor runs while anyone listens.
public class OrientationManager {
    public interface Listener {
        void onOrientationChange(int orientation);
    }

    private static OrientationManager instance;
    private final ArrayList<Listener> listeners = new ArrayList<>();
    private final OrientationEventListener sensor;
    /**
     * -1 means nothing has been reported yet, so the first reading always notifies.
     */
    private int current = -1;

    private OrientationManager() {
        sensor = new OrientationEventListener(RadioTelveniaApplication.getAppContext()) {
            @Override
            public void onOrientationChanged(int degrees) {
                if (degrees == ORIENTATION_UNKNOWN) {
                    return;
                }
                // Rounds to the nearest quarter turn: 44 gives 0, 100 gives 90, 314 gives 270, and
                // 350 wraps to 0 through the modulo.
                int orientation = ((degrees + 45) / 90 % 4) * 90;
                if (orientation != current) {
                    current = orientation;
                    // Iterates over a copy so a listener can add or remove itself during the
                    // callback.
                    for (Listener listener : new ArrayList<>(listeners)) {
                        listener.onOrientationChange(orientation);
                    }
                }
            }
        };
    }

    public static OrientationManager getInstance() {
        if (instance == null) {
            instance = new OrientationManager();
        }
        return instance;
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        // On a device that cannot detect orientation, listeners stay registered but are never
        // called.
        if (sensor.canDetectOrientation()) {
            sensor.enable();
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            sensor.disable();
            current = -1;
        }
    }
}
