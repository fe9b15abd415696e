/*
 * Lists the news items of one category, chosen from a sorted map of category names to item lists
 * passed in as arguments. populateList copies the selected category's items into a list shared
 * with NewsAdapter, shows a category title for anything other than "News", and ends any
 * pull-to-refresh. onCreateView builds a single-column list, or a four-column grid in TV mode, and
 * attaches the adapter shortly after layout. While the fragment is resumed, the activity's back
 * button is visible.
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
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import contracts.RadioXdevelInterface;
import model.NewsItem;
import app.ui.list.DividerDecoration;
import app.ui.list.NewsAdapter;

import java.util.ArrayList;
import java.util.TreeMap;

public class NewsListFragment extends Fragment {

    public static final String TAG = NewsListFragment.class.getSimpleName();

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";

    /**
     * Stays 1, giving a LinearLayoutManager, unless TV mode raises it to 4 for a grid.
     */
    private int columnCount = 1;

    private RadioXdevelInterface listener;
    /**
     * Being a TreeMap, the keys iterate in sorted order, and selectedCategory indexes into that
     * order.
     */
    private TreeMap<String, ArrayList<NewsItem>> categories;
    /**
     * The same list instance is handed to NewsAdapter and refilled by populateList, so it is
     * cleared and refilled in place rather than replaced.
     */
    private ArrayList<NewsItem> items = new ArrayList<>();
    private Integer selectedCategory;
    private String listType;

    private RecyclerView.Adapter adapter;

    private View rootView;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private static final long REFRESH_INTERVAL_MS = Long.valueOf("60") * 1000L;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public NewsListFragment() {
    }


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment NewsListFragment.
     */
    public static NewsListFragment newInstance(TreeMap<String, ArrayList<NewsItem>> categories, int selectedCategory, String sourceType) {
        NewsListFragment fragment = new NewsListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, categories);
        args.putInt(ARG_PARAM2, selectedCategory);
        args.putString(ARG_PARAM3, sourceType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
            categories = (TreeMap<String, ArrayList<NewsItem>>) getArguments().getSerializable(ARG_PARAM1);
            selectedCategory = getArguments().getInt(ARG_PARAM2);
            listType = getArguments().getString(ARG_PARAM3);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Context comes from the inflated view rather than the fragment, so the layout managers
        // are built with the view's own context.
        rootView = inflater.inflate(R.layout.fragment_news_list, container, false);

        Context context = rootView.getContext();
        // If tv mode set columns to 4
        if (MainActivity.isTvMode()) {
            columnCount = 4;
        }
        // Declared as LinearLayoutManager because GridLayoutManager extends it, so setOrientation
        // and scrollToPosition below work for both cases.
        LinearLayoutManager layoutManager;
        if (columnCount <= 1) {
            layoutManager = new LinearLayoutManager(context);
        } else {
            layoutManager = new GridLayoutManager(context, columnCount);
        }
        // Set the adapter
        adapter = new NewsAdapter(items, listener, listType);
        // Runs once the view is inflated but before recyclerView and swipeRefreshLayout are looked
        // up. At this point swipeRefreshLayout is still null, so hideRefreshing does nothing on
        // this first call.
        populateList();
        recyclerView = rootView.findViewById(R.id.news_list_recycler_view);
        swipeRefreshLayout = rootView.findViewById(R.id.news_list_swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh only refills from the categories map already held in
                // arguments. It fetches nothing new.
                NewsListFragment.this.populateList();
            }
        });

        recyclerView.setLayoutManager(layoutManager);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        layoutManager.scrollToPosition(0);

        // Attach the adapter after a short delay
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on the thread that built the Handler (the UI thread here), 50 ms after
                // onCreateView returns.
                recyclerView.setAdapter(adapter);
            }
        }, 50);

        // Event lists get row dividers. Other list types have none.
        if (null != listType && listType.equals("event")) {
            recyclerView.addItemDecoration(new DividerDecoration());
        }
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The back button is looked up by id on each call. It is hidden here and shown again in
        // onResume.
        AppCompatImageButton backImageButton = getActivity().findViewById(R.id.back_imagebutton);
        backImageButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each return to this screen logs a display event and shows the back button again.
        RadioTelveniaApplication.logEvent("NEWS_display_list");
        AppCompatImageButton backImageButton = getActivity().findViewById(R.id.back_imagebutton);
        backImageButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Example: with keys "Events", "News" and "Sport" and selectedCategory 1, the key is "News",
     * so the title bar stays hidden. Index 2 would show "Sport" as the title. selectedCategory
     * must lie between 0 and the map size minus 1, or the array lookup throws.
     */
    private void populateList() {
        rootView.findViewById(R.id.news_list_category_title_layout).setVisibility(View.GONE);
        if (null != categories) {
            items.clear();
            if (!categories.isEmpty() && items != null) {
                String category = (String) categories.keySet().toArray()[selectedCategory];
                items.addAll(categories.get(category));
                if (!category.equals("News")) {
                    rootView.findViewById(R.id.news_list_category_title_layout).setVisibility(View.VISIBLE);
                    AppCompatTextView title = ((AppCompatTextView) rootView.findViewById(R.id.news_list_category_title_textview));
                    title.setText(category);
                }
                try {
                    ((NewsAdapter) adapter).updateList(items);
                } catch (NullPointerException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
        hideRefreshing();
    }

    /**
     * Clears the refresh spinner once the list is refilled. It is skipped while the layout has not
     * yet been looked up.
     */
    private void hideRefreshing() {
        if (null != swipeRefreshLayout) {
            try {
                swipeRefreshLayout.setRefreshing(false);
            } catch (NullPointerException npe) {
                Log.e(TAG, npe.toString());
            }
        }
    }
}
