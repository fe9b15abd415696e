/*
 * Checks the song details overlay through two ways in. One is tapping a row in the last-songs
 * list, whose details come from the song info service. The other is calling
 * MainActivity.showSongInfo with an entry that service does not know, where only the given artist
 * and title can be shown. Both tests wait on a text field as well as on the fragment type, because
 * the fragment is shown before its lookup fills the views.
 */
package app.fragments;

import static app.fragments.PlanningListFragmentTest.text;
import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.StationTestBase;

import org.junit.Test;

import model.FavoritePodcast;

public class SongDetailsFragmentTest extends StationTestBase {
    @Test
    public void lastSongRowOpensItsDetailsFromTheSongInfoService() {
        MainActivity main = launch();
        RecyclerView list = LastSongsFragmentTest.openLastSongs(main);
        // The row at index 1 is the one tapped, so at least two rows must be laid out first.
        waitFor(() -> list.getChildCount() > 1);
        list.getChildAt(1).performClick();
        // The album text is filled in only when the service answers, so this wait also covers the
        // lookup.
        waitFor(() -> overlay(main) instanceof SongDetailsFragment
                && text(overlay(main).getView(), R.id.song_details_album_text_view).equals("Daylight"));
        View details = overlay(main).getView();
        assertEquals("Elio Brandt", text(details, R.id.song_details_artist_text_view));
        assertEquals("#1", text(details, R.id.song_details_position_text_view));
        assertEquals("21 June 2024", text(details, R.id.song_details_radiodate_text_view));
    }

    @Test
    public void unknownSongKeepsWhatIsKnownAndHidesTheRest() {
        MainActivity main = launch();
        // The entry carries only an artist and a title, so the service has nothing more to add.
        main.showSongInfo(FavoritePodcast.Builder.of("Nobody", "No Song").build(), true);
        waitFor(() -> overlay(main) instanceof SongDetailsFragment
                && text(overlay(main).getView(), R.id.song_details_artist_text_view).equals("Nobody"));
        View details = overlay(main).getView();
        assertEquals("No Song", text(details, R.id.song_details_title_text_view));
        // Fields with no data are hidden with GONE rather than left blank.
        assertEquals(View.GONE, details.findViewById(R.id.album_container).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.byearone_textview).getVisibility());
    }
}
