/*
 * Checks that starting an episode moves playback to the radio tab without disturbing the podcast
 * tab's navigation. The back stack depth of the podcast tab's child fragment manager is recorded
 * on the episode list and compared after returning to the tab. Two backs then walk from the list
 * to the categories and on to the series. The shared current podcast is cleared after the test.
 */
package app.fragments;

import static app.fragments.PlanningListFragmentTest.text;
import static app.fragments.PodcastCategoryFragment3Test.episodeList;
import static app.fragments.PodcastCategoryFragment3Test.openCategory;
import static app.fragments.PodcastCategoryFragment3Test.podcastScreen;
import static app.fragments.PodcastListFragmentTest.waitForEpisode;
import static org.junit.Assert.assertEquals;

import androidx.fragment.app.Fragment;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.StationTestBase;

import org.junit.After;
import org.junit.Test;

public class PodcastWrapperFragmentTest extends StationTestBase {
    @After
    public void leaveEpisode() {
        RadioTelveniaApplication.currentPodcast = null;
    }

    // The podcast tab holds the series and what opens from them; after an episode starts in the radio
    // tab, it still shows the list it was started from, and back walks the same way.
    @Test
    public void podcastTabKeepsItsPlaceWhileAnEpisodePlays() {
        MainActivity main = launch();
        Fragment list = openCategory(main, 0, 0);
        Fragment wrapper = main.getTabFragment(MainActivity.podcastTab);
        // The depth is read from the wrapper fragment's child manager, which holds the stack that
        // back walks in the podcast tab.
        int depth = wrapper.getChildFragmentManager().getBackStackEntryCount();
        row(episodeList(list), 0).performClick();
        waitForEpisode(main, "The lighthouse keepers");

        tapTab(main, MainActivity.podcastTab);
        waitFor(() -> podcastScreen(main) instanceof PodcastListFragment && podcastScreen(main).getView() != null);
        assertEquals("Season 1", text(podcastScreen(main).getView(), R.id.podcast_list_category_title_textview));
        // An equal depth shows that playing the episode pushed and popped nothing in this tab.
        assertEquals(depth, main.getTabFragment(MainActivity.podcastTab).getChildFragmentManager().getBackStackEntryCount());

        main.findViewById(R.id.back_imagebutton).performClick();
        waitFor(() -> podcastScreen(main) instanceof PodcastCategoryFragment2);
        main.findViewById(R.id.back_imagebutton).performClick();
        waitFor(() -> podcastScreen(main) instanceof PodcastCategoryFragment3);
    }
}
