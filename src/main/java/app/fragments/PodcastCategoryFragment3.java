/*
 * Loads a nested podcast category tree from a JSON endpoint and lists it with
 * NestedCategoryAdapter. When the response holds exactly one top-level entry, the fragment is
 * replaced in its wrapper tab by a PodcastCategoryFragment2 showing that entry's contents.
 * onCreateView builds the list, wires pull-to-refresh to a forced fetch and calls fetchCategories.
 * fetchCategories reuses the static categories map and skips the request while the data is less
 * than five minutes old. The Volley listeners parse the reply, stop the spinner, and then either
 * update the adapter or navigate. The fetch URL comes from the category argument when one was
 * given, and otherwise from the application state.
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
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import contracts.RadioXdevelInterface;
import model.Podcast;
import model.PodcastCategory;
import app.ui.list.DividerDecoration;
import app.ui.list.NestedCategoryAdapter;
import app.ui.list.PodcastCategoryAdapter3;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PodcastCategoryFragment3#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PodcastCategoryFragment3 extends Fragment {
    public static final String TAG = PodcastCategoryFragment3.class.getSimpleName();
    /**
     * Five minutes: 1000 ms × 60 × 5 = 300,000 ms.
     */
    private static final int REFRESH_TIMEOUT_MS = 1000 * 60 * 5;
    /**
     * Static like categories, so freshness carries over to new instances; null means no fetch has
     * started yet. Measured with SystemClock.uptimeMillis, which does not advance during deep
     * sleep.
     */
    private static Long lastFetchMillis = null;
    /**
     * Two-level sorted map produced by Podcast.parseSeries. Each outer value is what
     * PodcastCategoryFragment2.createForCategories receives, and TreeMap ordering makes the first
     * key in showPodcastList the lowest one.
     */
    private static TreeMap<String,TreeMap<String,ArrayList<Podcast>>> categories = new TreeMap<String,TreeMap<String,ArrayList<Podcast>>>();
    private View rootView;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private DividerDecoration itemDecoration;
    private PodcastCategory category;
    private int columns = 1;
    private RadioXdevelInterface callback;
    private SwipeRefreshLayout swipeRefresh;

    private Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>()
    {
        @Override
        public void onResponse(final JSONObject response)
        {
            try
            {
                // If parsing fails, categories keeps its previous contents, so the code below acts
                // on the old or empty data instead of stopping.
                categories = Podcast.parseSeries(response);
            }
            catch (final JSONException | IllegalStateException e)
            {
                Log.e(TAG, e.toString());
            }
            finally
            {
                // Fewer entries than the adapter's GRID_THRESHOLD drops the divider; this listener
                // only ever removes it and never adds it back.
                if(itemDecoration != null && categories.size() < PodcastCategoryAdapter3.GRID_THRESHOLD)
                {
                    recyclerView.removeItemDecoration(itemDecoration);
                }
                stopRefreshing();
            }

            // A single category opens its podcast list directly
            if(categories.size() == 1) {
                showPodcastList();
            }else{
                // Every size other than 1, including 0 after an empty or failed parse, goes to the
                // adapter; a null adapter is logged.
                try
                {
                    ((NestedCategoryAdapter)adapter).updateCategories(categories);
                }
                catch (final NullPointerException e)
                {
                    Log.e(TAG, e.toString());
                }
            }
        }
    };

    /**
     * getString needs an attached fragment, so a detached fragment's IllegalStateException is
     * caught; the spinner stops in every case.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener()
    {
        @Override
        public void onErrorResponse(final VolleyError error)
        {
            try
            {
                Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
            }
            catch (final NullPointerException | IllegalStateException e)
            {
                Log.e(TAG, e.toString());
            }
            finally
            {
                stopRefreshing();
            }
        }
    };

    /**
     * Precondition: categories must be non-empty, because toArray()[0] throws on an empty map.
     * Both callers call this only when the size is exactly 1. callback is null after onDetach,
     * and that exception is logged.
     */
    private void showPodcastList()
    {
        try
        {
            if(MainActivity.isPodcastVersion())
            {
                // Podcast-version builds host this screen in the podcast tab's wrapper. The top
                // back-stack entry is popped first, so the new list takes its place instead of
                // adding another level.
                final FragmentManager fragmentManager = ((PodcastWrapperFragment)callback.getTabFragment(MainActivity.podcastTab)).getChildFragmentManager();
                try {
                    fragmentManager.popBackStack();
                }catch(IllegalStateException e){
                    Log.e(TAG, e.toString());
                }
                // With a TreeMap, element 0 of the key set is the smallest key, which is the only
                // key when the size is 1.
                final String firstkey = (String) categories.keySet().toArray()[0];
                // commitAllowingStateLoss lets this run from a network callback even after the
                // host has saved its state; the menu branch below uses plain commit instead.
                fragmentManager.beginTransaction().replace(R.id.podcast_wrapper_anchor, (PodcastCategoryFragment2.createForCategories(categories.get(firstkey))), PodcastCategoryFragment2.TAG).addToBackStack(PodcastCategoryFragment2.TAG).commitAllowingStateLoss();
            }else{
                final FragmentManager fragmentManager = ((MenuWrapperFragment)callback.getTabFragment(MainActivity.menuTab)).getChildFragmentManager();
                try {
                    fragmentManager.popBackStack();
                }catch(IllegalStateException e){
                    Log.e(TAG, e.toString());
                }
                final String firstkey = (String) categories.keySet().toArray()[0];
                fragmentManager.beginTransaction().replace(R.id.menu_wrapper_anchor, (PodcastCategoryFragment2.createForCategories(categories.get(firstkey))), PodcastCategoryFragment2.TAG).addToBackStack(PodcastCategoryFragment2.TAG).commit();
            }

        }
        catch (final NullPointerException e)
        {
            Log.e(TAG, e.toString());
        }
    }

    public PodcastCategoryFragment3() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment PodcastCategoryFragment3.
     */
    public static PodcastCategoryFragment3 newInstance() {
        PodcastCategoryFragment3 fragment = new PodcastCategoryFragment3();
        return fragment;
    }

    /**
     * The category is stored under ARG_PARAM1 and read back into the category field in onCreate.
     * PodcastCategory must be Serializable for putSerializable.
     */
    public static PodcastCategoryFragment3 newInstanceWithCategory(final PodcastCategory category)
    {
        final PodcastCategoryFragment3 fragment = new PodcastCategoryFragment3();
        final Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, category);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The null check covers a reply that arrives before onCreateView has set swipeRefresh.
     */
    private void stopRefreshing()
    {
        if(swipeRefresh != null)
        {
            try
            {
                swipeRefresh.setRefreshing(false);
            }
            catch (final NullPointerException e)
            {
                Log.e(TAG, e.toString());
            }
        }
    }

    private void fetchCategories(final Boolean force)
    {
        final long now = SystemClock.uptimeMillis();
        // Reuse needs all four conditions: data present, no force, a recorded fetch, and now at
        // most 300,000 ms later. For example, a fetch at uptime 1,000,000 is reused until
        // 1,300,000, and at 1,300,001 a new request is made.
        if (!categories.isEmpty() && !force && lastFetchMillis != null && now <= (lastFetchMillis + REFRESH_TIMEOUT_MS))
        {
            // Existing data is still fresh; no request needed.
            if(categories.size() == 1) {
                // Cached single-category data navigates the same way a fresh reply would.
                showPodcastList();
            }
            return;
        }
        // The time is recorded when the request starts, not when it succeeds; because the reuse
        // check also needs non-empty data, an empty result is requested again on the next call.
        lastFetchMillis = now;
        // A category passed as an argument takes precedence over the one in the application state.
        PodcastCategory cat = category;
        if(cat == null){
            cat = RadioTelveniaApplication.getAppState().getPodcastCategory();
        }
        // Without a URL no request is sent and the spinner is left as it is.
        if (cat != null && cat.url != null)
        {
            Log.d(TAG, "volleyGetMainPodcastCategories GetUrl " + cat.url);
            // The spinner is started only for an empty list; a forced refresh of existing data
            // relies on the spinner shown by the pull gesture.
            if(categories.isEmpty()) {
                swipeRefresh.setRefreshing(true);
            }
            RadioTelveniaApplication.requestJson(cat.url, responseListener, errorListener);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        RadioTelveniaApplication.logEvent("PODCAST_display");
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);
        final TextView textview_title = (AppCompatTextView) getActivity().findViewById(R.id.main_textview_title);
        // An empty title or the literal text "null" falls back to the generic podcast title.
        if(category != null && !category.title.equals("") && !category.title.equals("null")) {
            textview_title.setText(category.title);
        }else{
            textview_title.setText(R.string.podcast);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_podcast_category_list, container, false);
        // Set the adapter
        Context context = rootView.getContext();
        LinearLayoutManager llm;

        // This local variable hides the category field, so the layout always follows the
        // application state's category, even when an argument category was given.
        PodcastCategory category = RadioTelveniaApplication.getAppState().getPodcastCategory();

        // A grid category gives two columns; otherwise columns stays at its initial 1.
        if(category.gridLayout){
            columns = 2;
        }

        if(columns <= 1){
            llm = new LinearLayoutManager(context);
        }else{
            llm = new GridLayoutManager(context, columns);
        }

        itemDecoration = new DividerDecoration();

        // Force-refresh mode empties the shared cache, so the adapter starts blank and the
        // fetchCategories call below receives true and always requests.
        if(MainActivity.isForceRefreshMode()){
            categories.clear();
        }
        // The adapter is given the static map instance itself; a later reply replaces that field,
        // so the reply listener hands the new map to updateCategories.
        adapter = new NestedCategoryAdapter(categories, callback);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.podcast_category_list_recycler_view);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.podcast_category_list_swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchCategories(true);
            }
        });

        recyclerView.setLayoutManager(llm);
        llm.setOrientation(RecyclerView.VERTICAL);
        llm.scrollToPosition(0);

        final Handler handler = new Handler();
        // The adapter is attached 50 ms after the view is returned, once the layout manager is
        // set.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }

        }, 50);

        // Grid layouts get no divider; for list layouts, the reply listener can still remove it
        // when there are few entries.
        if(!category.gridLayout) {
            recyclerView.addItemDecoration(itemDecoration);
        }

        fetchCategories(MainActivity.isForceRefreshMode());

        return rootView;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, a late network reply reaches showPodcastList with a null callback, and the
        // resulting exception is logged there.
        callback = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
    }

    /**
     * The same key is used by newInstanceWithCategory and by onCreate.
     */
    private static final String ARG_PARAM1 = "param1";

    /**
     * A host that does not implement RadioTelveniaInterface fails here at attach time instead of
     * later, when the callback is first used.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof RadioXdevelInterface)
        {
            callback = (RadioXdevelInterface) context;
        }
        else
        {
            throw new RuntimeException(context.toString() + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            category = (PodcastCategory)getArguments().getSerializable(ARG_PARAM1);
        }
    }

    /**
     * Intentionally empty and does not call super, so nothing is saved; after recreation, state
     * comes only from the arguments and the static caches.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {}

}
