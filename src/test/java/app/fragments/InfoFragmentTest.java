/*
 * Checks the info screen opened by the info button: the station name and title bar, then that its
 * privacy row and its image button each start an activity whose data is the expected link, read
 * back through Robolectric's shadow of the activity.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.StationTestBase;

import org.junit.Test;

public class InfoFragmentTest extends StationTestBase {
    @Test
    public void infoButtonShowsTheStationAndOpensItsPolicies() {
        MainActivity main = launch();
        main.findViewById(R.id.info_imagebutton).performClick();
        waitFor(() -> overlay(main) instanceof InfoFragment);
        View info = overlay(main).getView();
        assertEquals("Radio Telvenia", ((TextView) info.findViewById(R.id.info_radio_name)).getText().toString());
        assertEquals(main.getString(R.string.info_main_title), ((TextView) main.findViewById(R.id.main_textview_title)).getText().toString());

        info.findViewById(R.id.info_privacy_layout).performClick();
        // getNextStartedActivity hands out the started intents in turn, so each click is checked
        // against the intent it started.
        assertEquals(server.getBaseUrl() + "/pages/privacy.html", shadowOf(main).getNextStartedActivity().getDataString());
        info.findViewById(R.id.info_earone_image_button).performClick();
        assertEquals(main.getString(R.string.info_url_earone), shadowOf(main).getNextStartedActivity().getDataString());
    }
}
