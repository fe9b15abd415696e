/*
 * Robolectric tests of the chart screens inside ChartWrapperFragment. One checks that the category
 * list opens a chart's songs; the other checks that the opened chart survives a detach and attach
 * of the wrapper. Each test launches MainActivity through StationTestBase, shows the wrapper, and
 * polls with waitFor until the expected child fragment and rows exist.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.StationTestBase;

import org.junit.Test;

public class ChartListFragmentTest extends StationTestBase {
    /**
     * Returns the child fragment in the wrapper's anchor, or null while the overlay is not the
     * chart wrapper, so waitFor conditions stay false instead of throwing.
     */
    private static Fragment chartScreen(MainActivity main) {
        Fragment wrapper = overlay(main);
        return wrapper instanceof ChartWrapperFragment ? wrapper.getChildFragmentManager().findFragmentById(R.id.chart_wrapper_anchor) : null;
    }

    @Test
    public void chartCategoryOpensItsSongs() {
        MainActivity main = launch();
        main.showFragment(ChartWrapperFragment.newInstance());
        waitFor(() -> chartScreen(main) instanceof PodcastCategoryFragment);
        RecyclerView categories = chartScreen(main).getView().findViewById(R.id.podcast_category_list_recycler_view);
        // The test data holds two chart categories; the second one is "New entries".
        waitFor(() -> categories.getChildCount() == 2);
        assertEquals("New entries", ((TextView) categories.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());

        categories.getChildAt(0).performClick();
        waitFor(() -> chartScreen(main) instanceof ChartListFragment);
        View chart = chartScreen(main).getView();
        RecyclerView songs = chart.findViewById(R.id.podcast_list_recycler_view);
        // Waits for the adapter's three songs and for at least two bound rows, so getChildAt(1)
        // below is not null.
        waitFor(() -> songs.getAdapter() != null && songs.getAdapter().getItemCount() == 3 && songs.getChildCount() > 1);
        assertEquals("Top of the week", ((TextView) chart.findViewById(R.id.podcast_list_category_title_textview)).getText().toString());
        assertEquals("Harbour Lights", ((TextView) songs.getChildAt(1).findViewById(R.id.favorite_title_textview)).getText().toString());
    }

    // The pager rebuilds a tab's view by detaching and attaching it (as when an episode starts): the
    // chart wrapper keeps the chart opened in it, on the same back stack.
    @Test
    public void openedChartStaysWhenTheWrapperViewIsRebuilt() {
        MainActivity main = launch();
        main.showFragment(ChartWrapperFragment.newInstance());
        waitFor(() -> chartScreen(main) instanceof PodcastCategoryFragment);
        row(chartScreen(main).getView().findViewById(R.id.podcast_category_list_recycler_view), 0).performClick();
        waitFor(() -> chartScreen(main) instanceof ChartListFragment);
        Fragment chart = chartScreen(main);

        Fragment wrapper = overlay(main);
        // commitNow runs each transaction immediately, so the wrapper's view is torn down and
        // rebuilt before the checks.
        main.getSupportFragmentManager().beginTransaction().detach(wrapper).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(wrapper).commitNow();
        // Runs any work posted to the main looper during the rebuild before asserting.
        shadowOf(Looper.getMainLooper()).idle();
        // assertSame checks identity, so a new ChartListFragment instance fails even though it has
        // the same type.
        assertSame(chart, chartScreen(main));
        assertEquals(2, wrapper.getChildFragmentManager().getBackStackEntryCount());
    }
}
