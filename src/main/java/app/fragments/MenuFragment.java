/*
 * Builds the menu screen as a fixed set of eight cards, each showing, hiding and labelling itself
 * from the application singleton's configuration. Every card is tinted with MainActivity's shared
 * colours, and in TV mode it gets a focus highlight. Clicks swap the menu for the chosen section's
 * fragment in the wrapper's anchor and push it on the back stack, except the channels card, which
 * asks the radio tab's PlayFragment to open its channel picker. When exactly one of the first five
 * sections is configured, onCreateView opens that section straight away with no back-stack entry.
 * The host activity must implement RadioXdevelInterface, and onAttach enforces this.
 */
package app.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.fragments.PlayFragment;

import contracts.RadioXdevelInterface;
import utils.PackageUtils;

public class MenuFragment extends Fragment {
    /**
     * Log tag used when a fragment transaction fails in replaceFragment.
     */
    public static final String TAG = MenuFragment.class.getSimpleName();

    private String param1;
    private String param2;
    /**
     * Host activity seen through its interface. It is set in onAttach and cleared in onDetach, and
     * the channels click handler and onResume call through it.
     */
    private RadioXdevelInterface listener;

    View rootView;

    /**
     * Clickable cards, one per section. The focus listener treats each card's first child as the
     * area to highlight.
     */
    CardView channelsCard;
    CardView lastSongsCard;
    CardView planningCard;
    CardView newsCard;
    CardView podcastCard;
    CardView videoPodcastCard;

    CardView jsonfeed1Card;
    CardView jsonfeed2Card;

    /**
     * Inner layouts of the cards; each one gets the standard menu item background in onCreateView.
     */
    LinearLayout channelsLayout;
    LinearLayout lastSongsLayout;
    LinearLayout planningLayout;
    LinearLayout newsLayout;
    LinearLayout podcastLayout;
    LinearLayout videoPodcastLayout;
    LinearLayout jsonfeed1Layout;
    LinearLayout jsonfeed2Layout;

    AppCompatImageView channelsImage;
    AppCompatImageView lastSongsImage;
    AppCompatImageView planningImage;
    AppCompatImageView newsImage;
    AppCompatImageView podcastImage;
    AppCompatImageView videoPodcastImage;
    AppCompatImageView jsonfeed1Image;
    AppCompatImageView jsonfeed2Image;

    AppCompatTextView channelsText;
    AppCompatTextView lastSongsText;
    AppCompatTextView planningText;
    AppCompatTextView newsText;
    AppCompatTextView podcastText;
    AppCompatTextView videoPodcastText;
    AppCompatTextView jsonfeed1Text;
    AppCompatTextView jsonfeed2Text;

    /**
     * Shared by all eight cards and active only in TV mode. A focused card's first child is filled
     * with menuPressedColor; when it loses focus, the background from getMenuItemBackground is put
     * back, matching what onCreateView set at start.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (MainActivity.isTvMode()) {
                // The cast needs each card to be a ViewGroup with at least one child, which
                // CardView, being a FrameLayout, supports.
                ViewGroup card = (ViewGroup) v;
                View itemLayout = card.getChildAt(0);
                if (hasFocus) {
                    itemLayout.setBackgroundColor(MainActivity.menuPressedColor);
                } else {
                    itemLayout.setBackground(PackageUtils.getMenuItemBackground());
                }
            }
        }
    };

    public MenuFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment MenuFragment.
     */
    public static MenuFragment newInstance() {
        // No arguments bundle is attached, so param1 and param2 stay null on this path.
        MenuFragment fragment = new MenuFragment();

        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_menu, container, false);

        channelsCard = (CardView) rootView.findViewById(R.id.menu_channels_card_view);
        lastSongsCard = (CardView) rootView.findViewById(R.id.menu_last_songs_card_view);
        planningCard = (CardView) rootView.findViewById(R.id.menu_planning_card_view);
        newsCard = (CardView) rootView.findViewById(R.id.menu_news_card_view);
        podcastCard = (CardView) rootView.findViewById(R.id.menu_podcast_card_view);
        videoPodcastCard = (CardView) rootView.findViewById(R.id.menu_video_podcast_card_view);

        jsonfeed1Card = (CardView) rootView.findViewById(R.id.menu_jsonfeed1_card_view);
        jsonfeed2Card = (CardView) rootView.findViewById(R.id.menu_jsonfeed2_card_view);
        
