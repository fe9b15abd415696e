// Stand-in for Google Mobile Ads' AdRequest.
package ads;

/**
 * The Builder offers only build(), so no keywords, extras or content URL can be set as with
 * AdRequest.Builder.
 */
public class AdLoadRequest {

    public static class Builder {
        public AdLoadRequest build() {
            return new AdLoadRequest();
        }
    }
}
