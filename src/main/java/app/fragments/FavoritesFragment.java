/*
 * Shows the user's favorite podcasts in a pull-to-refresh RecyclerView, and a left swipe removes
 * an entry while a snackbar offers undo. onCreateView copies
 * RadioTelveniaApplication.getFavorites() into the shared static list, builds a FavoritesAdapter
 * over that list and attaches it after a short delay. reloadFavorites repeats the copy, shows or
 * hides the empty-message card and pushes the list into the adapter. A removal and its undo both
 * reload the list and then, after 250 ms, ask the play tab to update its favorite icon. The host
 * must implement RadioXdevelInterface; onAttach stores it as mListener for the adapter and for the
 * tab lookups.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.snackbar.Snackbar;
import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.fragments.PlayFragment;

import contracts.RadioXdevelInterface;
import model.FavoritePodcast;
import app.ui.list.DividerDecoration;
import app.ui.list.FavoritesAdapter;

import java.util.ArrayList;

public class FavoritesFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String firstArg;
    private String secondArg;
    /**
     * Static and shared by all instances. It is refilled from
     * RadioTelveniaApplication.getFavorites() on every view creation and on every reload.
     */
    private static ArrayList<FavoritePodcast> favorites = new ArrayList<FavoritePodcast>();
    private View rootView;
    private RecyclerView recyclerView;
    /**
     * Static like favorites, so reloadFavorites always updates the adapter built by the most
     * recent onCreateView, whichever instance calls it; it is null until the first view is
     * created.
     */
    private static RecyclerView.Adapter adapter;

    private RadioXdevelInterface mListener;
    private int spanCount = 1;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Created in onCreateView, so setSwipeToDeleteEnabled may only be called after the view
     * exists.
     */
    ItemTouchHelper touchHelper;
    public static final String TAG = FavoritesFragment.class.getSimpleName();

    public FavoritesFragment() {
        // Required empty public constructor
    }


    public static FavoritesFragment newInstance() {
        FavoritesFragment fragment = new FavoritesFragment();
        return fragment;
    }

    /**
     * Waits 250 ms on the calling thread's looper, then looks up the radio tab through mListener
     * and casts it to PlayFragment to refresh its favorite icon. A null listener or tab is logged
     * instead of thrown.
     */
    private void refreshPlayer(){
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    ((PlayFragment) mListener.getTabFragment(MainActivity.radioTab)).updateFavoriteIcon();
                }catch(NullPointerException e){
                    Log.e(TAG, e.toString());
                }
            }
        }, 250);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_favorite_list, container, false);

        // The card is shown only when the application's favorites are empty; reloadFavorites
        // repeats this check so the card follows later removals and restores.
        if(RadioTelveniaApplication.getFavorites().isEmpty()){
            rootView.findViewById(R.id.favorite_msg_card_view).setVisibility(View.VISIBLE);
        }else{
            rootView.findViewById(R.id.favorite_msg_card_view).setVisibility(View.GONE);
        }
        // Set the adapter
        Context context = rootView.getContext();
        LinearLayoutManager llm;

        // A layoutMode of 0 or 1 gives a single-column list; for example, 3 gives a three-column
        // grid. GridLayoutManager extends LinearLayoutManager, so both fit llm.
        if(MainActivity.layoutMode <= 1){
            llm = new LinearLayoutManager(context);
        }else{
            llm = new GridLayoutManager(context, MainActivity.layoutMode);
        }
        // Clearing before addAll keeps the shared static list from collecting duplicates each time
        // the view is recreated.
        favorites.clear();
        favorites.addAll(RadioTelveniaApplication.getFavorites());
        // The adapter receives the same list instance that reloadFavorites later refills.
        adapter = new FavoritesAdapter(favorites, mListener);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.favorite_list_recycler_view);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.favorite_list_swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadFavorites();
                // The reload is synchronous, so the spinner can be stopped straight away.
                swipeRefresh.setRefreshing(false);
            }
        });

        recyclerView.setLayoutManager(llm);
        llm.setOrientation(RecyclerView.VERTICAL);
        llm.scrollToPosition(0);

        touchHelper = new ItemTouchHelper(swipeCallback);
        touchHelper.attachToRecyclerView(recyclerView);

        final Handler handler = new Handler();

        // The adapter is attached 50 ms later from a posted Runnable, so the view is returned
        // first with its layout manager and touch helper in place but without an adapter.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.setAdapter(adapter);
            }

        }, 50);


        recyclerView.addItemDecoration(new DividerDecoration());
        return rootView;
    }
    /**
     * Drag flags are 0 and only LEFT is allowed, so rows cannot be dragged; onMove refuses every
     * move, and a completed left swipe removes that row's favorite.
     */
    ItemTouchHelper.SimpleCallback swipeCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, final int direction) {
            removeFavorite(viewHolder);
        }


    };


    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void removeFavorite(final RecyclerView.ViewHolder viewHolder){
        // The position is read before reloadFavorites changes the list; it is kept and passed to
        // restoreFavorite if the user taps undo.
        final FavoritePodcast favorite = favorites.get(viewHolder.getAdapterPosition());
        final Integer position = viewHolder.getAdapterPosition();

        // Only a successful removal reloads the list, shows the snackbar and refreshes the player
        // icon.
        if(favorite.removeFromFavorites(getContext())){
            reloadFavorites();
            // The spaces and bar are appended to the message text, which the next line aligns to
            // the end of the snackbar.
            final Snackbar snackbar = Snackbar.make(getView(), getString(R.string.song_removed) + "        |", Snackbar.LENGTH_LONG);
            ((TextView) snackbar.getView().findViewById(R.id.snackbar_text)).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
            snackbar.setAction(R.string.undo_snack_msg, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Undo casts mListener to Context, relying on the host activity being both the
                    // listener and a Context; only a successful restore reloads the list and
                    // refreshes the icon.
                    if(favorite.restoreFavorite((Context) mListener, position)){
                        reloadFavorites();
                        refreshPlayer();
                    }
                }
            }).show();
            // Runs right after the snackbar is shown, so the player icon updates without waiting
            // for the snackbar to close.
            refreshPlayer();
        }
    }



    /**
     * Enable or disable swipe-to-delete on the favorite list
     */
    public void setSwipeToDeleteEnabled(final Boolean on){
        // Attaching to null detaches the helper and turns swipes off; attaching to recyclerView
        // again turns them back on.
        if(on){
            touchHelper.attachToRecyclerView(recyclerView);
        }else{
            touchHelper.attachToRecyclerView(null);
        }
    }


    /**
     * Uses rootView, so it must run after onCreateView; if no adapter has been built yet, the
     * NullPointerException is logged instead.
     */
    public void reloadFavorites(){
        favorites.clear();
        favorites.addAll(RadioTelveniaApplication.getFavorites());
        if(RadioTelveniaApplication.getFavorites().isEmpty()){
            rootView.findViewById(R.id.favorite_msg_card_view).setVisibility(View.VISIBLE);
        }else{
            rootView.findViewById(R.id.favorite_msg_card_view).setVisibility(View.GONE);
        }
        try{
            ((FavoritesAdapter)adapter).updateFavorites(favorites);
        }catch (final NullPointerException e)
        {
            Log.e(TAG, e.toString());
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is checked once, at attach time, so later casts of mListener to Context rely on
        // it being the activity.
        if (context instanceof RadioXdevelInterface) {
            mListener = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // newInstance sets no arguments, so both fields stay null unless a caller supplies
        // arguments itself.
        if (getArguments() != null) {
            firstArg = getArguments().getString(ARG_PARAM1);
            secondArg = getArguments().getString(ARG_PARAM2);
        }
    }

}
