/*
 * Robolectric tests of DashboardFragment2, the menu screen for menu type 4, with TV mode on and
 * off. They check how many text buttons are built and their upper-cased labels. They also check
 * that each button opens its own menu item's screen, even when a channels button is placed in
 * front.
 */
package app.fragments;

import static app.fragments.PlanningListFragmentTest.menuScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.StationTestBase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import model.PodcastCategory;

public class DashboardFragment2Test extends StationTestBase {
    @After
    public void leaveTvMode() {
        MainActivity.tvModeCache = null;
    }

    private MainActivity openDashboard(boolean tv) {
        // Set in launch's setup lambda, so the mode and menu type are in place when the menu
        // screen is built.
        MainActivity main = launch(() -> {
            MainActivity.tvModeCache = tv;
            RadioTelveniaApplication.getAppState().getAppConfig().menuType = 4;
        });
        main.selectTab(MainActivity.menuTab);
        waitFor(() -> menuScreen(main) instanceof DashboardFragment2);
        return main;
    }

    private static ViewGroup buttons(MainActivity main) {
        return menuScreen(main).getView().findViewById(R.id.dashboard_kisskiss_flexbox_layout);
    }

    private static String label(ViewGroup buttons, int index) {
        return ((TextView) buttons.getChildAt(index).findViewById(R.id.button_textview)).getText().toString();
    }

    @Test
    public void textButtonsLeaveOutChannelsAndOpenTheirScreens() {
        MainActivity main = openDashboard(false);
        ViewGroup buttons = buttons(main);
        // Five buttons while the first menu group has six items, because the channel item gets no
        // button here.
        assertEquals(5, buttons.getChildCount());
        assertEquals("NEWS", label(buttons, 0));
        buttons.getChildAt(0).findViewById(R.id.dashboard_kisskiss_button_layout).performClick();
        waitFor(() -> menuScreen(main) instanceof NewsCategoryFragment);
    }

    @Test
    public void tvChannelsButtonKeepsTheOtherButtonsOnTheirOwnItems() {
        MainActivity main = openDashboard(true);
        ViewGroup buttons = buttons(main);
        // In TV mode a channels button comes first, which shifts the item buttons one place to the
        // right.
        assertEquals(main.getString(R.string.play_channels).toUpperCase(), label(buttons, 0));
        assertEquals("NEWS", label(buttons, 1));
        // The menu group itself still has six items, so the extra button is not added to the data.
        assertEquals(6, RadioTelveniaApplication.getAppState().getMenuGroups().get(0).getItems().size());
        buttons.getChildAt(0).findViewById(R.id.dashboard_kisskiss_button_layout).performClick();
        // The channels button opens a dialog instead of a screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        buttons.getChildAt(1).findViewById(R.id.dashboard_kisskiss_button_layout).performClick();
        waitFor(() -> menuScreen(main) instanceof NewsCategoryFragment);
        // The argument shows that the second button maps to the News item rather than to whatever
        // sits at index 1 of the group.
        assertEquals("News", ((PodcastCategory) menuScreen(main).getArguments().getSerializable("param1")).title);
    }
}
