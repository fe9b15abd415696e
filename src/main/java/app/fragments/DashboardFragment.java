/*
 * Builds the home dashboard: onCreateView picks a layout from the configured menu type, fills the
 * top banner and inflates a grid button for each item of the first menu group, wiring it to a
 * click listener chosen by the item's type string. Buttons switch the host's tab, play a channel
 * through the radio tab's player, or push a page into the parent fragment's child manager after a
 * short delay. Unless the feature flag is on, onResume fetches the schedule, whose response
 * refills the shared planning cache and starts a background thread that every 15 seconds posts
 * updateOnAirText to the main thread to show what is airing now. Banner bitmap and texts are also
 * kept in fields so a recreated view can restore them. Listeners and the loop depend on host, set
 * in onAttach and cleared in onDetach.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import com.google.android.flexbox.FlexboxLayout;
import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.fragments.PlayFragment;

import contracts.RadioXdevelInterface;
import model.AppConfig;
import model.FeedGroup;
import model.PlanningItem;
import model.PodcastCategory;
import utils.PackageUtils;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends Fragment {
    public static final String TAG = DashboardFragment.class.getSimpleName();

    /**
     * Menu type from AppConfig, read in onCreateView; values 1, 2 and 5 have their own layout and
     * banner text, 3 only hides the on-air text and picks the dashboard image, and any other value
     * uses the type-1 layout but gets no banner text.
     */
    Integer layoutType;
    View rootView;
    LinearLayout topLayout, bottomLayout;
    AppCompatImageView topImage;
    AppCompatTextView topNameText, topTimeText, onAirText;
    FlexboxLayout buttonsLayout;

    /**
     * Set in onAttach and cleared in onDetach; the auto-update loop polls it as its stop condition
     * and the listeners that call it rely on the fragment being attached.
     */
    private RadioXdevelInterface host;
    /**
     * Filled in onCreate from the "param1" and "param2" arguments when a Bundle was supplied;
     * newInstance supplies none, so on that path both stay null.
     */
    private String paramOne;
    private String paramTwo;


    public static DashboardFragment newInstance() {
        return new DashboardFragment();
    }

    /**
     * In TV mode the parent of the focused button gets the rounded focus background, and resource
     * 0 clears it when focus leaves; outside TV mode backgrounds are left alone.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (MainActivity.isTvMode()) {
                ((View) view.getParent()).setBackgroundResource(hasFocus ? R.drawable.focus_background_rounded : 0);
            }
        }
    };

    /**
     * The view tag holds the button's index in the first menu group, set in addButtons, and is
     * handed to playFeed.
     */
    View.OnClickListener channelListener = new View.OnClickListener() {
        public void onClick(View view) {
            playFeed((Integer) view.getTag());
        }
    };

    /**
     * Shared by Feed and News items; the tag index is looked up through the application's
     * getMenuItem and opened as a news category page.
     */
    View.OnClickListener feedListener = new View.OnClickListener() {
        public void onClick(View view) {
            PodcastCategory category = RadioTelveniaApplication.getInstance().getMenuItem((Integer) view.getTag());
            Log.d(TAG, "feedView " + category.type + " " + category.title + " " + (Integer) view.getTag());
            showFragment(NewsCategoryFragment.newInstanceForCategory(category));
        }
    };

    /**
     * In the podcast build variant the whole podcast tab is selected instead of a per-category
     * page; otherwise the tagged category opens in PodcastCategoryFragment3.
     */
    View.OnClickListener podcastListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (MainActivity.isPodcastVersion()) {
                host.selectTab(MainActivity.podcastTab);
            } else {
                PodcastCategory category = RadioTelveniaApplication.getInstance().getMenuItem((Integer) view.getTag());
                Log.d(TAG, "podcastListener " + (Integer) view.getTag() + " " + category.toString());

                showFragment(PodcastCategoryFragment3.newInstanceWithCategory(category));
            }
        }
    };

    View.OnClickListener jsonFeedListener = new View.OnClickListener() {
        public void onClick(View view) {
            PodcastCategory category = RadioTelveniaApplication.getInstance().getMenuItem((Integer) view.getTag());

            Log.d(TAG, "jsonfeedListener " + (Integer) view.getTag() + " " + category.toString());

            showFragment(JsonFeedFragment2.newInstance(category));
        }
    };


    /**
     * Ignores the tag and opens the full video podcast category list whatever item was tapped.
     */
    View.OnClickListener videoPodcastListener = new View.OnClickListener() {
        public void onClick(View view) {
            showFragment(VideoPodcastCategoryFragment.newInstance());
        }
    };

    /**
     * Menu items open the last-songs list regardless of which item was tapped.
     */
    View.OnClickListener menuListener = new View.OnClickListener() {
        public void onClick(View view) {
            showFragment(LastSongsFragment.newInstance());
        }
    };

    View.OnClickListener mediaListener = new View.OnClickListener() {
        public void onClick(View view) {
            host.selectTab(MainActivity.mediaTab);
        }
    };

    View.OnClickListener whatsappListener = new View.OnClickListener() {
        public void onClick(View v) {
            RadioTelveniaApplication.logEvent("MEDIA_whatsapp");
            Uri uri = null;
            Intent intent = null;

            // With the messaging app installed, a chat opens for the number from settings with a
            // "+" prefix; a null or empty number opens nothing.
            if (PackageUtils.isPackageInstalled(getContext(), "com.whatsapp")) {
                String whatsapp = RadioTelveniaApplication.getInstance().settings.whatsapp;

                if ((whatsapp != null) && (!whatsapp.equals(""))) {
                    uri = Uri.parse("https://api.whatsapp.com/send?phone=" + "+" + whatsapp);
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            } else {
                Toast.makeText(getContext(), R.string.contact_whatsapp_not_installed_msg, Toast.LENGTH_SHORT).show();
                // Without the app a toast is shown and the store page is requested; a missing
                // store handler is logged instead of crashing.
                uri = Uri.parse("market://details?id=com.whatsapp");
                intent = new Intent(Intent.ACTION_VIEW, uri);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, e.toString());
                }
            }

        }
    };

    View.OnClickListener chartListener = new View.OnClickListener() {
        public void onClick(View view) {
            host.selectTab(MainActivity.chartTab);
        }
    };

    View.OnClickListener planningListener = new View.OnClickListener() {
        public void onClick(View view) {
            showFragment(PlanningListFragment.newInstance());
        }
    };

    /**
     * Opens the tagged item's url in an in-app web page titled with the item's title.
     */
    View.OnClickListener htmlListener = new View.OnClickListener() {
        public void onClick(View view) {
            PodcastCategory category = RadioTelveniaApplication.getInstance().getMenuItem((Integer) view.getTag());

            showFragment(WebPageFragment.newInstance(category.url, category.title));
        }
    };

    View.OnClickListener frequenciesListener = new View.OnClickListener() {
        public void onClick(View view) {
            showFragment(FrequencyFragment.newInstance());
        }
    };


    /**
     * Last banner texts computed by the second pass of updateOnAirText; onCreateView reuses them
     * when a banner bitmap exists. secondaryText is only set for layout type 2.
     */
    String primaryText, secondaryText;

    /**
     * Parses the schedule response into the shared planning cache, then starts the on-air update
     * loop.
     */
    private Response.Listener<JSONObject> jsonCallback = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject json) {
            try {
                // The cache is cleared before parsing, so days missing from the new response do
                // not linger; a parse failure leaves the cache empty and no loop is started.
                PlanningListFragment.planningCache.clear();
                PlanningListFragment.planningCache.putAll(PlanningItem.parseMap(json));

                // Each successful response starts a thread, but only the one that gets updateLock
                // loops; the others return at once.
                startAutoUpdate();
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            } catch (IllegalStateException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * getString throws IllegalStateException once the fragment is no longer attached, and a null
     * error makes toString throw NullPointerException; both are caught so a late failure only
     * logs.
     */
    private Response.ErrorListener errorCallback = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(TAG,  getString(R.string.connection_error_msg) + error.toString());
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            } catch (IllegalStateException  e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    // Returns today's planning entry airing at the current Rome time, or null
    private PlanningItem findOnAirFeed() {
        // With an empty cache no schedule has arrived yet, so null is returned and callers fall
        // back to defaults.
        if (! PlanningListFragment.planningCache.isEmpty()) {
            List<PlanningItem> planningItems = PlanningListFragment.planningCache.get(PlayFragment.getTodayKey());

            // The clock is formatted as "HH:mm" in Europe/Rome regardless of the device's zone.
            DateFormat dfHoursMins = new SimpleDateFormat("HH:mm", Locale.ITALY);
            dfHoursMins.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));

            String currentTimestamp = dfHoursMins.format(new Date());

            for (PlanningItem planningItem : planningItems) {
                String startTimestamp = planningItem.startTime;
                String endTimestamp = planningItem.endTime;

                // Start and end times are compared to the clock as strings, so a match such as
                // "14:05" within "14:00".."15:00" relies on lexical order; both bounds are
                // inclusive and the first matching item in the list wins.
                if ((currentTimestamp.compareTo(startTimestamp) >= 0) && (currentTimestamp.compareTo(endTimestamp) <= 0)) {
                    return planningItem;
                }
            }
        }

        return null;
    }

    /**
     * Picasso keeps only a weak reference to a Target, so it is held in a field; the loaded bitmap
     * is kept in bannerBitmap for onCreateView, while failures and placeholders are ignored.
     */
    Target imageTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            bannerBitmap = bitmap;
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    };

    Bitmap bannerBitmap;
    /**
     * Static, so it is chosen once per process by the first onCreateView and shared by later
     * instances.
     */
    public static Bitmap defaultImage;
    /**
     * ALL puts every item in one grid; CHANNELS keeps only AudioLive and VideoLive items and VIEWS
     * keeps everything else.
     */
    private enum GridSection { ALL, CHANNELS, VIEWS };

    // Refreshes the on-air banner every 15 seconds while the dashboard tab is shown
    private void startAutoUpdate() {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // tryLock makes a second thread started by a later response end immediately while
                // a loop is already running.
                if (updateLock.tryLock()) {
                    try {
                        // The loop ends once the fragment is detached (host cleared).
                        while(host != null) {
                            // Views may only be touched on the main thread, so each cycle posts
                            // the refresh; host and tab are rechecked there because they can
                            // change while this thread sleeps.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if ((host != null) && (host.getCurrentTab() == MainActivity.menuTab)) {
                                        updateOnAirText();
                                    }
                                }
                            });

                            try {
                                // An interrupt only logs and the loop goes on; it ends when host
                                // is null at the next check, and finally releases the lock so a
                                // later response can start a new loop.
                                Thread.sleep(15000);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                        }
                    } finally {
                        updateLock.unlock();
                    }
                }
            }
        };

        Thread th = new Thread(task);
        th.start();
    }


    /**
     * One lock per fragment object, so the single-loop guard holds within an instance.
     */
    public Lock updateLock = new ReentrantLock();

    @SuppressLint("SetTextI18n")
    private void updateOnAirText() {
        PlanningItem current = findOnAirFeed();

        try {
            Picasso.with(getContext())
                    .load(current.imageUrl)
                    .placeholder(PackageUtils.getPlaceholder())
                    .into(topImage);

            if (layoutType == 1) {
                String clean = getString(R.string.dashboard_on_air_now) + ": " + current.title.toUpperCase();

                // Text is set only when it differs, so a 15-second tick with the same show leaves
                // the selected, scrolling view untouched.
                if (! onAirText.getText().toString().equals(clean)) {
                    onAirText.setText(getString(R.string.dashboard_on_air_now) + ": " + current.title.toUpperCase());
                }
            } else if (layoutType == 2) {
                topNameText.setText(current.title);
                topTimeText.setText(getString(R.string.dashboard_date_range, current.startTime, current.endTime));
            } else if (layoutType == 5) {
                Log.d(TAG, "startDashboardImageAutoUpdate 7 ");
                // Layout type 5 shows the station name whether or not a show is on air; only its
                // image follows the schedule.
                onAirText.setText(getString(R.string.dashboard_on_air_on) + " " + getString(R.string.app_name).toUpperCase());
            }
        } catch (NullPointerException | IllegalArgumentException e) {
            Log.e(TAG, e.toString());

            // Default banner and texts for the layout type when no show can be shown.
            topImage.setImageBitmap(defaultImage);

            if (layoutType == 1) {
                onAirText.setText(getString(R.string.dashboard_on_air_now));
            } else if (layoutType == 2) {
                topNameText.setText(RadioTelveniaApplication.getInstance().getChannelName());
                topTimeText.setText(RadioTelveniaApplication.getInstance().getDefaultSubtitle());
            } else if (layoutType == 5) {
                onAirText.setText(getString(R.string.dashboard_on_air_on) + " " + getString(R.string.app_name).toUpperCase());
            }
        }

        try {
            // Loads into imageTarget asynchronously, so bannerBitmap changes when the download
            // finishes, not when this call returns.
            Picasso.with(getContext())
                    .load(current.imageUrl)
                    .placeholder(PackageUtils.getPlaceholder())
                    .into(imageTarget);

            if (layoutType == 1) {
                primaryText = getString(R.string.dashboard_on_air_now) + ": " + current.title.toUpperCase();
            } else if (layoutType == 2) {
                primaryText = current.title;
                secondaryText = getString(R.string.dashboard_date_range, current.startTime, current.endTime);
            } else if (layoutType == 5) {
                primaryText = getString(R.string.dashboard_on_air_on) + " " + getString(R.string.app_name).toUpperCase();
            }
        } catch (NullPointerException | IllegalArgumentException e) {
            Log.e(TAG, e.toString());

            // The stored bitmap falls back to the default as well, so onCreateView restores the
            // default banner.
            bannerBitmap = defaultImage;

            if (layoutType == 1) {
                primaryText = getString(R.string.dashboard_on_air_now);
            } else if (layoutType == 2) {
                primaryText = RadioTelveniaApplication.getInstance().getChannelName();
                secondaryText = RadioTelveniaApplication.getInstance().getDefaultSubtitle();
            } else if (layoutType == 5) {
                Log.d(TAG, "startDashboardImageAutoUpdate 11 ");
                primaryText = getString(R.string.dashboard_on_air_on) + " " + getString(R.string.app_name).toUpperCase();
            }
        }

    }

    /**
     * Maps an item type string to its click listener; AudioLive and VideoLive share the channel
     * listener, Feed and News the feed listener. Any other type returns null, which makes
     * addButtons hide the button.
     */
    private View.OnClickListener listenerFor(String type) {
        switch (type) {
            case "AudioLive":
                return channelListener;
            case "VideoLive":
                return channelListener;
            case "Feed":
                return feedListener;
            case "Podcast":
                return podcastListener;
            case "JsonFeed":
                return jsonFeedListener;
            case "VideoPodcast":
                return videoPodcastListener;
            case "Menu":
                return menuListener;
            case "News":
                return feedListener;
            case "Chart":
                return chartListener;
            case "Planning":
                return planningListener;
            case "Html":
                return htmlListener;
            case "Frequencies":
                return frequenciesListener;
            default:
                return null;
        }
    }

    /**
     * Waits 150 ms on the main thread, then replaces the content of menu_wrapper_anchor in the
     * parent fragment and pushes it on the back stack under the class's simple name, so Back pops
     * it. Without a parent fragment nothing happens; a commit after state was saved throws
     * IllegalStateException, which is logged and the page is not shown.
     */
    private void showFragment(Fragment fragment) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getParentFragment() != null) {
                    try {
                        getParentFragment().getChildFragmentManager().beginTransaction()
                                .replace(R.id.menu_wrapper_anchor, fragment, fragment.getClass().getSimpleName())
                                .addToBackStack(fragment.getClass().getSimpleName())
                                .commit();
                    } catch (IllegalStateException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
        }, 150);
    }


    /**
     * Requests the schedule when the cache is empty, the call is forced, no fetch is recorded, or
     * the last one is more than 60 s old by uptime: a fetch at uptime 100000 allows the next
     * unforced one only after 160000.
     */
    private void fetchFeed(Boolean forceRefresh) {
        long timeNow = SystemClock.uptimeMillis();

        if ((PlanningListFragment.planningCache.isEmpty()) || (forceRefresh) || (PlanningListFragment.lastUpdateTime == null) || (timeNow > PlanningListFragment.lastUpdateTime + 60000L)) {
            // Stamped before the request is sent, so a failed request also holds off the next
            // unforced fetch for 60 s; nothing is sent when there is no schedule item or it has no
            // url.
            PlanningListFragment.lastUpdateTime = timeNow;
            PodcastCategory category = RadioTelveniaApplication.getInstance().getSchedule();
            if (category != null) {
                if (category.url != null) {
                    Log.d(TAG, "GetUrl " + category.url);
                    RadioTelveniaApplication.requestJson(category.url, jsonCallback, errorCallback);
                }
            }
        }
    }


    /**
     * Inflates a button for each item of the first menu group into the channels grid for CHANNELS
     * or the main grid otherwise, skipping items of the other section. Each tag is the item's
     * index in the whole group, not its position in this grid, so listeners can fetch the same
     * item back.
     */
    private void addButtons(LayoutInflater inflater, GridSection gridSection) {
        int numButtons = RadioTelveniaApplication.getInstance().getAppConfig().gridColumns;

        FlexboxLayout homeButtonsLayout;

        if (gridSection == GridSection.CHANNELS) {
            homeButtonsLayout = rootView.findViewById(R.id.dashboard_channels_layout);
        } else {
            homeButtonsLayout = rootView.findViewById(R.id.dashboard_buttons_layout);
        }

        ArrayList<PodcastCategory> categories = ((FeedGroup) RadioTelveniaApplication.getInstance().getMenuGroups().get(0)).getItems();
        FlexboxLayout.LayoutParams layoutParams = null;

        for (int i = 0; i < categories.size(); i ++) {
            PodcastCategory category = categories.get(i);

            View view;
            LinearLayout button_wrapper;
            AppCompatImageButton button_image;
            TextView button_text;

            view = inflater.inflate(R.layout.fragment_dashboard_button_layout, homeButtonsLayout, false);
            button_wrapper = view.findViewById(R.id.dashboard_button_layout);
            button_image = view.findViewById(R.id.dashboard_button_image);
            button_text = view.findViewById(R.id.dashboard_textview);

            boolean hasSectionChannels = category.type.equals("AudioLive") || category.type.equals("VideoLive");

            // Skipped items still advance i, which keeps the tag index aligned with the group
            // list.
            if ((gridSection == GridSection.CHANNELS && ! hasSectionChannels) || (gridSection == GridSection.VIEWS && hasSectionChannels)) {
                continue;
            }

            // One params object, built from the first shown button, is shared by all; width
            // truncates 99/columns to a whole percent, e.g. 3 columns give 33 and 0.33, 4 give
            // (int)24.75 = 24 and 0.24, keeping a row at or under 99%.
            if (layoutParams == null) {
                layoutParams = new FlexboxLayout.LayoutParams(
                        button_wrapper.getLayoutParams()
                );

                float   width = (int) (99.0f / numButtons) / 100.0f;
                layoutParams.setFlexBasisPercent(width);
            }

            button_wrapper.setLayoutParams(layoutParams);

            // Icons load only for a non-empty url; Glide caches both the source and the resized
            // image on disk.
            if (! category.iconUrl.equals("")) {
                com.bumptech.glide.Glide.with(this)
                        .load(category.iconUrl)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL)
                        .into(button_image);
            }

            View.OnClickListener listener = listenerFor(category.type);

            // Items without a listener hide their whole wrapper instead of leaving an inert icon.
            if (listener != null) {
                button_image.setTag(i);
                button_image.setOnClickListener(listener);
                button_image.setOnFocusChangeListener(focusListener);
            } else {
                button_wrapper.setVisibility(View.GONE);
            }

            Log.d(TAG, "gridItemsLabel " + RadioTelveniaApplication.getInstance().getAppConfig().gridItemsLabel);

            // Labels are shown only when the config enables them, in the tab text color.
            if (RadioTelveniaApplication.getInstance().getAppConfig().gridItemsLabel) {
                button_text.setText(category.title);
                button_text.setTextColor(MainActivity.tabTextColor);
            }

            homeButtonsLayout.addView(view);
        }
    }


    /**
     * Opens the ribbon's "Link" value through the host; a missing key is passed on as optString's
     * default instead of throwing.
     */
    private void openBannerLink(JSONObject ribbon, View view) {
        host.openUrl(ribbon.optString("Link"));
    }

    /**
     * Opens details for the show airing now; with nothing on air, layout type 5 opens the first
     * featured banner's link and other types do nothing.
     */
    private void onDefaultBannerClick(View view) {
        PlanningItem current = this.findOnAirFeed();

        if (current != null) {
            showFragment(PlanningDetailsFragment.newInstance(current, PlayFragment.getTodayKey()));
        } else if (layoutType == 5 && MainActivity.getInstance().featuredBanners.size() > 0) {
            host.openUrl(MainActivity.getInstance().featuredBanners.get(0).link);
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Integer layoutId;

        layoutType = RadioTelveniaApplication.getInstance().getAppConfig().menuType;

        if (layoutType == 1) {
            layoutId = R.layout.fragment_dashboard;
        } else if (layoutType == 2) {
            layoutId = R.layout.fragment_dashboard_2;
        } else if (layoutType == 5) {
            layoutId = R.layout.fragment_dashboard_5;
        } else {
            layoutId = R.layout.fragment_dashboard;
        }

        Log.d(TAG, "mLayoutType " + layoutType);

        rootView = inflater.inflate(layoutId, container, false);

        AppConfig appConfig = RadioTelveniaApplication.getInstance().getAppConfig();

        topLayout = rootView.findViewById(R.id.dashboard_top_layout);
        bottomLayout = rootView.findViewById(R.id.dashboard_bottom_layout);

        topImage = rootView.findViewById(R.id.dashboard_top_imageview);
        topNameText = rootView.findViewById(R.id.dashboard_top_name_textview);
        topTimeText = rootView.findViewById(R.id.dashboard_top_time_textview);
        onAirText = rootView.findViewById(R.id.dashboard_onair_textview);

        buttonsLayout = rootView.findViewById(R.id.dashboard_buttons_layout);

        // With the feature flag on, the banner shows the BannerHome image from settings and a tap
        // opens its link; a missing BannerHome object leaves the banner with no click listener.
        if (MainActivity.isFeatureEnabled()) {
            JSONObject ribbon = RadioTelveniaApplication.getInstance().settings.getJson().optJSONObject("BannerHome");

            if (ribbon != null) {
                Picasso.with(getContext())
                        .load(ribbon.optString("ImageUrl"))
                        .placeholder(PackageUtils.getPlaceholder())
                        .into(topImage);

                topLayout.setOnClickListener(view -> openBannerLink(ribbon, view));
            }
        } else {
            topLayout.setOnClickListener(this::onDefaultBannerClick);
        }

        // Layout types 3 and 5 use the configured dashboard image as fallback, the others the
        // app's placeholder bitmap.
        if (defaultImage == null) {
            if ((layoutType == 3) || (layoutType == 5)) {
                defaultImage = appConfig.getDashboardImage();
            } else {
                defaultImage = RadioTelveniaApplication.getInstance().getPlaceholderBitmap();
            }
        }

        // Types 1 and 5 get a 70% opaque play-bar background behind the on-air text; setSelected
        // lets the text scroll.
        if ((layoutType == 1) || (layoutType == 5)) {
            onAirText.setBackgroundColor(PackageUtils.adjustAlpha(MainActivity.playBarColor,0.7f));
            onAirText.setTextColor(MainActivity.selectedTabColor);
            onAirText.setSelected(true);
        } else if (layoutType == 2) {
            topNameText.setTextColor(MainActivity.tabTextColor);
            topTimeText.setTextColor(MainActivity.tabTextColor);
        } else if (layoutType == 3) {
            onAirText.setVisibility(View.INVISIBLE);
        }

        // A bitmap from an earlier updateOnAirText means the view is being recreated, so the
        // stored banner and texts are restored instead of defaults.
        if (bannerBitmap != null) {
            topImage.setImageBitmap(bannerBitmap);

            if (primaryText != null) {
                if ((layoutType == 1) || (layoutType == 5)) {
                    onAirText.setText(primaryText);
                } else if (layoutType == 2) {
                    topNameText.setText(primaryText);
                    topTimeText.setText(secondaryText);
                }
            }
        } else {
            topImage.setImageBitmap(defaultImage);

            if (layoutType == 1) {
                onAirText.setText(getString(R.string.dashboard_on_air_now));
            } else if (layoutType == 2) {
                topNameText.setText(RadioTelveniaApplication.getInstance().getChannelName());
                topTimeText.setText(RadioTelveniaApplication.getInstance().getDefaultSubtitle());
            } else if (layoutType == 5) {
                onAirText.setText(getString(R.string.dashboard_on_air_on) + " " + getString(R.string.app_name).toUpperCase());
            }
        }

        // Type 5 splits live channels from other items into two grids with a colored separator;
        // other types put all items in one grid and hide the separator.
        if (layoutType == 5) {
            addButtons(inflater, GridSection.CHANNELS);
            addButtons(inflater, GridSection.VIEWS);
            rootView.findViewById(R.id.dashboard_separator).setBackgroundColor(MainActivity.tabTextColor);
        } else {
            addButtons(inflater, GridSection.ALL);
            rootView.findViewById(R.id.dashboard_separator).setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clearing host ends the background update loop at its next check.
        host = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        RadioTelveniaApplication.logEvent("DASHBOARD_display");
        Log.d(TAG, "onResume");

        // The toolbar title is set only while the dashboard tab is current.
        if (host.getCurrentTab() == MainActivity.menuTab) {
            ((AppCompatTextView) getActivity().findViewById(R.id.main_textview_title)).setText(RadioTelveniaApplication.getInstance().getChannelName());
        }

        // With the feature flag on, no schedule is fetched, so the on-air loop never starts and
        // the banner keeps the settings image; otherwise a forced fetch runs 200 ms later.
        if (! MainActivity.isFeatureEnabled()) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    fetchFeed(true);
                }
            }, 200);    // 200 ms
        }
    }

    /**
     * Switches to the radio tab first and plays 300 ms later, re-reading the first menu group so
     * the tag index is resolved against the current items; an index no longer present is logged
     * and ignored. Nothing happens when the host has no radio tab fragment.
     */
    private void playFeed(Integer index) {
        PlayFragment player = (PlayFragment) host.getTabFragment(MainActivity.radioTab);

        if (player != null) {
            host.selectTab(MainActivity.radioTab);

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        ArrayList<PodcastCategory> podcastCategories = ((FeedGroup) RadioTelveniaApplication.getInstance().getMenuGroups().get(0)).getItems();

                        PodcastCategory podcastCategory = podcastCategories.get(index);
                        player.playChannel(podcastCategory);
                    } catch (IndexOutOfBoundsException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }, 300);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On phones the banner is hidden in landscape and shown again in portrait; tablets keep it
        // in both.
        if (!host.isTablet() && (topLayout != null)) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                topLayout.setVisibility(View.GONE);
            } else {
                topLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement the interface; any other context fails at once with a
        // RuntimeException.
        if (context instanceof RadioXdevelInterface) {
            host = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            paramOne = getArguments().getString("param1");
            paramTwo = getArguments().getString("param2");
        }
    }
}
