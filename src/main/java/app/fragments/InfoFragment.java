/*
 * Builds an information screen with the station logo, channel name, app version, privacy and
 * cookie links, and an optional branding row, all coloured from static values on MainActivity.
 * Data comes from the shared AppState returned by RadioTelveniaApplication.getAppState(), read
 * once in onCreateView and captured by the click listeners. Links open through the host's
 * RadioXdevelInterface.openUrl, which is set in onAttach and cleared in onDetach. The logo,
 * privacy and cookie taps also record a named event through RadioTelveniaApplication.logEvent, as
 * does every resume.
 */
package app.fragments;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import contracts.RadioXdevelInterface;
import model.AppState;

public class InfoFragment extends Fragment {
    public static final String TAG = InfoFragment.class.getSimpleName();
    private String param1;
    private String param2;
    private RadioXdevelInterface callback;
    View rootView;

    public static InfoFragment newInstance() {
        return new InfoFragment();
    }

    /**
     * callback is set here and cleared in onDetach. A context that does not implement
     * RadioXdevelInterface fails at once with a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        callback = null;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getArguments() != null) {
            param1 = getArguments().getString("param1");
            param2 = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(com.telvenia.app906.R.layout.fragment_info, container, false);

        ((AppCompatTextView) requireActivity().findViewById(com.telvenia.app906.R.id.main_textview_title)).setText(com.telvenia.app906.R.string.info_main_title);

        LinearLayout privacyLayout = (LinearLayout) rootView.findViewById(com.telvenia.app906.R.id.info_privacy_layout);
        LinearLayout cookieLayout = (LinearLayout) rootView.findViewById(com.telvenia.app906.R.id.info_cookie_layout);
        LinearLayout brandLayout = (LinearLayout) rootView.findViewById(com.telvenia.app906.R.id.info_brand_layout);

        AppCompatImageView imageView = (AppCompatImageView) rootView.findViewById(com.telvenia.app906.R.id.info_radio_logo);
        AppCompatTextView appTextView = (AppCompatTextView) rootView.findViewById(com.telvenia.app906.R.id.info_radio_name);
        AppCompatTextView versionTextView = (AppCompatTextView) rootView.findViewById(com.telvenia.app906.R.id.info_app_version);
        AppCompatTextView privacyTextView = (AppCompatTextView) rootView.findViewById(com.telvenia.app906.R.id.info_privacy_text_view);
        AppCompatTextView cookieTextView = (AppCompatTextView) rootView.findViewById(com.telvenia.app906.R.id.info_cookie_text_view);
        AppCompatTextView poweredTextView = (AppCompatTextView) rootView.findViewById(com.telvenia.app906.R.id.info_powered_text_view);

        ImageView privacyImage = (AppCompatImageView) rootView.findViewById(com.telvenia.app906.R.id.info_privacy_image_view);
        ImageView cookieImage = (AppCompatImageView) rootView.findViewById(com.telvenia.app906.R.id.info_cookie_image_view);

        AppCompatImageButton telveniaImageButton = (AppCompatImageButton) rootView.findViewById(com.telvenia.app906.R.id.info_telvenia_image_button);
        AppCompatImageButton earoneImageButton = (AppCompatImageButton) rootView.findViewById(com.telvenia.app906.R.id.info_earone_image_button);
        AppCompatImageButton streamSolutionImageButton = (AppCompatImageButton) rootView.findViewById(com.telvenia.app906.R.id.info_stream_solution_image_button);

        // On TV the policy row becomes INVISIBLE rather than GONE, so it keeps its space in the
        // layout.
        rootView.findViewById(com.telvenia.app906.R.id.policy_layout).setVisibility(MainActivity.isTvMode() ? View.INVISIBLE : View.VISIBLE);

        // Captured as final for the listeners. They read appState.settings when clicked, not now,
        // so they see the settings values current at click time.
        final AppState appState = RadioTelveniaApplication.getAppState();

        imageView.setImageBitmap(appState.getLogo());
        appTextView.setText(appState.getChannelName());
        // The localized label is followed by a fixed version literal, not by a value read from the
        // package.
        versionTextView.setText(getString(com.telvenia.app906.R.string.info_app_version) + " 1.2.2:172");

        // SRC_IN keeps each icon's shape but replaces its pixels with playbarBaseColor.
        privacyImage.setColorFilter(MainActivity.playbarBaseColor, PorterDuff.Mode.SRC_IN);
        cookieImage.setColorFilter(MainActivity.playbarBaseColor, PorterDuff.Mode.SRC_IN);

        appTextView.setTextColor(MainActivity.tabTextColor);
        versionTextView.setTextColor(MainActivity.tabTextColor);
        privacyTextView.setTextColor(MainActivity.tabTextColor);
        cookieTextView.setTextColor(MainActivity.tabTextColor);
        poweredTextView.setTextColor(MainActivity.tabTextColor);

        // The divider lines under each row take the same text colour, so text and dividers always
        // match.
        rootView.findViewById(com.telvenia.app906.R.id.info_radio_name_line).setBackgroundColor(MainActivity.tabTextColor);
        rootView.findViewById(com.telvenia.app906.R.id.info_app_version_line).setBackgroundColor(MainActivity.tabTextColor);
        rootView.findViewById(com.telvenia.app906.R.id.info_privacy_line).setBackgroundColor(MainActivity.tabTextColor);
        rootView.findViewById(com.telvenia.app906.R.id.info_cookie_line).setBackgroundColor(MainActivity.tabTextColor);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text "null" is treated like a missing URL. The event is logged before this
                // check, so a tap with no usable URL is still recorded but opens nothing.
                String websiteUrl = appState.settings.website;
                RadioTelveniaApplication.logEvent("CONTACTS_website");
                if ((websiteUrl != null) && !websiteUrl.equals("null")) {
                    callback.openUrl(websiteUrl);
                }
            }
        });

        privacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioTelveniaApplication.logEvent("INFO_privacy");
                String url = appState.settings.privacyUrl;
                if ((url != null) && !url.equals("null")) {
                    callback.openUrl(url);
                }
            }
        });

        cookieLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioTelveniaApplication.logEvent("INFO_cookie");
                String url = appState.settings.cookieUrl;
                if ((url != null) && !url.equals("null")) {
                    callback.openUrl(url);
                }
            }
        });

        // brandMode "0" hides the row but keeps its space. Any other value shows the three tinted
        // logos, and only "2" also makes them open their URLs, so "1" shows logos that do nothing
        // on tap. brandMode must not be null because equals is called on it.
        if (appState.settings.brandMode.equals("0")) {
            brandLayout.setVisibility(View.INVISIBLE);
        } else {
            brandLayout.setVisibility(View.VISIBLE);
            // getActivity() is non-null here because onCreateView runs while the fragment is
            // attached. Each drawable is tinted before it is set on its button.
            Drawable d = androidx.core.content.ContextCompat.getDrawable(getActivity(), com.telvenia.app906.R.drawable.logo_telvenia);
            d.setColorFilter(MainActivity.tabTextColor, PorterDuff.Mode.SRC_IN);
            telveniaImageButton.setImageDrawable(d);
            d = androidx.core.content.ContextCompat.getDrawable(getActivity(), com.telvenia.app906.R.drawable.logo_earone);
            d.setColorFilter(MainActivity.tabTextColor, PorterDuff.Mode.SRC_IN);
            earoneImageButton.setImageDrawable(d);
            d = androidx.core.content.ContextCompat.getDrawable(getActivity(), com.telvenia.app906.R.drawable.logo_streamsolution);
            d.setColorFilter(MainActivity.tabTextColor, PorterDuff.Mode.SRC_IN);
            streamSolutionImageButton.setImageDrawable(d);

            if (appState.settings.brandMode.equals("2")) {
                telveniaImageButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The URL string is resolved at click time, which needs the fragment to
                        // still be attached.
                        callback.openUrl(getString(com.telvenia.app906.R.string.info_url_telvenia));
                    }
                });
                earoneImageButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        callback.openUrl(getString(com.telvenia.app906.R.string.info_url_earone));
                    }
                });
                streamSolutionImageButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        callback.openUrl(getString(com.telvenia.app906.R.string.info_url_streamsolution));
                    }
                });
            }
        }

        return rootView;

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only on first display, so returning to this screen logs the
        // event again.
        RadioTelveniaApplication.logEvent("INFO_display");
    }

}
