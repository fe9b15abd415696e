/*
 * Declares what fragments and adapters may ask of the hosting activity. That covers tab selection
 * and lookup, pushing fragments, song details, links and video, the live meter, banners, playback
 * and notification hooks, and layout queries.
 */
package contracts;

import android.app.Notification;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.telvenia.radioxdevel.MainActivity;

import helpers.ThemeHelper;
import model.FavoritePodcast;

// The host screen's contract (MainActivity implements it): tabs, overlay screens, links, meter and playback hooks.
public interface RadioXdevelInterface {
    Notification buildNotification();

    void stopMeter();

    void startMeterUpdates();

    Boolean isMeterEnabled();

    void refreshFavorites();

    Boolean hasFeatureConfig();

    ThemeHelper getFullscreenState();

    void showFragment(Fragment f);

    void addFragment(Fragment f, Boolean addToBackstack);

    void showDeleteSongDialog(RecyclerView.ViewHolder viewHolder);

    Boolean isAutoplayEnabled();

    void updatePlaybackState();

    /**
     * FavoritesAdapter passes its fetchDetails flag here unchanged as the second argument.
     */
    void showSongInfo(FavoritePodcast track, Boolean podcast);

    void trackEvent(String eventName);

    void selectTab(int tabPosition);

    int getCurrentTab();

    /**
     * Callers such as PodcastCategoryAdapter2 check the result for null before using it.
     */
    Fragment getTabFragment(int position);

    Boolean isAppPaused();

    Boolean isH600dp();

    Boolean isTablet();

    ViewPager getContainerView();

    MainActivity getHostActivity();

    void openUrl(String link);

    void openVideo(String url);

    Boolean hasBanners(String message);

    Boolean isBannerPending();

    Boolean hasVideoLogo();

    void restartPlayer();

    MainActivity getActions();
}
