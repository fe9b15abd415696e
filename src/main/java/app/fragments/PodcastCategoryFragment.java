/*
 * Lists podcast categories fetched as JSON into a static, insertion-ordered map shared by all
 * instances, shown through a PodcastCategoryAdapter as a list or a two-column grid. onCreateView
 * builds the view and then calls loadData. The fetch is throttled to once per five minutes by the
 * static lastRefreshTime. When the map holds exactly one category, the fragment skips the list and
 * swaps the chart tab's content for a ChartListFragment, both after a fresh response and when
 * cached data is reused.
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

import contracts.RadioXdevelInterface;
import model.FavoritePodcast;
import model.SectionConfig;
import app.ui.list.DividerDecoration;
import app.ui.list.PodcastCategoryAdapter;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PodcastCategoryFragment extends Fragment {

    public static final String TAG = PodcastCategoryFragment.class.getSimpleName();

    /**
     * LinkedHashMap keeps the categories in the order the parser inserted them, and that is the
     * order the adapter and the chart receive.
     */
    private static LinkedHashMap<String, ArrayList<FavoritePodcast>> podcastCategories = new LinkedHashMap<>();

    private RadioXdevelInterface listener;

    private int columnCount = 1;

    private String firstParam;
    private String secondParam;
    /**
     * Static uptime in milliseconds of the last request started; null until the first fetch.
     */
    private static Long lastRefreshTime;

    private View rootView;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;


    /**
     * Mandatory constructor for instantiating the fragment by the android OS
     */
    public PodcastCategoryFragment() {
    }

    public static PodcastCategoryFragment newInstance() {
        PodcastCategoryFragment fragment = new PodcastCategoryFragment();
        return fragment;
    }

    /**
     * Reaches the chart tab's wrapper fragment through the host and pops its top back-stack entry.
     * It then replaces the wrapper's anchor with a ChartListFragment starting at index 0 and
     * pushes it on the back stack. commitAllowingStateLoss lets this run even after the activity's
     * state was saved; a null listener or wrong fragment type is only logged.
     */
    private void showChart(){
        try {
            FragmentManager fragmentManager = ((ChartWrapperFragment)(this.listener.getTabFragment(MainActivity.chartTab))).getChildFragmentManager();
            try {
                fragmentManager.popBackStack();
            }catch(IllegalStateException ex) {
                Log.e(TAG, ex.toString());
            }
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            ChartListFragment fragment = ChartListFragment.newInstance(this.podcastCategories, 0);
            fragmentTransaction.replace(R.id.chart_wrapper_anchor, fragment, ChartListFragment.TAG).addToBackStack(ChartListFragment.TAG).commitAllowingStateLoss();
        }catch(IllegalStateException | NullPointerException ex){
            Log.e(TAG, ex.toString());
        }
    }

    private void stopRefreshing(){
        if (swipeRefreshLayout != null) {
            try {
                swipeRefreshLayout.setRefreshing(false);
            }catch(NullPointerException ex){
                Log.e(TAG, ex.toString());
            }
        }
    }

    /**
     * The inner finally stops the spinner even when parsing throws. Because the map is cleared
     * first, a failed parse leaves it empty, and the else branch then shows an empty list.
     */
    private Response.Listener<JSONObject> successCallback = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                try {
                    podcastCategories.clear();
                    podcastCategories.putAll(FavoritePodcast.parseCategories(response));
                } catch (JSONException | NullPointerException ex) {
                    Log.e(TAG, ex.toString());
                }
                finally {
                    stopRefreshing();
                }
                // A single category opens the chart directly instead of the category list.
                if (podcastCategories.size()==1){
                    // The title changes only while the chart tab is the one in front.
                    if (listener.getCurrentTab() == MainActivity.chartTab){
                        ((AppCompatTextView)getActivity().findViewById(R.id.main_textview_title)).setText(R.string.tab_chart_name_1);
                    }
                    showChart();
                }else{
                    try {
                        ((PodcastCategoryAdapter) adapter).updateCategories(podcastCategories);
                    } catch (NullPointerException ex) {
                        Log.e(TAG, ex.toString());
                    }
                }
            }catch(NullPointerException ex){
                Log.e(TAG, ex.toString());
            }
        }
    };

    private Response.ErrorListener errorCallback = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
            } catch (NullPointerException | IllegalStateException ex) {
                Log.e(TAG, ex.toString());
            }
            finally {
                stopRefreshing();
            }
        }
    };

    private void loadData(){
        fetchData(false);
    }

    /**
     * Example: last refresh at 10000 ms uptime, now 200000 ms, one cached category and not forced.
     * 200000 > 310000 is false, so no request is made and the else branch opens the chart straight
     * from the cache.
     */
    private void fetchData(Boolean forceUpdate){
        long now = SystemClock.uptimeMillis();
        // Reload when forced, when nothing is cached, or when the last load is older than five minutes.
        if ((podcastCategories.isEmpty() || forceUpdate) || (lastRefreshTime == null || now > lastRefreshTime + (long) 300000)) {
            lastRefreshTime = now;
            SectionConfig podcast = RadioTelveniaApplication.getInstance().getChartSection();
            if (podcast != null && podcast.url != null) {
                Log.d(TAG, "GetUrl " + podcast.url);
                // The spinner is started here only when the cache is empty, since a
                // pull-to-refresh already shows its own.
                if (podcastCategories.isEmpty()){
                    swipeRefreshLayout.setRefreshing(true);
                }
                RadioTelveniaApplication.requestJson(podcast.url, successCallback, errorCallback);
            }
        }else{
            if (podcastCategories.size()==1){
                if(this.listener.getCurrentTab() == MainActivity.chartTab) {
                    ((AppCompatTextView) getActivity().findViewById(R.id.main_textview_title)).setText(R.string.tab_chart_name_1);
                }
                showChart();
            }
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_podcast_category_list, container, false);
        Context context = rootView.getContext();
        SectionConfig podcast = RadioTelveniaApplication.getInstance().getChartSection();

        // A section set to grid layout gives two columns outside TV mode; otherwise the activity's
        // layout mode decides. getChartSection must return a section here.
        columnCount = (podcast.gridLayout && !MainActivity.isTvMode()) ? 2 : MainActivity.layoutMode;

        LinearLayoutManager layoutManager;

        if (columnCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columnCount);
        }

        adapter = new PodcastCategoryAdapter(podcastCategories, listener);

        recyclerView = rootView.findViewById(R.id.podcast_category_list_recycler_view);
        swipeRefreshLayout = rootView.findViewById(R.id.podcast_category_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchData(true);
            }
        });


        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);

        Handler handler = new Handler();
        // The adapter is attached 50 ms later, on a later pass of the main loop.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);

        // Dividers are added only in the plain list style.
        if (!podcast.gridLayout && !MainActivity.isTvMode()) {
            recyclerView.addItemDecoration(new DividerDecoration());
        }
        // Called last because fetchData may touch swipeRefreshLayout, which is assigned just
        // above.
        loadData();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so that the fragment keeps no reference to the detached activity.
        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement RadioXdevelInterface; any other host fails at once with a
        // RuntimeException.
        if (context instanceof RadioXdevelInterface) {
            listener = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstParam = getArguments().getString("param1");
            secondParam = getArguments().getString("param2");
        }
    }
}
