/*
 * Shows a single URL in a WebView with JavaScript on and file access off, and link clicks keep
 * loading in that same view. The URL and an optional menu title arrive as arguments from
 * newInstance and are read in onCreate, before onCreateView loads the page. While the fragment is
 * resumed, it shows the host activity's back button and, when a title was given, writes it into
 * the activity's title view. onPause hides the back button again.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.telvenia.app906.R;

import contracts.RadioXdevelInterface;

public class WebPageFragment extends Fragment {
    public static final String TAG = WebPageFragment.class.getSimpleName();

    WebView webView;
    View rootView;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String url;
    private String menuTitle;

    private RadioXdevelInterface listener;

    public WebPageFragment() {
        // Required empty public constructor
    }

    /**
     * This form stores no title, so onResume leaves the activity's title text as it is.
     */
    public static WebPageFragment newInstance(String url) {
        WebPageFragment fragment = new WebPageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, url);
        fragment.setArguments(args);
        return fragment;
    }

    public static WebPageFragment newInstance(String url, String menuTitle) {
        WebPageFragment fragment = new WebPageFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, url);
        args.putString(ARG_PARAM2, menuTitle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Focus is requested after the load starts so that key or remote navigation goes to the page.
     */
    private void loadUrl(String url) {
        webView.loadUrl(url);
        webView.requestFocus();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_web, container, false);
        webView = (WebView) rootView.findViewById(R.id.myWebView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Pages cannot read local files through this view, while script still runs, as allowed by
        // the lint suppression above.
        webView.getSettings().setAllowFileAccess(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true; // keep navigation inside this web view
            }
        });
        // url was set in onCreate from the arguments and is null if the fragment was made without
        // them.
        loadUrl(url);

        return rootView;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // set back image button
        AppCompatImageButton bb = (AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton);
        bb.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // set back image button
        AppCompatImageButton bb = (AppCompatImageButton) getActivity().findViewById(R.id.back_imagebutton);
        bb.setVisibility(View.VISIBLE);
        Log.d(TAG, "onResume mMenuTitle " + menuTitle);
        // A title exists only when the two-argument newInstance was used; otherwise the current
        // activity title stays.
        if (menuTitle != null) {
            AppCompatTextView tv = (AppCompatTextView) getActivity().findViewById(R.id.main_textview_title);
            tv.setText(menuTitle);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching fails with a RuntimeException unless the host activity implements
        // RadioXdevelInterface.
        if (context instanceof RadioXdevelInterface) {
            listener = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            url = getArguments().getString(ARG_PARAM1);
            // With the one-argument newInstance this key is absent, so getString returns null and
            // menuTitle stays null.
            menuTitle = getArguments().getString(ARG_PARAM2);
        }
    }

}
