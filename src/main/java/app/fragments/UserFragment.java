/*
 * Hosts the user section and fills its anchor container with a child screen chosen by app mode. TV
 * mode shows settings, the favorites-only version shows favorites, and disabled or unconfigured
 * user tabs show contacts; in each of these three cases the tab strip is hidden. Otherwise it
 * builds one custom tab per title from the string array, shows the contact screen first, and
 * switches between contacts and favorites as tabs are selected, recolouring them. All swaps go
 * through the activity's support fragment manager, not a child manager.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import contracts.RadioXdevelInterface;

public class UserFragment extends Fragment {
    public static final String TAG = UserFragment.class.getSimpleName();
    private RadioXdevelInterface listener;
    private String paramOne;
    private String paramTwo;

    private View rootView;
    private TabLayout tabLayout;
    /**
     * Read from resources in onCreateView before setupTabs runs; setupTabs depends on it being
     * set.
     */
    private String[] tabTitles;

    public UserFragment() {
        // Required empty public constructor
    }

    public static UserFragment newInstance() {
        UserFragment fragment = new UserFragment();
        return fragment;
    }


    private void setupTabs() {

        // The branches are checked in priority order, and each one returns, so only the first
        // matching mode applies.
        if (MainActivity.isTvMode()) {
            /// hides tabs
            tabLayout.setVisibility(View.GONE);

            /// displays settings
            SettingsFragment settingsFragment = SettingsFragment.newInstance();
            FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.user_fragment_anchor_point, settingsFragment, SettingsFragment.TAG).commit();
            return;
        }

        if (MainActivity.isFavoritesOnlyVersion()) {
            /// hides tabs
            tabLayout.setVisibility(View.GONE);

            FavoritesFragment favoritesFragment = FavoritesFragment.newInstance();
            FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.user_fragment_anchor_point, favoritesFragment, FavoritesFragment.TAG).commit();
            return;
        }

        // If either check fails, only the contact screen is shown, without tabs.
        if ( !RadioTelveniaApplication.getInstance().isUserTabsEnabled() || !RadioTelveniaApplication.getInstance().isUserTabsConfigured() ) {
            tabLayout.setVisibility(View.GONE);
            ContactFragment contactFragmentFirstFragment = ContactFragment.newInstance();
            FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.user_fragment_anchor_point, contactFragmentFirstFragment, ContactFragment.TAG).commit();
            return;
        }

        // Each tab's tag is its index, and its text comes from the matching title.
        for (int i = 0; i < tabTitles.length; i++) {
            TabLayout.Tab tab = tabLayout.newTab().setTag(i);
            tab.setCustomView(R.layout.user_fragment_tab_view);
            ((TextView)tab.getCustomView().findViewById(R.id.tab_view_textview)).setText(tabTitles[i]);
            tabLayout.addTab(tab);

            //Initial colors: the first tab is shown selected, the second unselected
            if (tab.getPosition() == 0) {
                tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.menuBaseColor );
                ((TextView)tab.getCustomView().findViewById(R.id.tab_view_textview)).setTextColor(MainActivity.selectedTabColor );
            } else {
                // Only the first two tabs get an initial style; any later tab keeps the layout's
                // default look.
                if (tab.getPosition() == 1) {
                    tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor( ContextCompat.getColor(getContext(), R.color.nocolor) );
                    ((TextView)tab.getCustomView().findViewById(R.id.tab_view_textview)).setTextColor(MainActivity.tabTextColor );
                }

            }
        }
        //Show the first tab's fragment
        ContactFragment contactFragment = ContactFragment.newInstance();
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        // commitAllowingStateLoss lets this commit proceed even after the activity state has been
        // saved; if that happens, the change can be lost on restore.
        transaction.replace(R.id.user_fragment_anchor_point, contactFragment, ContactFragment.TAG).commitAllowingStateLoss();

        tabLayout.setSelectedTabIndicatorColor(MainActivity.menuBaseColor);
        // The listener is added after the tabs. TabLayout selects the first added tab on its own,
        // which never reaches this listener, so the contact screen was placed by hand above.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Log.d(TAG,"Tab onTabSelected");

                //Apply selected colors
                tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor(MainActivity.menuBaseColor);
                ((TextView)tab.getCustomView().findViewById(R.id.tab_view_textview)).setTextColor(MainActivity.selectedTabColor);

                Fragment fragment;
                FragmentTransaction transaction;
                String tag;

                // Position 0 maps to contacts and position 1 to favorites.
                if (tab.getPosition() == 0) {
                    fragment = ContactFragment.newInstance();
                    transaction = requireActivity().getSupportFragmentManager().beginTransaction();
                    tag = ContactFragment.TAG;
                } else {
                    if (tab.getPosition() == 1) {
                        fragment = FavoritesFragment.newInstance();
                        transaction = requireActivity().getSupportFragmentManager().beginTransaction();
                        tag = FavoritesFragment.TAG;
                    } else {
                        // Any other position is recoloured but shows no new screen.
                        return;
                    }
                }

                transaction.replace(R.id.user_fragment_anchor_point, fragment, tag).commit();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Undoes the selected colours applied in onTabSelected.
                Log.d(TAG,"Tab onTabUnselected");
                //Remove selected colors
                tab.getCustomView().findViewById(R.id.tab_view_textview).setBackgroundColor( ContextCompat.getColor(getContext(), R.color.nocolor) );
                ((TextView)tab.getCustomView().findViewById(R.id.tab_view_textview)).setTextColor(MainActivity.tabTextColor );
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_user, container, false);

        TextView fragmentTitle = requireActivity().findViewById(R.id.main_textview_title);

        tabTitles = getResources().getStringArray(R.array.user_fragment_tab_names);
        tabLayout = rootView.findViewById(R.id.user_tab_layout);
        setupTabs();
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Works only after onCreateView has set tabLayout. An index at or past the tab count is
     * ignored, and in the three modes without tabs the count is 0.
     */
    public void selectTab(int index) {
        if (index < tabLayout.getTabCount()) {
            tabLayout.getTabAt(index).select();
        }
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
