/*
 * Pages horizontally through a list of news items, one NewsDetailsFragment per page, starting at a
 * given position. The items, start position, list name and source type come from the arguments
 * that newInstance stores. onCreateView wires a ViewPager to an inner adapter that builds each
 * page with the outer fragment's list name and source type. The adapter runs on the child fragment
 * manager, so the pages are nested inside this fragment. Page swipes write the new index back into
 * position.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.telvenia.app906.R;

import contracts.RadioXdevelInterface;
import model.NewsItem;

import java.util.ArrayList;

public class NewsPagerFragment extends Fragment {

    public static final String TAG = NewsPagerFragment.class.getSimpleName();

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private static final String ARG_PARAM4 = "param4";
    private static final String ARG_PARAM5 = "param5";

    private ArrayList<NewsItem> items = new ArrayList<>();
    private int columnCount;

    /**
     * Starts as the page given to newInstance. It is updated on every page selection through
     * setPosition.
     */
    private int position;

    private String listName;

    private String sourceType;

    private RadioXdevelInterface listener;

    private View rootView;
    private ViewPager viewPager;
    private NewsPagerAdapter pagerAdapter;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment NewsPagerFragment.
     */
    public static NewsPagerFragment newInstance(ArrayList<NewsItem> items, int position,
                                                int columnCount, String listName, String sourceType) {
        NewsPagerFragment fragment = new NewsPagerFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, items);
        args.putInt(ARG_PARAM2, position);
        args.putInt(ARG_PARAM3, columnCount);
        args.putString(ARG_PARAM4, listName);
        args.putString(ARG_PARAM5, sourceType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            items = (ArrayList<NewsItem>) getArguments().getSerializable(ARG_PARAM1);
            position = getArguments().getInt(ARG_PARAM2);
            columnCount = getArguments().getInt(ARG_PARAM3);
            listName = getArguments().getString(ARG_PARAM4);
            sourceType = getArguments().getString(ARG_PARAM5);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_news_view_pager, container, false);

        // The child fragment manager ties the page fragments to this fragment's lifecycle instead
        // of the activity's.
        pagerAdapter = new NewsPagerAdapter(this.getChildFragmentManager(), items);
        this.viewPager = rootView.findViewById(R.id.news_details_pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                setPosition(position);
            }
        });
        // Set position
        viewPager.setCurrentItem(position);

        return rootView;
    }

    public void setPosition(int position) {
        this.position = position;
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
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"onResume");
    }

    // Inner class so the pages can read listName and sourceType of the outer fragment
    class NewsPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        /**
         * The same list reference the outer fragment read from its arguments, so page count and
         * titles follow that list.
         */
        ArrayList<NewsItem> items;
        private Fragment currentFragment;

        public NewsPagerAdapter(FragmentManager fm, ArrayList<NewsItem> items) {
            super(fm);
            this.items = items;
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets its own item plus the outer fragment's listName and sourceType.
            return NewsDetailsFragment.newInstance(items.get(position), listName, sourceType);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the ViewPager treat every page as changed when
            // notifyDataSetChanged is called, so all pages are rebuilt.
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return items.get(position).title;
        }

        /**
         * Records the fragment the ViewPager currently shows, so getCurrentFragment returns the
         * visible page.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            if (getCurrentFragment() != object) {
                this.currentFragment = ((Fragment) object);
            }
            super.setPrimaryItem(container, position, object);
        }

        Fragment getCurrentFragment() {
            return this.currentFragment;
        }
    }
}
