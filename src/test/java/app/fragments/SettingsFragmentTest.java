package app.fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.StationTestBase;

import org.junit.Test;

public class SettingsFragmentTest extends StationTestBase {
    // Taps the toolbar's settings button and returns the new settings screen's view.
    private static View openSettings(MainActivity main, Fragment previous) {
        main.findViewById(R.id.settings_imagebutton).performClick();
        waitFor(() -> overlay(main) instanceof SettingsFragment && overlay(main) != previous && overlay(main).isResumed());
        return overlay(main).getView();
    }

    @Test
    public void switchesAreSavedAndReadBackByTheHost() {
        MainActivity main = launch();
        View settings = openSettings(main, null);
        SwitchCompat autoplay = settings.findViewById(R.id.settings_autoplay_switch);
        SwitchCompat meter = settings.findViewById(R.id.settings_meter_switch);
        assertTrue(autoplay.isChecked());
        assertTrue(meter.isChecked());

        autoplay.performClick();
        meter.performClick();
        assertFalse(main.isAutoplayEnabled());
        assertFalse(main.isMeterEnabled());

        Fragment first = overlay(main);
        main.findViewById(R.id.back_imagebutton).performClick();
        waitFor(() -> main.findViewById(R.id.main_anchor_point).getVisibility() != View.VISIBLE);
        settings = openSettings(main, first);
        assertFalse(((SwitchCompat) settings.findViewById(R.id.settings_autoplay_switch)).isChecked());
        assertFalse(((SwitchCompat) settings.findViewById(R.id.settings_meter_switch)).isChecked());
    }
}
