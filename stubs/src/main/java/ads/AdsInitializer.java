// Stand-in for Google Mobile Ads' MobileAds: initialisation completes at once, no SDK behind it.
package ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import adsetup.InitCompleteListener;
import adsetup.InitStatus;

public class AdsInitializer {

    /**
     * The context is not used here.
     */
    public static void initialize(Context context, InitCompleteListener listener) {
        Log.d("AdsInitializer", "initialize");
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitComplete(new InitStatus()));
    }
}
