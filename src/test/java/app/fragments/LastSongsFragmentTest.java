/*
 * Tests the last-songs screen. Opened from the menu tab's card, it lists the songs of the
 * last-songs feed and sets the title bar. Opened from a dashboard item of type Menu, it still
 * opens when the app state has no last-songs section. openLastSongs is static and package-visible
 * so other tests can reach the same list.
 */
package app.fragments;

import static app.fragments.PlanningListFragmentTest.menuScreen;
import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.StationTestBase;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class LastSongsFragmentTest extends StationTestBase {
    // The menu tab's last-songs card: the screen's list.
    static RecyclerView openLastSongs(MainActivity main) {
        tapTab(main, MainActivity.menuTab);
        waitFor(() -> menuScreen(main) instanceof MenuFragment);
        menuScreen(main).getView().findViewById(R.id.menu_last_songs_card_view).performClick();
        waitFor(() -> menuScreen(main) instanceof LastSongsFragment);
        return menuScreen(main).getView().findViewById(R.id.last_song_list_recycler_view);
    }

    @Test
    public void lastSongsCardListsTheFeedsSongs() {
        MainActivity main = launch();
        RecyclerView list = openLastSongs(main);
        // The feed gives five songs; waiting for a child view makes sure row 0 is laid out before
        // it is read.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5 && list.getChildCount() > 0);
        assertEquals("Lighthouse Keeper", ((TextView) list.getChildAt(0).findViewById(R.id.favorite_title_textview)).getText().toString());
        assertEquals("The Lanterns", ((TextView) list.getChildAt(0).findViewById(R.id.favorite_artist_textview)).getText().toString());
        assertEquals(main.getString(R.string.last_songs), ((TextView) main.findViewById(R.id.main_textview_title)).getText().toString());
    }

    // A dashboard item of type Menu opens the last songs; with no last-songs section the screen opens, empty.
    @Test
    public void menuItemOpensTheLastSongsWithoutALastSongsSection() {
        MainActivity main = launch(() -> {
            // Menu type 1 switches the menu tab to the dashboard.
            RadioTelveniaApplication.getAppState().getAppConfig().menuType = 1;
            // Item 5 is given the type Menu, which the test expects to open the last songs.
            RadioTelveniaApplication.getAppState().getMenuItem(5).type = "Menu";
            // Clears the private lastSongs field by reflection, so the screen opens with no
            // section to read.
            ReflectionHelpers.setField(RadioTelveniaApplication.getAppState(), "lastSongs", null);
        });
        tapTab(main, MainActivity.menuTab);
        // isResumed is waited on as well, so the click reaches a fully started dashboard.
        waitFor(() -> menuScreen(main) instanceof DashboardFragment && menuScreen(main).isResumed());
        ViewGroup grid = menuScreen(main).getView().findViewById(R.id.dashboard_buttons_layout);
        grid.getChildAt(5).findViewById(R.id.dashboard_button_image).performClick();
        waitFor(() -> menuScreen(main) instanceof LastSongsFragment && menuScreen(main).isResumed());
        assertEquals(main.getString(R.string.last_songs), ((TextView) main.findViewById(R.id.main_textview_title)).getText().toString());
    }
}
