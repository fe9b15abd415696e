/*
 * Tests the menu wrapper. With menu type zero its anchor holds the section menu. When an episode
 * starts, the tab keeps the open news section on the same two-entry back stack. The episode is
 * started through helpers shared with the podcast tests, and leaveEpisode clears the static
 * current podcast after each test.
 */
package app.fragments;

import static app.fragments.PlanningListFragmentTest.menuScreen;
import static app.fragments.PodcastCategoryFragment3Test.episodeList;
import static app.fragments.PodcastCategoryFragment3Test.openCategory;
import static app.fragments.PodcastListFragmentTest.waitForEpisode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.StationTestBase;

import org.junit.After;
import org.junit.Test;

public class MenuWrapperFragmentTest extends StationTestBase {
    @Test
    public void menuTabShowsTheSectionMenuForMenuTypeZero() {
        MainActivity main = launch();
        tapTab(main, MainActivity.menuTab);
        // Waiting for any screen and only then asserting its type makes a wrong screen fail the
        // assertion rather than time out.
        waitFor(() -> tabScreen(main, MainActivity.menuTab, R.id.menu_wrapper_anchor) != null);
        assertTrue(tabScreen(main, MainActivity.menuTab, R.id.menu_wrapper_anchor) instanceof MenuFragment);
    }

    // Starting an episode rebuilds the tabs' views: the menu tab keeps the section opened in it, on the same back
    // stack.
    @Test
    public void menuTabKeepsItsPlaceWhileAnEpisodePlays() {
        MainActivity main = launch();
        tapTab(main, MainActivity.menuTab);
        waitFor(() -> menuScreen(main) instanceof MenuFragment);
        menuScreen(main).getView().findViewById(R.id.menu_news_card_view).performClick();
        waitFor(() -> menuScreen(main) instanceof NewsCategoryFragment);

        // The podcast tests' helper opens a category's episode list; tapping row 0 starts the
        // episode named below.
        row(episodeList(openCategory(main, 0, 0)), 0).performClick();
        waitForEpisode(main, "The lighthouse keepers");
        assertTrue(menuScreen(main) instanceof NewsCategoryFragment);
        // The menu tab's child back stack still holds two entries after the episode started.
        assertEquals(2, main.getTabFragment(MainActivity.menuTab).getChildFragmentManager().getBackStackEntryCount());
    }

    @After
    public void leaveEpisode() {
        RadioTelveniaApplication.currentPodcast = null;
    }
}
