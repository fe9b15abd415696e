/*
 * Shows the details of a single song: cover image, artist, title, album, label, movimenti,
 * performers, chart position and radio date. The song arrives serialized in the arguments.
 * onResume either draws it directly or first asks the song-info service, depending on the second
 * argument. A successful response replaces songInfo and redraws. An error redraws with the data
 * already held and retries once; requestCount caps the total. updateViews hides each optional row
 * whose value is missing, using orNa as the test.
 */
package app.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import contracts.RadioXdevelInterface;
import model.FavoritePodcast;
import utils.PackageUtils;
import util.UrlBuilder;

public class SongDetailsFragment extends Fragment {

    public static final String TAG = SongDetailsFragment.class.getSimpleName();

    private RadioXdevelInterface listener;
    private FavoritePodcast songInfo;
    /**
     * Boxed and set only from the arguments in onCreate; onResume unboxes it to choose between
     * fetching and drawing.
     */
    private Boolean fetchOnResume;

    /**
     * This counter belongs to the instance and is never reset, so once two requests have been
     * sent, later onResume calls send none.
     */
    int requestCount = 0;

    View rootView;
    LinearLayout albumContainer;
    LinearLayout labelContainer;
    LinearLayout movimentiContainer;
    LinearLayout performersContainer;
    LinearLayout positionContainer;
    LinearLayout radioDateContainer;

    AppCompatImageView bgImageView;
    AppCompatTextView artistTextView;
    AppCompatTextView titleTextView;
    AppCompatTextView albumTextView;
    AppCompatTextView labelTextView;
    AppCompatTextView movimentiTextView;
    AppCompatTextView performersTextView;
    AppCompatTextView positionTextView;
    AppCompatTextView radioDateTextView;

    AppCompatTextView byearoneTextView;

