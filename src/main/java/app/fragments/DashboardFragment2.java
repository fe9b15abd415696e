/*
 * Builds a dashboard of buttons from the first menu group and opens the matching screen or tab
 * when one is tapped. buildKissButtons inflates one button per category, tags it with the
 * category's index and picks a click listener by category type through clickListenerFor. Several
 * listeners turn that tag back into a category and pass a new fragment to openFragment, which
 * swaps it into the parent fragment's child container. A separate path fills
 * PlanningListFragment.planningCache from a JSON response and starts one background loop that
 * posts updateDashboardViews to the main thread every ten seconds to show the programme on air
 * now. radioInterface comes from the host activity in onAttach and is cleared in onDetach.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;

import com.google.android.flexbox.FlexboxLayout;
import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.fragments.PlayFragment;

import contracts.RadioXdevelInterface;
import model.FeedGroup;
import model.PlanningItem;
import model.PodcastCategory;
import utils.PackageUtils;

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

public class DashboardFragment2 extends Fragment {
    public static final String TAG = DashboardFragment2.class.getSimpleName();

    /**
     * Selects which homepage categories buildKissButtons adds; the filter itself is in that
     * method.
     */
    private enum DashboardMode { ALL, CHANNELS, VIEWS }

    private RadioXdevelInterface radioInterface;
    private String categoryName;
    private String extraText;

    View rootView;
    AppCompatImageView iconImageView;
    AppCompatTextView titleTextView;
    AppCompatTextView dateTextView;
    AppCompatTextView onAirTextView;
    /**
     * Static, so every instance shares it; it is shown whenever no current programme or image is
     * available.
     */
    public static Bitmap placeholderBitmap;
    /**
     * Latest on-air image, title and date range, kept by updateDashboardViews alongside what the
     * visible views show.
     */
    Bitmap currentBitmap;
    String currentTitle;
    String currentDateRange;
    /**
     * In updateDashboardViews, 1 selects the single on-air text and 2 the title plus date layout;
     * any other value updates only the image.
     */
    Integer displayMode;
    /**
     * The refresh loop holds this for its whole run, so at most one loop runs per fragment
     * instance.
     */
    public Lock refreshLock = new ReentrantLock();
    /**
     * Only in TV mode does the focused button get a rounded focus frame; resource 0 removes it
     * again when focus leaves.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean b) {
            if (MainActivity.isTvMode())
                view.setBackgroundResource(b ? R.drawable.focus_background_rounded : 0);
        }
    };


    View.OnClickListener channelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the index set in buildKissButtons, which playChannel uses to index the
            // homepage items.
            int id = (Integer) view.getTag();
            playChannel(id);
        }
    };

    View.OnClickListener feedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag set in buildKissButtons is looked up among the application's menu items to
            // get the category back.
            PodcastCategory feedCategory = RadioTelveniaApplication.getInstance().getMenuItem((Integer) view.getTag());
            Log.d(TAG, "feedView " + feedCategory.type + " " + feedCategory.title + " " + ((Integer) view.getTag()));
            openFragment(NewsCategoryFragment.newInstanceForCategory(feedCategory));
        }
    };

    View.OnClickListener podcastClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // In the podcast build this switches to the podcast tab instead of opening a single
            // category screen.
            if (MainActivity.isPodcastVersion())
                radioInterface.selectTab(MainActivity.podcastTab);
            else {
                PodcastCategory podcastCategory = RadioTelveniaApplication.getInstance().getMenuItem((Integer) view.getTag());
                Log.d(TAG, "podcastListener " + (Integer) view.getTag() + " " + podcastCategory.toString());
                openFragment(PodcastCategoryFragment3.newInstanceWithCategory(podcastCategory));
            }
        }
    };

    View.OnClickListener jsonFeedClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PodcastCategory category = RadioTelveniaApplication.getInstance().getMenuItem((Integer) view.getTag());
            Log.d(TAG, "jsonfeedListener " + (Integer) view.getTag() + " " + category.toString());
            openFragment(JsonFeedFragment2.newInstance(category));
        }
    };

    View.OnClickListener videoPodcastClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openFragment(VideoPodcastCategoryFragment.newInstance());
        }
    };

    View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openFragment(LastSongsFragment.newInstance());
        }
    };

    View.OnClickListener rightTabListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            radioInterface.selectTab(MainActivity.mediaTab);
        }
    };

    /**
     * Logs the event first; if the com.whatsapp package is installed it opens a send-message link
     * for the configured number, and does nothing when that number is null or empty.
     */
    View.OnClickListener whatsappClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            RadioTelveniaApplication.logEvent("MEDIA_whatsapp");
            if (PackageUtils.isPackageInstalled(getContext(), "com.whatsapp")) {
                String phone = RadioTelveniaApplication.getInstance().settings.whatsapp;
                if (phone != null && !phone.equals("")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://api.whatsapp.com/send?phone=+" + phone));
                    startActivity(intent);
                }
            } else {
                Toast.makeText(getContext(), R.string.contact_whatsapp_not_installed_msg, Toast.LENGTH_SHORT).show();
                // Otherwise a toast is shown and the store page is tried;
                // ActivityNotFoundException, thrown when no app handles market links, is only
                // logged.
                Uri uri = Uri.parse("market://details?id=com.whatsapp");
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    };

    View.OnClickListener chartClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            radioInterface.selectTab(MainActivity.chartTab);
        }
    };

    View.OnClickListener planningClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openFragment(PlanningListFragment.newInstance());
        }
    };

    View.OnClickListener htmlClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PodcastCategory category = RadioTelveniaApplication.getInstance().getMenuItem((Integer) view.getTag());
            WebPageFragment fragment = WebPageFragment.newInstance(category.url, category.title);
            openFragment(fragment);
        }
    };

    View.OnClickListener frequenciesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openFragment(FrequencyFragment.newInstance());
        }
    };

    View.OnClickListener channelsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Nothing happens unless the radio tab's fragment exists; the tag is not read, so the
            // TV channels entry's tag of -1 never matters here.
            PlayFragment fragment = (PlayFragment) radioInterface.getTabFragment(MainActivity.radioTab);
            if (fragment != null) fragment.showChannelPicker(view);
        }
    };

    /**
     * Maps a category type to its listener: Feed and News share one, AudioLive and VideoLive share
     * one, and any other string returns null, matched case-sensitively, so "chart" would not match
     * "Chart". A null result makes buildKissButtons hide the button.
     */
    private View.OnClickListener clickListenerFor(String id) {
        View.OnClickListener listener = null;
        Log.d(TAG, "getListener " + id + " ");
        switch (id) {
            case "Feed":
            case "News":
                listener = feedClickListener; break;
            case "Podcast":
                listener = podcastClickListener; break;
            case "JsonFeed":
                listener = jsonFeedClickListener; break;
            case "VideoPodcast":
                listener = videoPodcastClickListener; break;
            case "AudioLive":
            case "VideoLive":
                listener = channelClickListener; break;
            case "Menu":
                listener = menuClickListener; break;
            case "Html":
                listener = htmlClickListener; break;
            case "Frequencies":
                listener = frequenciesClickListener; break;
            case "Planning":
                listener = planningClickListener; break;
            case "channels":
                listener = channelsClickListener; break;
            case "Chart":
                listener = chartClickListener; break;
        }
        return listener;
    }

    public DashboardFragment2() { /* Required empty public constructor */ }

    public static DashboardFragment2 newInstance() {
        DashboardFragment2 fragment = new DashboardFragment2();
        return fragment;
    }

    /**
     * Posted 150 ms later on the main looper, and skipped when getParentFragment() is null.
     */
    private void openFragment(Fragment fragment) {
        final Fragment target = fragment;
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable action = new Runnable() {
            @Override
            public void run() {
                if(getParentFragment() != null) {
                    try {
                        // The parent's child manager is used so the new screen replaces whatever
                        // sits in menu_wrapper_anchor; the class name is both the tag and the
                        // back-stack name, so Back returns to the previous screen.
                        FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                        transaction = transaction.replace(R.id.menu_wrapper_anchor,
                                target, target.getClass().getSimpleName());
                        transaction.addToBackStack(target.getClass().getSimpleName()).commit();
                    } catch (IllegalStateException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            }
        };
        handler.postDelayed(action, 150);
    }

    /**
     * Both the buttons and playChannel index into this group's items, so they must see the same
     * list.
     */
    private FeedGroup getHomepageCategories() {
        return RadioTelveniaApplication.getInstance().getMenuGroups().get(0);
    }

    private void buildKissButtons(LayoutInflater inflater, DashboardMode displayMode) {
        int i;
        View itemView;
        ViewGroup homeLayout;
        FeedGroup homePageCategories = getHomepageCategories();
        homeLayout = (FlexboxLayout) rootView.findViewById(R.id.dashboard_kisskiss_flexbox_layout);
        // A copy, so the TV-only entry can be inserted without changing the application's group.
        ArrayList<PodcastCategory> list = new ArrayList<>(homePageCategories.getItems());
        // The channels entry goes in at index 0, shifting every real category up by one.
        if (MainActivity.isTvMode())
            list.add(0, PodcastCategory.FeedEntryBuilder
                    .withType("channels")
                    .setId("channels")
                    .setTitle(getString(R.string.play_channels))
                    .build());
        for(i = 0; i < list.size(); i++) {
            final PodcastCategory category = list.get(i);
            // CHANNELS shows only live entries, VIEWS hides them, ALL shows everything
            if (displayMode == DashboardMode.CHANNELS
                    ? (category.type.equals("AudioLive")
                        || category.type.equals("VideoLive"))
                    : (displayMode != DashboardMode.VIEWS
                        || (!category.type.equals("AudioLive")
                            && !category.type.equals("VideoLive")))) {
                itemView = inflater.inflate(R.layout.fragment_dashboard_kiss_kiss_button_layout, homeLayout, false);
                FrameLayout layout = itemView.findViewById(R.id.dashboard_kisskiss_button_layout);
                AppCompatImageView iconView = itemView.findViewById(R.id.button_icon);
                AppCompatImageView arrowView = itemView.findViewById(R.id.button_arrow);
                TextView textView = itemView.findViewById(R.id.button_textview);
                iconView.setVisibility(View.GONE);
                Log.d(TAG, "getListener i " + i + " ");
                View.OnClickListener listener = clickListenerFor(category.type);
                if (listener != null) {
                    // Subtracting 1 in TV mode undoes that shift, so the tag is an index into the
                    // group's own items; e.g. list index 3 becomes tag 2, which is
                    // getItems().get(2). Skipped entries don't disturb this because i counts them
                    // too.
                    layout.setTag((MainActivity.isTvMode()) ? i - 1 : i);
                    layout.setOnClickListener(listener);
                    layout.setOnFocusChangeListener(focusListener);
                } else
                    layout.setVisibility(View.GONE);
                textView.setText(category.title.toUpperCase());
                textView.setTextColor(MainActivity.tabTextColor);
                homeLayout.addView(itemView);
            }
        }
    }

    /**
     * Switches to the radio tab, then after 300 ms asks its PlayFragment to play the homepage item
     * at index id; an id outside the list is logged and ignored. If the radio tab's fragment is
     * null, nothing happens.
     */
    private void playChannel(Integer id) {
        final PlayFragment fragment = (PlayFragment) radioInterface.getTabFragment(MainActivity.radioTab);
        if (fragment != null) {
            radioInterface.selectTab(MainActivity.radioTab);
            Handler handler = new Handler(Looper.getMainLooper());
            Runnable action = new Runnable() {
                @Override
                public void run() {
                    try {
                        ArrayList<PodcastCategory> liveCategories = getHomepageCategories().getItems();
                        fragment.playChannel(liveCategories.get(id));
                    } catch (IndexOutOfBoundsException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            };
            handler.postDelayed(action, 300);
        }
    }

    // Returns today's programme whose time slot contains the current time in Rome
    private PlanningItem findCurrentProgram() {
        // An empty cache means no schedule, so there is no current programme.
        if (PlanningListFragment.planningCache.isEmpty())
            return null;
        List<PlanningItem> planningDayList;
        planningDayList = PlanningListFragment.planningCache.get(PlayFragment.getTodayKey());
        // Times are compared as HH:mm strings in Rome time, which order like clock times when
        // startTime and endTime use the same zero-padded form; e.g. "14:30" lies between "14:00"
        // and "15:00". Both ends count, so at "15:00" the first matching item in list order wins.
        DateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.ITALY);
        timeFormat.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
        String currentTimeString = timeFormat.format(new Date());
        for (PlanningItem item : planningDayList) {
            String from = item.startTime;
            String to = item.endTime;
            if (currentTimeString.compareTo(from) >= 0
                    && currentTimeString.compareTo(to) <= 0)
                return item;
        }
        return null;
    }

    // Refreshes the on-air views every 10 seconds while the menu tab is shown
    private void startRefreshThread() {
        Runnable refreshTask = new Runnable() {
            @Override
            public void run() {
                // tryLock succeeds only for the first loop; a later call, such as from another
                // feed response, finds the lock held and its new thread ends at once. The loop
                // never returns on its own, so the lock stays held while that thread runs.
                if (refreshLock.tryLock() == true) {
                    try {
                        while(true) {
                            // Views may only be touched on the main thread, so each tick posts the
                            // update there; it runs only while radioInterface is set and the menu
                            // tab is current.
                            Handler handler = new Handler(Looper.getMainLooper());
                            Runnable action = new Runnable() {
                                @Override
                                public void run() {
                                    if (radioInterface != null
                                            && radioInterface.getCurrentTab() == MainActivity.menuTab) {
                                        updateDashboardViews();
                                    }
                                }
                            };
                            handler.post(action);
                            try {
                                Thread.sleep(10000);
                            } catch (InterruptedException e) {
                                Log.e(TAG, e.toString());
                            }
                        }
                    } finally { refreshLock.unlock(); }
                }
            }
        };
        new Thread(refreshTask).start();
    }

    @SuppressLint("SetTextI18n")
    private void updateDashboardViews() {
        // A null result, from an empty cache or no matching slot, makes the first field access
        // below throw, which sends each block to its fallback.
        PlanningItem planningItem = findCurrentProgram();
        try {
            // First block: updates the visible icon and text views directly.
            Picasso.with(getContext())
                    .load(planningItem.imageUrl)
                    .placeholder(PackageUtils.getPlaceholder())
                    .into(iconImageView);
            if (displayMode == 1) {
                // The text is set only when it differs from what is already shown.
                if (!onAirTextView.getText().toString()
                        .equals(getString(R.string.dashboard_on_air_now) + ": "
                                + planningItem.title.toUpperCase())) {
                    onAirTextView.setText(getString(R.string.dashboard_on_air_now)
                            + ": " + planningItem.title.toUpperCase());
                }
            } else if (displayMode == 2) {
                titleTextView.setText(planningItem.title);
                dateTextView.setText(getString(R.string.dashboard_date_range, planningItem.startTime, planningItem.endTime));
            }
        } catch (NullPointerException|IllegalArgumentException e) {
            Log.e(TAG, e.toString());
            iconImageView.setImageBitmap(placeholderBitmap);
            if (displayMode == 1) {
                onAirTextView.setText(getString(R.string.dashboard_on_air_now));
            } else if (displayMode == 2) {
                titleTextView.setText(RadioTelveniaApplication.getInstance().getChannelName());
                dateTextView.setText(RadioTelveniaApplication.getInstance().getDefaultSubtitle());
            }
        }
        // Second block: stores the same values in currentBitmap, currentTitle and
        // currentDateRange; the bitmap arrives later through imageLoadCallback.
        try {
            Picasso.with(getContext())
                    .load(planningItem.imageUrl)
                    .placeholder(PackageUtils.getPlaceholder())
                    .into(imageLoadCallback);
            if (displayMode == 1) {
                currentTitle = getString(R.string.dashboard_on_air_now)
                        + ": " + planningItem.title.toUpperCase();
            } else if (displayMode == 2) {
                currentTitle = planningItem.title;
                currentDateRange = getString(R.string.dashboard_date_range, planningItem.startTime, planningItem.endTime);
            }
        } catch (NullPointerException|IllegalArgumentException e) {
            Log.e(TAG, e.toString());
            currentBitmap = placeholderBitmap;
            if (displayMode == 1) {
                currentTitle = getString(R.string.dashboard_on_air_now);
            } else if (displayMode == 2) {
                currentTitle = RadioTelveniaApplication.getInstance().getChannelName();
                currentDateRange = RadioTelveniaApplication.getInstance().getDefaultSubtitle();
            }
        }
    }

    private com.android.volley.Response.Listener<JSONObject> feedResponseListener = new com.android.volley.Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // The cache is cleared before parsing, so a JSONException from parseMap leaves it
                // empty and findCurrentProgram then returns null.
                PlanningListFragment.planningCache.clear();
                PlanningListFragment.planningCache.putAll(PlanningItem.parseMap(response));
                // Each successful response starts a thread, but refreshLock lets only one refresh
                // loop keep running.
                startRefreshThread();
            } catch (JSONException|IllegalStateException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    private com.android.volley.Response.ErrorListener errorResponseListener = new com.android.volley.Response.ErrorListener() {
        @Override
        public void onErrorResponse(com.android.volley.VolleyError error) {
            try {
                // getString throws IllegalStateException once the fragment is detached from its
                // context; that is caught and logged.
                Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
            } catch (NullPointerException|IllegalStateException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Held in a field because Picasso keeps only a weak reference to a Target; a failed load
     * leaves currentBitmap as it was.
     */
    Target imageLoadCallback = new Target() {
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            currentBitmap = bitmap;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        // Application data is loaded before the buttons are built from the first menu group.
        rootView = inflater.inflate(R.layout.fragment_dashboard_kiss_kiss, container, false);
        RadioTelveniaApplication.getInstance().loadData();
        // VIEWS mode leaves out AudioLive and VideoLive entries.
        buildKissButtons(inflater, DashboardMode.VIEWS);
        return rootView;
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        // Once this is null, the refresh loop's posted updates are skipped.
        radioInterface = null;
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        RadioTelveniaApplication.logEvent("DASHBOARD_display");
        Log.d(TAG, "onResume");
        // radioInterface must still be set here. It is cleared only in onDetach.
        if (radioInterface.getCurrentTab() == MainActivity.menuTab)
            ((AppCompatTextView)getActivity().findViewById(R.id.main_textview_title))
                    .setText(RadioTelveniaApplication.getInstance().getChannelName());
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement RadioXdevelInterface; any other context makes attaching
        // throw.
        if (context instanceof RadioXdevelInterface) {
            radioInterface = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioXdevelInterface");
        }
    }
    
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        // newInstance adds no arguments, so these fields are filled only when getArguments()
        // already holds param1 and param2.
        if (getArguments() != null) {
            categoryName = getArguments().getString("param1");
            extraText = getArguments().getString("param2");
        }
    }
}
