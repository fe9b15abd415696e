/*
 * Shows a weekly broadcast schedule as seven day tabs above a swipe-to-refresh list. onCreateView
 * builds the list and starts a JSON request. The success callback replaces the static
 * planningCache, which maps day keys to items and is shared by every instance. refreshList then
 * copies the selected day's items into planningItems and hands them to the PlanningAdapter.
 * setupTabs runs from onResume, after onCreateView has set tabLayout and tabNames; it builds the
 * tabs once and, after a short delay, selects the remembered or current day, and each selection
 * calls refreshList again.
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
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import contracts.RadioXdevelInterface;
import model.PlanningItem;
import model.SectionConfig;
import app.ui.list.DividerDecoration;
import app.ui.list.PlanningAdapter;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PlanningListFragment extends Fragment {

    public static final String TAG = PlanningListFragment.class.getSimpleName();
    /**
     * Keyed by the three-letter day names getDayKey produces; because it is static, a reload by
     * any instance replaces the data that every instance reads.
     */
    public static HashMap<String, ArrayList<PlanningItem>> planningCache = new HashMap<String, ArrayList<PlanningItem>>();
    /**
     * Uptime in milliseconds of the last request started, shared by all instances; it stays null
     * until the first fetch.
     */
    public static Long lastUpdateTime;


    /**
     * Host activity, set in onAttach and cleared in onDetach; it is passed on to the adapter.
     */
    private RadioXdevelInterface listener;


    private int columnCount = 1;

    private String firstParam;
    private String secondParam;

    private TabLayout tabLayout;
    View rootView;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The same list object is handed to the adapter and refilled in place by refreshList; while it
     * is empty, fetchData always requests.
     */
    private ArrayList<PlanningItem> planningItems = new ArrayList<PlanningItem>();
    private String[] tabNames;
    /**
     * Tab position kept across a view rebuild within the same instance; null means today's tab is
     * picked.
     */
    private Integer selectedTabId;
    private String dayKey;


    /**
     * Mandatory constructor for instantiating the fragment by the android OS
     */
    public PlanningListFragment() {
    }

    /**
     * Returns a fresh list holding the cached items for a tab position, or an empty list while the
     * cache holds nothing yet.
     */
    private ArrayList<PlanningItem> getItemsForDay(int day){
        ArrayList<PlanningItem> dayItems = new ArrayList<>();
        String dayKey = getDayKey(day);
        Log.d(TAG, "updatePlannigListView2");
        if (!planningCache.isEmpty()){
            Log.d(TAG, "updatePlannigListView3 map size " + planningCache.size());
            // Once the cache is non-empty it must contain this day key; the items are copied into
            // a new list, so a later cache clear leaves the returned list intact.
            dayItems.addAll(planningCache.get(dayKey));
        }
        return dayItems;
    }

    /**
     * Maps tab positions 0 to 6 to mon through sun; any other value, such as the -1 TabLayout
     * reports when no tab is selected, falls back to mon.
     */
    private String getDayKey(int day){
        String dayName = "mon";
        switch (day){
            case 1:
                dayName = "tue";
                break;
            case 2:
                dayName = "wed";
                break;
            case 3:
                dayName = "thu";
                break;
            case 4:
                dayName = "fri";
                break;
            case 5:
                dayName = "sat";
                break;
            case 6:
                dayName = "sun";
                break;
        }
        return dayName;
    }

     /**
      * Converts Calendar's Sunday-first numbering (Sunday is 1) to the Monday-first tab order, so
      * Thursday (Calendar value 5) gives tab 3 and Sunday gives 6.
      */
     private int getTodayTabIndex() {
        Calendar calendar = Calendar.getInstance();
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        int todayIndex = 0;
        switch (day) {
            case Calendar.MONDAY:
                todayIndex = 0;
                break;
            case Calendar.TUESDAY:
                todayIndex = 1;
                break;
            case Calendar.WEDNESDAY:
                todayIndex = 2;
                break;
            case Calendar.THURSDAY:
                todayIndex = 3;
                break;
            case Calendar.FRIDAY:
                todayIndex = 4;
                break;
            case Calendar.SATURDAY:
                todayIndex = 5;
                break;
            case Calendar.SUNDAY:
                todayIndex = 6;
                break;
        }
        return todayIndex;
    }

    public static PlanningListFragment newInstance() {
        PlanningListFragment fragment = new PlanningListFragment();
        return fragment;
    }


    /**
     * Builds one custom tab per entry of tabNames, tagged with its index, and colours the selected
     * one with the activity's accent colours. It then installs a listener that recolours tabs and
     * refreshes the list on each change.
     */
    private void setupTabs() {
        // The tabs outlive a pause: only a new view needs them.
        if (tabLayout.getTabCount() > 0) {
            return;
        }
        TabLayout.Tab tab;
        for (int i=0; i < tabNames.length; i++) {
            tab = this.tabLayout.newTab().setTag(i);
            tab.setCustomView(R.layout.user_fragment_tab_view);
            ((AppCompatTextView) tab.getCustomView().findViewById(R.id.tab_view_textview)).setText(tabNames[i]);
            this.tabLayout.addTab(tab);
            Log.d(TAG, "selected tab " + tabLayout.getSelectedTabPosition());
            // TabLayout auto-selects the first tab added, so only that tab gets the highlighted
            // colours here.
            if (tab.isSelected()){
                tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.menuBaseColor);
                ((AppCompatTextView) tab.getCustomView().findViewById(R.id.tab_view_textview)).setTextColor(MainActivity.selectedTabColor);
            }else{
                tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.nocolor));
                ((AppCompatTextView) tab.getCustomView().findViewById(R.id.tab_view_textview)).setTextColor(MainActivity.tabTextColor);
            }
        }

        this.tabLayout.setSelectedTabIndicatorColor(MainActivity.menuBaseColor);

        this.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d(TAG, "Tab onTabSelected");
                try {
                    tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.menuBaseColor);
                    ((AppCompatTextView) tab.getCustomView().findViewById(R.id.tab_view_textview)).setTextColor(MainActivity.selectedTabColor);
                    // Stored before refreshList so that a later view rebuild reselects this day.
                    selectedTabId = tab.getPosition();
                    refreshList();
                }catch(NullPointerException ex){
                    Log.e(TAG, ex.toString());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Log.d(TAG, "Tab onTabUnselected");
                try {
                    tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.nocolor));
                    ((AppCompatTextView) tab.getCustomView().findViewById(R.id.tab_view_textview)).setTextColor(MainActivity.tabTextColor);
                }catch(NullPointerException ex){
                    Log.e(TAG, ex.toString());
                }
            }

        });

        // Delay selecting a tab.
        Handler handler = new Handler();
        // Posting defers the selection to a later pass of the main loop instead of doing it inside
        // onResume; selecting fires onTabSelected, which loads that day's items.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If there is no selected tab, select the current day.
                if (selectedTabId == null) {
                    selectedTabId = getTodayTabIndex();
                }
                Log.d(TAG, "mSelectedTabId " + String.valueOf(selectedTabId));
                // Select a tab.
                tabLayout.getTabAt(selectedTabId).select();
            }
        }, 50);

    }


    /**
     * Ends the pull-to-refresh spinner; both network callbacks call it, so it stops whether the
     * request succeeds or fails.
     */
    private void stopRefreshing(){
        if (swipeRefreshLayout != null) {
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException ex) {
                Log.e(TAG, ex.toString());
            }
        }
    }

    /**
     * Reads the selected position from tabLayout rather than selectedTabId, refills the shared
     * planningItems list in place and passes it with the day key to the adapter. The cast assumes
     * onCreateView created a PlanningAdapter.
     */
    private void refreshList() {
        try {
            Log.d(TAG, "updatePlannigListView1");
            planningItems.clear();
            planningItems.addAll(getItemsForDay(tabLayout.getSelectedTabPosition()));
            dayKey = getDayKey(tabLayout.getSelectedTabPosition());
            Log.d(TAG, "updatePlannigListView4 list size " + planningItems.size());
            Log.d(TAG, "updatePlannigListView5 mDayKey " + dayKey);
            ((PlanningAdapter)adapter).updateItems(this.planningItems, dayKey);
        } catch (NullPointerException ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Replaces the whole shared cache with the parsed response and redraws the selected day. The
     * cache is cleared before parsing, so a parse error leaves it empty, and finally stops the
     * spinner in every case.
     */
    private Response.Listener<JSONObject> successCallback = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                planningCache.clear();
                planningCache.putAll(PlanningItem.parseMap(response));
                refreshList();
            } catch (JSONException | IllegalStateException ex) {
                Log.e(TAG, ex.toString());
            }
            finally {
                stopRefreshing();
            }
        }
    };

    private Response.ErrorListener errorCallback = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // getString needs an attached fragment and throws IllegalStateException otherwise,
            // hence the catch.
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
     * Example: last load at uptime 100000 ms, now 130000 ms, list non-empty and not forced; 130000
     * > 160000 is false, so nothing is requested. lastUpdateTime is set before the request, so
     * repeat calls within the minute are skipped even if that request fails.
     */
    private void fetchData(Boolean forceUpdate){
        long now = SystemClock.uptimeMillis();
        // Reload when forced, when the list is empty, or when the last load is older than a minute.
        if ((planningItems.isEmpty() || forceUpdate) || (lastUpdateTime == null || now > lastUpdateTime + (long)60000)) {
            lastUpdateTime = now;
            SectionConfig podcast = RadioTelveniaApplication.getInstance().getSchedule();
            // With no schedule section or no URL, no request is made and no callback runs.
            if (podcast != null && podcast.url != null) {
                Log.d(TAG, "GetUrl " + podcast.url);
                RadioTelveniaApplication.requestJson(podcast.url, successCallback, errorCallback);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_planning_list, container, false);
        Context context = rootView.getContext();

        // Local value that takes over from the field: 1 or less gives a single-column list, and a
        // larger value gives a grid with that many columns.
        int columnCount = MainActivity.layoutMode;
        boolean tvMode = MainActivity.isTvMode();

        LinearLayoutManager layoutManager;

        if (columnCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columnCount);
        }

        // Volley delivers the response on the main thread, so the callback runs only after this
        // method has set adapter, tabLayout and swipeRefreshLayout.
        loadData();

        // dayKey is null on a first creation and holds the last shown day after a view rebuild
        // within this instance.
        adapter = new PlanningAdapter(this.planningItems, listener, dayKey);

        recyclerView = rootView.findViewById(R.id.planning_list_recycler_view);
        swipeRefreshLayout = rootView.findViewById(R.id.planning_list_swipe_refresh_layout);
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
        // The adapter is attached 150 ms later, on a later pass of the main loop.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 150);
        recyclerView.addItemDecoration(new DividerDecoration());
        // tabNames and tabLayout are set only here, so setupTabs in onResume relies on this view
        // having been created first.
        this.tabNames = getResources().getStringArray(R.array.planning_fragment_tab_names);
        this.tabLayout = (TabLayout) rootView.findViewById(R.id.planning_tab_layout);
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so that the fragment keeps no reference to the detached activity.
        listener = null;
    }

    @Override
    public void onPause() {
        // Hides the shared back button. onResume shows it again and sets the planning title.
        super.onPause();
        ((AppCompatImageButton)getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatImageButton)getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);
        ((AppCompatTextView)getActivity().findViewById(R.id.main_textview_title)).setText(R.string.planning);

        RadioTelveniaApplication.logEvent("PLANNING_display");
        setupTabs();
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
        // Arguments are optional; without them both fields stay null.
        if (getArguments() != null) {
            firstParam = getArguments().getString("param1");
            secondParam = getArguments().getString("param2");
        }
    }
}