        channelsLayout = (LinearLayout) rootView.findViewById(R.id.menu_channels_layout_view);
        lastSongsLayout = (LinearLayout) rootView.findViewById(R.id.menu_last_songs_layout_view);
        planningLayout = (LinearLayout) rootView.findViewById(R.id.menu_planning_layout_view);
        newsLayout = (LinearLayout) rootView.findViewById(R.id.menu_news_layout_view);
        podcastLayout = (LinearLayout) rootView.findViewById(R.id.menu_podcast_layout_view);
        videoPodcastLayout = (LinearLayout) rootView.findViewById(R.id.menu_video_podcast_layout_view);
        jsonfeed1Layout = (LinearLayout) rootView.findViewById(R.id.menu_jsonfeed1_layout_view);
        jsonfeed2Layout = (LinearLayout) rootView.findViewById(R.id.menu_jsonfeed2_layout_view);

        channelsImage = (AppCompatImageView) rootView.findViewById(R.id.menu_channels_imageview);
        lastSongsImage = (AppCompatImageView) rootView.findViewById(R.id.menu_last_songs_imageview);
        planningImage = (AppCompatImageView) rootView.findViewById(R.id.menu_planning_imageview);
        newsImage = (AppCompatImageView) rootView.findViewById(R.id.menu_news_imageview);
        podcastImage = (AppCompatImageView) rootView.findViewById(R.id.menu_podcast_imageview);
        videoPodcastImage = (AppCompatImageView) rootView.findViewById(R.id.menu_video_podcast_imageview);
        jsonfeed1Image = (AppCompatImageView) rootView.findViewById(R.id.menu_jsonfeed1_imageview);
        jsonfeed2Image = (AppCompatImageView) rootView.findViewById(R.id.menu_jsonfeed2_imageview);
        
        channelsText = (AppCompatTextView) rootView.findViewById(R.id.menu_channels_textview);
        lastSongsText = (AppCompatTextView) rootView.findViewById(R.id.menu_last_songs_textview);
        planningText = (AppCompatTextView) rootView.findViewById(R.id.menu_planning_textview);
        newsText = (AppCompatTextView) rootView.findViewById(R.id.menu_news_textview);
        podcastText = (AppCompatTextView) rootView.findViewById(R.id.menu_podcast_textview);
        videoPodcastText = (AppCompatTextView) rootView.findViewById(R.id.menu_video_podcast_textview);
        jsonfeed1Text = (AppCompatTextView) rootView.findViewById(R.id.menu_jsonfeed1_textview);
        jsonfeed2Text = (AppCompatTextView) rootView.findViewById(R.id.menu_jsonfeed2_textview);

        // Each layout asks getMenuItemBackground for its own background, the same call the focus
        // listener uses to restore it.
        channelsLayout.setBackground(PackageUtils.getMenuItemBackground());
        lastSongsLayout.setBackground(PackageUtils.getMenuItemBackground());
        planningLayout.setBackground(PackageUtils.getMenuItemBackground());
        newsLayout.setBackground(PackageUtils.getMenuItemBackground());
        podcastLayout.setBackground(PackageUtils.getMenuItemBackground());
        videoPodcastLayout.setBackground(PackageUtils.getMenuItemBackground());
        jsonfeed1Layout.setBackground(PackageUtils.getMenuItemBackground());
        jsonfeed2Layout.setBackground(PackageUtils.getMenuItemBackground());

        // SRC_IN keeps each icon's shape and alpha but replaces its colour with selectedTabColor,
        // so all icons match the text colour set below.
        channelsImage.setColorFilter(MainActivity.selectedTabColor, PorterDuff.Mode.SRC_IN);
        lastSongsImage.setColorFilter(MainActivity.selectedTabColor, PorterDuff.Mode.SRC_IN);
        planningImage.setColorFilter(MainActivity.selectedTabColor, PorterDuff.Mode.SRC_IN);
        newsImage.setColorFilter(MainActivity.selectedTabColor, PorterDuff.Mode.SRC_IN);
        podcastImage.setColorFilter(MainActivity.selectedTabColor, PorterDuff.Mode.SRC_IN);
        videoPodcastImage.setColorFilter(MainActivity.selectedTabColor, PorterDuff.Mode.SRC_IN);
        jsonfeed1Image.setColorFilter(MainActivity.selectedTabColor, PorterDuff.Mode.SRC_IN);
        jsonfeed2Image.setColorFilter(MainActivity.selectedTabColor, PorterDuff.Mode.SRC_IN);

        // Without this the TV focus highlight never appears; on other devices the listener runs
        // but changes nothing.
        channelsCard.setOnFocusChangeListener(focusListener);
        lastSongsCard.setOnFocusChangeListener(focusListener);
        planningCard.setOnFocusChangeListener(focusListener);
        newsCard.setOnFocusChangeListener(focusListener);
        podcastCard.setOnFocusChangeListener(focusListener);
        videoPodcastCard.setOnFocusChangeListener(focusListener);
        jsonfeed1Card.setOnFocusChangeListener(focusListener);
        jsonfeed2Card.setOnFocusChangeListener(focusListener);

