/*
 * Covers the category screen as reached both from the menu tab's feed card and from a podcast
 * series, using helpers from PlanningListFragmentTest and PodcastCategoryFragment3Test. openFeed
 * leads the menu tab to the feed's categories. One test follows a feed category into the podcast
 * tab. The other checks that opening the feed in the menu tab leaves the podcast tab's own
 * category screen in place for back.
 */
package app.fragments;

import static app.fragments.PlanningListFragmentTest.menuScreen;
import static app.fragments.PlanningListFragmentTest.text;
import static app.fragments.PodcastCategoryFragment3Test.categoryList;
import static app.fragments.PodcastCategoryFragment3Test.episodeList;
import static app.fragments.PodcastCategoryFragment3Test.openCategory;
import static app.fragments.PodcastCategoryFragment3Test.podcastScreen;
import static app.fragments.PodcastCategoryFragment3Test.title;
import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.StationTestBase;

import org.junit.Test;

public class PodcastCategoryFragment2Test extends StationTestBase {
    // Opens the menu tab's JSON feed card: the feed's categories.
    private static RecyclerView openFeed(MainActivity main) {
        tapTab(main, MainActivity.menuTab);
        waitFor(() -> menuScreen(main) instanceof MenuFragment);
        menuScreen(main).getView().findViewById(R.id.menu_jsonfeed1_card_view).performClick();
        // The wait requires a non-null view as well as the class, so categoryList can call
        // findViewById on it.
        waitFor(() -> menuScreen(main) instanceof PodcastCategoryFragment2 && menuScreen(main).getView() != null);
        return categoryList(menuScreen(main));
    }

    // The menu tab's JSON feed card: its categories open their episodes in the podcast tab.
    @Test
    public void jsonFeedCategoriesOpenInThePodcastTab() {
        MainActivity main = launch();
        RecyclerView feed = openFeed(main);
        assertEquals("Interviews", title(feed, 0));
        assertEquals("Live sessions", title(feed, 1));

        row(feed, 1).performClick();
        // The click switches tabs, so the wait checks the current tab and the podcast tab's
        // fragment rather than the menu tab's.
        waitFor(() -> main.getCurrentTab() == MainActivity.podcastTab && podcastScreen(main) instanceof PodcastListFragment
                && podcastScreen(main).getView() != null);
        assertEquals("The Lanterns, live in studio", text(row(episodeList(podcastScreen(main)), 0), R.id.podcast_title_textview));
    }

    // A series' categories, left for an episode list, are there again on back after a feed was opened
    // meanwhile in the menu tab.
    @Test
    public void seriesCategoriesStayWhileAFeedIsOpened() {
        MainActivity main = launch();
        // openCategory leaves the podcast tab on the episode list of series 0's first category,
        // one step below that series' category screen.
        openCategory(main, 0, 0);
        assertEquals("Interviews", title(openFeed(main), 0));

        tapTab(main, MainActivity.podcastTab);
        // Back from the episode list must land on the series' season categories, not on the feed
        // categories now shown in the menu tab.
        main.findViewById(R.id.back_imagebutton).performClick();
        waitFor(() -> podcastScreen(main) instanceof PodcastCategoryFragment2 && podcastScreen(main).getView() != null);
        RecyclerView seasons = categoryList(podcastScreen(main));
        assertEquals("Season 1", title(seasons, 0));
        assertEquals("Season 2", title(seasons, 1));
    }
}
