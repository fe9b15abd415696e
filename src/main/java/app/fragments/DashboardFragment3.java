/*
 * Builds a grid of contact and social buttons from the app-wide podcast category. The list is a
 * fixed whatsapp button first, then the category's own items, then a fixed selfie button. Each
 * item key picks an icon and a click handler through two matching switches, and keys with no
 * handler are hidden. The social handlers pass the category's account fields to the host
 * activity's actions, so onAttach must find the interface and onCreateView must load dataSource
 * before the buttons are built. The selfie handler instead stacks a SelfieFragment in the parent
 * fragment's container.
 */
package app.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.flexbox.FlexboxLayout;
import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import contracts.RadioXdevelInterface;
import model.DashboardItem;
import model.PodcastCategory;

import java.util.ArrayList;

public class DashboardFragment3 extends Fragment {
	public static final String TAG = DashboardFragment3.class.getSimpleName();
	
	View rootView;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String firstParam;
    private String secondParam;

    private RadioXdevelInterface listener;

    /**
     * Set in onCreateView from the application singleton; the click handlers read its fields when
     * the button is pressed, not when it is built.
     */
    PodcastCategory dataSource;
	
	// main button on focus listener: highlights the button's container
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
    	@Override
        public void onFocusChange(View view, boolean hasFocus) {
    		// Highlighting only happens in TV mode, and it is drawn on the parent container rather
    		// than the focused view; losing focus passes resource 0, which removes the background.
    		if (MainActivity.isTvMode()) {
    			((View) view.getParent()).setBackgroundResource(hasFocus ? R.drawable.focus_background_rounded : 0);
    		}

	    }
	};


	// facebook click listener
  	View.OnClickListener facebookClickListener = new View.OnClickListener() {
  		@Override
  		public void onClick(View v) {
            // Both the page id and the page value are handed over; how they are combined is up to
            // the actions object.
            listener.getActions().openFacebook(dataSource.getFacebookPageId(), dataSource.getFacebook());
  		}
  	};

	// tiktok click listener
	View.OnClickListener tiktokClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			listener.getActions().openTiktok(dataSource.getTiktok());
		}
	};

	// twitter click listener
  	View.OnClickListener twitterClickListener = new View.OnClickListener() {
  		@Override
  		public void onClick(View v) {
  			listener.getActions().openTwitter(dataSource.getTwitter());
  		}
  	};
  	
  	// youtube click listener
  	View.OnClickListener youtubeClickListener = new View.OnClickListener() {
  		@Override
  		public void onClick(View v) {
  			listener.getActions().openYoutube(dataSource.getYoutube());
  		}
  	};
  	
  	// instagram click listener
  	View.OnClickListener instagramClickListener = new View.OnClickListener() {
  		@Override
  		public void onClick(View v) {
  			listener.getActions().openInstagram(dataSource.getInstagram());
  		}
  	};
  	
  	// whatsapp click listener
  	View.OnClickListener whatsappClickListener = new View.OnClickListener() {
  		@Override
  		public void onClick(View v) {
  			listener.getActions().openWhatsapp();
  		}
  	};

	// selfie click listener
	View.OnClickListener selfieClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			RadioTelveniaApplication.logEvent("MEDIA_selfie");

			// create the fragment transaction on the parent wrapper
			FragmentTransaction ft = requireParentFragment().getChildFragmentManager().beginTransaction();

			// create the fragment
			SelfieFragment newFragment = SelfieFragment.newInstance();
			// add fragment to the layout
			ft.add(R.id.media_wrapper_anchor, newFragment, SelfieFragment.TAG);
			// add to the back stack
			ft.addToBackStack(SelfieFragment.TAG);
			// display the fragment
			ft.commit();
		}
	};
  	
  	/**
  	 * Keep these keys in step with getClickListener. populateButtons asks for an icon only when a
  	 * listener exists, so with matching key sets the -1 default is never applied to a shown
  	 * button. A null name throws NullPointerException from the String switch.
  	 */
  	private int getIconResource(String name) {
        switch (name) {
            case "whatsapp":
                return R.drawable.ic_dashboard_whatsapp;
            case "facebook":
                return R.drawable.ic_contact_facebook;
			case "tiktok":
				return R.drawable.ic_contact_tiktok_2;
			case "twitter":
                return R.drawable.ic_contact_twitter;
            case "instagram":
			case "instragram":
                return R.drawable.ic_contact_instagram_3;
            case "youtube":
                return R.drawable.ic_contact_youtube_2;
			case "selfie":
				return R.drawable.ic_ms_camera_fill;
            default:
                return -1;
        }
    }

	/**
	 * A null result means the key is unknown, and populateButtons then hides that button's
	 * container.
	 */
	private View.OnClickListener getClickListener(String name) {
        switch (name) {
            case "whatsapp":
                return whatsappClickListener;
            case "facebook":
                return facebookClickListener;
			case "tiktok":
				return tiktokClickListener;
			case "twitter":
                return twitterClickListener;
            case "instagram":
			case "instragram":
                return instagramClickListener;
            case "youtube":
                return youtubeClickListener;
			case "selfie":
				return selfieClickListener;
            default:
                return null;
        }
    }
  	
  	// populate menu buttons
    private void populateButtons(LayoutInflater inflater) {

        // The cast checks that the layout really holds a FlexboxLayout; after that only addView is
        // needed, so a plain ViewGroup reference is enough.
        ViewGroup flexbox = (FlexboxLayout) rootView.findViewById(R.id.dashboard_kisskiss_flexbox_layout);

		// Order of the buttons is built here, for example category items [facebook, youtube] give
		// whatsapp, facebook, youtube, selfie.
		ArrayList<DashboardItem> items = new ArrayList<DashboardItem>();

		items.add(DashboardItem.ItemFactory.create("whatsapp").build());

		// Items are copied as they are, so duplicates are kept; a category that also lists
		// whatsapp shows it twice.
		for (DashboardItem i : dataSource.getItems()) {
            items.add(i);
        }

		items.add(DashboardItem.ItemFactory.create("selfie").build());

		for (int i=0; i<items.size(); i++) {
			final DashboardItem item = items.get(i);

			// attachToRoot is false, so the row gets the flexbox's layout params but is added by
			// hand at the end of the loop.
			View view = inflater.inflate(R.layout.fragment_dashboard_kiss_kiss_button_layout, flexbox, false);
			FrameLayout linearLayout = (FrameLayout)view.findViewById(R.id.dashboard_kisskiss_button_layout);
			AppCompatImageView iconImageView = (AppCompatImageView)view.findViewById(R.id.button_icon);
			AppCompatImageView arrowImageView = (AppCompatImageView)view.findViewById(R.id.button_arrow);
			TextView textView = (TextView)view.findViewById(R.id.button_textview);

			View.OnClickListener clickListener = getClickListener(item.key);
			if (clickListener != null) {
				// The tag is the button's position in the combined list, for example 0 for the
				// leading whatsapp button.
				linearLayout.setTag(i);
				linearLayout.setOnClickListener(clickListener);
				linearLayout.setOnFocusChangeListener(focusListener);
				iconImageView.setImageResource(getIconResource(item.key));
				// The icon itself takes the custom color, while the icon view's background
				// drawable takes the tab text color.
				iconImageView.setColorFilter(MainActivity.customColor, PorterDuff.Mode.SRC_IN);
				iconImageView.getBackground().setColorFilter(MainActivity.tabTextColor, PorterDuff.Mode.SRC_IN);
			} else {
				// Only the clickable container is hidden; the label is still filled in and the row
				// is still added to the flexbox.
				linearLayout.setVisibility(View.GONE);
			}

			// The label is the key in upper case, for example "youtube" becomes "YOUTUBE".
			textView.setText(item.key.toUpperCase());
			textView.setTextColor(MainActivity.tabTextColor);

			flexbox.addView(view);
		}
  	}

    public static DashboardFragment3 newInstance() {
	    return new DashboardFragment3();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	
    	// Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_dashboard_kiss_kiss, container, false);

        // This must come before populateButtons, which reads dataSource.getItems() while building
        // the list.
        dataSource = RadioTelveniaApplication.getInstance().getPodcastCategory();

    	// populate menu buttons
        populateButtons(inflater);

        return rootView;
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onDetach() {
        super.onDetach();
        // Cleared here and set again by onAttach if the fragment is reattached.
        listener = null;
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    }

    
    @Override
    public void onResume() {
    	super.onResume();
    	Log.d(TAG, "onResume");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the interface; otherwise attaching fails at once with a
        // RuntimeException.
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
        // newInstance sets no arguments, so both parameters stay null for fragments created
        // through it.
        if (getArguments() != null) {
            firstParam = getArguments().getString(ARG_PARAM1);
            secondParam = getArguments().getString(ARG_PARAM2);
        }
    }

}