    /**
     * Parses the date with the US locale and reformats it as day, full month name and year in the
     * default locale.
     */
    @SuppressLint("SimpleDateFormat")
    private String formatDate(String dateString) {
        String date = dateString;
        DateFormat origFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);;
        Date date_obj=null;
        try {
            date_obj = origFormatter.parse(date);
            DateFormat newFormatter = new SimpleDateFormat("dd MMMM yyyy");
            date = newFormatter.format(date_obj);

        } catch (ParseException e) {
            // If parsing fails, the input string is returned unchanged.
            e.printStackTrace();
        }
        return date;
    }

    private String orNa (String aString) {
        // Maps null, an empty string and the literal text "null" to "n/a"; updateViews uses that
        // value both as text and as the hide test.
        if ( aString==null || aString.equals("") || aString.equals("null")) {
            return "n/a";
        } else {
            return aString;
        }
    }

    /**
     * The "param1" and "param2" keys must match the ones read back in onCreate.
     */
    public static SongDetailsFragment newInstance(FavoritePodcast songInfo, Boolean fetchOnResume) {
        SongDetailsFragment fragment = new SongDetailsFragment();
        Bundle args = new Bundle();
        // Requires FavoritePodcast to be Serializable, because it is stored in the Bundle as is.
        args.putSerializable("param1", songInfo);
        args.putBoolean("param2", fetchOnResume);
        fragment.setArguments(args);
        return fragment;
    }

    private com.android.volley.Response.Listener<JSONObject> songInfoCallback = new com.android.volley.Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {

            try {
                FavoritePodcast songInfoResp = FavoritePodcast.fromJson(response);
                // A null parse result keeps the song from the arguments, and the views are redrawn
                // either way.
                if (songInfoResp != null) {
                    songInfo = songInfoResp;
                }
                updateViews();
            } catch (NullPointerException | JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    /**
     * Does nothing until songInfo is set. songInfo.coverUrl must be non-null, and an empty URL
     * leaves the background image as it was.
     */
    private void updateViews() {

        if (songInfo != null) {

            if (!songInfo.coverUrl.equals("")) {
                try {
                    com.squareup.picasso.Picasso
                            .with(getContext())
                            .load(songInfo.coverUrl)
                            .placeholder(PackageUtils.getPlaceholder())
                            .into(bgImageView);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, e.toString());
                }
            }

            // Each row is hidden when orNa maps its field to "n/a", so null, empty and "null"
            // values all hide the row.
            albumContainer.setVisibility(orNa(songInfo.album).equals("n/a") ? View.GONE : View.VISIBLE);
            labelContainer.setVisibility(orNa(songInfo.label).equals("n/a") ? View.GONE : View.VISIBLE);
            movimentiContainer.setVisibility(orNa(songInfo.movimenti).equals("n/a") ? View.GONE : View.VISIBLE);
            performersContainer.setVisibility(orNa(songInfo.performers).equals("n/a") ? View.GONE : View.VISIBLE);
            positionContainer.setVisibility(orNa(songInfo.position).equals("n/a") ? View.GONE : View.VISIBLE);
            radioDateContainer.setVisibility(orNa(songInfo.radioDate).equals("n/a") ? View.GONE : View.VISIBLE);
            // This label stays visible while either the radio date or the position has a value,
            // and hides only when both are missing.
            byearoneTextView.setVisibility((orNa(songInfo.radioDate).equals("n/a") && orNa(songInfo.position).equals("n/a") ) ? View.GONE : View.VISIBLE);

            artistTextView.setText(orNa(songInfo.artist));
            titleTextView.setText(orNa(songInfo.title));
            albumTextView.setText(orNa(songInfo.album));

            labelTextView.setText(orNa(songInfo.label));
            movimentiTextView.setText(orNa(songInfo.movimenti));
            performersTextView.setText(orNa(songInfo.performers));
            // A position of 5 is shown as "#5"; a missing position is shown as plain "n/a".
            String position = orNa(songInfo.position);
            if (!position.equals("n/a")) {
                position = "#" + position;
            }
            positionTextView.setText(position);

            // Only real values are passed to formatDate; an unparseable date is shown as received.
            String radioDate = orNa(songInfo.radioDate);
            if (!radioDate.equals("n/a")) {
                radioDate = formatDate(radioDate);
            }
            radioDateTextView.setText(orNa(radioDate));

        }
    }

    private void fetchSongInfo(String artist, String title) {
        // The third argument to getSongInfoUrl is passed as an empty string.
        String urlSongInfo = UrlBuilder.getSongInfoUrl(artist, title, "");
        Log.d(TAG, "buildUrlSongInfo "+urlSongInfo);
        // At most two requests are sent, counting the retry after an error
        if (requestCount++ > 1) {
            return;
        }
        // Asynchronous: the response arrives on songInfoCallback or errorCallback.
        RadioTelveniaApplication.requestJson(urlSongInfo, songInfoCallback, errorCallback);
    }

    /**
     * The first error draws the data held from the arguments, then calls fetchSongInfo again. With
     * requestCount at 1 that retry is sent, and a second error stops at the cap. A null songInfo
     * raises the NullPointerException caught below.
     */
    private com.android.volley.Response.ErrorListener errorCallback = new com.android.volley.Response.ErrorListener() {
        @Override
        public void onErrorResponse(com.android.volley.VolleyError error) {
            try {
                Log.d(TAG, getString(R.string.connection_error_msg) + error.toString());
                updateViews();
                fetchSongInfo(songInfo.artist, songInfo.title);
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    };

    public SongDetailsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The keys must match the ones written in newInstance.
            songInfo = (FavoritePodcast) getArguments().getSerializable("param1");
            fetchOnResume = getArguments().getBoolean("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_song_details, container, false);

        albumContainer                  = rootView.findViewById(R.id.album_container);
        labelContainer                  = rootView.findViewById(R.id.label_container);
        movimentiContainer              = rootView.findViewById(R.id.movimenti_container);
        performersContainer             = rootView.findViewById(R.id.performers_container);
        positionContainer               = rootView.findViewById(R.id.position_container);
        radioDateContainer              = rootView.findViewById(R.id.radiodate_container);

        bgImageView                     = rootView.findViewById(R.id.song_details_bg_image_view);
        artistTextView                  = rootView.findViewById(R.id.song_details_artist_text_view);
        titleTextView                   = rootView.findViewById(R.id.song_details_title_text_view);
        albumTextView                   = rootView.findViewById(R.id.song_details_album_text_view);
        labelTextView                   = rootView.findViewById(R.id.song_details_label_text_view);
        movimentiTextView               = rootView.findViewById(R.id.song_details_movimenti_text_view);
        performersTextView              = rootView.findViewById(R.id.song_details_performers_text_view);
        positionTextView                = rootView.findViewById(R.id.song_details_position_text_view);
        radioDateTextView               = rootView.findViewById(R.id.song_details_radiodate_text_view);

        byearoneTextView                = rootView.findViewById(R.id.byearone_textview);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Views are bound in onCreateView, which runs before onResume, so either branch can draw.
        // The fetch branch needs songInfo to be non-null.
        if (fetchOnResume == true) {
            fetchSongInfo(songInfo.artist, songInfo.title);
        } else {
            updateViews();
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException if the host context does not implement the interface.
        if (context instanceof RadioXdevelInterface) {
            listener = (RadioXdevelInterface) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

}
