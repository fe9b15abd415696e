/*
 * Robolectric tests of the favourites list under the favourites tab. The list reflects stored
 * favourites, reloads when MainActivity.refreshFavorites is called, and opens song details on a
 * tap. It also supports swipe to delete with undo. Favourites are stored through the app context
 * rather than put into the list directly, so the list has to read them from storage.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.StationTestBase;

import org.junit.Test;

import model.FavoritePodcast;

public class FavoritesFragmentTest extends StationTestBase {
    /**
     * Stores a favourite through the app context, without involving any screen.
     */
    private static void favour(String artist, String title) {
        FavoritePodcast.Builder.of(artist, title).build().addToFavorites(RadioTelveniaApplication.getAppContext());
    }

    private FavoritesFragment openFavourites(MainActivity main) {
        tapTab(main, MainActivity.favoritesTab);
        waitFor(() -> main.getTabFragment(MainActivity.favoritesTab).getView() != null);
        ((TabLayout) main.getTabFragment(MainActivity.favoritesTab).getView().findViewById(R.id.user_tab_layout)).getTabAt(1).select();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.user_fragment_anchor_point) instanceof FavoritesFragment);
        return (FavoritesFragment) main.getSupportFragmentManager().findFragmentById(R.id.user_fragment_anchor_point);
    }

    private static String title(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.favorite_title_textview)).getText().toString();
    }

    @Test
    public void favouritesListRefreshesAndOpensSongDetails() {
        favour("Mira Solvej", "Paper Moon Parade");
        MainActivity main = launch();
        FavoritesFragment favourites = openFavourites(main);
        RecyclerView list = favourites.getView().findViewById(R.id.favorite_list_recycler_view);
        waitFor(() -> list.getChildCount() == 1);
        // While entries are present, the empty-list message card is hidden.
        assertEquals(View.GONE, favourites.getView().findViewById(R.id.favorite_msg_card_view).getVisibility());

        favour("Elio Brandt", "Slow Summer");
        // After a favourite is added, refreshFavorites reloads the list, and the new entry appears
        // first, so the newest is on top.
        main.refreshFavorites();
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("Slow Summer", title(list, 0));

        // Row 1 is the older favourite, and tapping it opens song details as an overlay.
        list.getChildAt(1).performClick();
        waitFor(() -> overlay(main) instanceof SongDetailsFragment);
    }

    @Test
    public void swipeDeletesAFavouriteAndUndoPutsItBack() {
        favour("Mira Solvej", "Paper Moon Parade");
        favour("Elio Brandt", "Slow Summer");
        MainActivity main = launch();
        FavoritesFragment favourites = openFavourites(main);
        RecyclerView list = favourites.getView().findViewById(R.id.favorite_list_recycler_view);
        waitFor(() -> list.getChildCount() == 2);

        // The swipe callback is called directly in place of a touch gesture. Position 1 is the
        // older entry, since the newest is listed first.
        favourites.swipeCallback.onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        waitFor(() -> list.getChildCount() == 1);
        // The deletion reaches stored favourites, not just the adapter.
        assertEquals(1, RadioTelveniaApplication.getFavorites().size());
        assertEquals("Slow Summer", title(list, 0));

        // The snackbar sits in the window's decor view, and its action is the undo.
        main.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        waitFor(() -> list.getChildCount() == 2);
        // Undo puts the entry back at its old position, 1.
        assertEquals("Paper Moon Parade", title(list, 1));

        favourites.swipeCallback.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        waitFor(() -> list.getChildCount() == 1);
        favourites.swipeCallback.onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        // Once both entries are gone, the empty-list message card is shown again.
        waitFor(() -> favourites.getView().findViewById(R.id.favorite_msg_card_view).getVisibility() == View.VISIBLE);
    }
}
