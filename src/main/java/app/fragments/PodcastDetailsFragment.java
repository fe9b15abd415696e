/*
 * Shows one podcast episode with its cover, title and plain-text description, and turns a click on
 * the cover into the matching action. Audio plays through the radio tab's player, video media
 * opens a video activity, and an episode with no media opens its link. onCreate picks the episode
 * from the serialized list and index passed by createForEpisodes and stores both in static fields
 * shared by every instance. onCreateView then fills the views and wires the click handlers.
 * Playback and link opening run in delayed runnables that use the host or context captured when
 * they are posted.
 */
package app.fragments;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.fragments.PlayFragment;

import java.util.ArrayList;

import contracts.RadioXdevelInterface;
import model.Podcast;
import utils.PackageUtils;
import com.squareup.picasso.Picasso;

public class PodcastDetailsFragment extends Fragment {
    public static final String TAG = PodcastDetailsFragment.class.getSimpleName();
    private View rootView;
    private LinearLayout mainLayout, focusLayer;
    private FrameLayout overlayLayout;
    private AppCompatImageView coverImageView, playImageView;
    private AppCompatTextView titleTextView, descriptionTextView;

    private Podcast episode;
    /**
     * Static: the list and index of the most recently created instance, visible to all instances.
     */
    public static ArrayList<Podcast> episodes;
    public static Integer currentEpisode = 0;

    private RadioXdevelInterface callbacks;

