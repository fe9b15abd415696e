/*
 * Tests the frequency screen that the frequency button opens over the tabs. The first test checks
 * the rows built from the frequency feed and the title bar. The second checks that a feed which
 * fails after the activity is destroyed does not break the run. The third checks that the
 * adapter's updateList swaps the rows for a filtered list. Each test launches the main activity,
 * clicks the button and polls with waitFor until the overlay fragment and its list are filled,
 * since the rows appear only after the feed is read.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.StationTestBase;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import app.ui.list.FrequenceAdapter;
import model.FrequenceItem;

public class FrequencyFragmentTest extends StationTestBase {
    @Test
    public void frequencyButtonListsTheFrequencyFeed() {
        MainActivity main = launch();
        main.findViewById(R.id.freq_imagebutton).performClick();
        waitFor(() -> overlay(main) instanceof FrequencyFragment);
        RecyclerView list = overlay(main).getView().findViewById(R.id.frequence_list_recycler_view);
        // Four items are expected from the test server's feed; the child count check also waits
        // until at least two rows are laid out, because the assertions read the second row, at
        // index 1.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4 && list.getChildCount() > 1);
        assertEquals("City Centre", ((TextView) list.getChildAt(1).findViewById(R.id.frequence_desc_textview)).getText().toString());
        assertEquals("FM 101.3", ((TextView) list.getChildAt(1).findViewById(R.id.frequence_freq_textview)).getText().toString());
        assertEquals(main.getString(R.string.frequencies), ((TextView) main.findViewById(R.id.main_textview_title)).getText().toString());
    }

    // The user opens the frequencies and leaves the app at once, while their feed fails to load: the late
    // failure is only logged.
    @Test
    public void feedFailingAfterTheAppIsLeftIsIgnored() {
        // The frequency feed's url is pointed at a missing feed file on the test server, so its
        // load fails.
        MainActivity main = launch(() -> RadioTelveniaApplication.getAppState().getFrequency().url = server.getBaseUrl() + "/feeds/missing.json");
        main.findViewById(R.id.freq_imagebutton).performClick();
        // Runs the pending transaction at once, so overlay returns the frequency fragment before
        // the activity is torn down.
        main.getSupportFragmentManager().executePendingTransactions();
        Fragment frequencies = overlay(main);
        // Pausing, stopping and destroying the activity happens while the feed request may still
        // be out; after it the fragment must no longer be added.
        mainController.pause().stop().destroy();
        assertFalse(frequencies.isAdded());

        // Waits two seconds of wall-clock time by polling until the clock passes end, so the late
        // failure of the feed arrives while the test is still running.
        long end = System.currentTimeMillis() + 2000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void filteredFrequenciesReplaceTheRows() {
        MainActivity main = launch();
        main.findViewById(R.id.freq_imagebutton).performClick();
        waitFor(() -> overlay(main) instanceof FrequencyFragment);
        RecyclerView list = overlay(main).getView().findViewById(R.id.frequence_list_recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        // Reads the fragment's private frequencies list by reflection; subList(1, 2) keeps only
        // the second item, City Centre, copied into a new list before it goes to the adapter.
        ArrayList<FrequenceItem> shown = ReflectionHelpers.getField(overlay(main), "frequencies");
        ((FrequenceAdapter) list.getAdapter()).updateList(new ArrayList<>(shown.subList(1, 2)));
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // After the update the only row, at index 0, holds the item that was second in the feed.
        assertEquals("City Centre", ((TextView) row(list, 0).findViewById(R.id.frequence_desc_textview)).getText().toString());
    }
}
