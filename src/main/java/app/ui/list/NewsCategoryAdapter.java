/*
 * Shows one row per news category from a TreeMap of category name to its items, so rows follow the
 * map's sorted key order. Each row shows the category name and the first cover found among its
 * items. A tap on a category of at most one item opens the pager directly when it is enabled;
 * otherwise a NewsListFragment for that category replaces the menu tab's content. updateItems
 * swaps the map on the main thread, and the static cover helpers are also used by NewsAdapter.
 */
package app.ui.list;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import app.fragments.MenuWrapperFragment;
import app.fragments.NewsListFragment;
import app.fragments.NewsPagerFragment;
import contracts.RadioXdevelInterface;
import model.NewsItem;
import com.squareup.picasso.Picasso;
import utils.PackageUtils;

import java.util.ArrayList;
import java.util.TreeMap;

public class NewsCategoryAdapter extends RecyclerView.Adapter<NewsCategoryAdapter.CategoryViewHolder> {
	private Drawable placeholder;
	private String sourceTag;
	private TreeMap<String,ArrayList<NewsItem>> categoryMap;
	private ArrayList<String> categoryNames = new ArrayList<>();
	private ArrayList<String> displayNames = new ArrayList<>();
	private final RadioXdevelInterface callbacks;


	public NewsCategoryAdapter(TreeMap<String,ArrayList<NewsItem>> map, RadioXdevelInterface listener, String source) {
		categoryMap = map;
		// Names are copied from the key set, so they are in the TreeMap's sorted order, the same
		// order onBindViewHolder uses when it looks up a key by position.
		categoryNames.addAll(categoryMap.keySet());
		callbacks = listener;
		displayNames.addAll(categoryNames);
		sourceTag = source;

		Bitmap bitmap = RadioTelveniaApplication.getInstance().getPlaceholderBitmap();
		if (bitmap == null) bitmap = RadioTelveniaApplication.getInstance().getDefaultBitmap();
		placeholder = new BitmapDrawable(((MainActivity)callbacks).getResources(), bitmap);
	}

	@Override
	public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_news_category_item, parent, false);
		return new CategoryViewHolder(view);
	}

	public void updateItems(final TreeMap<String,ArrayList<NewsItem>> map) {
		// Posting to the main looper lets callers use any thread; the map and names change
		// together in one main-thread step, so counting and binding never see one updated without
		// the other.
		new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				categoryMap = map;
				categoryNames = new ArrayList<>(categoryMap.keySet());
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onBindViewHolder(final CategoryViewHolder holder, final int position) {
		// The key set is turned into an array on each bind, so a bind costs time in proportion to
		// the number of categories.
		String categoryKey = (String) categoryMap.keySet().toArray()[position];
		final ArrayList<NewsItem> items = categoryMap.get(categoryKey);

		holder.bind(categoryNames.get(position));

		holder.view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Covers categories with zero or one item; the pager opens at index 0 with this
				// category's items only.
				if (items != null && items.size() <= 1 && MainActivity.isNewsPagerEnabled()) {
					callbacks.showFragment(NewsPagerFragment.newInstance(items, 0, -1, "", sourceTag));
					return;
				}

				if (callbacks != null) {
					// open news fragment related to category tab
					MenuWrapperFragment fragment = (MenuWrapperFragment) callbacks.getTabFragment(MainActivity.menuTab);

					// With no fragment in the menu tab the tap does nothing.
					if (fragment != null) {
						FragmentTransaction transaction = fragment.getChildFragmentManager().beginTransaction();
						NewsListFragment newsFragment = NewsListFragment.newInstance(categoryMap, position, sourceTag);
						// Replacing the anchor and adding to the back stack lets Back return to
						// this category list.
						transaction.replace(R.id.menu_wrapper_anchor, newsFragment, NewsListFragment.TAG).addToBackStack(NewsListFragment.TAG).commit();
					}
				}
			}
		});
	}


	@Override
	public int getItemCount() {
		return categoryNames.size();
	}

	public class CategoryViewHolder extends RecyclerView.ViewHolder {
		final View view;
		final AppCompatTextView titleView;
		final AppCompatImageView thumbnailView;
		String category;

		CategoryViewHolder(View view) {
			super(view);
			this.view = view;
			thumbnailView = (AppCompatImageView) view.findViewById(R.id.news_category_thumbnail_imageview);
			titleView = (AppCompatTextView) view.findViewById(R.id.news_category_title_textview);
			titleView.setTextColor(MainActivity.tabTextColor);
			if (MainActivity.isTvMode()) {
				view.findViewById(R.id.item_thumbnail_layout).getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
				LinearLayout ll = (LinearLayout) view.findViewById(R.id.item_layout);
				ll.setOrientation(LinearLayout.VERTICAL);
			}
		}

		void bind(final String category) {
			this.category = category;
			ArrayList<NewsItem> items = categoryMap.get(category);

			// All items are searched, so a category whose first item has no cover still shows a
			// later one; items must be non-null for the loop.
			String coverUrl = getFirstCoverUrl(items, true);

			if (TextUtils.isEmpty(coverUrl)) {
				coverUrl = "asd";
			}
			Picasso.with(view.getContext()).load(coverUrl).transform(PackageUtils.getTransformation()).placeholder(R.drawable.grey_background).error(placeholder).into(thumbnailView);
			titleView.setText(category);
		}

		@Override
		public String toString() {
			return super.toString() + " '" + category + "'";
		}

	}


	/**
	 * For a video item whose link holds an embed id, builds a thumbnail URL on YouTube's image
	 * host from that id; otherwise uses the image URL, and otherwise returns empty. The item must
	 * be non-null.
	 */
	public static String getCoverUrl(final NewsItem item) {
		String coverUrl = "";

		if (TextUtils.isEmpty(item.videoUrl)) {
			if (!TextUtils.isEmpty(item.imageUrl)) {
				coverUrl = item.imageUrl;
			}
		} else {
			String videoId = extractVideoId(item.videoUrl);
			if (videoId == null || TextUtils.isEmpty(videoId)) {
				if (!TextUtils.isEmpty(item.imageUrl)) {
					coverUrl = item.imageUrl;
				}
			} else {
				coverUrl = "https://i.ytimg.com/vi/" + videoId + "/hqdefault.jpg";
			}
		}
		return coverUrl;
	}

	/**
	 * With the flag false only the first item is tried, so the list must not be empty; with true
	 * items are tried in order, the first non-empty cover wins, and an empty list or no cover
	 * gives "".
	 */
	static String getFirstCoverUrl(ArrayList<NewsItem> items, Boolean searchOtherIfNull) {
		if (!searchOtherIfNull) {
			NewsItem item = items.get(0);
			return getCoverUrl(item);
		}

		for (NewsItem item : items) {
			String url = getCoverUrl(item);
			if (!TextUtils.isEmpty(url)) {
				return url;
			}
		}
		return "";
	}
	private static String extractVideoId(String url) {
		final String EMBED_PREFIX = "www.youtube.com/embed/";
		// The prefix is 22 characters long, and everything after it is kept, e.g.
		// "…/embed/abc?x=1" gives "abc?x=1". If the prefix is absent, indexOf returns -1, so the
		// link holds no id and null is returned.
		if (url.indexOf(EMBED_PREFIX) < 0) return null;
		return url.substring(url.indexOf(EMBED_PREFIX) + EMBED_PREFIX.length(), url.length());
	}


}
