/*
 * Exercises the episode details screen reached through the one-category series at position 2. An
 * audio episode plays in the radio tab, a video episode starts PlayVideoActivity, and an episode
 * without media opens its web page, including when back is pressed right after the cover tap.
 * openDetails reuses the episode list when it is already on screen, and started waits for and
 * consumes the next recorded activity launch. The static current podcast is cleared after each
 * test, so the next one starts with no episode set.
 */
package app.fragments;

import static app.fragments.PlanningListFragmentTest.text;
import static app.fragments.PodcastCategoryFragment3Test.episodeList;
import static app.fragments.PodcastCategoryFragment3Test.openSeries;
import static app.fragments.PodcastCategoryFragment3Test.podcastScreen;
import static app.fragments.PodcastListFragmentTest.waitForEpisode;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.StationTestBase;
import com.telvenia.radioxdevel.fragments.PlayFragment;

import org.junit.After;
import org.junit.Test;

public class PodcastDetailsFragmentTest extends StationTestBase {
    @After
    public void leaveEpisode() {
        // The field is static and outlives the activity, so without this reset waitForEpisode in a
        // later test could match an episode left from this one.
        RadioTelveniaApplication.currentPodcast = null;
    }

    // Studio Extras / Specials: an episode of the list, on its details screen.
    private static View openDetails(MainActivity main, int episode) {
        // Skipping the series tap when the list is already shown lets a test open a second episode
        // after back without entering the series again.
        if (!(podcastScreen(main) instanceof PodcastListFragment)) {
            row(openSeries(main), 2).performClick();
            waitFor(() -> podcastScreen(main) instanceof PodcastListFragment && podcastScreen(main).getView() != null);
        }
        // In this list, episode 0 is audio, 1 is a video and 2 has no media but a link.
        row(episodeList(podcastScreen(main)), episode).performClick();
        waitFor(() -> podcastScreen(main) instanceof PodcastDetailsFragment && podcastScreen(main).getView() != null);
        return podcastScreen(main).getView();
    }

    private static Intent started(MainActivity main) {
        // The peek leaves the intent in place so the wait can poll. getNextStartedActivity then
        // removes it, so a second call to started sees the launch after it.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void episodeDetailsPlayTheAudioInTheRadioTab() {
        MainActivity main = launch();
        View details = openDetails(main, 0);
        assertEquals("Behind the desk", text(details, R.id.podcast_details_title_textview));
        assertEquals("An hour with the night team.", text(details, R.id.podcast_details_description_textview));

        details.findViewById(R.id.podcast_details_cover_imageview).performClick();
        waitForEpisode(main, "Behind the desk");
        // Podcast mode must be on before waitForPlaying, which the base class provides, confirms
        // playback.
        assertTrue(PlayFragment.isPodcastMode());
        waitForPlaying();
    }

    // A video episode opens the video player; one with no media opens its link.
    @Test
    public void videoEpisodeOpensThePlayerAndLinkEpisodeItsPage() {
        MainActivity main = launch();
        openDetails(main, 1).findViewById(R.id.podcast_details_cover_imageview).performClick();
        Intent video = started(main);
        assertEquals(PlayVideoActivity.class.getName(), video.getComponent().getClassName());
        // The player receives the episode's media URL, built on the mock server's base URL, in the
        // param1 extra.
        assertEquals(server.getBaseUrl() + "/video/live.mp4", video.getStringExtra("param1"));

        main.findViewById(R.id.back_imagebutton).performClick();
        waitFor(() -> podcastScreen(main) instanceof PodcastListFragment && podcastScreen(main).getView() != null);
        View details = openDetails(main, 2);
        // An episode with no description hides the text view instead of showing it empty.
        assertEquals(View.GONE, details.findViewById(R.id.podcast_details_description_textview).getVisibility());
        details.findViewById(R.id.podcast_details_cover_imageview).performClick();
        Intent page = started(main);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(server.getBaseUrl() + "/pages/website.html", page.getDataString());
    }

    // A video or link episode's cover, then back at once: the player or the page still opens.
    @Test
    public void videoAndLinkOpenWhenTheEpisodeIsLeftAtOnce() {
        MainActivity main = launch();
        openDetails(main, 1).findViewById(R.id.podcast_details_cover_imageview).performClick();
        // Back is tapped before any wait, so the launch must still be recorded even though the
        // details screen is left at once.
        main.findViewById(R.id.back_imagebutton).performClick();
        assertEquals(PlayVideoActivity.class.getName(), started(main).getComponent().getClassName());

        openDetails(main, 2).findViewById(R.id.podcast_details_cover_imageview).performClick();
        main.findViewById(R.id.back_imagebutton).performClick();
        assertEquals(server.getBaseUrl() + "/pages/website.html", started(main).getDataString());
    }

    // Play on an episode while one plays (the player is still winding down), then back at once: the
    // episode still starts.
    @Test
    public void episodeStartsWhenItsDetailsAreLeftAtOnce() {
        MainActivity main = launch();
        View details = openDetails(main, 0);
        details.findViewById(R.id.podcast_details_cover_imageview).performClick();
        waitForEpisode(main, "Behind the desk");
        waitForPlaying();

        // Returning to the podcast tab brings back the details screen, and the view captured
        // earlier is clicked again without a fresh lookup.
        tapTab(main, MainActivity.podcastTab);
        details.findViewById(R.id.podcast_details_cover_imageview).performClick();
        // Back comes straight after play while the first episode is still winding down. The waits
        // below pass only if the episode still ends up current and playing.
        main.findViewById(R.id.back_imagebutton).performClick();
        waitFor(() -> podcastScreen(main) instanceof PodcastListFragment);
        waitForEpisode(main, "Behind the desk");
        waitForPlaying();
    }
}
