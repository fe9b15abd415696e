/*
 * Shows the video items of one podcast, picked by position from a podcast list, in a plain list or
 * in a grid whose column count comes from MainActivity.layoutMode. The list and position are read
 * from the arguments in onCreate. refreshVideoEpisodes copies the chosen podcast's video items
 * into the episodes list given to the adapter. Swipe-to-refresh reruns that copy from the same
 * in-memory data and makes no network request.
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
import model.NewsItem2;
import model.Podcast;
import app.ui.list.NewsAdapter2;
import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;

import java.util.ArrayList;

/**
 * A simple Fragment subclass.
 * Use the {@link VideoPodcastListFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class VideoPodcastListFragment extends Fragment {


    public static final String TAG = VideoPodcastListFragment.class.getSimpleName();

    private static final long cacheTimeoutMs = Long.valueOf("60")*1000;
    /**
     * Set in onCreate from "param1". selectedIndex, from "param2", must be a valid position in this
     * list.
     */
    private ArrayList<Podcast> categories;
    /**
     * The list object given to NewsAdapter2. Each refresh clears and refills it in place.
     */
    private ArrayList<NewsItem2> episodes = new ArrayList<>();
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

    public VideoPodcastListFragment() {
        // Required empty public constructor
    }

    public static VideoPodcastListFragment newInstance(ArrayList<Podcast> categories, int selectedIndex) {
        VideoPodcastListFragment fragment = new VideoPodcastListFragment();
        Bundle args = new Bundle();
        args.putSerializable("param1", categories );
        args.putInt("param2", selectedIndex);
        fragment.setArguments(args);

        return fragment;

    }

    /**
     * refreshLayout is still null during the first refresh from onCreateView, so the check turns
     * that call into a no-op.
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

    private void refreshVideoEpisodes(){
        Log.d(TAG, "updatePodcastVideoListFromSubList 1");
        rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.GONE);

        Log.d(TAG, "updatePodcastVideoListFromSubList 2");

        // Cleared first so that a refresh never appends to earlier items.
        episodes.clear();

        // An empty podcast list leaves no items and the title hidden. categories itself must be
        // non-null, because isEmpty is called on it.
        if(!categories.isEmpty() && selectedIndex != null) {
            Log.d(TAG, "updatePodcastVideoListFromSubList 3");
            // With three podcasts, for example, index 2 selects the third.
            Podcast podcast = categories.get(selectedIndex);
            episodes.addAll(podcast.getVideoItems());

            // A podcast titled "Podcast" keeps the title bar hidden. Any other title is shown in
            // the bar.
            if(!podcast.title.equals("Podcast")){
                rootView.findViewById(R.id.podcast_list_category_title_layout).setVisibility(View.VISIBLE);
                categoryTitleView.setText(podcast.title);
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
        // The column count comes from MainActivity.layoutMode; the columns field is not read
        // here.
        if (MainActivity.layoutMode <= 1) {
            linearLayoutManager = new LinearLayoutManager(context);
        } else {
            // layoutMode gives the column count, so a value of 3 gives a three-column grid and any
            // value of 1 or less gives a plain list.
            linearLayoutManager = new GridLayoutManager(context, MainActivity.layoutMode);
        }

        // Fills episodes before the adapter is built, so the adapter starts with the chosen
        // podcast's items.
        refreshVideoEpisodes();

        adapter = new NewsAdapter2(episodes, callback);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.podcast_list_recycler_view);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.podcast_list_swipe_refresh_layout);

        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A swipe re-reads the same podcast object and fetches nothing.
                        refreshVideoEpisodes();
                    }
                }
        );


        recyclerView.setLayoutManager(linearLayoutManager);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        linearLayoutManager.scrollToPosition(0);

        // The adapter is attached 50 ms later on the calling thread's looper. Unlike the other
        // lists, this one gets no divider decoration.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 50);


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
        // Hides the back button that onResume makes visible.
        backButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCompatImageButton backButton = getActivity().findViewById(R.id.back_imagebutton);
        backButton.setVisibility(View.VISIBLE);

        final AppCompatTextView title = getActivity().findViewById(R.id.main_textview_title);
        // The title is set at once to the fixed video podcast string, not to the podcast's own
        // title.
        title.setText(R.string.video_podcast);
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
            categories = (ArrayList<Podcast>) getArguments().getSerializable("param1");
            selectedIndex = getArguments().getInt("param2");
        }

    }

}
