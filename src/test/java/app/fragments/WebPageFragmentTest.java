package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.StationTestBase;

import org.junit.Test;

public class WebPageFragmentTest extends StationTestBase {
    @Test
    public void htmlMenuItemShowsItsPage() {
        MainActivity main = launch(() -> RadioTelveniaApplication.getAppState().getAppConfig().menuType = 1);
        tapTab(main, MainActivity.menuTab);
        waitFor(() -> tabScreen(main, MainActivity.menuTab, R.id.menu_wrapper_anchor) instanceof DashboardFragment);
        ViewGroup grid = tabScreen(main, MainActivity.menuTab, R.id.menu_wrapper_anchor).getView().findViewById(R.id.dashboard_buttons_layout);
        grid.getChildAt(5).findViewById(R.id.dashboard_button_image).performClick();
        waitFor(() -> tabScreen(main, MainActivity.menuTab, R.id.menu_wrapper_anchor) instanceof WebPageFragment);

        WebView page = tabScreen(main, MainActivity.menuTab, R.id.menu_wrapper_anchor).getView().findViewById(R.id.myWebView);
        assertEquals("http://127.0.0.1:8906/pages/website.html", shadowOf(page).getLastLoadedUrl());
        assertEquals("Website", ((TextView) main.findViewById(R.id.main_textview_title)).getText().toString());
    }
}
