/*
 * Tests the photo screen opened from the media overlay. A camera result is shown with the app's
 * stamp drawn in, saved to the pictures folder and shared through a chooser. A taken photo also
 * survives the fragment's view being rebuilt. mediaScreen finds the fragment inside the overlay's
 * child manager, and Robolectric records the camera request and feeds a result bitmap back in
 * place of a real camera.
 */
package app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.StationTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SelfieFragmentTest extends StationTestBase {
    private static Fragment mediaScreen(MainActivity main) {
        // overlay is the base class's helper for the fragment shown over the tabs, and the media
        // screens sit in its media_wrapper_anchor container.
        return overlay(main).getChildFragmentManager().findFragmentById(R.id.media_wrapper_anchor);
    }

    @Test
    public void takenPhotoIsStampedSavedAndShared() {
        MainActivity main = launch();
        main.showFragment(MediaWrapperFragment.newInstance());
        waitFor(() -> overlay(main) instanceof MediaWrapperFragment && mediaScreen(main) instanceof MediaFragment);
        mediaScreen(main).getView().findViewById(R.id.media_photo_card_view).performClick();
        // The wait runs until the photo fragment is resumed, not just present, before its buttons
        // are tapped.
        waitFor(() -> mediaScreen(main) instanceof SelfieFragment && mediaScreen(main).isResumed());
        View selfie = mediaScreen(main).getView();

        selfie.findViewById(R.id.photo_take_imagebutton).performClick();
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A plain white 200×100 bitmap means any pixel that is not white must come from the stamp.
        Bitmap taken = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        taken.eraseColor(Color.WHITE);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", taken));
        Bitmap shown = ((BitmapDrawable) ((ImageView) selfie.findViewById(R.id.photo_image_view)).getDrawable()).getBitmap();
        // The width stays 200, so the stamp is drawn into the photo without changing its size.
        assertEquals(200, shown.getWidth());
        // Pixel (100, 99) of the photo must equal pixel (48, 48) of the stamp, while the corner
        // (1, 1) stays white. This pins where the stamp lands on the image.
        assertEquals(RadioTelveniaApplication.getAppState().getPhotoStamp().getPixel(48, 48), shown.getPixel(100, 99));
        assertEquals(Color.WHITE, shown.getPixel(1, 1));

        selfie.findViewById(R.id.photo_save_imagebutton).performClick();
        // One save leaves exactly one file in the app-specific external pictures directory.
        assertEquals(1, main.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list().length);

        selfie.findViewById(R.id.photo_share_imagebutton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Position 1 of the share dialog's list was chosen. The chooser wraps a send intent that
        // carries the share text and the image stream.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("#RadioTelvenia", share.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(share.hasExtra(Intent.EXTRA_STREAM));
    }

    // The selfie screen's view rebuilt (left and shown again) with a photo taken: the photo is shown again.
    @Test
    public void takenPhotoIsShownAgainWhenTheScreenIsRebuilt() {
        MainActivity main = launch();
        main.showFragment(MediaWrapperFragment.newInstance());
        waitFor(() -> overlay(main) instanceof MediaWrapperFragment && mediaScreen(main) instanceof MediaFragment);
        mediaScreen(main).getView().findViewById(R.id.media_photo_card_view).performClick();
        waitFor(() -> mediaScreen(main) instanceof SelfieFragment && mediaScreen(main).isResumed());
        Fragment selfie = mediaScreen(main);
        selfie.getView().findViewById(R.id.photo_take_imagebutton).performClick();
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        Bitmap photo = ((BitmapDrawable) ((ImageView) selfie.getView().findViewById(R.id.photo_image_view)).getDrawable()).getBitmap();

        FragmentManager fragments = overlay(main).getChildFragmentManager();
        // Detaching and then attaching with commitNow tears down and recreates the view
        // synchronously on the same fragment instance. Only state kept by the fragment can
        // therefore put the photo back.
        fragments.beginTransaction().detach(selfie).commitNow();
        fragments.beginTransaction().attach(selfie).commitNow();
        waitFor(selfie::isResumed);
        Drawable shown = ((ImageView) selfie.getView().findViewById(R.id.photo_image_view)).getDrawable();
        // Identity (==) rather than equality proves the very same Bitmap object is shown again,
        // not a reloaded copy.
        assertTrue(shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap() == photo);
        // The placeholder icon must stay hidden when a photo is restored into the rebuilt view.
        assertEquals(View.GONE, selfie.getView().findViewById(R.id.photo_icon_image_view).getVisibility());
    }
}
