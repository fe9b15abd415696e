package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import contracts.RadioXdevelInterface;
import com.telvenia.app906.R;

/**
 * A simple Fragment subclass.
 * Use the {@link PodcastWrapperFragment#newInstance} factory method to
 * create an instance of this fragment.
 */

public class PodcastWrapperFragment extends Fragment {

    public static final String TAG = PodcastWrapperFragment.class.getSimpleName();
    /**
     * Set in onCreate, from "param2" and "param1". newInstance stores neither, so both stay null
     * unless they are supplied some other way.
     */
    private String feedTitle;
    private String feedUrl;

    private RadioXdevelInterface callback;
    View wrapperView;

    public PodcastWrapperFragment() {
        // Required empty public constructor
    }

    public static PodcastWrapperFragment newInstance() {
        PodcastWrapperFragment fragment = new PodcastWrapperFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG,"onCreateView");

        wrapperView = inflater.inflate(R.layout.podcast_fragment_wrapper, container, false);
        // Runs when the anchor holds nothing yet; a re-created view keeps what is on top. It is tagged
        // PodcastCategoryFragment3.TAG for the podcast_wrapper_anchor container, under the name
        // FragmentTransit.BACK_STACK_NAME.
        if (getChildFragmentManager().findFragmentById(R.id.podcast_wrapper_anchor) == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.podcast_wrapper_anchor, PodcastCategoryFragment3.newInstance(), PodcastCategoryFragment3.TAG).addToBackStack(FragmentTransit.BACK_STACK_NAME).commit();
        }

        return wrapperView;
    }

    @Override
    public void onDetach() {
        // Any use of callback after onDetach finds null.
        super.onDetach();
        callback = null;
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"OnResume");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement RadioTelveniaInterface; otherwise attaching throws.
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
            feedUrl = getArguments().getString("param1");
            feedTitle = getArguments().getString("param2");
        }

    }

}
