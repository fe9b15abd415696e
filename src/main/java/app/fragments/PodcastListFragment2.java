/*
 * Shows the episodes of one category taken from a category-to-episodes map, choosing the category
 * by its position in the map's sorted key order. The map and index arrive as arguments and are
 * read in onCreate. refreshEpisodesFromMap then copies the chosen category's list into the
 * episodes field, which the adapter is built on. Swipe-to-refresh reruns that copy from the same
 * in-memory map and makes no network request.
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

import contracts.RadioXdevelInterface;
import model.Podcast;
import app.ui.list.DividerDecoration;
import app.ui.list.PodcastAdapter;
import com.telvenia.app906.R;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * A simple Fragment subclass.
 * Use the {@link PodcastListFragment2#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PodcastListFragment2 extends Fragment {

    public static final String TAG = PodcastListFragment2.class.getSimpleName();

    private static final long cacheTimeoutMs = Long.valueOf("60")*1000;
    /**
     * Being a TreeMap, its positions follow ascending key order.
     */
    private TreeMap<String, ArrayList<Podcast>> categoryMap;
    /**
     * The list object handed to the adapter. Each refresh clears and refills it in place before
     * calling updateList.
     */
    private ArrayList<Podcast> episodes = new ArrayList<>();
    /**
     * Zero when the argument is missing, since Bundle.getInt defaults to 0.
     */
    private Integer selectedIndex;

    private RadioXdevelInterface callback;
    private View rootView;
    private AppCompatTextView categoryTitleView;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    private SwipeRefreshLayout refreshLayout;

    private int columns = 1;

    public PodcastListFragment2() {
        // Required empty public constructor
    }

    /**
     * The keys "param1" and "param2" must match those read in onCreate.
     */
    public static PodcastListFragment2 newInstance(TreeMap<String, ArrayList<Podcast>> categoryMap,
                                                   int selectedIndex) {
        PodcastListFragment2 fragment = new PodcastListFragment2();
        Bundle args = new Bundle();
        args.putSerializable("param1", categoryMap );
        args.putInt("param2", selectedIndex);
        fragment.setArguments(args);

        return fragment;

    }

    /**
     * The first refresh runs from onCreateView before refreshLayout is assigned, and the null
     * check makes that call a no-op.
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

    private void refreshEpisodesFromMap(){
        Log.d(TAG,"updatePodcastListFromMap 1");

        // The category title bar starts hidden on every refresh and is shown only for a real
        // category name.
        rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.GONE);

        if(categoryMap != null) {
            Log.d(TAG,"updatePodcastListFromMap 2");
            episodes.clear();
            // An empty map or a missing index leaves the list empty and the title hidden.
            if (!categoryMap.isEmpty() && selectedIndex != null) {
                Log.d(TAG,"updatePodcastListFromMap 3");
                // Keys come out in sorted order: with keys "Music", "News" and "Talk", index 1
                // selects "News". An index at or past the key count throws
                // ArrayIndexOutOfBoundsException.
                Object category = categoryMap.keySet().toArray()[selectedIndex];
                String sCategory = (String) category;
                episodes.addAll(categoryMap.get(sCategory));
                // The key "Podcast" keeps the title bar hidden.
                if(!sCategory.equals("Podcast")){
                    rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.VISIBLE);
                    categoryTitleView.setText(sCategory);
                }
                // On the first call from onCreateView the adapter is still null, so the cast
                // yields null and updateList throws. The exception is only logged, and the adapter
                // is then built on the list that is already filled.
                try {
                    ((PodcastAdapter) adapter).updateList(episodes);
                } catch (NullPointerException e){
                    Log.e(TAG, e.toString());
                }
                Log.d(TAG,"updatePodcastListFromMap "+categoryMap.keySet().toArray()[selectedIndex]+" "+selectedIndex);
            }
        }
        stopRefreshing();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_podcast_list, container, false);
        categoryTitleView = (AppCompatTextView) rootView.findViewById(R.id.podcast_list_category_title_textview);


        Context context = rootView.getContext();

        LinearLayoutManager linearLayoutManager = null;
        if (columns <= 1) {
            linearLayoutManager = new LinearLayoutManager(context);
        } else {
            linearLayoutManager = new GridLayoutManager(context, columns);
        }

        // Runs before the adapter exists, so the adapter is created with the chosen category's
        // episodes already in place.
        refreshEpisodesFromMap();

        adapter = new PodcastAdapter(episodes, callback);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.podcast_list_recycler_view);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.podcast_list_swipe_refresh_layout);

        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        refreshEpisodesFromMap();
                    }
                }
        );


        recyclerView.setLayoutManager(linearLayoutManager);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        linearLayoutManager.scrollToPosition(0);

        // The adapter is attached 50 ms after view creation, through a Handler on the calling
        // thread's looper.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);


        recyclerView.addItemDecoration(new DividerDecoration());


        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.VISIBLE);
    }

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
            categoryMap = (TreeMap<String, ArrayList<Podcast>>) getArguments().getSerializable("param1");
            selectedIndex = getArguments().getInt("param2");
            // newInstance never writes param3. When present, its list replaces episodes, but it
            // survives the first refresh only if categoryMap is null, because otherwise the list
            // is cleared and refilled from the map.
            if(getArguments().getSerializable("param3") != null)  {
                episodes = (ArrayList<Podcast>) getArguments().getSerializable("param3");
            }
        }

    }

}
