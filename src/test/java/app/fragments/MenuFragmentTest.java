package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.StationTestBase;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class MenuFragmentTest extends StationTestBase {
    @Test
    public void cardsShowTheConfiguredSectionsAndOpenThemInTheMenuTab() {
        MainActivity main = launch();
        tapTab(main, MainActivity.menuTab);
        waitFor(() -> tabScreen(main, MainActivity.menuTab, R.id.menu_wrapper_anchor) instanceof MenuFragment);
        View menu = tabScreen(main, MainActivity.menuTab, R.id.menu_wrapper_anchor).getView();
        assertEquals("Interviews", ((TextView) menu.findViewById(R.id.menu_jsonfeed1_textview)).getText().toString());
        assertEquals(View.GONE, menu.findViewById(R.id.menu_channels_card_view).getVisibility());

        menu.findViewById(R.id.menu_news_card_view).performClick();
        waitFor(() -> tabScreen(main, MainActivity.menuTab, R.id.menu_wrapper_anchor) instanceof NewsCategoryFragment);
        main.findViewById(R.id.back_imagebutton).performClick();
        waitFor(() -> tabScreen(main, MainActivity.menuTab, R.id.menu_wrapper_anchor) instanceof MenuFragment);
    }

    @Test
    public void tvChannelsCardOpensTheChannelPicker() {
        MainActivity main = launch(() -> MainActivity.tvModeCache = true);
        main.selectTab(MainActivity.menuTab);
        waitFor(() -> tabScreen(main, MainActivity.menuTab, R.id.menu_wrapper_anchor) instanceof MenuFragment);
        View card = tabScreen(main, MainActivity.menuTab, R.id.menu_wrapper_anchor).getView().findViewById(R.id.menu_channels_card_view);
        assertEquals(View.VISIBLE, card.getVisibility());
        card.performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @After
    public void leaveTvMode() {
        MainActivity.tvModeCache = null;
    }
}
