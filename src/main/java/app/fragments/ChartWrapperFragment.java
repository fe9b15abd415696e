/*
 * Places a PodcastCategoryFragment into its anchor through the child fragment manager on the first
 * view creation, recording it on the child back stack. category and filter come from the arguments
 * in onCreate, and the RadioXdevelInterface callback is held from onAttach until onDetach.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.telvenia.app906.R;

import contracts.RadioXdevelInterface;

/**
 * Container whose layout provides chart_wrapper_anchor for PodcastCategoryFragment. The host
 * context must implement RadioXdevelInterface.
 */
public class ChartWrapperFragment extends Fragment {

    public static final String TAG = ChartWrapperFragment.class.getSimpleName();
    /**
     * newInstance sets no arguments, so for instances it creates getArguments() is null and
     * category and filter stay null.
     */
    private static final String ARG_PARAM_CATEGORY = "param1";
    private static final String ARG_PARAM_FILTER = "param2";
    private String category;
    private String filter;
    private RadioXdevelInterface callback;
    View wrapperView;

    public static ChartWrapperFragment newInstance() {
        return new ChartWrapperFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            category = getArguments().getString(ARG_PARAM_CATEGORY);
            filter = getArguments().getString(ARG_PARAM_FILTER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        wrapperView = inflater.inflate(R.layout.chart_fragment_wrapper, container, false);

        // Runs when the anchor holds nothing yet; a re-created view keeps what is on top.
        if (getChildFragmentManager().findFragmentById(R.id.chart_wrapper_anchor) == null) {
            // The child manager keeps the category screen inside this fragment's view. The
            // PodcastCategoryFragment.TAG tag makes it findable by tag, and addToBackStack under
            // FragmentTransit.BACK_STACK_NAME makes this the first entry on the child back stack.
            getChildFragmentManager().beginTransaction().replace(R.id.chart_wrapper_anchor, PodcastCategoryFragment.newInstance(), PodcastCategoryFragment.TAG).addToBackStack(FragmentTransit.BACK_STACK_NAME).commit();
        }

        return wrapperView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without RadioXdevelInterface fails at attach time with a RuntimeException naming
        // the context.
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
        // Released on detach so the departing host is no longer referenced.
        callback = null;
    }

}
