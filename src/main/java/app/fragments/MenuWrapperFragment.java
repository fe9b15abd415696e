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

/**
 * Holds the menu_wrapper_anchor container and picks which menu variant fills it from the menuModel
 * setting.
 */
public class MenuWrapperFragment extends Fragment {
    public static final String TAG = MenuWrapperFragment.class.getSimpleName();

    private String param1;
    private String param2;
    private RadioXdevelInterface listener;

    View rootView;

    public MenuWrapperFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment MenuWrapperFragment.
     */
    public static MenuWrapperFragment newInstance() {
        MenuWrapperFragment fragment = new MenuWrapperFragment();

        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_menu_wrapper, container, false);

        Fragment newFragment;
        int model = RadioTelveniaApplication.getInstance().getAppConfig().menuType;

        // Models 1, 2, 3 and 5 all use DashboardFragment and model 4 uses DashboardFragment2. Any
        // other value, 0 included, falls back to the plain MenuFragment.
        if (model == 1 || model == 2 || model == 3) {
            newFragment = DashboardFragment.newInstance();
        } else if (model == 4) {
            newFragment = DashboardFragment2.newInstance();
        } else if (model == 5) {
            newFragment = DashboardFragment.newInstance();
        } else {
            newFragment = MenuFragment.newInstance();
        }

        // The tag and the back-stack name are both the chosen fragment's simple class name. This
        // runs when the anchor holds nothing yet; a re-created view keeps what is on top.
        if (getChildFragmentManager().findFragmentById(R.id.menu_wrapper_anchor) == null) {
            getChildFragmentManager().beginTransaction().replace(R.id.menu_wrapper_anchor, newFragment, newFragment.getClass().getSimpleName())
                    .addToBackStack(newFragment.getClass().getSimpleName()).commit();
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        if (getArguments() != null) {
            param1 = getArguments().getString("param1");
            param2 = getArguments().getString("param2");
        }
    }
}
