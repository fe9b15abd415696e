/*
 * Lists podcasts and, on a tap, picks a path from the item's fields: play a single video, play a
 * single audio episode in the radio tab, open an episode list, or open a video list or video URL.
 * Audio playback stops the radio player, sets the current podcast in RadioTelveniaApplication,
 * then switches to the radio tab and restarts the player, waiting longer when the player's
 * progress lock is held. Rows bind from visibleItems, which updateList replaces.
 */
package app.ui.list;

import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.fragments.PlayFragment;

import app.fragments.MenuWrapperFragment;
import app.fragments.PodcastDetailsFragment;
import app.fragments.VideoPodcastListFragment;
import contracts.RadioXdevelInterface;
import model.Podcast;
import com.squareup.picasso.Picasso;
import utils.PackageUtils;

import java.util.ArrayList;

public class PodcastAdapter extends RecyclerView.Adapter<PodcastAdapter.PodcastViewHolder> {
	/**
	 * Set true by every constructor call; nothing in this class clears it.
	 */
	public static boolean initialized = false;

	private ArrayList<Podcast> visibleItems = new ArrayList<>();
	private final ArrayList<Podcast> allItems;
	private final RadioXdevelInterface callbacks;

	public PodcastAdapter(ArrayList<Podcast> items, RadioXdevelInterface listener) {
		allItems = items;
		callbacks = listener;
		visibleItems.addAll(items);
		initialized = true;
	}

