/*
 * Acts as a container whose layout provides media_wrapper_anchor. On view creation it reads the
 * app config and adds either MediaFragment or DashboardFragment3 to that anchor through its child
 * fragment manager. Child fragments such as the dashboard later push more screens into the same
 * anchor through their parent's child manager. The host activity must implement
 * RadioXdevelInterface.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import contracts.RadioXdevelInterface;

public class MediaWrapperFragment extends Fragment {
	public static final String TAG = MediaWrapperFragment.class.getSimpleName();
	
	View rootView;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String firstParam;
    private String secondParam;

    private RadioXdevelInterface listener;

    public static MediaWrapperFragment newInstance() {
    	MediaWrapperFragment fragment = new MediaWrapperFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
    	
    	// Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_media_wrapper, container, false);

        Fragment newFragment;
        // A mediaType of 4 selects the dashboard; any other value, such as 0 or 3, selects
        // MediaFragment.
        if (RadioTelveniaApplication.getInstance().getAppConfig().mediaType != 4) {
            // create the fragment
            newFragment = MediaFragment.newInstance();
        } else {
            // create the fragment
            newFragment = DashboardFragment3.newInstance();
        }
        // add fragment to the layout
        if (getChildFragmentManager().findFragmentById(R.id.media_wrapper_anchor) == null) {
            // The class's simple name serves as both the fragment tag and the back stack entry
            // name, for example "DashboardFragment3".
            getChildFragmentManager().beginTransaction().add(R.id.media_wrapper_anchor, newFragment, newFragment.getClass().getSimpleName()).addToBackStack(newFragment.getClass().getSimpleName()).commit();
        }
        return rootView;
    }

    @SuppressWarnings("deprecation")
	@Override
    public void onDestroyView() {
        super.onDestroyView();
        // The listener is cleared when the view is destroyed rather than on detach, and onAttach
        // assigns it again.
        listener = null;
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
        // newInstance sets no arguments, so this branch is skipped for fragments created through
        // it.
        if (getArguments() != null) {
            firstParam = getArguments().getString(ARG_PARAM1);
            secondParam = getArguments().getString(ARG_PARAM2);
        }
    }

}