    /**
     * index must lie within podcasts, or the lookup in onCreate throws IndexOutOfBoundsException,
     * and a null index throws when unboxed.
     */
    public static PodcastDetailsFragment createForEpisodes(ArrayList<Podcast> podcasts, Integer index) {
        PodcastDetailsFragment fragment = new PodcastDetailsFragment();
        Bundle args = new Bundle();

        // Keys "param2" and "param3" are read back in onCreate.
        args.putSerializable("param2", podcasts);
        args.putInt("param3", index);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stops the current stream and marks the player to start on its next load, then after a delay
     * hands the episode to the application, switches to the radio tab and restarts the player. The
     * lock is only probed: if it is free it is released at once and the delay is 0; if the player
     * holds it, the start waits 1100 ms.
     */
    private void playEpisode(Podcast mPodcast) {
        PlayFragment playFragment = (PlayFragment) MainActivity.getInstance().getTabFragment(MainActivity.radioTab);
        playFragment.stopPlayback();
        playFragment.shouldAutoPlay = true;

        long delayMs = 0L;
        // wait longer while the player still holds its state lock
        if (!playFragment.progressLock.tryLock()) {
            delayMs = 1100L;
        } else {
            playFragment.progressLock.unlock();
        }
        // The host is kept here, so the episode still starts if this screen is left meanwhile.
        final RadioXdevelInterface host = callbacks;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // currentPodcast must be set before restartPlayer() so the radio tab picks up this
                // episode.
                RadioTelveniaApplication.currentPodcast = mPodcast;
                host.selectTab(MainActivity.radioTab);
                host.restartPlayer();
            }
        }, delayMs);
    }

    private void playVideoEpisode(Podcast mPodcast) {
        // A null player is skipped; the video activity opens after 250 ms either way, with the URL
        // taken from the episode field.
        PlayFragment playFragment = (PlayFragment) MainActivity.getInstance().getTabFragment(MainActivity.radioTab);
        if (playFragment != null) {
            playFragment.stopPlayback();
            playFragment.stopVideoPlayback();
        }
        // The context is kept here, so the video still opens if this screen is left meanwhile.
        final Context context = getContext();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                PlayVideoActivity.startVideoActivity(context, episode.mediaUrl, null);
            }
        }, 250);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_podcast_details, container, false);
        mainLayout = (LinearLayout) rootView.findViewById(R.id.podcast_details_main_layout);
        overlayLayout = (FrameLayout) rootView.findViewById(R.id.podcast_details_overlay);
        coverImageView = (AppCompatImageView) rootView.findViewById(R.id.podcast_details_cover_imageview);
        playImageView = (AppCompatImageView) rootView.findViewById(R.id.podcast_details_play_imageview);
        titleTextView = (AppCompatTextView) rootView.findViewById(R.id.podcast_details_title_textview);
        descriptionTextView = (AppCompatTextView) rootView.findViewById(R.id.podcast_details_description_textview);
        focusLayer = (LinearLayout) rootView.findViewById(R.id.podcast_details_focus_layer);

        titleTextView.setTextColor(MainActivity.tabTextColor);
        descriptionTextView.setTextColor(MainActivity.tabTextColor);

        // In TV mode the focus layer behind the cover shows a highlight while the cover has focus;
        // resource 0 clears the background.
        coverImageView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (MainActivity.isTvMode()) {
                    int resId = hasFocus ? R.drawable.focus_background : 0;
                    focusLayer.setBackgroundResource(resId);
                }
            }
        });

        // episode stays null without arguments or without a list, which leaves the views empty and
        // the cover without a click action.
        if (this.episode != null) {
            // add text
            titleTextView.setText(episode.title);
            if (!episode.description.equals("")) {
                // convert to plain text and strip the object replacement characters left by images
                final String text = PackageUtils.toPlainText(episode.description).replaceAll("\\n\\n\\uFFFC", "").replaceAll("\\uFFFC", "");
                descriptionTextView.setText(text);
            } else {
                mainLayout.setGravity(Gravity.CENTER | Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                descriptionTextView.setVisibility(View.GONE);
            }

            // load image
            try {
                // Picasso shows the package placeholder while loading and the application's
                // placeholder bitmap on failure; an IllegalArgumentException, as for an empty
                // path, sets that bitmap directly.
                Picasso.with(getContext())
                        .load(episode.imageUrl)
                        .placeholder(PackageUtils.getPlaceholder())
                        .error(new BitmapDrawable(getResources(), RadioTelveniaApplication.getAppState().getPlaceholderBitmap()))
                        .into(coverImageView);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.toString());
                coverImageView.setImageBitmap(RadioTelveniaApplication.getAppState().getPlaceholderBitmap());
            }

            Log.d(TAG, "mPodcast.media " + episode.mediaUrl
                        + " mPodcast.link " + episode.link
                        + " mPodcast.image " + episode.imageUrl);
            // A media URL that is empty or the literal text "null" means there is nothing to play.
            // The cover then opens the link if there is one, again treating "null" as missing, and
            // otherwise gets no click action.
            if (episode.mediaUrl.equals("") || episode.mediaUrl.equals("null")) {
                // do not play, just open the link
                if (!episode.link.equals("") && !episode.link.equals("null")) {
                    // The touch icon replaces the play icon to show that the cover opens a page.
                    playImageView.setImageResource(R.drawable.ic_touch_app_24dp);
                    coverImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The host is kept here, so the link still opens if this screen is
                            // left meanwhile.
                            final RadioXdevelInterface host = callbacks;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    host.openUrl(episode.link);
                                }
                            }, 250);
                        }
                    });
                }
            } else {
                // start playing a new url
                coverImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any media type containing "video" goes to the video activity; every
                        // other type is played as audio.
                        if (episode.mediaType.contains("video")) {
                            playVideoEpisode(episode);
                        } else {
                            playEpisode(episode);
                        }
                    }
                });
            }
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The delayed runnables do not read this field; they use the host captured when they were
        // posted.
        callbacks = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Hidden on pause and shown again in onResume, as on the category screen.
        AppCompatImageButton backBtn = getActivity().findViewById(R.id.back_imagebutton);
        backBtn.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Bring back the back button
        AppCompatImageButton backBtn = getActivity().findViewById(R.id.back_imagebutton);
        backBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Any host that does not implement RadioXdevelInterface makes attaching fail with a
        // RuntimeException.
        if (activity instanceof RadioXdevelInterface) {
            this.callbacks = (RadioXdevelInterface) activity;
        } else {
            throw new RuntimeException(activity.toString() + " must implement RadioTelveniaInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            episodes = (ArrayList<Podcast>) getArguments().getSerializable("param2");
            // A missing index falls back to 0. Both values go into static fields, so this
            // instance's list replaces whatever an earlier instance stored.
            currentEpisode = getArguments().getInt("param3", 0);
            if (episodes != null) {
                this.episode = episodes.get(currentEpisode);
            }
        }
    }
}
