/*
 * Shows a list of frequency entries fetched as JSON from the URL held by the app state's frequency
 * item, and reloads it on pull-to-refresh. onCreateView builds the list, wires the swipe listener
 * and calls loadFrequencies, which goes through fetchFrequencies; that method throttles requests
 * by the static lastFetchTime and passes successListener and errorListener to
 * RadioTelveniaApplication.requestJson. On success the shared frequencies list is refilled and
 * handed to the adapter's updateList, and both listeners end by stopping the refresh spinner. The
 * host context must implement RadioXdevelInterface, whose reference the adapter receives.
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
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import contracts.RadioXdevelInterface;
import app.ui.list.DividerDecoration;
import app.ui.list.FrequenceAdapter;
import model.FrequenceItem;
import model.ContentItem;

import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public class FrequencyFragment extends Fragment {

    public static final String TAG = FrequencyFragment.class.getSimpleName();
    /**
     * Uptime in milliseconds of the last fetch attempt, or null before the first one. Being
     * static, it is shared by every instance, but a new instance starts with an empty list and so
     * fetches anyway.
     */
    public static Long lastFetchTime;
    View rootView;
    private RadioXdevelInterface callback;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private RecyclerView.Adapter adapter;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * One list object for the fragment's life: each successful response clears and refills it in
     * place before it is passed to updateList.
     */
    private ArrayList<FrequenceItem> frequencies = new ArrayList<>();
    private String param1;
    private String param2;
    private int page = 1;

    public static FrequencyFragment newInstance() {
        return new FrequencyFragment();
    }

    private com.android.volley.Response.Listener<JSONObject> successListener = new com.android.volley.Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            try {
                // The list is cleared after parsing. If fromJson throws, the list keeps the items
                // it had and the adapter is then updated with them.
                Collection<FrequenceItem> items = FrequenceItem.fromJson(response);
                frequencies.clear();
                frequencies.addAll(items);
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            } finally {
                // In finally so the spinner stops even when parsing throws.
                hideRefreshing();
            }
            // A NullPointerException here, for example with no adapter set, is logged and dropped
            // so the callback does not crash.
            try {
                ((FrequenceAdapter) adapter).updateList(frequencies);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    private com.android.volley.Response.ErrorListener errorListener = new com.android.volley.Response.ErrorListener() {
        @Override
        public void onErrorResponse(com.android.volley.VolleyError error) {
            try {
                // Fragment.getString needs an attached context and throws IllegalStateException
                // when the response arrives after detaching; that is caught below, so the spinner
                // is still reset.
                Log.d(TAG, getString(com.telvenia.app906.R.string.connection_error_msg) + error.toString());
            } catch (NullPointerException | IllegalStateException e) {
                Log.e(TAG, e.toString());
            } finally {
                hideRefreshing();
            }
        }
    };

    /**
     * swipeRefreshLayout stays null until onCreateView sets it, so a response that arrives before
     * then leaves no spinner to stop.
     */
    private void hideRefreshing() {
        if (swipeRefreshLayout != null) {
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    private void loadFrequencies() {
        fetchFrequencies(false);
    }

    /**
     * force is unboxed, so it must not be null. Example: with a non-empty list fetched at uptime
     * 100000, a call at 130000 returns early because 130000 <= 160000, while a call at 170000
     * fetches again. With force true or an empty list, the early return is skipped.
     */
    private void fetchFrequencies(Boolean force) {
        // Uptime does not advance during deep sleep, so time the device spends asleep does not age
        // the cached list.
        long currentTimestamp = SystemClock.uptimeMillis();
        // Skip reloading when data is present and was fetched less than a minute ago, unless forced
        if ((!frequencies.isEmpty() && !force) && (lastFetchTime != null && currentTimestamp <= lastFetchTime + (60 * 1000))) {
            return;
        }

        // Stored before the request is sent, so a request that fails, or is never sent for lack of
        // a URL, still starts a new one-minute window.
        lastFetchTime = currentTimestamp;
        ContentItem podcastCategory = RadioTelveniaApplication.getAppState().getFrequency();
        if (podcastCategory != null) {
            String url = podcastCategory.url;
            if (url != null) {
                Log.d(TAG, "GetUrl " + url);
                RadioTelveniaApplication.requestJson(url, successListener, errorListener);
            }
        }
    }

    /**
     * callback is set here and cleared in onDetach. A context that does not implement
     * RadioXdevelInterface fails at once with a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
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

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null) {
            param1 = getArguments().getString(ARG_PARAM1);
            param2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(com.telvenia.app906.R.layout.fragment_frequence, container, false);

        AppCompatImageView imageView = (AppCompatImageView) rootView.findViewById(com.telvenia.app906.R.id.frequence_radio_logo_image_view);
        imageView.setImageBitmap(RadioTelveniaApplication.getAppState().getLogo());

        Context context = rootView.getContext();
        final LinearLayoutManager layoutManager;
        // A layoutMode of 1 or less gives a single column; a larger value is the grid's column
        // count, so 3 gives three columns. GridLayoutManager extends LinearLayoutManager, which
        // lets one variable hold either.
        if (MainActivity.layoutMode <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, MainActivity.layoutMode);
        }
        // The adapter shows a copy of the list that the response listener refills and hands to updateList.
        adapter = new FrequenceAdapter(frequencies, callback);

        recyclerView = (RecyclerView)rootView.findViewById(com.telvenia.app906.R.id.frequence_list_recycler_view);
        swipeRefreshLayout = (SwipeRefreshLayout)rootView.findViewById(com.telvenia.app906.R.id.frequence_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchFrequencies(true);
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        layoutManager.scrollToPosition(0);

        // The no-argument Handler posts to the calling UI thread's looper, so for 150 ms the
        // RecyclerView has no adapter.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }
        }, 150);

        recyclerView.addItemDecoration(new DividerDecoration());

        // Runs on every view creation, including a return from the back stack, but the one-minute
        // throttle still applies.
        loadFrequencies();
        return rootView;
    }

    /**
     * The back button is hidden here and shown again in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        ((AppCompatImageButton) getActivity().findViewById(com.telvenia.app906.R.id.back_imagebutton)).setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatImageButton) getActivity().findViewById(com.telvenia.app906.R.id.back_imagebutton)).setVisibility(View.VISIBLE);
        ((AppCompatTextView) getActivity().findViewById(com.telvenia.app906.R.id.main_textview_title)).setText(com.telvenia.app906.R.string.frequencies);
    }
}
