// Stand-in for Google Mobile Ads' OnInitializationCompleteListener.
package adsetup;

public interface InitCompleteListener {
    void onInitComplete(InitStatus status);
}
