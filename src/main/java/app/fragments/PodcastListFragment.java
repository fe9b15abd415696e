/*
 * Shows podcast episodes in a RecyclerView, taken either from a list passed directly or from one
 * category of a sorted category map chosen by index. newInstance and newInstanceFromCategories
 * store the data as serialized arguments, and onCreate reads them back into feedItems or into
 * categoryMap and categoryIndex. onCreateView builds the adapter over feedItems and calls
 * showCategory, which refills feedItems from the chosen category, sets the title, updates the
 * adapter and ends any swipe refresh. A swipe runs showCategory again.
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

import app.ui.list.DividerDecoration;
import app.ui.list.PodcastEpisodeAdapter;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;

import contracts.RadioXdevelInterface;
import model.Podcast;

import java.util.ArrayList;
import java.util.TreeMap;

public class PodcastListFragment extends Fragment {
    public static final String TAG = PodcastListFragment.class.getSimpleName();

    /**
     * Keys come out in sorted order, and categoryIndex counts positions in that order.
     */
    private TreeMap<String, ArrayList<Podcast>> categoryMap;
    private Integer categoryIndex;
    /**
     * Starts empty and is replaced in onCreate when a list argument is present; the adapter is
     * built over it.
     */
    private ArrayList<Podcast> feedItems = new ArrayList<>();
    private RecyclerView.Adapter adapter;
    private View rootView;
    private AppCompatTextView titleTextView;
    private RadioXdevelInterface listener;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * 60 * 1000 = 60000 ms.
     */
    private static final long REFRESH_INTERVAL_MS = Long.valueOf("60") * 1000L;

    public PodcastListFragment() { /* Required empty public constructor */ }

    public static PodcastListFragment newInstance (ArrayList<Podcast> list) {
        PodcastListFragment fragment = new PodcastListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("param3", list);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static PodcastListFragment newInstanceFromCategories(TreeMap<String, ArrayList<Podcast>> map, int category) {
        PodcastListFragment fragment = new PodcastListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("param1", map);
        bundle.putInt("param2", category);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Ends the swipe spinner; before onCreateView the layout is null and this does nothing.
     */
    private void stopRefreshing() {
        if (swipeRefreshLayout != null)
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
    }

    private void showCategory() {
        // The title is hidden by default and shown only for a category key other than "Podcast".
        rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.GONE);
        // Without a map, as with newInstance(list), feedItems stays as passed in and the adapter
        // is not touched.
        if (categoryMap != null) {
            feedItems.clear();
            if (!categoryMap.isEmpty() && categoryIndex != null) {
                // Takes the key at position categoryIndex in sorted key order; e.g. keys Music,
                // News, Podcast with index 1 give News, which is then shown as the title.
                String key = (String) categoryMap.keySet().toArray()[categoryIndex];
                ArrayList<Podcast> categoryList = categoryMap.get(key);
                feedItems.addAll(categoryList);
                if (!key.equals("Podcast")) {
                    rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.VISIBLE);
                    titleTextView.setText(key);
                }
                try {
                    ((PodcastEpisodeAdapter) adapter).replaceItems(feedItems);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
        stopRefreshing();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        rootView = inflater.inflate(R.layout.fragment_podcast_list, container, false);
        titleTextView = rootView.findViewById(R.id.podcast_list_category_title_textview);
        Context context = rootView.getContext();
        LinearLayoutManager layoutManager;
        // layoutMode 0 or 1 gives a single-column list; a larger value is the grid's column count,
        // e.g. 3 gives three columns.
        if ( MainActivity.layoutMode <= 1)
            layoutManager = new LinearLayoutManager(context);
        else
            layoutManager = new GridLayoutManager(context, MainActivity.layoutMode);
        // The adapter copies feedItems, which showCategory refills and hands to replaceItems.
        adapter = new PodcastEpisodeAdapter(feedItems, listener);
        recyclerView = rootView.findViewById(R.id.podcast_list_recycler_view);
        swipeRefreshLayout = rootView.findViewById(R.id.podcast_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                showCategory();
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        // GridLayoutManager extends LinearLayoutManager, so this vertical setting applies in both
        // cases.
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);
        // The adapter is attached 50 ms later on this thread's looper, after showCategory below
        // has already filled the list.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);
        recyclerView.addItemDecoration(new DividerDecoration());
        showCategory();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * The activity's back button is hidden on pause and shown again on resume, so it is visible
     * only while this list is resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton)).setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that does not implement RadioXdevelInterface throws, so listener
        // is non-null from here until onDetach clears it.
        if (context instanceof RadioXdevelInterface) {
            listener = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        if (getArguments() != null) {
            categoryMap = (TreeMap<String, ArrayList<Podcast>>) getArguments().getSerializable("param1");
            // getInt returns 0 when param2 is absent, as with newInstance(list); categoryMap is
            // then null, so showCategory never uses the index.
            categoryIndex = getArguments().getInt("param2");
            // A list argument replaces the empty feedItems before onCreateView builds the adapter
            // on it.
            if (getArguments().getSerializable("param3") != null)
                feedItems = (ArrayList<Podcast>) getArguments().getSerializable("param3");
        }
    }
}
