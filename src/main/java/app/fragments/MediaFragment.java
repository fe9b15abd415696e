/*
 * Builds a menu screen with a photo card and a WhatsApp card, tinted with the activity's selected
 * tab colour. Tapping the photo card swaps a SelfieFragment into the parent fragment's child
 * container and adds it to the back stack. Tapping the WhatsApp card opens a chat link for the
 * number in the app settings when WhatsApp is installed; otherwise it shows a toast and opens the
 * store page. The WhatsApp section is hidden when the settings hold no usable number. The host
 * activity must implement RadioXdevelInterface.
 */
package app.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import contracts.RadioXdevelInterface;
import utils.PackageUtils;

public class MediaFragment extends Fragment {
    public static final String TAG = MediaFragment.class.getSimpleName();

    private RadioXdevelInterface listener;

    private String paramOne;
    private String paramTwo;

    View rootView;

    CardView photoCard;
    CardView whatsappCard;

    LinearLayout photoLayout;
    LinearLayout whatsappSupLayout;
    LinearLayout whatsappLayout;

    AppCompatImageView photoImageView;
    AppCompatImageView whatsappImageView;

    AppCompatTextView photoTextView;
    AppCompatTextView whatsappTextView;

    public static MediaFragment newInstance() {
        MediaFragment fragment = new MediaFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_media_original, container, false);

        whatsappSupLayout  = rootView.findViewById(R.id.media_whatsapp_sup_layout);
        photoCard   = rootView.findViewById(R.id.media_photo_card_view);
        whatsappCard  = rootView.findViewById(R.id.media_whatsapp_card_view);

        photoLayout = rootView.findViewById(R.id.media_photo_layout_view);
        whatsappLayout = rootView.findViewById(R.id.media_whatsapp_layout_view);

        photoImageView = rootView.findViewById(R.id.media_photo_imageview);
        whatsappImageView = rootView.findViewById(R.id.media_whatsapp_imageview);

        photoTextView = rootView.findViewById(R.id.media_photo_textview);
        whatsappTextView = rootView.findViewById(R.id.media_whatsapp_textview);

        String whatsappNumber = RadioTelveniaApplication.getInstance().settings.whatsapp;
        // A null value, the literal text "null" and an empty string all count as no number.
        if (whatsappNumber==null || whatsappNumber.equals("null") || whatsappNumber.equals("")) {
            whatsappSupLayout.setVisibility(View.GONE);
        }

        // getMenuItemBackground is called once for each layout, so each layout gets its own result
        // rather than sharing one.
        photoLayout.setBackground(PackageUtils.getMenuItemBackground());
        whatsappLayout.setBackground(PackageUtils.getMenuItemBackground());

        // SRC_IN keeps each icon's shape and alpha but replaces its colour with selectedTabColor.
        photoImageView.setColorFilter(MainActivity.selectedTabColor, PorterDuff.Mode.SRC_IN);
        whatsappImageView.setColorFilter(MainActivity.selectedTabColor, PorterDuff.Mode.SRC_IN);

        photoTextView.setTextColor(MainActivity.selectedTabColor);
        whatsappTextView.setTextColor(MainActivity.selectedTabColor);

        photoCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                RadioTelveniaApplication.logEvent("MEDIA_selfie");

                // getParentFragment() must be non-null, because the transaction runs in the
                // parent's child manager. The back-stack entry lets Back return to this menu.
                FragmentTransaction transaction = getParentFragment().getChildFragmentManager().beginTransaction();
                SelfieFragment photoFragment = SelfieFragment.newInstance();
                // The photo screen goes into media_wrapper_anchor under SelfieFragment.TAG.
                transaction.replace(R.id.media_wrapper_anchor, photoFragment, SelfieFragment.TAG).addToBackStack(SelfieFragment.TAG).commit();
            }
        });

        whatsappCard.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                RadioTelveniaApplication.logEvent("MEDIA_whatsapp");

                // Installation is checked by package name through PackageUtils before any chat
                // link is built.
                if (PackageUtils.isPackageInstalled(getContext(), "com.whatsapp")) {
                    String whatsappNumber = RadioTelveniaApplication.getInstance().settings.whatsapp;
                    if (whatsappNumber != null && !whatsappNumber.equals("null") ) {
                        // The number is appended after a plus sign; for example, 12345 gives
                        // phone=+12345. When the number is null or the literal "null", nothing
                        // opens.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=+"+whatsappNumber));
                        startActivity(intent);
                    }
                } else {// WhatsApp not installed: open its store page
                    Toast.makeText(getContext(), R.string.contact_whatsapp_not_installed_msg, Toast.LENGTH_SHORT).show();
                    Uri uri = Uri.parse("market://details?id=com.whatsapp");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // The market: scheme needs a store app to handle it; if none is present,
                    // ActivityNotFoundException is logged and nothing else happens.
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(TAG, e.toString());
                    }
                }

            }
        });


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
        // Fails fast with a RuntimeException if the host context does not implement the interface.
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
        // newInstance sets no arguments, so when it is used both fields stay null.
        if (getArguments() != null) {
            paramOne = getArguments().getString("param1");
            paramTwo = getArguments().getString("param2");
        }
    }

}
