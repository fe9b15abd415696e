/*
 * Lists news items and routes a tap to a paging detail view, to an embedded video or to the item's
 * link. The source string fixed at construction picks the row layout and how each row's date and
 * category appear: "event" rows show the event date and a colored category label, others a
 * reformatted publication date. Thumbnails are loaded with Picasso from the cover URL that
 * NewsCategoryAdapter.getCoverUrl derives, with one error drawable built in the constructor from
 * the application's placeholder or default bitmap. The listener is cast to MainActivity, so it
 * must be one.
 */
package app.ui.list;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.fragments.PlayFragment;

import app.fragments.NewsPagerFragment;
import contracts.RadioXdevelInterface;
import model.NewsItem;
import utils.HtmlUtils;
import com.squareup.picasso.Picasso;
import utils.PackageUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder> {
	private static final String TAG = "i";

	/**
	 * Built once and shared by every row as Picasso's error image.
	 */
	private Drawable placeholder;

	private String source;
	private ArrayList<NewsItem> visibleItems = new ArrayList<>();
	private final ArrayList<NewsItem> allItems;
	private final RadioXdevelInterface callbacks;


	public NewsAdapter(ArrayList<NewsItem> items, RadioXdevelInterface listener, String itemsSource) {
		allItems = items;
		callbacks = listener;
		// A null source becomes empty, so the later equals and equalsIgnoreCase calls never run on
		// null and the default layout and date handling apply.
		source = itemsSource == null ? "" : itemsSource;
		visibleItems.addAll(items);

		Bitmap bitmap = RadioTelveniaApplication.getInstance().getPlaceholderBitmap();
		if (bitmap == null) bitmap = RadioTelveniaApplication.getInstance().getDefaultBitmap();
		// The listener's resources are needed for the drawable; a listener that is not a
		// MainActivity fails this cast with ClassCastException.
		placeholder = new BitmapDrawable(((MainActivity)callbacks).getResources(), bitmap);
	}

	@Override
	public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		int layout = R.layout.fragment_news_item;
		if (source.equalsIgnoreCase("event")) {
			layout = R.layout.fragment_news_item_2;
		}

		View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
		return new NewsViewHolder(view);
	}


	@Override
	public int getItemCount() {
		// Rows come from visibleItems, which updateList replaces.
		return visibleItems.size();
	}

	public void updateList(ArrayList<NewsItem> items) {
		visibleItems.clear();
		visibleItems.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(final NewsViewHolder holder, final int position) {
		holder.bind(visibleItems.get(position));
		// Each bind sets a fresh listener, replacing the one from the row's previous item, so a
		// recycled row acts on the item it now shows.
		holder.view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (callbacks != null) {
					RadioTelveniaApplication.logEvent("NEWS_display_details");

					final NewsItem item = holder.item;
					final String videoUrl = item.videoUrl;
					final String linkUrl = item.link;

					// The pager gets the whole visible list and the tapped position, so it can
					// page on from that row; the video and link branches are skipped.
					if (MainActivity.isNewsPagerEnabled()) {
						callbacks.showFragment(NewsPagerFragment.newInstance(visibleItems, position, -1, "", source));
					} else {
						// Only links containing the embed path, in any case, count as playable
						// video: the radio player is stopped and released and resume after video
						// is turned off before the URL opens.
						if (!TextUtils.isEmpty(videoUrl) && videoUrl.toLowerCase().contains("youtube.com/embed/")) {
							PlayFragment playFragment = (PlayFragment) callbacks.getTabFragment(MainActivity.radioTab);
							if (playFragment != null) {
								playFragment.stopPlayback();
								playFragment.releasePlayer();
								PlayVideoActivity.setResumePlayback(false);
							}

							// The URL is opened 250 ms after the player was stopped, on the looper
							// of the thread that handled the click.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									callbacks.openUrl(videoUrl);
								}
							}, 250);
						} else if (linkUrl != null && !linkUrl.equals("null") && !linkUrl.equals("")) {
							// Reached only for a link that is non-null, not the text "null" and
							// not empty; any other tap does nothing.
							callbacks.openUrl(linkUrl);
						}
					}
				}
			}
		});
	}


	public class NewsViewHolder  extends RecyclerView.ViewHolder {
		final View view;
		final AppCompatTextView titleView;
		final AppCompatTextView dateView;
		final AppCompatTextView categoryView;
		final AppCompatImageView thumbnailView;
		final AppCompatImageView playIcon;
		final AppCompatTextView focusLayer;

		NewsItem item;

		NewsViewHolder(View view) {
			super(view);
			this.view = view;
			thumbnailView = (AppCompatImageView) view.findViewById(R.id.news_img_imageview);
			playIcon = (AppCompatImageView) view.findViewById(R.id.news_item_play_imageview);
			dateView = (AppCompatTextView) view.findViewById(R.id.news_pub_date_textview);
			titleView = (AppCompatTextView) view.findViewById(R.id.news_title_textview);
			focusLayer = (AppCompatTextView) view.findViewById(R.id.news_focus_layer);
			categoryView = (AppCompatTextView) view.findViewById(R.id.news_category_textview);

			// In TV mode focus puts the focus background on the overlay, and resource 0 clears it
			// when focus leaves; outside TV mode focus changes leave the overlay unchanged.
			view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (MainActivity.isTvMode()) {
						focusLayer.setBackgroundResource(hasFocus ? R.drawable.focus_background : 0);
					}
				}
			});
		}

		/**
		 * Parses "EEE, dd MMM yyyy HH:mm:ss" plus a zone, using US names, and outputs the full day
		 * and month in the default locale. If parsing fails, the input string is returned,
		 * HTML-decoded.
		 */
		private String formatDate(String dateString) {
			// named zones (GMT, PDT) use "z", numeric offsets use "Z"
			String zonePattern = dateString.contains("GMT") || dateString.contains("PDT") ? "z" : "Z";
			// A string with a numeric offset such as "+0100" takes the Z pattern, while one
			// containing "GMT" takes z.
			String inPattern = "EEE, dd MMM yyyy HH:mm:ss " + zonePattern;

			String outPattern = "EEEE d MMMM yyyy";

			SimpleDateFormat formatterIn = new SimpleDateFormat(inPattern, Locale.US);
			SimpleDateFormat formatterOut = new SimpleDateFormat(outPattern);

			try {
				Date date = null;

				date = formatterIn.parse(dateString);
				dateString = formatterOut.format(date);
			} catch (ParseException p) {
				Log.e(TAG, p.toString());
			}

			// Decoding runs on the reformatted date and on the unparsed input alike.
			return HtmlUtils.decode(dateString);
		}


		void bind(NewsItem item) {
			this.item = item;

			// The cover is the video thumbnail for embed links, else the image URL, else empty.
			String coverUrl = NewsCategoryAdapter.getCoverUrl(item);
			Log.d(TAG, "getNewsCoverUrl " + coverUrl);

			// Picasso throws on an empty path, so an empty cover is replaced by a non-empty
			// string; when it does not load, the error drawable is shown.
			if (TextUtils.isEmpty(coverUrl)) {
				coverUrl = "asd";
			}
			Picasso.with(view.getContext()).load(coverUrl).transform(PackageUtils.getTransformation()).placeholder(R.drawable.grey_background).error(placeholder).into(thumbnailView);

			// findViewById returns null when the inflated layout lacks the play icon, so the icon
			// is only updated where it exists.
			if (playIcon != null) playIcon.setVisibility(TextUtils.isEmpty(item.videoUrl) ? View.GONE : View.VISIBLE);

			// Visibility is reset on every bind because holders are recycled; a row hidden for a
			// missing date would otherwise stay hidden for the next item.
			dateView.setVisibility(View.VISIBLE);
			if (!source.equals("event")) {
				if (!TextUtils.isEmpty(item.date)) {
					dateView.setText(formatDate(item.date));
				} else {
					dateView.setVisibility(View.GONE);
				}
			} else {
				if (TextUtils.isEmpty(item.eventDate)) {
					dateView.setVisibility(View.GONE);
				} else {
					dateView.setText(item.eventDate);
				}
				categoryView.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(item.categories)) {
					// The label comes from HtmlUtils.extractBetween on the raw categories text
					// with the "content" and "rel" key markers; it must not be null, since
					// equalsIgnoreCase is called on it.
					String category = HtmlUtils.extractBetween(item.categories, "\"content\":\"", "\",\"rel\":");
					categoryView.setText(category);
					// "musica", in any case, gets the meter colors and every other category the
					// tab and menu colors; both branches set colors so a recycled row never keeps
					// old ones.
					if (category.equalsIgnoreCase("musica")) {
						categoryView.setTextColor(MainActivity.meterBackgroundColor);
						categoryView.setBackgroundColor(MainActivity.meterProgressColor);
					} else {
						categoryView.setTextColor(MainActivity.selectedTabColor);
						categoryView.setBackgroundColor(MainActivity.menuBaseColor);
					}
				} else {
					categoryView.setVisibility(View.GONE);
				}
			}

			// Reset for recycling, as with the date view.
			titleView.setVisibility(View.VISIBLE);
			if (TextUtils.isEmpty(item.title)) {
				titleView.setVisibility(View.GONE);
			} else {
				titleView.setText(item.title);
			}
		}

		@Override
		public String toString() {
			return super.toString() + " '" + item.title + "'";
		}
	}
}
