/*
 * Stateless helpers that screens call independently: lenient JSON parsing, a connectivity check,
 * dp to pixel conversion, error display, a Picasso transformation that bounds cover size, and a
 * GIF test on URL paths. None of them calls another, and each takes everything it needs as
 * arguments.
 */
package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;
import com.squareup.picasso.Transformation;

import org.json.JSONException;
import org.json.JSONObject;

// General helpers: JSON from text, connectivity, dp to px, error messages, cover transformation, GIF check.
public class Utils {
    private static final String TAG = "Utils";
    /**
     * Upper bound in pixels for the longer side of a cover; it is also part of the
     * transformation's cache key.
     */
    private static final int MAX_COVER_SIZE = 1024;

    /**
     * Never throws for bad input. A parse error, or a NullPointerException such as one from null
     * text, is logged and becomes null, so callers must check the result.
     */
    public static JSONObject toJson(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException | NullPointerException e) {
            Log.e(TAG, "toJson " + e);
            return null;
        }
    }

    /**
     * False when the connectivity service is missing, when there is no active network, or when
     * that network is not connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Rounded to the nearest whole pixel; for example, 16 dp at density 2 gives 32.
     */
    public static int dpToPx(Context context, int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * A snackbar on the view is preferred and the toast is the fallback. With neither a view nor a
     * context, nothing is shown.
     */
    public static void showError(Context context, View view, String message) {
        if (view != null) {
            Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
        } else if (context != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    // Covers keep their shape and are scaled down to at most 1024 px on their longer side.
    public static Transformation getCoverTransformation() {
        return new Transformation() {
            @Override
            public Bitmap transform(Bitmap source) {
                // Example: 2048x1536 has a longer side of 2048, so the scale is 0.5 and the result
                // is 1024x768. An 800x600 image is returned as it is.
                int longer = Math.max(source.getWidth(), source.getHeight());
                if (longer <= MAX_COVER_SIZE) {
                    return source;
                }
                float scale = (float) MAX_COVER_SIZE / longer;
                Bitmap result = Bitmap.createScaledBitmap(source, Math.round(source.getWidth() * scale),
                        Math.round(source.getHeight() * scale), true);
                // Picasso expects the source to be recycled when a different bitmap is returned.
                // createScaledBitmap can hand back its argument, and that object must not be
                // recycled.
                if (result != source) {
                    source.recycle();
                }
                return result;
            }

            @Override
            public String key() {
                // Picasso caches results under this key. Including the size keeps bounded covers
                // apart from other versions of the same image.
                return "cover" + MAX_COVER_SIZE;
            }
        };
    }

    public static boolean isGifUrl(String url) {
        if (url == null) {
            return false;
        }
        // The query is cut off before the check, so "a.GIF?x=1" becomes "a.gif" and matches; the
        // comparison ignores case.
        String path = url.split("\\?")[0].toLowerCase();
        return path.endsWith(".gif");
    }
}
