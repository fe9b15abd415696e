/*
 * Tests the podcast tab's three levels: the series list, a series' categories and a category's
 * episodes. It also provides the lookup and navigation helpers that the other podcast tests
 * import. podcastScreen finds the fragment in the podcast tab's anchor, and categoryList and
 * episodeList fetch the two recycler views from a screen. openSeries and openCategory tap down
 * through the levels, each waiting for the next fragment's view before returning.
 */
package app.fragments;

import static app.fragments.PlanningListFragmentTest.text;
import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.StationTestBase;

import org.junit.Test;

public class PodcastCategoryFragment3Test extends StationTestBase {
    static Fragment podcastScreen(MainActivity main) {
        // Returns whatever fragment sits in the podcast tab's anchor, so callers check its class
        // in a waitFor before they use it.
        return tabScreen(main, MainActivity.podcastTab, R.id.podcast_wrapper_anchor);
    }

    static RecyclerView categoryList(Fragment screen) {
        return screen.getView().findViewById(R.id.podcast_category_list_recycler_view);
    }

    static RecyclerView episodeList(Fragment screen) {
        return screen.getView().findViewById(R.id.podcast_list_recycler_view);
    }

    static String title(RecyclerView list, int position) {
        // Series rows and category rows are both read through this one title id, so the same
        // helper serves both lists.
        return text(row(list, position), R.id.podcast_category_title_textview);
    }

    // The podcast tab's series list (Harbour Talks, Night Stories, Studio Extras).
    static RecyclerView openSeries(MainActivity main) {
        tapTab(main, MainActivity.podcastTab);
        waitFor(() -> podcastScreen(main) instanceof PodcastCategoryFragment3 && podcastScreen(main).getView() != null);
        return categoryList(podcastScreen(main));
    }

    // Taps a series, then one of its categories: the category's episode list.
    static Fragment openCategory(MainActivity main, int series, int category) {
        // series and category are row positions. The series list is looked up again from the
        // current screen on each call, never held over.
        row(openSeries(main), series).performClick();
        waitFor(() -> podcastScreen(main) instanceof PodcastCategoryFragment2 && podcastScreen(main).getView() != null);
        row(categoryList(podcastScreen(main)), category).performClick();
        waitFor(() -> podcastScreen(main) instanceof PodcastListFragment && podcastScreen(main).getView() != null);
        return podcastScreen(main);
    }

    @Test
    public void seriesOpenTheirCategoriesAndCategoriesTheirEpisodes() {
        MainActivity main = launch();
        RecyclerView series = openSeries(main);
        assertEquals("Harbour Talks", title(series, 0));
        assertEquals("Night Stories", title(series, 1));

        row(series, 0).performClick();
        waitFor(() -> podcastScreen(main) instanceof PodcastCategoryFragment2 && podcastScreen(main).getView() != null);
        RecyclerView seasons = categoryList(podcastScreen(main));
        assertEquals("Season 1", title(seasons, 0));
        assertEquals("Season 2", title(seasons, 1));
        // The exact count of two shows that the screen lists only this series' categories.
        assertEquals(2, seasons.getAdapter().getItemCount());

        row(seasons, 1).performClick();
        waitFor(() -> podcastScreen(main) instanceof PodcastListFragment && podcastScreen(main).getView() != null);
        View episodes = podcastScreen(main).getView();
        assertEquals("Season 2", text(episodes, R.id.podcast_list_category_title_textview));
        assertEquals("The new pier", text(row(episodeList(podcastScreen(main)), 0), R.id.podcast_title_textview));
        // Season 2 holds a single episode, so the list must show exactly one row.
        assertEquals(1, episodeList(podcastScreen(main)).getAdapter().getItemCount());
    }

    // A series of one category skips the category list; back returns to the series.
    @Test
    public void seriesWithOneCategoryOpensItsEpisodes() {
        MainActivity main = launch();
        // Position 2 is the series with one category. Its tap goes straight to PodcastListFragment
        // and skips PodcastCategoryFragment2.
        row(openSeries(main), 2).performClick();
        waitFor(() -> podcastScreen(main) instanceof PodcastListFragment && podcastScreen(main).getView() != null);
        assertEquals("Specials", text(podcastScreen(main).getView(), R.id.podcast_list_category_title_textview));
        assertEquals("The station archive", text(row(episodeList(podcastScreen(main)), 2), R.id.podcast_title_textview));

        main.findViewById(R.id.back_imagebutton).performClick();
        // Back lands on the series list, which shows that no category screen was pushed between
        // the two.
        waitFor(() -> podcastScreen(main) instanceof PodcastCategoryFragment3 && podcastScreen(main).getView() != null);
    }
}
