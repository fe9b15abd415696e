/*
 * Lists podcast episodes in a RecyclerView and decides, on each tap, how an episode opens. An
 * episode with a media URL and empty content plays at once: in a video activity when its media
 * type mentions video, and through the radio tab's player otherwise. An episode with a media URL
 * and content opens PodcastDetailsFragment. Without a media URL, an episode with video items opens
 * VideoPodcastListFragment in the menu tab, and one with a video URL is passed to the host's video
 * opener. Playback starts are delayed with Handlers so the radio player can stop first, and audio
 * hands the chosen podcast over through the static RadioTelveniaApplication.currentPodcast.
 */
package app.ui.list;

import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.fragments.PlayFragment;

import app.fragments.PodcastDetailsFragment;
import app.fragments.VideoPodcastListFragment;
import app.fragments.PodcastWrapperFragment;
import app.fragments.MenuWrapperFragment;

import com.squareup.picasso.Picasso;
import utils.PackageUtils;
import model.Podcast;
import contracts.RadioXdevelInterface;

import java.util.ArrayList;

public class PodcastEpisodeAdapter extends RecyclerView.Adapter<PodcastEpisodeAdapter.EpisodeHolder> {

    /**
     * The constructor's list, kept as given; items is the copy that counts, binding, taps and
     * replaceItems use.
     */
    private final ArrayList<Podcast> episodes;
    private ArrayList<Podcast> items = new ArrayList<>();
    private final RadioXdevelInterface host;

    public PodcastEpisodeAdapter(ArrayList<Podcast> newEpisodes, RadioXdevelInterface host) {

        this.episodes = newEpisodes;
        this.host = host;

        items.addAll(newEpisodes);

        // Clears a static flag on PodcastAdapter each time an episode adapter is built.
        PodcastAdapter.initialized = false;
    }

