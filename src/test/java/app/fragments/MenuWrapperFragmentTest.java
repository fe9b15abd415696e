package app.fragments;

import static org.junit.Assert.assertTrue;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.StationTestBase;

import org.junit.Test;

public class MenuWrapperFragmentTest extends StationTestBase {
    @Test
    public void menuTabShowsTheSectionMenuForMenuTypeZero() {
        MainActivity main = launch();
        tapTab(main, MainActivity.menuTab);
        waitFor(() -> tabScreen(main, MainActivity.menuTab, R.id.menu_wrapper_anchor) != null);
        assertTrue(tabScreen(main, MainActivity.menuTab, R.id.menu_wrapper_anchor) instanceof MenuFragment);
    }
}
