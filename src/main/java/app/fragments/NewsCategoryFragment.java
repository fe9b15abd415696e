/*
 * Loads a news feed over the network, groups its articles with NewsItem.parseByCategory into a map
 * keyed by String, and shows that map through NewsCategoryAdapter in a list or grid. The map, the
 * fetch time and the fetch url are static, so every instance shares one cache, which fetchNews
 * reuses for five minutes while the url stays the same. A response is requested as JSON or as a
 * plain string, depending on MainActivity.useJsonNewsRequests, and both response listeners refill
 * the cache the same way. When a parse yields exactly one group, the screen is swapped for a
 * NewsListFragment in the menu wrapper's anchor. Pulling to refresh always fetches again.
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
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.util.ArrayList;
import java.util.TreeMap;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.list.DividerDecoration;
import app.ui.list.NewsCategoryAdapter;
import contracts.RadioXdevelInterface;
import model.NewsItem;
import model.PodcastCategory;
import utils.PackageUtils;

public class NewsCategoryFragment extends Fragment {
    public static final String TAG = NewsCategoryFragment.class.getSimpleName();

    private RadioXdevelInterface listener;
    /**
     * Category passed by newInstanceForCategory, or null when built by newInstance.
     */
    private PodcastCategory category;
    /**
     * The category actually fetched: the passed one, or else the application's news category.
     * onCreateView sets it before the first fetch, and both response listeners read its url.
     */
    private PodcastCategory currentCategory;

    private View rootView;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Static, so it outlives this fragment and is shared with every other instance; TreeMap keeps
     * the keys in natural String order.
     */
    private static TreeMap<String, ArrayList<NewsItem>> articlesByCategory = new TreeMap<>();

    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private int spanCount = 1;

    /**
     * Uptime in milliseconds when the last fetch started; null until the first fetch.
     */
    private static Long lastFetchTime = null;
    /**
     * The address the cached articles were parsed from, so another category's articles are not
     * reused.
     */
    private static String lastFetchUrl = null;

    /**
     * Clears the cache before parsing, so a JSONException leaves it empty and leaves lastFetchUrl
     * unchanged. The spinner stops whether or not parsing worked.
     */
    private Response.Listener<JSONObject> jsonResponseListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                android.util.Log.d(NewsCategoryFragment.TAG, "stationnews 1");

                articlesByCategory.clear();
                articlesByCategory.putAll(NewsItem.parseByCategory(response));
                lastFetchUrl = currentCategory.url;
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            } finally {
                stopRefreshing();
            }

            // A single group would make a one-row list, so it opens straight as an article list.
            // With zero groups, or two or more, the adapter is given the map instead.
            if (articlesByCategory.size() == 1) {
                showNewsListFragment();

            } else {
                try {
                    ((NewsCategoryAdapter) adapter).updateItems(articlesByCategory);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    };

    private Response.Listener<String> stringResponseListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            // The string body is turned into a JSONObject with util.Utils.toJson, and the same
            // parse-and-display steps as the JSON listener follow.
            JSONObject resultsJson = util.Utils.toJson(response);

            try {
                articlesByCategory.clear();
                articlesByCategory.putAll(NewsItem.parseByCategory(resultsJson));
                lastFetchUrl = currentCategory.url;
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            } finally {
                stopRefreshing();
            }

            if (articlesByCategory.size() == 1) {
                showNewsListFragment();
            } else {
                try {
                    ((NewsCategoryAdapter) adapter).updateItems(articlesByCategory);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    };

    /**
     * getString needs the fragment to be attached and throws IllegalStateException otherwise,
     * which a late response can hit. The cache is left as it was, but lastFetchTime was already
     * moved forward when the request started.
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
     * Finds the menu wrapper through the host, pops its top back-stack entry, then replaces the
     * anchor with the article list for group index 0 on a new back-stack entry. Back then returns
     * to what lay beneath the popped entry. commitAllowingStateLoss lets this run from a network
     * callback after the host has saved its state.
     */
    private void showNewsListFragment() {
        try {
            MenuWrapperFragment menuWrapperFragment = (MenuWrapperFragment) listener.getTabFragment(MainActivity.menuTab);
            androidx.fragment.app.FragmentManager menuFragmentManager = menuWrapperFragment.getChildFragmentManager();

            // go back to menu fragment
            try {
                menuFragmentManager.popBackStack();
            } catch (IllegalStateException e) {
                Log.e(TAG, e.toString());
            }

            androidx.fragment.app.FragmentTransaction transaction = menuFragmentManager.beginTransaction();

            NewsListFragment newsListFragment = NewsListFragment.newInstance(articlesByCategory, 0, currentCategory.name);
            transaction.replace(R.id.menu_wrapper_anchor, newsListFragment, NewsListFragment.TAG)
                    .addToBackStack(NewsListFragment.TAG)
                    .commitAllowingStateLoss();
        } catch (NullPointerException | IllegalStateException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * With no arguments, category stays null, so the application's news category is used and the
     * shared cache may be reused.
     */
    public static NewsCategoryFragment newInstance() {
        NewsCategoryFragment fragment = new NewsCategoryFragment();
        return fragment;
    }

    public static NewsCategoryFragment newInstanceForCategory(PodcastCategory podcastCategory) {
        NewsCategoryFragment fragment = new NewsCategoryFragment();
        Bundle args = new Bundle();
        // Stored under "param1" for onCreate. A fragment built this way clears the shared
        // cache and forces a fetch when its view is built.
        args.putSerializable("param1", podcastCategory);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * swipeRefresh stays null until onCreateView assigns it, so the check covers listeners that
     * run before any view exists.
     */
    private void stopRefreshing() {
        if (swipeRefresh != null) {
            try {
                swipeRefresh.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * For example, after a fetch at uptime 1,000,000 ms, a call at 1,250,000 for the same url with
     * a non-empty cache returns at once, because 1,250,000 ≤ 1,300,000; a call at 1,300,001
     * fetches again. A cached single group still opens the list screen.
     */
    private void fetchNews(Boolean forceRefresh) {
        long timeNow = SystemClock.uptimeMillis();

        // reuse the cached result for five minutes unless a refresh is forced
        if (!articlesByCategory.isEmpty() && !forceRefresh && lastFetchTime != null && timeNow <= lastFetchTime + 300000L
                && currentCategory != null && lastFetchUrl != null && lastFetchUrl.equals(currentCategory.url)) {
            if (articlesByCategory.size() == 1) { // only a category was fetched
                showNewsListFragment();
            }

            return;
        }

        // The timestamp moves even when no request is sent because the category or its url is
        // null.
        lastFetchTime = timeNow;

        if (currentCategory != null && currentCategory.url != null) {
            Log.d(TAG, "GetUrl " + currentCategory.url);

            // The spinner is started only when nothing is cached, so cached rows stay on screen
            // during a background refresh.
            if (articlesByCategory.isEmpty()) {
                swipeRefresh.setRefreshing(true);
            }

            if (MainActivity.useJsonNewsRequests()) {
                Log.d(TAG, "stationnews 0");

                RadioTelveniaApplication.requestJson(currentCategory.url, jsonResponseListener, errorListener);
            } else {
                RadioTelveniaApplication.requestString(currentCategory.url, stringResponseListener, errorListener);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_news_category_list, container, false);

        // Set the adapter
        Context context = rootView.getContext();
        int layoutMode = MainActivity.layoutMode;
        LinearLayoutManager mLayoutManager;

        // For example, layoutMode 3 gives a three-column grid. GridLayoutManager extends
        // LinearLayoutManager, so either one fits mLayoutManager.
        if (layoutMode <= 1) {
            mLayoutManager = new LinearLayoutManager(context);// simple linear layout
        } else {
            mLayoutManager = new GridLayoutManager(context, layoutMode); //simple grid layout
        }

        String categoryName = "";

        if (category != null) {
            articlesByCategory.clear(); // to make sure only one category is displayed
            categoryName = category.name; // podcast or news category name
        }

        // The adapter receives the shared static map object.
        adapter = new NewsCategoryAdapter(articlesByCategory, listener, categoryName);

        currentCategory = category == null ? RadioTelveniaApplication.getInstance().getNewsCategory() : category;

        recyclerView = (RecyclerView) rootView.findViewById(R.id.news_category_list_recycler_view);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.news_category_list_swipe_refresh_layout);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchNews(true);
            }
        });

        recyclerView.setLayoutManager(mLayoutManager);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mLayoutManager.scrollToPosition(0);
        // The adapter is attached 50 ms later through a Handler on the main thread rather than
        // during view creation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);

        recyclerView.addItemDecoration(new DividerDecoration());

        // A passed category always forces a fetch, because its view has just emptied the cache.
        // Without one, the cache may serve the result.
        fetchNews(category != null);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        AppCompatImageButton backImageButton = getActivity().findViewById(R.id.back_imagebutton);
        // Hides the back button that onResume shows.
        backImageButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        AppCompatImageButton backImageButton = getActivity().findViewById(R.id.back_imagebutton);
        // Shown while this screen is resumed; onPause hides it again.
        backImageButton.setVisibility(View.VISIBLE);

        TextView textView = (AppCompatTextView) getActivity().findViewById(R.id.main_textview_title);
        RadioTelveniaApplication.logEvent("NEWS_display");

        // A passed category's title names the screen unless it is empty or the literal text
        // "null"; otherwise the menu_news string is used.
        if (category != null && !category.title.equals("") && !category.title.equals("null")) {
            textView.setText(category.title);
        } else {
            textView.setText(R.string.menu_news);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement the interface fails at attach time; listener is cleared
        // again in onDetach.
        if (context instanceof RadioXdevelInterface) {
            listener = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Reads the category that newInstanceForCategory stored as a Serializable under
            // "param1".
            category = (PodcastCategory) getArguments().getSerializable("param1");
        }
    }
}
