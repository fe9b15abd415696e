/*
 * Loads video podcast categories from the URL of the application state's video category and lists
 * them with PodcastCategoryAdapter3. When exactly one category comes back, the fragment is
 * replaced in the menu tab by a PodcastListFragment built from that data. onCreateView picks the
 * column count, builds the list, wires pull-to-refresh to a forced fetch and starts a non-forced
 * fetch. That fetch reuses the static videoCategories while the data is less than five minutes
 * old. The Volley listeners parse the reply, stop the spinner, and then either update the adapter
 * or navigate.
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
import app.ui.list.PodcastCategoryAdapter3;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link VideoPodcastCategoryFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class VideoPodcastCategoryFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    public static final String TAG = VideoPodcastCategoryFragment.class.getSimpleName();
    /**
     * 1000 ms × 60 × 5 = 300,000 ms, the time for which cached categories are reused.
     */
    private static final int REFRESH_TIMEOUT_MS = 1000 * 60 * 5;
    /**
     * Static like videoCategories, so freshness carries over to new instances; null means no fetch
     * has started yet.
     */
    private static Long lastFetchMillis = null;
    /**
     * Sorted map produced by Podcast.parseCategories; each reply replaces the field rather than
     * editing the map in place.
     */
    private static TreeMap<String,ArrayList<Podcast>> videoCategories = new TreeMap<>();
    private String firstArg;
    private String secondArg;
    private View rootView;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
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
                // If parsing fails, videoCategories keeps its previous contents, so the code below
                // acts on the old or empty data.
                videoCategories = Podcast.parseCategories(response);
            }
            catch (final JSONException | IllegalStateException e)
            {
                Log.e(TAG, e.toString());
            }
            finally
            {
                hideRefreshing();
            }

            // A single category opens its podcast list directly
            if(videoCategories.size() == 1) {
                showVideoPodcastList();
            }else{
                // Every size other than 1, including 0, goes to the adapter; a null adapter is
                // logged.
                try
                {
                    ((PodcastCategoryAdapter3)adapter).updateCategories(videoCategories);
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
                hideRefreshing();
            }
        }
    };

    /**
     * Both callers reach this only when videoCategories has exactly one entry. A null callback
     * after onDetach causes a NullPointerException, which is logged.
     */
    private void showVideoPodcastList()
    {
        try
        {
            final FragmentManager fragmentManager = ((MenuWrapperFragment)callback.getTabFragment(MainActivity.menuTab)).getChildFragmentManager();
            try {
                // The top back-stack entry is popped first, so the podcast list takes its place
                // instead of adding another level.
                fragmentManager.popBackStack();
            }catch(IllegalStateException e){
                Log.e(TAG, e.toString());
            }
            // The whole single-entry map is passed with index 0, which is the only valid position
            // in it.
            fragmentManager.beginTransaction().replace(R.id.menu_wrapper_anchor, (PodcastListFragment.newInstanceFromCategories(videoCategories, 0)), PodcastListFragment.TAG).addToBackStack(PodcastListFragment.TAG).commit();
        }
        catch (final NullPointerException e)
        {
            Log.e(TAG, e.toString());
        }
    }

    public VideoPodcastCategoryFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment VideoPodcastCategoryFragment.
     */
    public static VideoPodcastCategoryFragment newInstance() {
        VideoPodcastCategoryFragment fragment = new VideoPodcastCategoryFragment();
        return fragment;
    }

    /**
     * The null check covers a reply that arrives before onCreateView has set swipeRefresh.
     */
    private void hideRefreshing()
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


    /**
     * Non-forced fetch: reuses cached data that is less than five minutes old and requests again
     * otherwise.
     */
    private void loadCategoriesIfStale()
    {
        fetchCategories(false);
    }

    private void fetchCategories(final Boolean force)
    {
        final long now = SystemClock.uptimeMillis();
        // For example, a fetch at uptime 2,000,000 is reused until 2,300,000; an empty map, force,
        // or no recorded fetch always sends a request.
        if (!videoCategories.isEmpty() && !force && lastFetchMillis != null && now <= (lastFetchMillis + REFRESH_TIMEOUT_MS))
        {
            // Existing data is still fresh; no request needed.
            if(videoCategories.size() == 1) {
                showVideoPodcastList();
            }
            return;
        }
        // Recorded when the request starts, not when it succeeds; an empty result is still
        // requested again because the reuse check needs data.
        lastFetchMillis = now;
        final PodcastCategory videocategory = RadioTelveniaApplication.getAppState().getVideoPodcastCategory();
        if (videocategory != null && videocategory.url != null)
        {
            Log.d(TAG, "GetUrl " + videocategory.url);
            // The spinner is started only for an empty list; a forced refresh of existing data
            // relies on the spinner shown by the pull gesture.
            if(videoCategories.isEmpty()) {
                swipeRefresh.setRefreshing(true);
            }
            RadioTelveniaApplication.requestJson(videocategory.url, responseListener, errorListener);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        RadioTelveniaApplication.logEvent("PODCAST_video_display");
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);
        final AppCompatTextView textview_title = getActivity().findViewById(R.id.main_textview_title);
        textview_title.setText(R.string.video_podcast);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_podcast_category_list, container, false);
        // Set the adapter
        Context context = rootView.getContext();
        LinearLayoutManager llm;

        PodcastCategory category = RadioTelveniaApplication.getAppState().getVideoPodcastCategory();


        // A grid category outside TV mode gives 2 columns; otherwise the global layoutMode
        // decides. For example, in TV mode a layoutMode of 3 gives three columns even for a grid
        // category, and 0 or 1 gives a plain list.
        if(category.gridLayout && !MainActivity.isTvMode()){
            columns = 2;
        }else{
            columns = MainActivity.layoutMode;
        }
        if(columns <= 1){
            llm = new LinearLayoutManager(context);
        }else{
            llm = new GridLayoutManager(context, columns);
        }

        // columns goes to the adapter as well as to the layout manager chosen above.
        adapter = new PodcastCategoryAdapter3(videoCategories, callback, columns);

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


        // The divider is added only for a non-grid category outside TV mode.
        if(!category.gridLayout && !MainActivity.isTvMode()) {
            recyclerView.addItemDecoration(new DividerDecoration());
        }

        loadCategoriesIfStale();

        return rootView;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, a late reply reaches showVideoPodcastList with a null callback, and the
        // resulting exception is logged there.
        callback = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
    }

    /**
     * A host that does not implement RadioTelveniaInterface fails here at attach time.
     */
    @Override
    public void onAttach(Context context)
    {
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
        // newInstance sets no arguments, so both fields stay null unless a caller supplies
        // arguments itself.
        if (getArguments() != null)
        {
            firstArg = getArguments().getString(ARG_PARAM1);
            secondArg = getArguments().getString(ARG_PARAM2);
        }
    }


}
