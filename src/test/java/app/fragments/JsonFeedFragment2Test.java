/*
 * Tests the JSON feed screen reached from the dashboard menu. A feed with several categories lists
 * them and opens each category's episodes, and a feed with one category goes straight to its
 * episodes. An adapter update replaces the episode rows, and the row left still plays. openFeed
 * changes the app state inside launch, then the tests poll the menu tab's screen with waitFor.
 * leaveEpisode resets the static current podcast after each test, so an episode started in one
 * test does not carry into the next.
 */
package app.fragments;

import static app.fragments.PlanningListFragmentTest.menuScreen;
import static app.fragments.PodcastCategoryFragment3Test.episodeList;
import static app.fragments.PodcastListFragmentTest.waitForEpisode;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.StationTestBase;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import app.ui.list.PodcastAdapter;
import model.AppState;
import model.Podcast;

public class JsonFeedFragment2Test extends StationTestBase {
    @After
    public void leaveEpisode() {
        // The field is static, so without this reset it would outlive the test.
        RadioTelveniaApplication.currentPodcast = null;
    }

    // Opens the dashboard (menu type 1) and taps its JSON feed item, which reads the given feed.
    private MainActivity openFeed(String feed) {
        MainActivity main = launch(() -> {
            AppState state = RadioTelveniaApplication.getAppState();
            // Menu type 1 puts the dashboard in the menu tab, as the wait for DashboardFragment
            // below expects.
            state.getAppConfig().menuType = 1;
            // Menu item 3 is the dashboard's JSON feed item; its url is set to the named feed on
            // the test server.
            state.getMenuItem(3).url = server.getBaseUrl() + "/feeds/" + feed;
        });
        tapTab(main, MainActivity.menuTab);
        waitFor(() -> menuScreen(main) instanceof DashboardFragment);
        ViewGroup grid = menuScreen(main).getView().findViewById(R.id.dashboard_buttons_layout);
        // Child 3 of the grid is the item whose url was set above; the click goes to its image.
        grid.getChildAt(3).findViewById(R.id.dashboard_button_image).performClick();
        return main;
    }

    @Test
    public void feedCategoriesOpenTheirEpisodes() {
        MainActivity main = openFeed("jsonfeed1.json");
        waitFor(() -> menuScreen(main) instanceof JsonFeedFragment2);
        RecyclerView list = menuScreen(main).getView().findViewById(R.id.podcast_category_list_recycler_view);
        // The jsonfeed1 feed gives two category rows; the second is checked below.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Live sessions", ((TextView) list.getChildAt(1).findViewById(R.id.podcast_category_title_textview)).getText().toString());
        // The title bar is polled rather than asserted, as it reads Interviews only once the
        // screen has loaded.
        waitFor(() -> ((TextView) main.findViewById(R.id.main_textview_title)).getText().toString().equals("Interviews"));

        list.getChildAt(1).performClick();
        // Waiting for the view too makes sure the episode list exists before it is read.
        waitFor(() -> menuScreen(main) instanceof PodcastListFragment2 && menuScreen(main).getView() != null);
        // A category's episode (PodcastListFragment2) plays in the radio tab.
        row(episodeList(menuScreen(main)), 0).performClick();
        waitForEpisode(main, "The Lanterns, live in studio");
    }

    @Test
    public void singleCategoryFeedOpensItsEpisodesDirectly() {
        MainActivity main = openFeed("jsonfeed2.json");
        // jsonfeed2 has one category, so the category list is skipped and the episode list becomes
        // the menu screen.
        waitFor(() -> menuScreen(main) instanceof PodcastListFragment2);
    }

    @Test
    public void updatedEpisodesAreListedAndPlayed() {
        MainActivity main = openFeed("jsonfeed1.json");
        waitFor(() -> menuScreen(main) instanceof JsonFeedFragment2);
        RecyclerView list = menuScreen(main).getView().findViewById(R.id.podcast_category_list_recycler_view);
        row(list, 0).performClick();
        waitFor(() -> menuScreen(main) instanceof PodcastListFragment2 && menuScreen(main).getView() != null);
        RecyclerView episodes = episodeList(menuScreen(main));
        // The first category has two episodes; the reflection read below takes the fragment's
        // private episodes list.
        waitFor(() -> episodes.getAdapter() != null && episodes.getAdapter().getItemCount() == 2);
        ArrayList<Podcast> shown = ReflectionHelpers.getField(menuScreen(main), "episodes");
        ((PodcastAdapter) episodes.getAdapter()).updateList(new ArrayList<>(shown.subList(1, 2)));
        // subList(1, 2) kept only the second episode, so one row remains, and tapping it plays
        // that episode.
        waitFor(() -> episodes.getAdapter().getItemCount() == 1);
        assertEquals("Cobalt Avenue on the road", ((TextView) row(episodes, 0).findViewById(R.id.podcast_title_textview)).getText().toString());
        row(episodes, 0).performClick();
        waitForEpisode(main, "Cobalt Avenue on the road");
    }
}
