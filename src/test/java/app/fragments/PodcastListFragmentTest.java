/*
 * Checks the podcast episode list. Audio episodes from a category start in the radio tab with the
 * whole category as the player's queue, and a replaced item list is still listed and played. The
 * video route runs from the menu card to a category, to the podcast tab's list, to a playlist back
 * in the menu tab, and on to PlayVideoActivity. waitForEpisode, which the other podcast tests use,
 * waits until the radio tab is current and holds the episode with the given title. Each test ends
 * by clearing the shared current podcast.
 */
package app.fragments;

import static app.fragments.NewsCategoryFragmentTest.rebind;
import static app.fragments.PlanningListFragmentTest.menuScreen;
import static app.fragments.PlanningListFragmentTest.text;
import static app.fragments.PodcastCategoryFragment3Test.categoryList;
import static app.fragments.PodcastCategoryFragment3Test.episodeList;
import static app.fragments.PodcastCategoryFragment3Test.openCategory;
import static app.fragments.PodcastCategoryFragment3Test.podcastScreen;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.StationTestBase;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import app.ui.list.PodcastEpisodeAdapter;
import model.NewsItem2;
import model.Podcast;

public class PodcastListFragmentTest extends StationTestBase {
    @After
    public void leaveEpisode() {
        RadioTelveniaApplication.currentPodcast = null;
    }

    // Waits for the radio tab to take the episode.
    static void waitForEpisode(MainActivity main, String title) {
        // All three conditions must hold together, so a tab switch before the episode is set, or a
        // different episode, keeps the wait going.
        waitFor(() -> main.getCurrentTab() == MainActivity.radioTab && RadioTelveniaApplication.currentPodcast != null
                && title.equals(RadioTelveniaApplication.currentPodcast.title));
    }

    @Test
    public void categoryEpisodesListAndPlayInTheRadioTab() {
        MainActivity main = launch();
        RecyclerView episodes = episodeList(openCategory(main, 0, 0));
        assertEquals("The lighthouse keepers", text(row(episodes, 0), R.id.podcast_title_textview));
        assertEquals("Stories of the last keepers.", text(row(episodes, 0), R.id.podcast_content_textview));
        assertEquals("Fishing at dawn", text(row(episodes, 1), R.id.podcast_title_textview));

        row(episodes, 1).performClick();
        waitForEpisode(main, "Fishing at dawn");
        // the category's episodes go with it, for the player's previous / next
        assertEquals(2, PodcastDetailsFragment.episodes.size());
    }

    // Video podcasts: a category's list (podcast tab), a playlist's videos (menu tab), a video in the player.
    @Test
    public void videoPlaylistOpensAVideo() {
        MainActivity main = launch();
        tapTab(main, MainActivity.menuTab);
        waitFor(() -> menuScreen(main) instanceof MenuFragment);
        menuScreen(main).getView().findViewById(R.id.menu_video_podcast_card_view).performClick();
        waitFor(() -> menuScreen(main) instanceof VideoPodcastCategoryFragment && menuScreen(main).getView() != null);
        // Two laid-out rows mean the video categories have loaded before row 0 is tapped.
        waitFor(() -> categoryList(menuScreen(main)).getChildCount() == 2);
        row(categoryList(menuScreen(main)), 0).performClick();
        waitFor(() -> main.getCurrentTab() == MainActivity.podcastTab && podcastScreen(main) instanceof PodcastListFragment);
        waitFor(() -> podcastScreen(main).getView() != null);
        row(episodeList(podcastScreen(main)), 0).performClick();
        // Tapping an item in the podcast tab's list moves to the menu tab, where
        // VideoPodcastListFragment shows the playlist. The assert below confirms the tab switch.
        waitFor(() -> menuScreen(main) instanceof VideoPodcastListFragment && menuScreen(main).getView() != null);
        assertEquals(MainActivity.menuTab, main.getCurrentTab());
        assertEquals("Studio sessions", text(menuScreen(main).getView(), R.id.podcast_list_category_title_textview));
        RecyclerView videos = episodeList(menuScreen(main));
        assertEquals("The Lanterns live", text(row(videos, 0), R.id.news_title_textview));
        assertEquals("Cobalt Avenue live", text(row(videos, 1), R.id.news_title_textview));

        row(videos, 1).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), video.getComponent().getClassName());
        // The player is given the mock server's media URL, with the video's source appended as the
        // from parameter.
        assertEquals(server.getBaseUrl() + "/video/live.mp4?from=youtube.com/embed/cobalt", video.getStringExtra("param1"));
    }

    @Test
    public void replacedEpisodesAreListedAndPlayed() {
        MainActivity main = launch();
        RecyclerView episodes = episodeList(openCategory(main, 0, 0));
        row(episodes, 1);
        // feedItems is read by reflection from the list fragment, and subList(1, 2) below keeps
        // only its second episode, "Fishing at dawn".
        ArrayList<Podcast> shown = ReflectionHelpers.getField(podcastScreen(main), "feedItems");
        ((PodcastEpisodeAdapter) episodes.getAdapter()).replaceItems(new ArrayList<>(shown.subList(1, 2)));
        // The count dropping from two to one shows that replaceItems swapped the list rather than
        // adding to it.
        waitFor(() -> episodes.getAdapter().getItemCount() == 1);
        assertEquals("Fishing at dawn", text(row(episodes, 0), R.id.podcast_title_textview));
        row(episodes, 0).performClick();
        waitForEpisode(main, "Fishing at dawn");
        // The queue handed to the player follows the adapter's current items: one after the
        // replacement, against two in the plain category test.
        assertEquals(1, PodcastDetailsFragment.episodes.size());
    }

    // A video row whose title was empty shows the title it is given back.
    @Test
    public void videoWithoutTitleShowsTheTitleItIsGivenBack() {
        MainActivity main = launch();
        tapTab(main, MainActivity.menuTab);
        waitFor(() -> menuScreen(main) instanceof MenuFragment);
        menuScreen(main).getView().findViewById(R.id.menu_video_podcast_card_view).performClick();
        waitFor(() -> menuScreen(main) instanceof VideoPodcastCategoryFragment && menuScreen(main).getView() != null);
        row(categoryList(menuScreen(main)), 0).performClick();
        waitFor(() -> podcastScreen(main) instanceof PodcastListFragment && podcastScreen(main).getView() != null);
        row(episodeList(podcastScreen(main)), 0).performClick();
        waitFor(() -> menuScreen(main) instanceof VideoPodcastListFragment && menuScreen(main).getView() != null);
        RecyclerView videos = episodeList(menuScreen(main));
        row(videos, 0);
        // The fragment's private episodes list is edited in place. rebind, from
        // NewsCategoryFragmentTest, runs after each change so the row is drawn from the edited
        // item.
        NewsItem2 first = ReflectionHelpers.<ArrayList<NewsItem2>>getField(menuScreen(main), "episodes").get(0);
        first.title = "";
        rebind(videos);
        first.title = "The Lanterns live";
        rebind(videos);
        // Binding with an empty title and then a real one checks that the title layout ends up
        // visible, not left as the empty bind set it.
        assertEquals(View.VISIBLE, row(videos, 0).findViewById(R.id.news_item_title_layout).getVisibility());
        assertEquals("The Lanterns live", text(row(videos, 0), R.id.news_title_textview));
    }
}
