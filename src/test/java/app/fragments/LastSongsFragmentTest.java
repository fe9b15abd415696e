package app.fragments;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.StationTestBase;

import org.junit.Test;

public class LastSongsFragmentTest extends StationTestBase {
    @Test
    public void lastSongsCardListsTheFeedsSongs() {
        MainActivity main = launch();
        tapTab(main, MainActivity.menuTab);
        waitFor(() -> tabScreen(main, MainActivity.menuTab, R.id.menu_wrapper_anchor) instanceof MenuFragment);
        tabScreen(main, MainActivity.menuTab, R.id.menu_wrapper_anchor).getView().findViewById(R.id.menu_last_songs_card_view).performClick();
        waitFor(() -> tabScreen(main, MainActivity.menuTab, R.id.menu_wrapper_anchor) instanceof LastSongsFragment);
        RecyclerView list = tabScreen(main, MainActivity.menuTab, R.id.menu_wrapper_anchor).getView().findViewById(R.id.last_song_list_recycler_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5 && list.getChildCount() > 0);
        assertEquals("Lighthouse Keeper", ((TextView) list.getChildAt(0).findViewById(R.id.favorite_title_textview)).getText().toString());
        assertEquals("The Lanterns", ((TextView) list.getChildAt(0).findViewById(R.id.favorite_artist_textview)).getText().toString());
        assertEquals(main.getString(R.string.last_songs), ((TextView) main.findViewById(R.id.main_textview_title)).getText().toString());
    }
}
