/*
 * Robolectric tests of the contact screen under the favourites tab. Its rows show the station
 * address and open the mail form or the website. A social button opens its app when installed, a
 * link otherwise, or a toast for the one that needs its app. Started intents are read back in
 * order from the activity shadow, and expected links are built from server.getBaseUrl().
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.StationTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ContactFragmentTest extends StationTestBase {
    /**
     * Waits until the favourites tab shows ContactFragment in the user anchor, then returns its
     * view.
     */
    private View openContacts(MainActivity main) {
        tapTab(main, MainActivity.favoritesTab);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.user_fragment_anchor_point) instanceof ContactFragment);
        return main.getSupportFragmentManager().findFragmentById(R.id.user_fragment_anchor_point).getView();
    }

    @Test
    public void contactRowsWriteToTheShownAddressAndOpenTheWebsite() {
        MainActivity main = launch();
        View contact = openContacts(main);
        assertEquals("studio@telvenia.example", ((TextView) contact.findViewById(R.id.contact_mail_text_view)).getText().toString());

        contact.findViewById(R.id.contact_mail_layout).performClick();
        // The mail form opens as an overlay addressed to the same address the row shows.
        waitFor(() -> overlay(main) instanceof EmailHelper);
        assertEquals("studio@telvenia.example", ((TextView) overlay(main).getView().findViewById(R.id.email_to_textview)).getText().toString());

        contact.findViewById(R.id.contact_site_layout).performClick();
        // getNextStartedActivity removes the intent it returns, so each click is checked against
        // its own intent.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.getBaseUrl() + "/pages/website.html", browser.getDataString());
    }

    @Test
    public void socialButtonsUseTheirAppWhenInstalledElseTheBrowser() {
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        // The package is installed in the shadow package manager before launch, so the contact
        // screen sees the app as present.
        shadowOf(RadioTelveniaApplication.getAppContext().getPackageManager()).installPackage(instagram);
        MainActivity main = launch();
        View contact = openContacts(main);

        contact.findViewById(R.id.contact_instagram_image_button).performClick();
        Intent app = shadowOf(main).getNextStartedActivity();
        // For an installed app, the intent targets its package and carries the page link as data.
        assertEquals("com.instagram.android", app.getPackage());
        assertEquals(server.getBaseUrl() + "/pages/social.html#instagram", app.getDataString());

        contact.findViewById(R.id.contact_facebook_image_button).performClick();
        // This app is not installed, so only the link is checked.
        assertEquals(server.getBaseUrl() + "/pages/social.html#facebook", shadowOf(main).getNextStartedActivity().getDataString());

        ImageView telegram = contact.findViewById(R.id.contact_telegram_image_button);
        // Checks which drawable resource the button was given.
        assertEquals(R.drawable.ic_contact_telegram, shadowOf(telegram.getDrawable()).getCreatedFromResId());
        telegram.performClick();
        // Without the app installed, this button shows a toast instead of starting an intent.
        assertEquals("Telegram is not Installed.", ShadowToast.getTextOfLatestToast());
    }
}
