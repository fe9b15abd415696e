// Stand-in for Google Mobile Ads' AdListener.
package ads;

/**
 * Only the load callbacks; AdListener also has click, open, close and impression ones.
 */
public abstract class AdEventListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(AdLoadError error) {
    }
}
