/*
 * Tests the media wrapper, which puts a media screen into its child anchor. The default media
 * screen sends a WhatsApp tap to the store page when the app is missing. Media type 4 gives a
 * dashboard of five social buttons that keep working after its view is rebuilt. Rebuilding the
 * wrapper's own view leaves it one child screen and one back stack entry. openMedia shows the
 * wrapper through showFragment and returns the child screen once both are in place.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.StationTestBase;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MediaWrapperFragmentTest extends StationTestBase {
    // Shows the media tab's wrapper over the tabs (the media tab is not in the fixed variant) and
    // returns the screen it picks.
    private static Fragment openMedia(MainActivity main) {
        // The wrapper is shown directly, so overlay returns it while the tabs stay below.
        main.showFragment(MediaWrapperFragment.newInstance());
        waitFor(() -> overlay(main) instanceof MediaWrapperFragment
                && overlay(main).getChildFragmentManager().findFragmentById(R.id.media_wrapper_anchor) != null);
        return overlay(main).getChildFragmentManager().findFragmentById(R.id.media_wrapper_anchor);
    }

    /**
     * Text of the button at the given index of the flexbox.
     */
    private static String label(ViewGroup buttons, int index) {
        return ((TextView) buttons.getChildAt(index).findViewById(R.id.button_textview)).getText().toString();
    }

    @Test
    public void mediaMenuOpensWhatsappStorePage() {
        MainActivity main = launch();
        Fragment media = openMedia(main);
        assertEquals(MediaFragment.class, media.getClass());

        media.getView().findViewById(R.id.media_whatsapp_card_view).performClick();
        // No WhatsApp package is installed in the shadow package manager yet, so a toast shows and
        // the store page is started.
        assertEquals(main.getString(R.string.contact_whatsapp_not_installed_msg), ShadowToast.getTextOfLatestToast());
        assertEquals("market://details?id=com.whatsapp", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void mediaDashboardButtonsOpenTheSocialsAgainAfterItsViewIsRebuilt() {
        // Media type 4 makes the wrapper pick DashboardFragment3 in place of MediaFragment.
        MainActivity main = launch(() -> RadioTelveniaApplication.getAppState().getAppConfig().mediaType = 4);
        Fragment dashboard = openMedia(main);
        assertEquals(DashboardFragment3.class, dashboard.getClass());
        ViewGroup buttons = dashboard.getView().findViewById(R.id.dashboard_kisskiss_flexbox_layout);
        assertEquals(5, buttons.getChildCount());
        assertEquals("WHATSAPP", label(buttons, 0));
        assertEquals("INSTAGRAM", label(buttons, 2));
        assertEquals("SELFIE", label(buttons, 4));

        FragmentManager fragments = overlay(main).getChildFragmentManager();
        // Detaching and attaching, each committed at once, destroy and recreate the dashboard's
        // view; the buttons are looked up again because the old views are gone.
        fragments.beginTransaction().detach(dashboard).commitNow();
        fragments.beginTransaction().attach(dashboard).commitNow();
        buttons = dashboard.getView().findViewById(R.id.dashboard_kisskiss_flexbox_layout);
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // With a WhatsApp package now installed in the shadow package manager, the first button
        // opens the send link instead of the store.
        shadowOf(main.getPackageManager()).installPackage(whatsapp);
        buttons.getChildAt(0).findViewById(R.id.dashboard_kisskiss_button_layout).performClick();
        assertEquals("https://api.whatsapp.com/send?phone=+15550100906", shadowOf(main).getNextStartedActivity().getDataString());
        // Button 3 opens the social page at its youtube fragment.
        buttons.getChildAt(3).findViewById(R.id.dashboard_kisskiss_button_layout).performClick();
        assertEquals(server.getBaseUrl() + "/pages/social.html#youtube", shadowOf(main).getNextStartedActivity().getDataString());

        // The last button, SELFIE, replaces the dashboard in the wrapper's anchor with
        // SelfieFragment.
        buttons.getChildAt(4).findViewById(R.id.dashboard_kisskiss_button_layout).performClick();
        waitFor(() -> fragments.findFragmentById(R.id.media_wrapper_anchor) instanceof SelfieFragment);
    }

    // The pager rebuilds a tab's view by detaching and attaching it (as when an episode starts): the
    // media wrapper keeps its one screen and back stack entry.
    @Test
    public void mediaScreenIsNotStackedAgainWhenTheWrapperViewIsRebuilt() {
        MainActivity main = launch();
        Fragment media = openMedia(main);
        Fragment wrapper = overlay(main);
        // Detaching and attaching the wrapper in the activity's manager rebuilds the wrapper's
        // view.
        main.getSupportFragmentManager().beginTransaction().detach(wrapper).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(wrapper).commitNow();
        // Idling the main looper runs any work posted during the reattach before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // Only the first media screen may remain, with one back stack entry; a second add on
        // reattach would make either check fail.
        assertEquals(Collections.singletonList(media), wrapper.getChildFragmentManager().getFragments());
        assertEquals(1, wrapper.getChildFragmentManager().getBackStackEntryCount());
    }
}
