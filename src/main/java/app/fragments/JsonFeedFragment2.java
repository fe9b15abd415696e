/*
 * Loads podcast categories from a JSON feed through Volley and shows them as a list or a
 * two-column grid. When the feed yields exactly one category, it instead opens that category's
 * episode list in the host menu tab. The parsed category map and its fetch time are static, so
 * every instance shares one cache. onCreateView empties that map before the first load, and
 * loadCategories refetches when the map is empty, a refresh is forced or the last fetch has timed
 * out. Results go from successListener to the adapter or to showCategoryList, and both listeners
 * stop the swipe spinner.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import contracts.RadioXdevelInterface;
import model.Podcast;
import model.PodcastCategory;
import app.ui.list.DividerDecoration;
import app.ui.list.PodcastCategoryAdapter2;
import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple Fragment subclass.
 * Use the {@link JsonFeedFragment2#newInstance} factory method to
 * create an instance of this fragment.
 */
public class JsonFeedFragment2 extends Fragment {

    public static final String TAG = JsonFeedFragment2.class.getSimpleName();

    /**
     * Feed to load, read from the arguments in onCreate. When it is null, loadCategories uses the
     * app-wide category, and when it is non-null each view creation forces a fetch.
     */
    private PodcastCategory feed;

    /**
     * Shared by all instances and kept across view re-creation. The TreeMap keeps category names
     * in ascending String order, so index 0 handed to PodcastListFragment2 means the
     * alphabetically first name. A successful parse replaces the map object, while onCreateView
     * clears the current one in place.
     */
    private static TreeMap<String,ArrayList<Podcast>> categories = new TreeMap<>();

    private RadioXdevelInterface callback;
    private View rootView;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private SwipeRefreshLayout refreshLayout;
    private DividerDecoration spacingDecoration;

    /**
     * onCreateView sets this to 2 when the app-wide category asks for a grid. Nothing sets it back
     * to 1, but each new instance starts at 1.
     */
    private int columns = 1;

    /**
     * Uptime in milliseconds when the last fetch started, shared by all instances and null until
     * the first fetch.
     */
    private static Long lastFetchTime;

    private com.android.volley.Response.Listener<JSONObject> successListener = new com.android.volley.Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // When parsing fails, the previous map stays assigned, so the size checks that follow
            // run against those earlier categories.
            try {
                categories = Podcast.parseCategories(response);
            } catch (JSONException | IllegalStateException e){
                Log.e(TAG, e.toString());
            } finally {
                // Runs whether or not parsing succeeded. Below
                // PodcastCategoryAdapter2.spacingThreshold categories the spacing decoration is
                // removed, and the spinner is always stopped.
                if(spacingDecoration != null && categories.size() < PodcastCategoryAdapter2.spacingThreshold){
                    recyclerView.removeItemDecoration(spacingDecoration);
                }
                stopRefreshing();
            }

