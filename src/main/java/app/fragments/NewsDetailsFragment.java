/*
 * Shows one news item or event on a detail screen built from the item passed in its arguments.
 * onCreate reads the item, list name and source type, and onCreateView fills the cover image,
 * date, title and description from them. The date comes from formatDate for ordinary items and is
 * shown verbatim for events. A share button appears only when the item has a share URL, and it
 * sends a plain-text message through the system chooser. The host context must implement
 * RadioXdevelInterface, or onAttach throws.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.fragments.PlayFragment;

import contracts.RadioXdevelInterface;
import model.NewsItem;
import app.ui.list.NewsCategoryAdapter;
import utils.HtmlUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NewsDetailsFragment extends Fragment {

    public static final String TAG = NewsDetailsFragment.class.getSimpleName();

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private static final String ARG_PARAM4 = "param4";

    /**
     * Set only from the ARG_PARAM1 argument in onCreate. Every view in onCreateView is filled from
     * it, so the fragment must be built through newInstance.
     */
    private NewsItem newsItem;
    private int position;
    private String listName;
    /**
     * The value "event" switches the date line to the item's own eventDate text. Any other value
     * shows the formatted publication date.
     */
    private String sourceType;

    private RadioXdevelInterface listener;

    View rootView;
    ImageView coverImageView;
    ImageView shareImageView;
    TextView dateTextView;
    TextView titleTextView;
    TextView descriptionTextView;
    ImageView playButton;
    TextView darkLayerView;

    public NewsDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     *
     * @return A new instance of fragment NewsDetailsFragment.
     */
    public static NewsDetailsFragment newInstance(NewsItem newsItem, String listName, String sourceType) {
        // Arguments go in a Bundle rather than constructor fields, so the fragment manager can
        // re-create the fragment through the empty constructor and onCreate can read them back.
        NewsDetailsFragment fragment = new NewsDetailsFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM1, newsItem);
        args.putString(ARG_PARAM3, listName);
        args.putString(ARG_PARAM4, sourceType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            newsItem = (NewsItem) getArguments().getSerializable(ARG_PARAM1);
            position = getArguments().getInt(ARG_PARAM2);
            listName = getArguments().getString(ARG_PARAM3);
            sourceType = getArguments().getString(ARG_PARAM4);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_news_details, container, false);

        coverImageView = rootView.findViewById(R.id.news_details_cover_imageview);
        shareImageView = rootView.findViewById(R.id.news_details_share_imageview);
        dateTextView = rootView.findViewById(R.id.news_details_date_textview);
        titleTextView = rootView.findViewById(R.id.news_details_title_textview);
        descriptionTextView = rootView.findViewById(R.id.news_details_description_textview);
        playButton = rootView.findViewById(R.id.news_details_play_button);
        darkLayerView = rootView.findViewById(R.id.news_details_dark_layer);

        // The application's placeholder bitmap is used while Glide loads the cover, with its
        // default bitmap as the fallback when no placeholder is set.
        Bitmap placeholder = RadioTelveniaApplication.getInstance().getPlaceholderBitmap();
        if (null == placeholder) {
            placeholder = RadioTelveniaApplication.getInstance().getDefaultBitmap();
        }
        BitmapDrawable placeholderOption = new BitmapDrawable(getResources(), placeholder);

        // The cover URL is chosen by the list adapter's helper, so detail and list screens pick
        // the same image for an item.
        String imageUrl = NewsCategoryAdapter.getCoverUrl(newsItem);
        Glide.with(getContext()).load(imageUrl)
                .placeholder(placeholderOption)
                .into(coverImageView);

        dateTextView.setText(formatDate(newsItem.date));
        // Events show their own date text, other items the formatted publication date
        if (!sourceType.equals("event")) {
            if (!TextUtils.isEmpty(newsItem.date)) {
                dateTextView.setText(formatDate(newsItem.date));
            } else {
                dateTextView.setVisibility(View.GONE);
            }
        } else {
            if (!TextUtils.isEmpty(newsItem.eventDate)) {
                dateTextView.setText(newsItem.eventDate);
            } else {
                dateTextView.setVisibility(View.GONE);
            }
        }

        titleTextView.setText(newsItem.title);

        titleTextView.setTextColor(MainActivity.subtitleColor);
        shareImageView.setColorFilter(MainActivity.playbarBaseColor, android.graphics.PorterDuff.Mode.SRC_IN);

        // Three removals strip the object replacement character U+FFFC. The first removes two
        // newlines plus the marker so no blank gap is left. The second uses the regex escape and
        // the third the Java literal, catching the remaining markers. trim then drops leading and
        // trailing whitespace.
        String descriptionString = newsItem.description
                .replaceAll("\\n\\n\\uFFFC", "")
                .replaceAll("\\uFFFC", "")
                .replaceAll("\uFFFC", "")
                .trim();

        // Display description
        descriptionTextView.setText(descriptionString);

        // With no share URL the button is INVISIBLE, not GONE, so it still keeps its place in the
        // layout.
        if (newsItem != null && newsItem.shareUrl != null && !newsItem.shareUrl.equals("")) {
            shareImageView.setVisibility(View.VISIBLE);
            shareImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The shared text is the current show name from PlayFragment, if one is set,
                    // then a newline and the share URL. With no show name the text starts with the
                    // newline.
                    StringBuilder sb = new StringBuilder();
                    if (PlayFragment.showName != null) {
                        sb.append(PlayFragment.showName);
                    }
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, sb.toString() + "\n" + newsItem.shareUrl);
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_msg)));
                }
            });
        } else {
            shareImageView.setVisibility(View.INVISIBLE);
        }

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement RadioXdevelInterface. Attaching to any other context
        // fails at once with a RuntimeException.
        if (context instanceof RadioXdevelInterface) {
            listener = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement RadioXdevelInterface");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Parses an RFC-822-style date such as "EEE, dd MMM yyyy HH:mm:ss" plus a zone, in US locale,
     * and rewrites it as a full weekday, day, month name and year in the device's default locale.
     * If parsing fails, the error is logged and the raw input continues unchanged. Either way the
     * result goes through HtmlUtils.decode.
     */
    private String formatDate(String date) {
        // An item without a date shows no date text.
        if (date == null) {
            return "";
        }
        String formattedString = date;
        // Pattern letter "Z" expects a numeric offset such as +0100. Text containing "GMT" or
        // "PDT" switches to "z", which parses zone names.
        String timezone = "Z";
        if (formattedString.contains("GMT") ||
                formattedString.contains("PDT")) {
            timezone = "z";
        }
        String dateFormat = "EEE, dd MMM yyyy HH:mm:ss " + timezone;
        DateFormat input = new SimpleDateFormat(dateFormat, Locale.US);
        try {
            Date dateCopy = input.parse(formattedString);
            SimpleDateFormat newsDate = new SimpleDateFormat("EEEE d MMMM yyyy");
            formattedString = newsDate.format(dateCopy);
        } catch (ParseException e) {
            Log.e(TAG, e.toString());
        }
        // Sanitize string
        formattedString = HtmlUtils.decode(formattedString);
        return formattedString;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"onResume");
    }
}
