/*
 * Answers two questions about the activity's window: whether the current layout contains the
 * fullscreen_layout view, and whether FLAG_FULLSCREEN is set. Both read live state on each call,
 * so the answers follow layout and flag changes.
 */
package helpers;

import android.app.Activity;
import android.view.WindowManager;

import com.telvenia.app906.R;

// The host window's full-screen state: whether the layout has a full-screen player area, and whether it is full screen now.
public class ThemeHelper {
    private final Activity activity;

    public ThemeHelper(Activity activity) {
        this.activity = activity;
    }

    public boolean isEnabled() {
        return activity.findViewById(R.id.fullscreen_layout) != null;
    }

    public boolean isFullscreen() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }
}