            // A single category skips the category screen and opens its episodes directly. Any
            // other count goes to the adapter.
            if(categories.size() == 1){
                showCategoryList();
            } else {
                try {
                    ((PodcastCategoryAdapter2) adapter).setCategories(categories);
                } catch (NullPointerException e){
                    Log.e(TAG, e.toString());
                }
            }


        }
    };

    /**
     * Opens the episode list for index 0, the first key in sorted order and the only one when this
     * is reached. A null callback after onDetach, no host or a rejected transaction is logged,
     * and nothing is shown.
     */
    private void showCategoryList() {
        try {
            // The episode list is placed in the menu tab's MenuWrapperFragment, inside that
            // fragment's child manager rather than this fragment's own.
            MenuWrapperFragment hostFragment = (MenuWrapperFragment) callback.getTabFragment(MainActivity.menuTab);
            androidx.fragment.app.FragmentManager childfm = hostFragment.getChildFragmentManager();

            try {
                // Pops the top entry first, so the list takes that entry's place instead of
                // stacking on it. After state is saved this throws IllegalStateException, which is
                // logged, and the replace below still runs.
                childfm.popBackStack();
            } catch(IllegalStateException e){
                Log.e(TAG, e.toString());
            }

            androidx.fragment.app.FragmentTransaction ft = childfm.beginTransaction();

            PodcastListFragment2 podcastListFragment = PodcastListFragment2.newInstance(categories,0);

            // commitAllowingStateLoss lets this run from a network callback even after the host
            // has saved its state. In that case the transaction is not kept if the activity is
            // recreated.
            ft.replace(R.id.menu_wrapper_anchor, podcastListFragment, PodcastListFragment2.TAG).addToBackStack
                    (PodcastListFragment2.TAG).commitAllowingStateLoss();
        } catch (NullPointerException | IllegalStateException e){
            Log.e(TAG, e.toString());
        }
    }

    private com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {

        @Override
        public void onErrorResponse(com.android.volley.VolleyError error) {
            try {
                // getString throws IllegalStateException once the fragment is detached, hence the
                // catch. On error the cached map is left unchanged.
                Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
            } catch (NullPointerException | IllegalStateException e){
                Log.e(TAG, e.toString());
            } finally{
                stopRefreshing();
            }
        }
    };


    public JsonFeedFragment2() {
        // Required empty public constructor

    }

    /**
     * The feed goes under "param1", read back in onCreate. A null feed falls back to the app-wide
     * podcast category.
     */
    public static JsonFeedFragment2 newInstance(PodcastCategory feed) {
        JsonFeedFragment2 fragment = new JsonFeedFragment2();
        Bundle args = new Bundle();
        args.putSerializable("param1", feed );
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * refreshLayout is assigned only in onCreateView, so the null check covers any call made
     * before a view exists.
     */
    private void stopRefreshing(){
        if(refreshLayout != null){
            try{
                refreshLayout.setRefreshing(false);
            } catch (NullPointerException e){
                Log.e(TAG, e.toString());
            }
        }
    }

    private void loadCategories(Boolean force){
        // uptimeMillis does not advance during deep sleep, so the timeout counts only awake time.
        // With lastFetchTime at 1,000,000, a call at 1,250,000 reuses the cache and a call at
        // 1,300,001 refetches.
        long currentTime = SystemClock.uptimeMillis();

        // Cached categories are reused for five minutes unless a refresh is forced
        if(categories.isEmpty() || force || lastFetchTime == null || currentTime > (lastFetchTime + 300000)) {
            // The timestamp is stored before the request, so a failed request also starts a new
            // cache window.
            lastFetchTime = currentTime;

            PodcastCategory podcastCategory = feed;
            if(podcastCategory == null){
                podcastCategory = RadioTelveniaApplication.getInstance().getPodcastCategory();
            }
            if (podcastCategory != null) {
                if(podcastCategory.url != null){
                    Log.d(TAG,"GetUrl "+ podcastCategory.url );
                    // The spinner is switched on here only when nothing is cached, because a user
                    // swipe already shows its own spinner.
                    if(categories.isEmpty()) refreshLayout.setRefreshing(true);
                    RadioTelveniaApplication.requestJson(podcastCategory.url, successListener, errorListener);
                }
            }
        } else {
            // Inside the cache window, a single cached category opens its episode list again, just
            // as the network path does.
            if(categories.size() == 1){
                showCategoryList();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_podcast_category_list, container, false);
        Context context = rootView.getContext();

        PodcastCategory podcastCategory = RadioTelveniaApplication.getInstance().getPodcastCategory();

        // The layout mode always comes from the app-wide category, even when a feed argument was
        // given.
        if(podcastCategory.gridLayout){
            columns = 2;
        }

        // GridLayoutManager extends LinearLayoutManager, so one variable holds either kind, and
        // the setOrientation call below applies to both.
        LinearLayoutManager linearLayoutManager = null;
        if (columns <= 1) {
            linearLayoutManager = new LinearLayoutManager(context);
        } else {
            linearLayoutManager = new GridLayoutManager(context, columns);
        }

        spacingDecoration = new DividerDecoration();

        // Emptying the shared map makes the loadCategories call below always fetch, and the
        // adapter starts with no rows.
        categories.clear();

        adapter = new PodcastCategoryAdapter2(categories,callback);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.podcast_category_list_recycler_view);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id
                .podcast_category_list_swipe_refresh_layout);

        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        loadCategories(true);
                    }
                }
        );

        recyclerView.setLayoutManager(linearLayoutManager);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        linearLayoutManager.scrollToPosition(0);

        // Handler() binds to the calling thread's looper, here the main thread. The adapter is
        // attached 50 ms later, so the list shows nothing until then.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);

        // The spacing decoration is added only in list mode. successListener removes it again when
        // there are fewer categories than the adapter's threshold.
        if(!podcastCategory.gridLayout){
            recyclerView.addItemDecoration(spacingDecoration);
        }

        boolean force = false;
        if(feed != null) force = true;
        loadCategories(force);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The Volley listeners can still run after this, and showCategoryList then meets a null
        // callback.
        callback = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the back button that onResume makes visible.
        AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"onResume");
        // Logged on every resume, including returns from the back stack.
        RadioTelveniaApplication.logEvent("PODCAST_display");
        AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.VISIBLE);

        final AppCompatTextView title = getActivity().findViewById(R.id.main_textview_title);
        final Handler handlerTitle = new Handler(Looper.getMainLooper());
        // The title is set 200 ms later on the main looper. A feed title that is empty or is the
        // text "null" falls back to the generic podcast string.
        handlerTitle.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(feed != null && !feed.title.equals("") && !feed.title.equals("null")){
                    title.setText(feed.title);
                } else {
                    title.setText(R.string.podcast);
                }
            }
        }, 200);
    }

    /**
     * The host must implement RadioTelveniaInterface; any other context throws at attach time.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RadioXdevelInterface) {
            callback = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // A missing argument leaves feed null, and loadCategories then uses the app-wide
            // category.
            feed = (PodcastCategory) getArguments().getSerializable("param1");
        }

    }

}
