/*
 * Tests the menu tab's section menu. Its cards show the configured sections and open them in the
 * tab, and back returns to the menu. The TV channels card shows only in TV mode, where it opens a
 * dialog. With the podcasts as the only section, the tab opens them directly and back leaves for
 * the radio tab. MainActivity.tvModeCache is static, so leaveTvMode resets it after each test.
 */
package app.fragments;

import static app.fragments.PlanningListFragmentTest.menuScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.StationTestBase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class MenuFragmentTest extends StationTestBase {
    @Test
    public void cardsShowTheConfiguredSectionsAndOpenThemInTheMenuTab() {
        MainActivity main = launch();
        tapTab(main, MainActivity.menuTab);
        waitFor(() -> tabScreen(main, MainActivity.menuTab, R.id.menu_wrapper_anchor) instanceof MenuFragment);
        View menu = tabScreen(main, MainActivity.menuTab, R.id.menu_wrapper_anchor).getView();
        // The JSON feed card shows the feed item's name, and the channels card stays hidden
        // outside TV mode.
        assertEquals("Interviews", ((TextView) menu.findViewById(R.id.menu_jsonfeed1_textview)).getText().toString());
        assertEquals(View.GONE, menu.findViewById(R.id.menu_channels_card_view).getVisibility());

        menu.findViewById(R.id.menu_news_card_view).performClick();
        waitFor(() -> tabScreen(main, MainActivity.menuTab, R.id.menu_wrapper_anchor) instanceof NewsCategoryFragment);
        // The app's back button pops the news screen off the tab's stack, which brings the menu
        // back.
        main.findViewById(R.id.back_imagebutton).performClick();
        waitFor(() -> tabScreen(main, MainActivity.menuTab, R.id.menu_wrapper_anchor) instanceof MenuFragment);
    }

    @Test
    public void tvChannelsCardOpensTheChannelPicker() {
        // The static tvModeCache is set inside the launch setup, so the app starts in TV mode.
        MainActivity main = launch(() -> MainActivity.tvModeCache = true);
        // The tab is selected through the activity itself here, not through the tapTab helper.
        main.selectTab(MainActivity.menuTab);
        waitFor(() -> tabScreen(main, MainActivity.menuTab, R.id.menu_wrapper_anchor) instanceof MenuFragment);
        View card = tabScreen(main, MainActivity.menuTab, R.id.menu_wrapper_anchor).getView().findViewById(R.id.menu_channels_card_view);
        assertEquals(View.VISIBLE, card.getVisibility());
        card.performClick();
        // The latest Robolectric dialog is the one the channels card opened.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    // With the podcasts the only section, the menu tab opens them in place of the menu; back then leaves
    // the tab, as from any tab's first screen.
    @Test
    public void backFromThePodcastsOpenedAsTheOnlySectionLeavesTheMenuTab() {
        MainActivity main = launch(() -> {
            // Every section but the podcasts is cleared by reflection, which leaves the podcasts
            // the only one.
            for (String section : new String[] {"lastSongs", "schedule", "news", "videoPodcast", "jsonFeed1", "jsonFeed2"}) {
                ReflectionHelpers.setField(RadioTelveniaApplication.getAppState(), section, null);
            }
        });
        tapTab(main, MainActivity.menuTab);
        waitFor(() -> menuScreen(main) instanceof PodcastCategoryFragment3 && menuScreen(main).isResumed());
        main.findViewById(R.id.back_imagebutton).performClick();
        waitFor(() -> main.getCurrentTab() == MainActivity.radioTab, 3000);
    }

    @After
    public void leaveTvMode() {
        MainActivity.tvModeCache = null;
    }
}
