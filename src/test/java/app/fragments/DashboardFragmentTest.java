/*
 * Robolectric tests of DashboardFragment for menu types 1 and 5. They cover the banner link, grid
 * buttons that each open the screen for their item type, the layout that puts channels in their
 * own row, and the web page screen's settings. openDashboard sets the menu type before launch and
 * opens the menu tab. tapItem and back move between the dashboard and the screens it opens, so
 * each tap starts from the dashboard.
 */
package app.fragments;

import static app.fragments.PlanningListFragmentTest.menuScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.StationTestBase;
import com.telvenia.radioxdevel.fragments.PlayFragment;

import org.junit.Test;

public class DashboardFragmentTest extends StationTestBase {
    private MainActivity openDashboard(int menuType) {
        MainActivity main = launch(() -> RadioTelveniaApplication.getAppState().getAppConfig().menuType = menuType);
        tapTab(main, MainActivity.menuTab);
        waitFor(() -> menuScreen(main) instanceof DashboardFragment);
        return main;
    }

    // Taps the grid button of the first menu group's item at that index, on the dashboard now shown.
    private static void tapItem(MainActivity main, int index) {
        // After back, the dashboard is restored. Waiting until it is resumed makes sure the grid
        // searched below belongs to the view now shown.
        waitFor(() -> menuScreen(main) instanceof DashboardFragment && menuScreen(main).isResumed());
        ViewGroup grid = menuScreen(main).getView().findViewById(R.id.dashboard_buttons_layout);
        grid.getChildAt(index).findViewById(R.id.dashboard_button_image).performClick();
    }

    private static void back(MainActivity main) {
        main.findViewById(R.id.back_imagebutton).performClick();
    }

    @Test
    public void bannerOpensItsLinkAndEachItemTypeItsScreen() {
        MainActivity main = openDashboard(1);
        menuScreen(main).getView().findViewById(R.id.dashboard_top_layout).performClick();
        // The banner starts a view intent on the website link.
        assertEquals(server.getBaseUrl() + "/pages/website.html", shadowOf(main).getNextStartedActivity().getDataString());

        ViewGroup grid = menuScreen(main).getView().findViewById(R.id.dashboard_buttons_layout);
        // Type 1 puts all six items in one grid, the channel included.
        assertEquals(6, grid.getChildCount());
        assertEquals("Podcasts", ((TextView) grid.getChildAt(2).findViewById(R.id.dashboard_textview)).getText().toString());
        tapItem(main, 1);
        waitFor(() -> menuScreen(main) instanceof NewsCategoryFragment);
        // Each opened screen is left with the back button so the next tap finds the dashboard
        // again.
        back(main);
        tapItem(main, 4);
        waitFor(() -> menuScreen(main) instanceof PlanningListFragment);
        back(main);
        // An Html item opens the web page screen (M17) on its url.
        tapItem(main, 5);
        waitFor(() -> menuScreen(main) instanceof WebPageFragment);
        WebView page = menuScreen(main).getView().findViewById(R.id.myWebView);
        assertEquals(server.getBaseUrl() + "/pages/website.html", shadowOf(page).getLastLoadedUrl());
        assertEquals("Website", ((TextView) main.findViewById(R.id.main_textview_title)).getText().toString());
        back(main);
        // The podcast item switches to the podcast tab instead of opening a screen in the menu
        // tab, so the test goes back to the menu tab before the next tap.
        tapItem(main, 2);
        waitFor(() -> main.getCurrentTab() == MainActivity.podcastTab);
        tapTab(main, MainActivity.menuTab);
        // The channel item switches to the radio tab and starts that channel there.
        tapItem(main, 0);
        waitFor(() -> main.getCurrentTab() == MainActivity.radioTab);
        PlayFragment player = (PlayFragment) main.getTabFragment(MainActivity.radioTab);
        assertEquals("Radio One", player.getCurrentChannel().name);
    }

    @Test
    public void layoutFiveSplitsChannelsFromViews() {
        MainActivity main = openDashboard(5);
        View dashboard = menuScreen(main).getView();
        // Type 5 moves the one channel item into its own layout, leaves five buttons in the grid,
        // and shows the separator between them.
        assertEquals(1, ((ViewGroup) dashboard.findViewById(R.id.dashboard_channels_layout)).getChildCount());
        assertEquals(5, ((ViewGroup) dashboard.findViewById(R.id.dashboard_buttons_layout)).getChildCount());
        assertTrue(dashboard.findViewById(R.id.dashboard_separator).getVisibility() == View.VISIBLE);
    }

    // The web page screen runs its page's JavaScript but gives the page no access to the device's files.
    @Test
    public void htmlItemOpensItsPageWithoutFileAccess() {
        MainActivity main = openDashboard(1);
        tapItem(main, 5);
        waitFor(() -> menuScreen(main) instanceof WebPageFragment);
        WebView page = menuScreen(main).getView().findViewById(R.id.myWebView);
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertFalse(page.getSettings().getAllowFileAccess());
    }
}
