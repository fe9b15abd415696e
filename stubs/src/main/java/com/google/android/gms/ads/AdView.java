// Stand-in for Google Mobile Ads' banner view: every load fails (no fill), so the caller's failure path runs.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import ads.AdEventListener;
import ads.AdLoadError;
import ads.AdLoadRequest;

public class AdView extends FrameLayout {
    private AdEventListener listener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdEventListener listener) {
        this.listener = listener;
    }

    /**
     * No ad size or ad unit ID is checked, unlike the real AdView, which throws when they are not
     * set.
     */
    public void loadAd(AdLoadRequest request) {
        Log.d("AdView", "loadAd: no ads here, the load fails");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdFailedToLoad(new AdLoadError(3, "No fill."));
        });
    }
}
