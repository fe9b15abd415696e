// Stand-in for ExoPlayer's IMA ads loader: it adds no ads (every ad tag gives an empty ad schedule).
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.util.Log;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdPlaybackState;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.ui.AdViewProvider;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.IOException;

public class ImaAdsLoader implements AdsLoader {
    private static final String TAG = "ImaAdsLoader";

    public static class Builder {
        public Builder(Context context) {
        }

        public ImaAdsLoader build() {
            return new ImaAdsLoader();
        }
    }

    @Override
    public void setPlayer(Player player) {
        Log.d(TAG, "setPlayer " + player);
    }

    @Override
    public void release() {
        Log.d(TAG, "release");
    }

    @Override
    public void setSupportedContentTypes(int... contentTypes) {
    }

    @Override
    public void start(AdsMediaSource adsMediaSource, DataSpec adTagDataSpec, Object adsId,
                      AdViewProvider adViewProvider, EventListener eventListener) {
        Log.d(TAG, "start " + adTagDataSpec.uri + ": no ads");
        // Sends at once an ad state with no ad groups, so only content plays, where the IMA loader
        // would first request the ad tag.
        eventListener.onAdPlaybackState(new AdPlaybackState(adsId));
    }

    /**
     * This method and the two below do nothing in this stub.
     */
    @Override
    public void stop(AdsMediaSource adsMediaSource, EventListener eventListener) {
    }

    @Override
    public void handlePrepareComplete(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup) {
    }

    @Override
    public void handlePrepareError(AdsMediaSource adsMediaSource, int adGroupIndex, int adIndexInAdGroup,
                                   IOException exception) {
    }
}
