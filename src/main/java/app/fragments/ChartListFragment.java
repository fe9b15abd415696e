/*
 * Shows one category's podcast list, taken from an ordered map of category name to podcasts and
 * picked by an index passed to newInstance. onCreate reads the map and index from the arguments.
 * onCreateView builds a vertical RecyclerView and fills chartItems through updateChartList before
 * constructing ChartAdapter with that list and the host callback. A swipe-to-refresh gesture
 * reruns updateChartList. onResume and onPause toggle the host activity's back button.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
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

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import contracts.RadioXdevelInterface;
import app.ui.list.ChartAdapter;
import app.ui.list.DividerDecoration;
import model.FavoritePodcast;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ChartListFragment extends Fragment {

    public static final String TAG = ChartListFragment.class.getSimpleName();
    private static final long REFRESH_INTERVAL_MS = Long.valueOf("60") * 1000L;
    private static final String ARG_PARAM_CATEGORY_MAP = "param1";
    private static final String ARG_PARAM_INDEX = "param2";
    private static final String ARG_PARAM_CHART_ITEMS = "param3";
    private View rootView;
    /**
     * Starts empty so updateChartList and the adapter always have a list; the adapter is
     * constructed with this instance, and updateChartList clears and refills it in place.
     */
    private ArrayList<FavoritePodcast> chartItems = new ArrayList<>();
    /**
     * Values above 1 select a GridLayoutManager with that many columns; at 1 or below the list is
     * a single vertical column.
     */
    private int columnCount = 1;
    private RadioXdevelInterface callback;
    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinkedHashMap<String, ArrayList<FavoritePodcast>> categoryMap;
    /**
     * A position in the map's key order, not a key; boxed so updateChartList can test it for null.
     */
    private Integer selectedIndex;
    private AppCompatTextView titleView;

    /**
     * The map goes into the arguments as a Serializable, so the framework restores it with the
     * fragment; param2 is the category's position in the map's insertion order.
     */
    public static ChartListFragment newInstance(LinkedHashMap<String, ArrayList<FavoritePodcast>> categoryMap, int param2) {

        ChartListFragment fragment = new ChartListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM_CATEGORY_MAP, categoryMap);
        args.putInt(ARG_PARAM_INDEX, param2);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Unchecked cast: the bundle returns whatever Serializable was stored under this key.
            categoryMap = (LinkedHashMap<String, ArrayList<FavoritePodcast>>) getArguments().getSerializable(ARG_PARAM_CATEGORY_MAP);
            selectedIndex = getArguments().getInt(ARG_PARAM_INDEX);

            // An optional preset list; when absent chartItems keeps its empty list, and
            // updateChartList clears it anyway whenever categoryMap is non-null.
            if(getArguments().getSerializable(ARG_PARAM_CHART_ITEMS) != null) {
                chartItems = (ArrayList<FavoritePodcast>) getArguments().getSerializable(ARG_PARAM_CHART_ITEMS);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_podcast_list, container, false);

        titleView = rootView.findViewById(R.id.podcast_list_category_title_textview);

        Context context = rootView.getContext();

        // Declared as LinearLayoutManager because GridLayoutManager extends it, so the
        // setOrientation call below applies to either.
        LinearLayoutManager recyclerManager;
        if (columnCount <= 1) {
            recyclerManager = new LinearLayoutManager(context);
        } else {
            recyclerManager = new GridLayoutManager(context, columnCount);
        }

        // Must run after titleView is looked up, since a non-charts key writes into it, and before
        // the adapter is built so the list is already filled.
        updateChartList();

        adapter = new ChartAdapter(chartItems, callback);

        recyclerView = rootView.findViewById(R.id.podcast_list_recycler_view);
        swipeRefreshLayout = rootView.findViewById(R.id.podcast_list_swipe_refresh_layout);
        // Refreshing re-reads the same in-memory categoryMap; updateChartList ends by stopping the
        // spinner.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                updateChartList();
            }
        });

        recyclerView.setLayoutManager(recyclerManager);
        recyclerManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerManager.scrollToPosition(0);
        // The no-argument Handler posts to the current thread's looper, so the adapter is attached
        // 50 ms later, after this method has returned the view.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);

        // Divider decoration between the list items
        DividerDecoration dividerDecoration = new DividerDecoration();
        recyclerView.addItemDecoration(dividerDecoration);


        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        // Throws unless the host implements RadioXdevelInterface, so callback is non-null from
        // here until onDetach.
        super.onAttach(context);
        if (context instanceof RadioXdevelInterface) {
            callback = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    /**
     * Stops the pull-to-refresh spinner; skipped before the view exists, and a
     * NullPointerException from the call is logged, not thrown.
     */
    private void stopRefreshing() {
        if (swipeRefreshLayout != null) {
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Looks up selectedIndex in categoryMap.keySet() in insertion order and copies that key's
     * podcasts into chartItems. Example: keys [charts, Jazz] with index 1 selects Jazz, fills the
     * list with its podcasts and shows Jazz as the title; index 0 selects charts and the title row
     * stays hidden. selectedIndex must be below the key count, or the array lookup throws.
     */
    private void updateChartList() {

        // Hidden first, so the title row shows only when a non-charts key is selected.
        rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.GONE);
        if (categoryMap != null) {
            // Cleared even when the map is empty or no index is set, which leaves an empty list.
            chartItems.clear();

            if(!categoryMap.isEmpty() && selectedIndex != null) {
                String key = (String) categoryMap.keySet().toArray()[selectedIndex];
                chartItems.addAll(categoryMap.get(key));
                // The literal key charts is the one category shown without a title row.
                if(!key.equals("charts")) {
                    rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.VISIBLE);
                    titleView.setText(key);
                }
                Log.d(TAG, "updateChartListFromMap " + categoryMap.keySet().toArray()[selectedIndex] + " " + selectedIndex);
            }
        }
        stopRefreshing();
    }

    @Override
    public void onResume() {
        super.onResume();
        RadioTelveniaApplication.logEvent("CHARTS_display");
        // The back button is shown only when the map holds more than one category.
        if(categoryMap.size() > 1) {
            AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
            backButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        // Hidden unconditionally, whether or not onResume showed it.
        backButton.setVisibility(View.GONE);
    }
}