    @Override
    public EpisodeHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_podcast_item, parent, false);
        return new EpisodeHolder(view);
    }

    /**
     * Replaces the contents of items in place, so a list handed out by reference, such as
     * PodcastDetailsFragment.episodes, sees the new contents too.
     */
    public void replaceItems(ArrayList<Podcast> newEpisodes) {

        items.clear();
        items.addAll(newEpisodes);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final EpisodeHolder holder, final int position) {
        holder.bind(items.get(position));

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != host) {

                    // The podcast is looked up at tap time in the current items list, using the
                    // position the row was bound at.
                    Podcast podcast = items.get(position);

                    if (!TextUtils.isEmpty(podcast.mediaUrl)) {

                        RadioTelveniaApplication.logEvent("PODCAST_display_details");

                        // Empty content means no details screen: the episode starts playing at
                        // once, and the handler returns before any fragment work. content must not
                        // be null here.
                        if(podcast.content.equals("")) {

                            if(podcast.mediaType.contains("video"))
                            {
                                launchVideo(podcast);
                            }
                            else {

                                // The static episode list is set to this adapter's list before
                                // audio starts.
                                PodcastDetailsFragment.episodes = items;
                                playAudio(podcast);
                            }
                            return;
                        }

                        String fragmentTag;
                        FragmentTransaction fragmentTransaction;
                        Fragment fragmentForDetails;

                        // In the podcast version the details go to the podcast tab's wrapper and
                        // that tab is selected; otherwise they go to the menu tab's wrapper. Both
                        // paths add the replace to the back stack under
                        // PodcastDetailsFragment.TAG.
                        if (MainActivity.isPodcastVersion()) {
                            PodcastWrapperFragment fragment = ((PodcastWrapperFragment) host.getTabFragment(MainActivity.podcastTab));
                            fragmentTransaction = fragment.getChildFragmentManager().beginTransaction();
                            fragmentForDetails = PodcastDetailsFragment.createForEpisodes(items, position);
                            fragmentTag = PodcastDetailsFragment.TAG;
                            fragmentTransaction = fragmentTransaction.replace(R.id.podcast_wrapper_anchor, fragmentForDetails, fragmentTag);
                            // shown in the podcast tab, also when tapped in the menu tab
                            host.selectTab(MainActivity.podcastTab);
                        } else {
                            MenuWrapperFragment fragment = ((MenuWrapperFragment) host.getTabFragment(MainActivity.menuTab));
                            fragmentTransaction = fragment.getChildFragmentManager().beginTransaction();
                            fragmentForDetails = PodcastDetailsFragment.createForEpisodes(items, position);
                            fragmentTag = PodcastDetailsFragment.TAG;
                            fragmentTransaction = fragmentTransaction.replace(R.id.menu_wrapper_anchor, fragmentForDetails, fragmentTag);
                        }

                        fragmentTransaction.addToBackStack(fragmentTag).commit();
                    } else if (!podcast.getVideoItems().isEmpty()) {

                        RadioTelveniaApplication.logEvent("PODCAST_video_display_details");
                        // Reached only when mediaUrl is empty; getVideoItems must not return null.
                        host.selectTab(MainActivity.menuTab);

                        MenuWrapperFragment fragment = ((MenuWrapperFragment) host.getTabFragment(MainActivity.menuTab));
                        FragmentTransaction fragmentTransaction = fragment.getChildFragmentManager().beginTransaction();
                        Fragment fragmentForDetails = VideoPodcastListFragment.newInstance(items, position);
                        final String fragmentTag = VideoPodcastListFragment.TAG;
                        // committed after the tab switch, which pops the menu tab's screens back to its root
                        new Handler().post(() -> fragmentTransaction.replace(R.id.menu_wrapper_anchor, fragmentForDetails, fragmentTag).addToBackStack(fragmentTag).commit());
                    }
                    else
                    {
                        if(!TextUtils.isEmpty(podcast.mediaUrl))
                            return;

                        if(TextUtils.isEmpty(podcast.videoUrl))
                            return;

                        RadioTelveniaApplication.logEvent("PODCAST_video_display_details");

                        // The text "null" is treated like an empty URL, so no video opens for it;
                        // any other URL is passed to the host 250 ms later on the main thread.
                        if(!podcast.videoUrl.equals("") && !podcast.videoUrl.equals("null")) {

                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    host.openVideo(podcast.videoUrl);
                                }
                            }, 250);
                        }
                    }

                }
            }
        });

        // Does nothing and returns false, so the long press is left unconsumed.
        holder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return false;
            }
        });
    }

    /**
     * Stops and releases the radio tab's player when that fragment exists, then starts
     * PlayVideoActivity with the media URL 250 ms later on the main thread. It reaches the
     * activity through MainActivity.getInstance() rather than through host.
     */
    private void launchVideo(final Podcast podcast) {

        PlayFragment fragment = (PlayFragment) MainActivity.getInstance().getTabFragment( MainActivity.radioTab);

        if(fragment != null) {
            fragment.stopPlayback();
            fragment.releasePlayer();
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                PlayVideoActivity.startVideoActivity(MainActivity.getInstance(), podcast.mediaUrl, null);
            }
        }, 250);

    }

    /**
     * Stops the radio player and marks it to play on its own. After a delay it stores the podcast
     * as the current one, switches to the radio tab and restarts the player. The radio tab
     * fragment must exist when this runs.
     */
    private void playAudio(final Podcast podcast) {

        long timeDelay = 0;

        PlayFragment fragment = (PlayFragment) MainActivity.getInstance().getTabFragment( MainActivity.radioTab);

        fragment.stopPlayback();
        fragment.shouldAutoPlay = true;

        // tryLock tests progressLock without waiting: when the lock is free it is taken and
        // released at once and the restart goes ahead with no delay; when it is held, the restart
        // waits 1100 ms. Example: a held lock gives timeDelay 1100, a free one gives 0.
        if (fragment.progressLock.tryLock()) {
            try {
                // got the lock
                timeDelay = 0;
            } finally {
                fragment.progressLock.unlock();
            }
        } else {
            timeDelay = 1100;
        }

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // currentPodcast is set first so it is in place before the tab switch and
                // restartPlayer.
                RadioTelveniaApplication.currentPodcast = podcast;
                host.selectTab(MainActivity.radioTab);
                host.restartPlayer();
            }
        }, timeDelay);

    }

    public class EpisodeHolder extends RecyclerView.ViewHolder {

        Podcast episode;
        final View view;
        final AppCompatImageView thumbnail;
        final AppCompatTextView titleView;
        final AppCompatTextView contentView;

        EpisodeHolder(View view) {
            super(view);
            this.view = view;

            // In TV mode the thumbnail area spans the full width and the item layout stacks
            // vertically, so the picture sits above the text.
            if(MainActivity.isTvMode()) {
                view.findViewById(R.id.item_thumbnail_layout).getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
                ((LinearLayout)view.findViewById(R.id.item_layout)).setOrientation(LinearLayout.VERTICAL);
            }

            thumbnail = (AppCompatImageView) view.findViewById(R.id.podcast_thumbnail_imageview);
            titleView = (AppCompatTextView) view.findViewById(R.id.podcast_title_textview);
            contentView = (AppCompatTextView) view.findViewById(R.id.podcast_content_textview);

            titleView.setTextColor(MainActivity.tabTextColor);
            contentView.setTextColor(MainActivity.tabTextColor);

        }

        void bind(Podcast episode) {

            this.episode = episode;

            String pictureUrl = episode.imageUrl;

            // An empty image URL is replaced because Picasso rejects an empty path, which leaves
            // the launcher icon showing as the error image; imageUrl must not be null.
            if(pictureUrl.equals(""))
                pictureUrl = "asd";

            Picasso.with(view.getContext())
                    .load(pictureUrl)
                    .transform(PackageUtils.getTransformation())
                    .placeholder(R.drawable.grey_background)
                    .error(R.mipmap.ic_launcher)
                    .into(thumbnail);

            titleView.setText(episode.title);

            // summary takes precedence and description is the fallback. If both are empty the text
            // view is emptied, so it keeps no text from the recycled view's previous episode.
            if (!TextUtils.isEmpty(episode.summary))
                contentView.setText(episode.summary);
            else if (!TextUtils.isEmpty(episode.description))
                contentView.setText(episode.description);
            else
                contentView.setText("");
        }

        @Override
        public String toString() {
            return super.toString() + " '" + episode.title + "'";
        }
    }
}
