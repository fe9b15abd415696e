/*
 * Shows a RecyclerView list of top-level podcast categories, the keys of a two-level map whose
 * values map subcategory names to podcast lists. The keys are copied in the map's sorted order.
 * Each row shows its key as the title and a Picasso-loaded picture taken from the first podcast of
 * the category's first subcategory. The item layout is chosen each time a row view is created,
 * from the key count and the app's podcast category settings, and the holder constructor reads
 * that choice. Tapping a row opens PodcastCategoryFragment2 for that category's subcategory map,
 * in the podcast tab or the menu tab depending on the app version.
 */
package app.ui.list;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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
import com.telvenia.radioxdevel.RadioTelveniaApplication;

import app.fragments.PodcastCategoryFragment2;
import app.fragments.PodcastWrapperFragment;
import app.fragments.MenuWrapperFragment;

import com.squareup.picasso.Picasso;
import utils.PackageUtils;
import model.PodcastCategory;
import model.Podcast;
import contracts.RadioXdevelInterface;

import java.util.ArrayList;
import java.util.TreeMap;

public class NestedCategoryAdapter extends RecyclerView.Adapter<NestedCategoryAdapter.NestedCategoryHolder> {

    /**
     * Also decides the layout. At this count or more, and when gridLayout is set, the grid item
     * layout is used.
     */
    public final static Integer GRID_THRESHOLD = 4;

    /**
     * Replaced whole by updateCategories; taps read this field when they happen, so they see the
     * current map.
     */
    private TreeMap<String, TreeMap<String, ArrayList<Podcast>>> categories;
    /**
     * Keys in ascending TreeMap order; a row's position indexes this list, so position 0 shows the
     * smallest key.
     */
    private ArrayList<String> categoryKeys = new ArrayList<>();
    private ArrayList<String> allKeys = new ArrayList<>();
    private final RadioXdevelInterface host;
    /**
     * Set in onCreateViewHolder just before the holder is built and read by the holder
     * constructor, so it always holds the layout of the most recently created row.
     */
    private Integer layoutRes;

    /**
     * Error image for thumbnails, chosen once in the constructor; updateCategories leaves it
     * unchanged.
     */
    private Drawable placeholder;

    public NestedCategoryAdapter(TreeMap<String, TreeMap<String, ArrayList<Podcast>>> categories, RadioXdevelInterface host) {

        this.categories = categories;
        categoryKeys.addAll(categories.keySet());

        this.host = host;

        allKeys.addAll(categoryKeys);

        // With four or more keys the launcher icon is the error image; with fewer, the
        // application's placeholder bitmap is used, or its default bitmap when there is no
        // placeholder. host must be a MainActivity for the resource lookups to cast.
        if(categoryKeys.size() >= GRID_THRESHOLD)
            placeholder = ((MainActivity) host).getResources().getDrawable(R.mipmap.ic_launcher);
        else {
            Bitmap bitmap = RadioTelveniaApplication.getInstance().getPlaceholderBitmap();
            if(bitmap == null)
                bitmap = RadioTelveniaApplication.getInstance().getDefaultBitmap();

            placeholder = new BitmapDrawable(((MainActivity) host).getResources(), bitmap);
        }
    }

    public void updateCategories(TreeMap<String, TreeMap<String, ArrayList<Podcast>>> newCategories) {

        this.categories = newCategories;
        // A fresh sorted key list is built, so getItemCount and binding follow the new map once
        // notifyDataSetChanged redraws the rows.
        this.categoryKeys = new ArrayList<>(categories.keySet());
        notifyDataSetChanged();
    }

