/*
 * Shows the station's recently played songs in a list or grid, filled from a JSON feed whose URL
 * comes from the application's last-songs category. Creating the view clears the shared static
 * list and starts a request. Volley answers on songsCallback or errorCallback; both stop the
 * pull-to-refresh spinner, and a successful parse refills the list and pushes it to the adapter.
 * loadSongs skips a request when the list is non-empty and the last fetch was under a minute ago,
 * unless the user pulls to refresh. The host activity must implement RadioXdevelInterface.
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import contracts.RadioXdevelInterface;
import model.FavoritePodcast;
import model.PodcastCategory;
import app.ui.list.DividerDecoration;
import app.ui.list.FavoritesAdapter;

public class LastSongsFragment extends Fragment {
    public static final String TAG = LastSongsFragment.class.getSimpleName();

    private RadioXdevelInterface listener;

    private String paramOne;
    private String paramTwo;

    /**
     * The list is static, so every instance of this fragment shares it; each has its own adapter.
     * songs is the same list object handed to the adapter.
     */
    private RecyclerView.Adapter adapter;
    private static ArrayList<FavoritePodcast> songs = new ArrayList<>();
    private View rootView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;

    private int page = 1;
    /**
     * 60 × 1000 = 60,000 ms, the window in which loadSongs reuses a non-empty list instead of
     * requesting again.
     */
    private static final long CACHE_MS = Long.valueOf("60") * 1000;
    /**
     * Shared by every instance and null until the first loadSongs call. It then holds a
     * SystemClock.uptimeMillis value, so it must only be compared with that same clock.
     */
    public static Long lastFetchTime;


    public LastSongsFragment() {
        // Required empty public constructor
    }

    public static LastSongsFragment newInstance() {
        LastSongsFragment fragment = new LastSongsFragment();
        return fragment;
    }

    private com.android.volley.Response.Listener<JSONObject> songsCallback = new com.android.volley.Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try
            {
                // The list is cleared before parsing, so if fromJsonArray throws, the list is left
                // empty rather than holding the previous songs.
                songs.clear();
                songs.addAll(FavoritePodcast.fromJsonArray((JSONObject) response));
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            } finally {
                hideRefreshing();
            }
            // Runs after the finally, so the adapter is updated even when parsing failed. If the
            // adapter has not been created yet, the cast value is null and the
            // NullPointerException is caught below.
            try {
                ((FavoritesAdapter) adapter).updateFavorites(songs);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Called from both Volley callbacks, which can arrive before onCreateView has set
     * swipeRefresh, hence the null check.
     */
    private void hideRefreshing() {
        if (swipeRefresh != null) {
            try {
                swipeRefresh.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    private com.android.volley.Response.ErrorListener errorCallback = new com.android.volley.Response.ErrorListener() {
        @Override
        public void onErrorResponse(com.android.volley.VolleyError error) {
            // getString throws IllegalStateException once the fragment is detached; the finally
            // still stops the spinner.
            try {
                Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
            } catch (NullPointerException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            } finally {
                hideRefreshing();
            }
        }
    };

    private void fetchSongs() {
        loadSongs(false);
    }

    /**
     * Returns early only when the list is non-empty, forceReload is false and the last fetch lies
     * within CACHE_MS. Example: lastFetchTime 10,000 and now 65,000 gives 65,000 <= 70,000, so no
     * request; at now 71,000 a new request is sent.
     */
    private void loadSongs(Boolean forceReload) {

        long now = SystemClock.uptimeMillis();

        if (!songs.isEmpty() && !forceReload) {
            if (lastFetchTime != null
                    && now <= lastFetchTime + CACHE_MS)
                return;
        }
        // The time is stamped before the category check, so a missing category or url still starts
        // a new 60 s window.
        lastFetchTime = now;

        PodcastCategory category = RadioTelveniaApplication.getInstance().getLastSongsCategory();
        if (category==null || category.url==null) {
            return;
        }
        Log.d(TAG, "GetUrl "+category.url);
        // Asynchronous: the result arrives later on songsCallback or errorCallback.
        RadioTelveniaApplication.requestJson(category.url, songsCallback, errorCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_last_song_list, container, false);
        Context context = rootView.getContext();
        LinearLayoutManager layoutManager;
        // A layoutMode of 0 or 1 gives a single-column list; a value such as 3 gives a 3-column
        // grid.
        if (MainActivity.layoutMode<=1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, MainActivity.layoutMode);
        }

        // Emptying the shared list makes loadSongs skip the cache test, so every view creation
        // sends a request.
        songs.clear();
        fetchSongs();
        // As in loadSongs, the last-songs category or its url may be null. The
        // third argument is false only for the feed host tested here.
        PodcastCategory category = RadioTelveniaApplication.getInstance().getLastSongsCategory();
        adapter = new FavoritesAdapter(songs, listener, (category != null && category.url != null && category.url.startsWith("https://feeds.provider.example")) ? false : true );

        recyclerView = (RecyclerView) rootView.findViewById(R.id.last_song_list_recycler_view);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.last_song_list_swipe_refresh_layout);
        // Pull-to-refresh passes forceReload = true, which bypasses the 60 s window.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadSongs(true);
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        // GridLayoutManager extends LinearLayoutManager, so this call works for both layout
        // choices.
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);

        // Handler() binds to the calling thread's looper, here the main thread. The adapter is
        // attached 50 ms after the view is returned.
        new Handler().postDelayed(new Runnable() {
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
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The back button lives in the activity layout, not in this fragment's view, so
        // getActivity() must be non-null here.
        AppCompatImageButton headerBackButton = getActivity().findViewById(R.id.back_imagebutton);
        headerBackButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        RadioTelveniaApplication.logEvent("LASTSONGS_display");
        AppCompatImageButton headerBackButton = getActivity().findViewById(R.id.back_imagebutton);
        headerBackButton.setVisibility(View.VISIBLE);
        AppCompatTextView titleTextView = getActivity().findViewById(R.id.main_textview_title);
        titleTextView.setText(R.string.last_songs);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException if the host context does not implement the interface.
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
        // newInstance sets no arguments, so when it is used both fields stay null.
        if (getArguments() != null) {
            paramOne = getArguments().getString("param1");
            paramTwo = getArguments().getString("param2");
        }
    }

}
