// Stand-in for Google Mobile Ads' LoadAdError.
package ads;

/**
 * Unlike LoadAdError, this stub has no getters, so code and message surface only through toString.
 */
public class AdLoadError {
    private final int code;
    private final String message;

    public AdLoadError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "AdLoadError " + code + ": " + message;
    }
}