        channelsText.setTextColor(MainActivity.selectedTabColor);
        lastSongsText.setTextColor(MainActivity.selectedTabColor);
        planningText.setTextColor(MainActivity.selectedTabColor);
        newsText.setTextColor(MainActivity.selectedTabColor);
        podcastText.setTextColor(MainActivity.selectedTabColor);
        videoPodcastText.setTextColor(MainActivity.selectedTabColor);
        jsonfeed1Text.setTextColor(MainActivity.selectedTabColor);
        jsonfeed2Text.setTextColor(MainActivity.selectedTabColor);

        channelsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The radio tab's fragment is looked up through the host on each click. When it is
                // null the click does nothing, and a fragment that is not a PlayFragment would
                // make the cast throw.
                PlayFragment playFragment = (PlayFragment) listener.getTabFragment(MainActivity.radioTab);
                if (playFragment != null) {
                    playFragment.showChannelPicker(v);
                }
            }
        });

        lastSongsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through showFragment, so back returns to this menu; the other section cards
                // below do the same.
                showFragment(LastSongsFragment.newInstance());
            }
        });

        planningCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(PlanningListFragment.newInstance());
            }
        });

        newsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(NewsCategoryFragment.newInstance());
            }
        });

        podcastCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(PodcastCategoryFragment3.newInstance());
            }
        });

        videoPodcastCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(VideoPodcastCategoryFragment.newInstance());
            }
        });

        jsonfeed1Card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The feed is read from the application again at click time rather than taken from
                // when the card was made visible.
                showFragment(PodcastCategoryFragment2.createForCategory(RadioTelveniaApplication.getInstance().getJsonFeed1()));
            }
        });

        jsonfeed2Card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFragment(PodcastCategoryFragment2.createForCategory(RadioTelveniaApplication.getInstance().getJsonFeed2()));
            }
        });

        // These flags record which sections are configured. The last-songs section sets
        // createLastSongsFragment.
        boolean createLastSongsFragment = false;
        boolean createPlanningFragment = false;
        boolean createNewsFragment = false;
        boolean createPodcastFragment = false;
        boolean createVideoPodcastFragment = false;
        boolean createJsonFeed1Fragment = false;
        boolean createJsonFeed2Fragment = false;

        // Last songs needs both a category and a non-empty url; a category whose url is "" hides
        // the card just as a missing one does.
        if (RadioTelveniaApplication.getInstance().getLastSongsCategory() == null || RadioTelveniaApplication.getInstance().getLastSongsCategory().url.equals("")) {
            lastSongsCard.setVisibility(View.GONE);
        } else {
            lastSongsCard.setVisibility(View.VISIBLE);
            createLastSongsFragment = true;
        }

        // Planning, news, podcast, video podcast and both feeds are shown only when their
        // configuration object is non-null, with no further check of its content.
        if (RadioTelveniaApplication.getInstance().getSchedule() == null) {
            planningCard.setVisibility(View.GONE);
        } else {
            planningCard.setVisibility(View.VISIBLE);
            createPlanningFragment = true;
        }

        if (RadioTelveniaApplication.getInstance().getNewsCategory() == null) {
            newsCard.setVisibility(View.GONE);
        } else {
            newsCard.setVisibility(View.VISIBLE);
            createNewsFragment = true;
        }

        if (RadioTelveniaApplication.getInstance().getPodcastCategory() == null) {
            podcastCard.setVisibility(View.GONE);
        } else {
            podcastCard.setVisibility(View.VISIBLE);
            // The podcast card's label is replaced with the category's title; the video podcast
            // and feed cards below do the same.
            podcastText.setText(RadioTelveniaApplication.getInstance().getPodcastCategory().title);
            createPodcastFragment = true;
        }

        if (RadioTelveniaApplication.getInstance().getVideoPodcastCategory() == null) {
            videoPodcastCard.setVisibility(View.GONE);
        } else {
            videoPodcastCard.setVisibility(View.VISIBLE);
            videoPodcastText.setText(RadioTelveniaApplication.getInstance().getVideoPodcastCategory().title);
            createVideoPodcastFragment = true;
        }

        if (RadioTelveniaApplication.getInstance().getJsonFeed1() == null) {
            jsonfeed1Card.setVisibility(View.GONE);
        } else {
            jsonfeed1Card.setVisibility(View.VISIBLE);
            jsonfeed1Text.setText(RadioTelveniaApplication.getInstance().getJsonFeed1().title);
            createJsonFeed1Fragment = true;
        }

        if (RadioTelveniaApplication.getInstance().getJsonFeed2() == null) {
            jsonfeed2Card.setVisibility(View.GONE);
        } else {
            jsonfeed2Card.setVisibility(View.VISIBLE);
            jsonfeed2Text.setText(RadioTelveniaApplication.getInstance().getJsonFeed2().title);
            createJsonFeed2Fragment = true;
        }

        // Channels needs more than one channel and TV mode. With one channel the card hides; with
        // three channels it shows only on TV. This card adds nothing to the sum below, so it never
        // blocks or triggers an automatic open.
        if (RadioTelveniaApplication.getInstance().getChannels().size() <= 1 || !MainActivity.isTvMode()) {
            channelsCard.setVisibility(View.GONE);
        } else {
            channelsCard.setVisibility(View.VISIBLE);
        }

        // when exactly one section is available, open it directly
        switch ((createPlanningFragment ? 2 : 0) + (createLastSongsFragment ? 1 : 0) + (createNewsFragment ? 4 : 0) + (createPodcastFragment ? 8 : 0) + (createVideoPodcastFragment ? 16 : 0)
                + (createJsonFeed1Fragment ? 32 : 0) + (createJsonFeed2Fragment ? 64 : 0)) {
            // Each flag adds its own power of two (last songs 1, planning 2, news 4, podcast 8,
            // video podcast 16, feeds 32 and 64), so the sum is one of these values only when
            // exactly one flag is set. For example, planning alone gives 2 and opens
            // PlanningListFragment, while planning plus news gives 6 and goes to default.
            case 1: // last songs, only
                Fragment playFragment = LastSongsFragment.newInstance();
                // False keeps the automatic open off the back stack, unlike a card click.
                replaceFragment(playFragment, false);
                break;
            case 2: // planning, only
                Fragment planningFragment = PlanningListFragment.newInstance();
                replaceFragment(planningFragment, false);
                break;
            case 4: // news, only
                Fragment newsFragment = NewsCategoryFragment.newInstance();
                replaceFragment(newsFragment, false);
                break;
            case 8: // podcast, only
                // Unlike the other single-section cases, podcast opens after a 1000 ms delay
                // through showPodcastFragment; like them, it stays off the back stack.
                new Handler().postDelayed(() -> showPodcastFragment(), 1000);
                break;
            case 16: // vodcast, only
                Fragment vodcastFragment = VideoPodcastCategoryFragment.newInstance();
                replaceFragment(vodcastFragment, false);
                break;
            // A sum for several sections, for none, or for either feed alone (32 or 64) has no
            // case here, so the menu stays as built.
            default:
        }

        return rootView;
    }

    /**
     * Target of the delayed post in case 8. It opens the podcast categories with no back-stack
     * entry, the same way the other automatic opens do.
     */
    private void showPodcastFragment() {
        Fragment fragment = PodcastCategoryFragment3.newInstance();
        replaceFragment(fragment, false);
    }

    /**
     * Used by every card that opens a section. The back-stack entry lets the back button bring
     * this menu back.
     */
    private void showFragment(Fragment fragment) {
        replaceFragment(fragment, true);
    }

    /**
     * Puts the fragment into menu_wrapper_anchor, tagged with its simple class name. When
     * addToBackStack is true, the same name is used for the back-stack entry. Nothing happens when
     * getParentFragment() is null, and an IllegalStateException is only logged, so the change is
     * dropped.
     */
    private void replaceFragment(Fragment fragment, boolean addToBackStack) {
        // MenuWrapperFragment puts this menu into menu_wrapper_anchor through its own child
        // manager, so the parent's child manager is the one that owns that anchor.
        if (getParentFragment() != null) {
            try {
                androidx.fragment.app.FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                // Replacing the anchor's content removes this menu from view and puts the new
                // fragment in its place.
                transaction.replace(R.id.menu_wrapper_anchor, fragment, fragment.getClass().getSimpleName());
                if (addToBackStack) {
                    transaction.addToBackStack(fragment.getClass().getSimpleName());// if written, this transaction will be added to backStack inorder to restore the fragment on pressing back button.
                }
                // commit throws IllegalStateException once the host has saved its state, for
                // example when the delayed podcast open fires after the app has gone to the
                // background; the catch below turns that into a log line.
                transaction.commit();
            } catch (IllegalStateException e) {
                Log.e(TAG, e.toString());
            }
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host, so no callback here touches the activity after detach.
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title view belongs to the activity, not to this fragment's layout. It is renamed
        // only when the host reports the menu tab as current.
        TextView textView = getActivity().findViewById(R.id.main_textview_title);
        if (listener.getCurrentTab() == MainActivity.menuTab) {
            textView.setText(R.string.tab_menu_name);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any host that does not implement the interface fails at attach time, so listener is
        // non-null from here until onDetach.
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
        // Reads the strings stored under "param1" and "param2" when arguments exist; newInstance
        // attaches none.
        if (getArguments() != null) {
            param1 = getArguments().getString("param1");
            param2 = getArguments().getString("param2");
        }
    }
}
