/*
 * Gets a photo for one fragment in two steps. pickPhoto starts the camera or a gallery chooser
 * through the fragment, and the fragment then passes its onActivityResult arguments to
 * getPhotoResult, which turns them into a bitmap or null; the request codes link the two calls.
 * Static helpers save a bitmap as a JPEG for the media scanner to index, open a saved file in a
 * viewer, and stamp one bitmap onto another.
 */
package utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

// Takes a photo with the camera or picks one from the gallery for a fragment; saves, shows and stamps photos.
public class PhotoPicker {
    private static final String TAG = "PhotoPicker";
    /**
     * Request codes that come back to the fragment. A camera picked inside the chooser still
     * reports REQUEST_PICK_PHOTO.
     */
    public static final int REQUEST_TAKE_PHOTO = 1001;
    public static final int REQUEST_PICK_PHOTO = 1002;

    private final Fragment fragment;

    public PhotoPicker(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Holds the outcome of a pick. The bitmap is null when the user cancelled or nothing could be
     * decoded, so callers must check it.
     */
    public static class PhotoResult {
        private final Bitmap bitmap;

        PhotoResult(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }

    // Offers the gallery and the camera in one chooser; a device with no gallery opens the camera directly.
    public void pickPhoto() {
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Intent gallery = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // resolveActivity returns null when no installed app handles the gallery intent.
        if (gallery.resolveActivity(fragment.requireContext().getPackageManager()) == null) {
            fragment.startActivityForResult(camera, REQUEST_TAKE_PHOTO);
            return;
        }
        Intent chooser = Intent.createChooser(gallery, null);
        // Adds the camera as an extra entry beside the gallery apps in the chooser.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
        fragment.startActivityForResult(chooser, REQUEST_PICK_PHOTO);
    }

    public PhotoResult getPhotoResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return new PhotoResult(null);
        }
        // Without an output URI, the camera returns a small bitmap in the "data" extra. This is
        // checked before the request code because a camera chosen from the chooser arrives with
        // REQUEST_PICK_PHOTO.
        if (data.getExtras() != null && data.getExtras().get("data") instanceof Bitmap) {
            return new PhotoResult((Bitmap) data.getExtras().get("data"));
        }
        if (requestCode == REQUEST_PICK_PHOTO && data.getData() != null) {
            // A gallery pick returns a content URI. decodeStream gives null for data it cannot
            // decode, and try-with-resources closes the stream.
            try (InputStream in = fragment.requireContext().getContentResolver().openInputStream(data.getData())) {
                return new PhotoResult(BitmapFactory.decodeStream(in));
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }
        return new PhotoResult(null);
    }

    public static File saveToGallery(Bitmap bitmap, Context context) {
        // Uses the app's external pictures directory, or internal storage when external storage is
        // unavailable.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        // The timestamp in the name keeps repeated saves from overwriting each other.
        File file = new File(dir, "selfie_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a JPEG at quality 90; a write failure returns null instead of a file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, e.toString());
            return null;
        }
        // The scan makes the new file visible to media apps.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"}, null);
        return file;
    }

    public static void showInGallery(Context context, File file) {
        if (file == null) {
            return;
        }
        // The viewer opens from the scan callback, once a content URI for the file is known. If
        // the scan yields no URI, nothing opens.
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/jpeg"},
                (path, uri) -> {
                    if (uri != null) {
                        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "image/jpeg");
                        // NEW_TASK is needed because the context may not be an activity, and the
                        // read grant lets the viewer open the URI.
                        view.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        context.startActivity(view);
                    }
                });
    }

    // Draws the stamp centred at the bottom of a copy of the photo.
    public static Bitmap mergeBitmaps(Bitmap photo, Bitmap stamp) {
        // Draws onto a new ARGB_8888 bitmap the size of the photo, so neither input is changed.
        // Example: a 1000x800 photo and a 400x100 stamp put the stamp's top-left corner at
        // 300,700.
        Bitmap merged = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(merged);
        canvas.drawBitmap(photo, 0, 0, null);
        canvas.drawBitmap(stamp, (photo.getWidth() - stamp.getWidth()) / 2f, photo.getHeight() - stamp.getHeight(), null);
        return merged;
    }
}
