package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import interfaces.RadioInterface;

/**
 * Holds the menu_wrapper_anchor container and picks which menu variant fills it from the menuModel
 * setting.
 */
public class MenuWrapperFragment extends Fragment {
    public static final String TAG = MenuWrapperFragment.class.getSimpleName();

    private String param1;
    private String param2;
    private RadioInterface listener;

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
    public View A0(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_menu_wrapper, container, false);

        Fragment newFragment;
        int model = RadioTelveniaApplication.getInstance().getSettings().menuModel;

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
        // runs every time the view is built.
        s().m().o(R.id.menu_wrapper_anchor, newFragment, newFragment.getClass().getSimpleName())
                .f(newFragment.getClass().getSimpleName()).h();

        return rootView;
    }

    @Override
    public void E0() {
        super.E0();
        listener = null;
    }

    @Override
    public void t0(Context context) {
        super.t0(context);
        if (context instanceof RadioInterface) {
            listener = (RadioInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void w0(Bundle savedInstanceState) {
        super.w0(savedInstanceState);
        if (r() != null) {
            param1 = r().getString("param1");
            param2 = r().getString("param2");
        }
    }
}
