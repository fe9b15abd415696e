/*
 * Shows the podcast categories of one feed in a list or grid with swipe-to-refresh, fetching them
 * as JSON and handing them to PodcastCategoryAdapter3. onCreateView picks the layout and seeds the
 * static mCategories from the instance's "param3" argument or an empty map. It then calls
 * loadCategories, which either reuses the given categories or requests the feed, and
 * responseListener parses the reply and refreshes the adapter. Whenever exactly one category
 * results, showCategoryList swaps this screen for a PodcastListFragment inside the host tab's
 * wrapper fragment. The category maps and the fetch time are static, so every instance reads and
 * overwrites the same values.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import contracts.RadioXdevelInterface;
import model.Podcast;
import model.PodcastCategory;
import app.ui.list.DividerDecoration;
import app.ui.list.PodcastCategoryAdapter3;
import com.android.volley.Response;
import com.android.volley.VolleyError;

public class PodcastCategoryFragment2 extends Fragment {
    public static final String TAG = PodcastCategoryFragment2.class.getSimpleName();
    private View mRootView;
    private PodcastCategory mCategory;
    /**
     * Categories passed in through the "param3" argument; when non-null, loadCategories uses them
     * and sends no request. Static, so each onCreate or onCreateView overwrites what another
     * instance stored.
     */
    private static TreeMap<String, ArrayList<Podcast>> cachedCategories = new TreeMap<String, ArrayList<Podcast>>();
    /**
     * The categories behind the adapter: either the passed-in map or the last parsed reply. Static
     * and shared by all instances; responseListener replaces the map rather than changing it.
     */
    private static TreeMap<String, ArrayList<Podcast>> mCategories = new TreeMap<String, ArrayList<Podcast>>();
    private RadioXdevelInterface callbacks;
    private int spanCount = 1;
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    /**
     * Uptime in milliseconds of the last request, checked in loadCategories against a five-minute
     * window; null until the first request.
     */
    private static Long mFetchTime;

    /**
     * Row divider, attached only for list layouts and removed once a reply has fewer categories
     * than the adapter's grid threshold.
     */
    private DividerDecoration mDiv;

    // 'swipe to refresh' helper
    private SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Runs on each successful feed reply. A parse failure is logged and leaves the previous
     * mCategories in place, so the finally block and the branch below work with the old map.
     */
    private Response.Listener<JSONObject>  responseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                mCategories = Podcast.parseCategories(response);
            } catch (JSONException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            } finally {
                if (mDiv!= null){
                    if (mCategories.size() < PodcastCategoryAdapter3.GRID_THRESHOLD) {
                        mRecyclerView.removeItemDecoration(mDiv);
                    }
                }
                // Clears the spinner after both a successful parse and a failed one.
                stopRefreshing();
            }

            // With a single category there is nothing to choose, so its episode list replaces this
            // screen; otherwise the adapter gets the new map. The catch covers a null adapter when
            // no view was created.
            if (mCategories.size() == 1) {
                showCategoryList();
            } else {
                try {
                    ((PodcastCategoryAdapter3)mAdapter).updateCategories(mCategories);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    };

    /**
     * Logs the failure and stops the spinner, leaving the shown categories as they were. getString
     * throws IllegalStateException once the fragment has no context, which is caught here.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
            } catch (NullPointerException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            } finally {
                stopRefreshing();
            }
        }
    };

    /**
     * Opens the episode list for mCategories at index 0 in the wrapper of either the podcast tab
     * or the menu tab, depending on MainActivity.isPodcastVersion(). A null callbacks after
     * onDetach, or a missing wrapper, raises NullPointerException; it is logged and the switch is
     * dropped.
     */
    private void showCategoryList() {
        try {
            // Replace main fragment in the Fragment container
            FragmentTransaction ft;
            if (MainActivity.isPodcastVersion()) {
                PodcastWrapperFragment frag = (PodcastWrapperFragment) callbacks.getTabFragment(MainActivity.podcastTab);
                FragmentManager fragMan = frag.getChildFragmentManager();
                try {
                    // Removes the wrapper's current top back-stack entry; the pop is queued and
                    // runs before the transaction committed below.
                    fragMan.popBackStack();
                } catch (IllegalStateException e) {
                    Log.e(TAG, e.toString());
                }
                ft = fragMan.beginTransaction();
                Fragment fragment = PodcastListFragment.newInstanceFromCategories(mCategories, 0);
                String tag = VideoPodcastListFragment.TAG;
                ft.replace(R.id.podcast_wrapper_anchor, fragment, tag).addToBackStack(tag);
            } else {
                // Replace main fragment in the Fragment container
                MenuWrapperFragment frag = (MenuWrapperFragment) callbacks.getTabFragment(MainActivity.menuTab);
                FragmentManager fragMan = frag.getChildFragmentManager();
                try {
                    fragMan.popBackStack();
                } catch (IllegalStateException e) {
                    Log.e(TAG, e.toString());
                }
                ft = fragMan.beginTransaction();
                Fragment fragment = PodcastListFragment.newInstanceFromCategories(mCategories, 0);
                String tag = VideoPodcastListFragment.TAG;
                ft.replace(R.id.menu_wrapper_anchor, fragment, tag).addToBackStack(tag);
            }
            // commitAllowingStateLoss lets the switch go through even when the reply arrives after
            // the host saved its state, at the cost of losing the transaction if that state is
            // restored.
            ft.commitAllowingStateLoss();
        } catch (NullPointerException | IllegalStateException e) {
            Log.e(TAG, e.toString());
        }
    }

    /** Creates PodcastCategoryFragment2 instance */
    public static PodcastCategoryFragment2 createForCategory(PodcastCategory category) {
        PodcastCategoryFragment2 fragment = new PodcastCategoryFragment2();
        Bundle args = new Bundle();
        // "param1" and "param3" must match the keys read in onCreate.
        args.putSerializable("param1", category);
        fragment.setArguments(args);
        return fragment;
    }

    /** Creates PodcastCategoryFragment2 instance */
    public static PodcastCategoryFragment2 createForCategories(TreeMap<String, ArrayList<Podcast>> categories) {
        PodcastCategoryFragment2 fragment = new PodcastCategoryFragment2();
        Bundle args = new Bundle();
        // A fragment built here has no "param1", so onCreateView calls loadCategories unforced,
        // and these categories are shown without a request.
        args.putSerializable("param3", categories);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The null check lets the network callbacks call this before onCreateView has found the
     * layout.
     */
    private void stopRefreshing() {
        if (mSwipeRefreshLayout != null) {
            try {
                mSwipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Chooses between the given categories, a recent fetch and a new request; forced skips only
     * the five-minute freshness check. The URL comes from this instance's category, else the
     * application's podcast category; with neither, or with no URL, nothing is requested.
     */
    private void loadCategories(Boolean forced) {
        if (cachedCategories != null){
            // a single category opens its list directly
            if (cachedCategories.size() == 1) {
                showCategoryList();
            }
            return;
        }
        // Example: a last fetch at uptime 1,000,000 ms and now 1,200,000 ms lies within 1,000,000
        // + 300,000, so an unforced call with categories on hand skips the request.
        long fetchTime = SystemClock.uptimeMillis();

        // demand refresh ONLY if not just fetched already
        if (!mCategories.isEmpty() && !forced && mFetchTime != null && fetchTime <= (mFetchTime + 300000L/* 5 minutes */)) {
            if (mCategories.size() == 1) {
                showCategoryList();
            }
            return;
        }
        // Stamped before the request goes out, so a failed request still restarts the five-minute
        // window.
        mFetchTime = fetchTime;

        PodcastCategory category = mCategory;
        if (category == null) {
            category = RadioTelveniaApplication.getAppState().getPodcastCategory();
        }
        if (category != null && category.url != null) {
            Log.d(TAG, "volleyGetPodcastCategories" + " GetUrl " + category.url);
            // The spinner is turned on only for a first load; a pull-to-refresh already shows its
            // own.
            if (mCategories.isEmpty()) {
                mSwipeRefreshLayout.setRefreshing(true);
            }
            RadioTelveniaApplication.requestJson(category.url, responseListener, errorListener);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Either key may be absent, which leaves that field null.
        if (getArguments() != null) {
            mCategory = (PodcastCategory) getArguments().getSerializable("param1");
            cachedCategories = (TreeMap<String, ArrayList<Podcast>>) getArguments().getSerializable("param3");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_podcast_category_list, container, false);
        // This instance's own categories (none without arguments), whatever a later instance stored.
        cachedCategories = getArguments() == null ? null : (TreeMap<String, ArrayList<Podcast>>) getArguments().getSerializable("param3");

        Context context = mRootView.getContext();

        // Read from the application state, not from mCategory; it must be non-null because
        // gridLayout is read here and again below.
        PodcastCategory category = RadioTelveniaApplication.getAppState().getPodcastCategory();
        // two columns for grid categories outside TV mode, otherwise the configured layout mode
        spanCount = ((category.gridLayout && !MainActivity.isTvMode()) || MainActivity.isTwoColumnVersion()) ? 2 : MainActivity.layoutMode;
        LinearLayoutManager lm;
        // GridLayoutManager extends LinearLayoutManager, so either fits lm; for example a
        // layoutMode of 3 with a list category gives a three-column grid.
        if (spanCount <= 1) {
            lm = new LinearLayoutManager(context);
        } else {
            lm = new GridLayoutManager(context, spanCount);
        }

        // Created on every view creation so the reply handler has a divider to remove.
        mDiv = new DividerDecoration();
        // Set the adapter
        if (cachedCategories == null) {
            // Emptying the shared map makes the freshness check in loadCategories fetch.
            // A new map: the old one may be another screen's categories.
            mCategories = new TreeMap<String, ArrayList<Podcast>>();
        } else {
            mCategories = cachedCategories;
        }
        // callbacks is already set here because onAttach runs before onCreateView.
        mAdapter = new PodcastCategoryAdapter3(mCategories, this.callbacks, spanCount);

        mRecyclerView = (RecyclerView) mRootView.findViewById(R.id.podcast_category_list_recycler_view);
        mSwipeRefreshLayout = mRootView.findViewById(R.id.podcast_category_list_swipe_refresh_layout);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A swipe forces a request even within the five-minute window, unless this
                        // instance was given categories.
                        loadCategories(true);
                    }
                }
        );
        mRecyclerView.setLayoutManager(lm);
        lm.setOrientation(LinearLayoutManager.VERTICAL);
        lm.scrollToPosition(0);
        Handler handler = new Handler();
        // The adapter is attached after a 50 ms delay; until then the list shows no items, even if
        // a reply has already updated the adapter.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mRecyclerView.setAdapter(mAdapter);
            }
        }, 50);
        // add the dividers if the default 'grid_flag' == false
        if (!category.gridLayout && !MainActivity.isTvMode()) {
            mRecyclerView.addItemDecoration(mDiv);
        }

        // Forced when a category was passed in, so that screen always requests its own feed.
        loadCategories(mCategory != null);
        return mRootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once callbacks is cleared, a reply arriving later makes showCategoryList fail with a
        // logged NullPointerException.
        callbacks = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // The shared back button is hidden here and shown in onResume. The two calls must stay
        // paired.
        AppCompatImageButton backBtn = getActivity().findViewById(R.id.back_imagebutton);
        backBtn.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Bring back the back button
        AppCompatImageButton backBtn = getActivity().findViewById(R.id.back_imagebutton);
        backBtn.setVisibility(View.VISIBLE);

        AppCompatTextView textView = getActivity().findViewById(R.id.main_textview_title);
        if (mCategory != null) {
            if (!mCategory.name.equals("")) {
                String categoryName = mCategory.name;
                if (!categoryName.equals("null")) {
                }
            }
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // callbacks is used for tab lookup and passed to the adapter, so the host must implement
        // RadioXdevelInterface.
        if (activity instanceof RadioXdevelInterface) {
            this.callbacks = (RadioXdevelInterface) activity;
        } else {
            throw new RuntimeException(activity.toString() + " must implement RadioTelveniaInterface");
        }
    }
}
