/*
 * Checks the user tab, which keeps its own child fragment in user_fragment_anchor_point. On
 * phones, a two-tab layout switches that child between contacts and favourites, both by tapping a
 * tab and by calling UserFragment.selectTab. On TV, the same tab shows the settings directly and
 * the tab layout is hidden. Every check waits on the fragment found in the anchor, because the
 * swaps are committed asynchronously. leaveTvMode resets the static TV flag after every test,
 * including failed ones.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.StationTestBase;

import org.junit.After;
import org.junit.Test;

public class UserFragmentTest extends StationTestBase {
    @Test
    public void userTabSwitchesBetweenContactsAndFavourites() {
        MainActivity main = launch();
        tapTab(main, MainActivity.favoritesTab);
        // Contacts is the child shown first when the tab opens.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.user_fragment_anchor_point) instanceof ContactFragment);
        UserFragment user = (UserFragment) main.getTabFragment(MainActivity.favoritesTab);
        TabLayout tabs = user.getView().findViewById(R.id.user_tab_layout);
        assertEquals(2, tabs.getTabCount());
        // The tab label lives in a custom view, so its text is read from tab_view_textview and
        // compared with the second entry of the names array.
        assertEquals(main.getResources().getStringArray(R.array.user_fragment_tab_names)[1],
                ((TextView) tabs.getTabAt(1).getCustomView().findViewById(R.id.tab_view_textview)).getText().toString());

        tabs.getTabAt(1).select();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.user_fragment_anchor_point) instanceof FavoritesFragment);
        // Selecting in code must swap the child just as a tap does.
        user.selectTab(0);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.user_fragment_anchor_point) instanceof ContactFragment);
    }

    @Test
    public void tvUserTabShowsTheSettingsWithoutTabs() {
        MainActivity main = launch(() -> MainActivity.tvModeCache = true);
        // The tab is chosen in code here because on TV the tab layout is hidden.
        main.selectTab(MainActivity.favoritesTab);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.user_fragment_anchor_point) instanceof SettingsFragment);
        assertEquals(View.GONE, main.getTabFragment(MainActivity.favoritesTab).getView().findViewById(R.id.user_tab_layout).getVisibility());
    }

    @After
    public void leaveTvMode() {
        MainActivity.tvModeCache = null;
    }
}
