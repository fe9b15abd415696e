package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import app.interfaces.RadioTelveniaInterface;
import com.telvenia.app906.R;

/**
 * A simple Fragment subclass.
 * Use the {@link PodcastWrapperFragment#newInstance} factory method to
 * create an instance of this fragment.
 */

public class PodcastWrapperFragment extends Fragment {

    public static final String TAG = PodcastWrapperFragment.class.getSimpleName();
    /**
     * Set only in w0, from "param2" and "param1". newInstance stores neither, so both stay null
     * unless they are supplied some other way.
     */
    private String feedTitle;
    private String feedUrl;

    private RadioTelveniaInterface callback;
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
        // Runs on every view creation, so each new view gets a fresh PodcastFragment. It is tagged
        // PodcastFragment.TAG for the podcast_wrapper_anchor container, under the name
        // FragmentTransit.BACK_STACK_NAME.
        s().m().o(R.id.podcast_wrapper_anchor, PodcastFragment.newInstance(), PodcastFragment.TAG).f(FragmentTransit.BACK_STACK_NAME).h();

        return wrapperView;
    }

    @Override
    public void E0() {
        // Any use of callback after E0 finds null.
        super.E0();
        callback = null;
    }


    @Override
    public void R0() {
        super.R0();
        Log.d(TAG,"OnResume");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement RadioTelveniaInterface; otherwise attaching throws.
        if (context instanceof RadioTelveniaInterface) {
            callback = (RadioTelveniaInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void w0(Bundle savedInstanceState) {

        super.w0(savedInstanceState);

        if (r() != null) {
            feedUrl = r().getString("param1");
            feedTitle = r().getString("param2");
        }

    }

}