	public void updateList(ArrayList<Podcast> items) {
		visibleItems.clear();
		visibleItems.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public PodcastViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_podcast_item, parent, false);
		return new PodcastViewHolder(view);
	}


	@Override
	public int getItemCount() {
		// Rows are counted and bound from visibleItems, a copy of the constructor's list. updateList
		// changes only visibleItems.
		return visibleItems.size();
	}

	/**
	 * Stops and releases the radio player when the radio tab has one, then starts the video
	 * activity with mediaUrl 250 ms later on the calling thread's looper.
	 */
	private void playVideo(final Podcast item) {
		PlayFragment playFragment = (PlayFragment) MainActivity.getInstance().getTabFragment(MainActivity.radioTab);
		if (playFragment != null) {
			playFragment.stopPlayback();
			playFragment.releasePlayer();
		}

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				PlayVideoActivity.startVideoActivity(MainActivity.getInstance(), item.mediaUrl, null);
			}
		}, 250);
	}

	private void playAudio(final Podcast item) {
		PlayFragment playFragment = (PlayFragment) MainActivity.getInstance().getTabFragment(MainActivity.radioTab);
		// The radio tab's fragment must be non-null here, as it is used without a check.
		playFragment.stopPlayback();
		playFragment.shouldAutoPlay = true;
		long delay = 0;
		// A successful tryLock means the lock was free; it is released at once and playback starts
		// with delay 0, while a held lock pushes the start back by 1100 ms.
		if (playFragment.progressLock.tryLock()) {
			playFragment.progressLock.unlock();
		} else {
			// lock is busy: delay the start
			delay = 1100;
		}

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// These three calls run in this order: the current podcast is set before the tab
				// switches and restartPlayer is called.
				RadioTelveniaApplication.currentPodcast = item;
				callbacks.selectTab(MainActivity.radioTab);
				callbacks.restartPlayer();
			}
		}, delay);

	}

	@Override
	public void onBindViewHolder(final PodcastViewHolder holder, final int position) {
		holder.bind(visibleItems.get(position));
		holder.view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callbacks != null) {
					// The position is captured when the row is bound. The item is read from
					// visibleItems when the row is clicked.
					final Podcast item = visibleItems.get(position);
					// A non-empty mediaUrl means a playable item or a feed; an empty one goes to
					// the video branch below.
					if (!TextUtils.isEmpty(item.mediaUrl)) {
						RadioTelveniaApplication.logEvent("PODCAST_display_details");
						// is single podcast
						if (item.feedUrl.equals("")) {
							// feedUrl and mediaType must be non-null, since equals and contains
							// are called on them.
							if (item.mediaType.contains("video")) {
								playVideo(item);
							} else {
								// The static episodes list is pointed at these rows before
								// playback starts.
								PodcastDetailsFragment.episodes = visibleItems;
								playAudio(item);
							}
						} else {
							// is podcast with episodes
							FragmentTransaction transaction = ((MenuWrapperFragment) callbacks.getTabFragment(MainActivity.menuTab)).getChildFragmentManager().beginTransaction();

							// The menu tab's fragment must be a non-null MenuWrapperFragment; the
							// details view gets the whole visible list and the tapped position,
							// and Back returns here through the back stack.
							PodcastDetailsFragment fragment = PodcastDetailsFragment.createForEpisodes(visibleItems, position);
							transaction.replace(R.id.menu_wrapper_anchor, fragment, PodcastDetailsFragment.TAG).addToBackStack(PodcastDetailsFragment.TAG).commit();
						}
					} else {
						// In this branch mediaUrl is empty. With no videos, videoUrl is opened
						// after 250 ms, but only if it is neither empty nor the literal "null".
						if (item.getVideoItems().isEmpty()) {
							if (TextUtils.isEmpty(item.mediaUrl) && !TextUtils.isEmpty(item.videoUrl)) {
								RadioTelveniaApplication.logEvent("PODCAST_video_display_details");
								if (!item.videoUrl.equals("") && !item.videoUrl.equals("null")) {
									new Handler().postDelayed(new Runnable() {
										@Override
										public void run() {
											callbacks.openUrl(item.videoUrl);
										}
									}, 250);
								}
							}
						} else {
							RadioTelveniaApplication.logEvent("PODCAST_video_display_details");
							FragmentTransaction transaction = ((MenuWrapperFragment) callbacks.getTabFragment(MainActivity.menuTab)).getChildFragmentManager().beginTransaction();
							// A non-empty video list opens the video list for this position in the
							// menu tab, again with a back stack entry.
							VideoPodcastListFragment fragment = VideoPodcastListFragment.newInstance(visibleItems, position);
							transaction.replace(R.id.menu_wrapper_anchor, fragment, VideoPodcastListFragment.TAG).addToBackStack(VideoPodcastListFragment.TAG).commit();
						}
					}
				}
			}
		});

		// Returning false leaves the long click unconsumed, so the view's default long-press
		// handling still runs.
		holder.view.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				return false;
			}
		});
	}


	public class PodcastViewHolder extends RecyclerView.ViewHolder {
		final View view;
		final AppCompatImageView thumbnailView;
		final AppCompatTextView titleView;
		final AppCompatTextView contentView;
		Podcast item;

		PodcastViewHolder(View view) {
			super(view);
			this.view = view;
			thumbnailView = (AppCompatImageView) view.findViewById(R.id.podcast_thumbnail_imageview);
			titleView = (AppCompatTextView) view.findViewById(R.id.podcast_title_textview);
			contentView = (AppCompatTextView) view.findViewById(R.id.podcast_content_textview);

			titleView.setTextColor(MainActivity.tabTextColor);
			contentView.setTextColor(MainActivity.tabTextColor);
		}

		void bind(Podcast item) {
			this.item = item;

			String coverUrl = item.imageUrl;
			// imageUrl must be non-null, because equals is called on it.
			if (coverUrl.equals("")) {
				// Picasso throws on an empty path, so an empty imageUrl is replaced by a non-empty
				// string; when it does not load, the launcher icon is shown.
				coverUrl = "asd";
			}
			Picasso.with(view.getContext()).load(coverUrl).transform(PackageUtils.getTransformation()).placeholder(R.drawable.grey_background).error(R.mipmap.ic_launcher).into(thumbnailView);

			titleView.setText(item.title);

			// Both branches set visibility, so a recycled row never keeps a hidden or stale
			// description.
			if (TextUtils.isEmpty(item.description)) {
				contentView.setVisibility(View.GONE);
			} else {
				contentView.setVisibility(View.VISIBLE);
				contentView.setText(item.description);
			}
		}

		@Override
		public String toString() {
			return super.toString() + " '" + item.title + "'";
		}
	}


}