    @Override
    public NestedCategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        PodcastCategory podcastCategory = RadioTelveniaApplication.getInstance().getPodcastCategory();
        // e.g. 3 categories always get fragment_podcast_category_item_2. 5 categories get the grid
        // item when gridLayout is true. getPodcastCategory must not return null.
        layoutRes = categoryKeys.size() >= GRID_THRESHOLD && podcastCategory.gridLayout ? R.layout.fragment_podcast_category_item :  R.layout.fragment_podcast_category_item_2;
        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutRes, parent, false);
        return new NestedCategoryHolder(view);
    }

    @Override
    public int getItemCount() {
        return categoryKeys.size();
    }

    @Override
    public void onBindViewHolder(final NestedCategoryHolder holder, final int position) {

        final String category = categoryKeys.get(position);

        holder.bind(category);

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != host) {

                    FragmentTransaction fragmentTransaction;
                    int containerId;

                    // The podcast version puts the details screen in the podcast tab's wrapper,
                    // and otherwise in the menu tab's wrapper; either way the transaction comes
                    // from that wrapper's child fragment manager.
                    if (MainActivity.isPodcastVersion()) {
                        PodcastWrapperFragment fragment = ((PodcastWrapperFragment)host.getTabFragment(MainActivity.podcastTab));
                        fragmentTransaction = fragment.getChildFragmentManager().beginTransaction();
                        containerId = R.id.podcast_wrapper_anchor;
                        // shown in the podcast tab, also when tapped in the menu tab
                        host.selectTab(MainActivity.podcastTab);
                    }
                    else {
                        MenuWrapperFragment fragment = ((MenuWrapperFragment) host.getTabFragment(MainActivity.menuTab));
                        fragmentTransaction = fragment.getChildFragmentManager().beginTransaction();
                        containerId = R.id.menu_wrapper_anchor;
                    }

                    // The subcategory map is looked up by key at tap time, so a map swapped in by
                    // updateCategories after binding is the one used.
                    PodcastCategoryFragment2 fragmentForDetails = PodcastCategoryFragment2.createForCategories( categories.get(category) );
                    String fragmentTag =  PodcastCategoryFragment2.TAG;

                    // The anchor's fragment is replaced and the step goes on the back stack under
                    // the same tag, so Back returns to this list.
                    fragmentTransaction
                            .replace( containerId, fragmentForDetails, fragmentTag)
                            .addToBackStack(fragmentTag)
                            .commit();

                }
            }
        });

    }

    public class NestedCategoryHolder extends RecyclerView.ViewHolder {

        String category;
        final View view;
        final AppCompatImageView thumbnail;
        final AppCompatTextView title;

        NestedCategoryHolder(View view) {
            super(view);
            this.view = view;

            thumbnail = view.findViewById(R.id.podcast_category_thumbnail_imageview);
            title = view.findViewById(R.id.podcast_category_title_textview);

            // Only the grid item layout gets the tab text colour. This relies on layoutRes having
            // been set for this very view in onCreateViewHolder.
            if (layoutRes == R.layout.fragment_podcast_category_item) {
                title.setTextColor(MainActivity.tabTextColor);
            }
        }

        void bind(String category) {

            this.category = category;

            String pictureUrl = null;

            if(categories.get(category) != null && !categories.get(category).isEmpty()) {
                // picture of the first podcast in the first subcategory
                String key = (String) categories.get(category).keySet().toArray()[0];

                pictureUrl = categories.get(category).get(key).get(0).categoryImageUrl;
                // The fallback order is categoryImageUrl, then coverImageUrl, then imageUrl, each
                // used only when the one before is an empty string. Example: an empty category
                // image and a non-empty cover URL give the cover.
                if (pictureUrl.equals(""))
                    pictureUrl = categories.get(category).get(key).get(0).coverImageUrl;

                if (pictureUrl.equals(""))
                    pictureUrl = categories.get(category).get(key).get(0).imageUrl;

            }

            // Picasso rejects an empty path, so a non-empty string is loaded instead;
            // grey_background shows while loading and the error drawable shows when the load
            // fails.
            if(pictureUrl == null || TextUtils.isEmpty(pictureUrl))
                pictureUrl = "asd";


            Picasso.with(view.getContext())
                    .load(pictureUrl)
                    .transform(PackageUtils.getTransformation())
                    .placeholder(R.drawable.grey_background)
                    .error(placeholder)
                    .into(thumbnail);

            title.setText(category);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + category + "'";
        }
    }
}
