/*
 * Static helpers used across screens. Downloads run on the calling thread and return null on any
 * failure. Colour helpers work on packed ARGB ints. Bitmap helpers return either a new bitmap or
 * the one passed in, and the Picasso transformation recycles what it replaces. The menu background
 * reads the current colours from static MainActivity fields at call time, so those fields must be
 * set before it is built.
 */
package utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.widget.ProgressBar;

import com.squareup.picasso.Transformation;
import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;

// Static helpers: downloads, colours, bitmaps, installed-app checks, image sharing and list image transformation.
public class PackageUtils {
    private static final String TAG = "PackageUtils";
    /**
     * Position matches the Calendar weekday minus Calendar.SUNDAY, so index 0 is Sunday.
     */
    private static final String[] DAY_KEYS = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};

    /**
     * Blocks until the whole body is read, or until a 10-second connect or read timeout passes.
     * Any status other than 200, or any IOException, gives null, and the connection is
     * disconnected in the finally block on every path.
     */
    public static byte[] downloadBytes(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop; with a non-empty
            // buffer it does not return 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            Log.e(TAG, "downloadBytes " + url + " " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Converts the given dp count to pixels for the current display, without rounding.
     */
    public static float computeBannerHeight(Context context, int smallestScreenWidthDp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, smallestScreenWidthDp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Multiplies each colour channel, caps it at 255 and keeps alpha unchanged. Red 200 becomes
     * 255 with factor 1.5 and 100 with factor 0.5.
     */
    public static int scaleColor(int color, float factor) {
        return Color.argb(Color.alpha(color), Math.min(255, Math.round(Color.red(color) * factor)),
                Math.min(255, Math.round(Color.green(color) * factor)), Math.min(255, Math.round(Color.blue(color) * factor)));
    }

    /**
     * Only alpha is scaled and rounded; 255 with factor 0.5 gives 128.
     */
    public static int adjustAlpha(int color, float factor) {
        return Color.argb(Math.round(Color.alpha(color) * factor), Color.red(color), Color.green(color), Color.blue(color));
    }

    // Crops the centre of a portrait image to a 16:9 landscape frame, for large screens.
    public static Bitmap cropBitmap(Bitmap bitmap) {
        // This is the height a 16:9 frame of the same width would have. For 1080x1920 it is 607,
        // so 656 rows are cut from the top and the same from the bottom. Any image at least as
        // wide as 16:9, such as 1920x1080, comes back unchanged.
        int height = bitmap.getWidth() * 9 / 16;
        if (height >= bitmap.getHeight()) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, (bitmap.getHeight() - height) / 2, bitmap.getWidth(), height);
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        // Ignores aspect ratio; filtering is on for smoother scaling.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static void tintProgressBar(ProgressBar progressBar, int progressColor, int backgroundColor) {
        progressBar.setProgressTintList(ColorStateList.valueOf(progressColor));
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(backgroundColor));
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which is
     * reported as false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static int getPlaceholder() {
        return R.drawable.grey_background;
    }

    /**
     * StateListDrawable uses the first state set that matches. The empty set matches everything,
     * so it has to be added last or the pressed and focused colours would never show.
     */
    public static Drawable getMenuItemBackground() {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(MainActivity.menuPressedColor));
        background.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(MainActivity.menuPressedColor));
        background.addState(new int[]{}, new ColorDrawable(MainActivity.menuBackgroundColor));
        return background;
    }

    // Day name in the device language for a planning day key ("mon".."sun").
    public static String getDayName(Context context, String dayKey) {
        // Looks up the key's position in DAY_KEYS, so "wed" is 3. Unknown keys are returned as
        // given.
        int day = Arrays.asList(DAY_KEYS).indexOf(dayKey);
        if (day < 0) {
            return dayKey;
        }
        // getWeekdays is indexed by the Calendar constants with SUNDAY at 1, so "wed" reads index
        // 4. The first letter is then upper-cased for locales whose day names are lower case.
        String name = new DateFormatSymbols(context.getResources().getConfiguration().locale).getWeekdays()[Calendar.SUNDAY + day];
        return name.substring(0, 1).toUpperCase() + name.substring(1);
    }

    public static String toPlainText(String html) {
        // Null becomes "" before conversion, and the trim removes whitespace left at the ends by
        // block tags.
        return Html.fromHtml(html == null ? "" : html).toString().trim();
    }

    public static void shareImage(Context context, Bitmap bitmap, String text) {
        // Stores the bitmap in the shared image store and gets back a content URI string, or null
        // if storing failed, in which case nothing is shared.
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "selfie", text);
        if (path == null) {
            Log.e(TAG, "shareImage: the image could not be stored");
            return;
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/jpeg");
        share.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
        share.putExtra(Intent.EXTRA_TEXT, text);
        // Lets the receiving app read the image URI.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(share, context.getString(R.string.share_msg));
        // Required because the given context may not be an activity.
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    // List thumbnails: the centred square of the image, at most 512 px wide.
    public static Transformation getTransformation() {
        return new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                // Example: 800x600 gives a square of size 600 cropped from x 100, which is then
                // scaled to 512x512. A 300x400 image gives a 300x300 square and is not enlarged.
                int size = Math.min(source.getWidth(), source.getHeight());
                int target = Math.min(size, 512);
                Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
                Bitmap result = Bitmap.createScaledBitmap(square, target, target, true);
                // createBitmap and createScaledBitmap can both return their argument, so each
                // bitmap is recycled only when it is neither the result nor still in use. Picasso
                // expects the source recycled once a new bitmap is returned.
                if (square != source && square != result) {
                    square.recycle();
                }
                if (result != source) {
                    source.recycle();
                }
                return result;
            }

            @Override
            public String key() {
                // Picasso caches results under this key, so it has to change if the crop or the
                // size changes; otherwise old cached images would be reused.
                return "square512";
            }
        };
    }
}
