/*
 * Shows podcast categories as RecyclerView rows, taken from the keys of a map from category name
 * to podcast list, in the map's sorted order. Each row shows the name and a picture from the
 * category's first podcast. The layout is the TV item in TV mode and otherwise the item chosen by
 * layoutStyle, and the holder constructor reads the layout picked just before it. Tapping a row
 * opens PodcastListFragment with the whole map and the row's position, in the podcast tab or the
 * menu tab depending on the app version.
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

import app.fragments.PodcastListFragment;
import app.fragments.PodcastWrapperFragment;
import app.fragments.MenuWrapperFragment;

import com.squareup.picasso.Picasso;
import utils.PackageUtils;
import model.Podcast;
import contracts.RadioXdevelInterface;

import java.util.ArrayList;
import java.util.TreeMap;

public class PodcastCategoryAdapter3 extends RecyclerView.Adapter<PodcastCategoryAdapter3.CategoryHolder> {

    /**
     * Here it only decides the error image: at this key count or more, the launcher icon is used.
     */
    public final static Integer GRID_THRESHOLD = 4;

    private TreeMap<String, ArrayList<Podcast>> categories;
    /**
     * Sorted TreeMap keys; position n shows the n-th smallest key, and the same position is handed
     * to PodcastListFragment on a tap.
     */
    private ArrayList<String> categoryKeys = new ArrayList<>();
    private ArrayList<String> allKeys = new ArrayList<>();
    private final RadioXdevelInterface host;
    /**
     * The layout of the most recently created row, set in onCreateViewHolder and read by the
     * CategoryHolder constructor.
     */
    private Integer layoutRes;

    private Drawable placeholder;

    /**
     * Outside TV mode, 1 selects fragment_podcast_category_item and any other value selects
     * fragment_podcast_category_item_2.
     */
    private int layoutStyle;

    public PodcastCategoryAdapter3(TreeMap<String, ArrayList<Podcast>> categories, RadioXdevelInterface host, int layoutStyle) {

        this.categories = categories;
        categoryKeys.addAll(categories.keySet());

        this.host = host;

        allKeys.addAll(categoryKeys);

        this.layoutStyle = layoutStyle;

        // Chosen once from the first key count and kept by updateCategories. host must be a
        // MainActivity for the resources cast.
        if(categoryKeys.size() >= GRID_THRESHOLD)
            placeholder = ((MainActivity) host).getResources().getDrawable(R.mipmap.ic_launcher);
        else {
            Bitmap bitmap = RadioTelveniaApplication.getInstance().getPlaceholderBitmap();
            if(bitmap == null)
                bitmap = RadioTelveniaApplication.getInstance().getDefaultBitmap();

            placeholder = new BitmapDrawable(((MainActivity) host).getResources(), bitmap);
        }
    }

    public void updateCategories(TreeMap<String, ArrayList<Podcast>> newCategories) {

        this.categories = newCategories;
        // A new key list is built in sorted order, and notifyDataSetChanged then rebinds the rows
        // against the new map.
        this.categoryKeys = new ArrayList<>(categories.keySet());
        notifyDataSetChanged();
    }


    @Override
    public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if(MainActivity.isTvMode())
            layoutRes = R.layout.fragment_podcast_category_item_tv;
        else
            layoutRes = layoutStyle == 1 ? R.layout.fragment_podcast_category_item : R.layout.fragment_podcast_category_item_2;

        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutRes, parent, false);
        return new CategoryHolder(view);
    }

    @Override
    public int getItemCount() {
        return categoryKeys.size();
    }

    @Override
    public void onBindViewHolder(final CategoryHolder holder, final int position) {
        holder.bind(categoryKeys.get(position));

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != host) {

                    FragmentTransaction fragmentTransaction;
                    int containerId;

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

                    // The fragment gets the current map and the position, not the key; the
                    // position matches the map's sorted key order, which is the order of
                    // categoryKeys.
                    PodcastListFragment fragmentForDetails = PodcastListFragment.newInstanceFromCategories(categories, position);
                    String fragmentTag =  PodcastListFragment.TAG;

                    fragmentTransaction
                            .replace( containerId, fragmentForDetails, fragmentTag)
                            .addToBackStack(fragmentTag)
                            .commit();



                }
            }
        });

    }

    public class CategoryHolder extends RecyclerView.ViewHolder {

        String category;
        final View view;
        final AppCompatImageView thumbnail;
        final AppCompatTextView title;

        CategoryHolder(View view) {
            super(view);
            this.view = view;

            thumbnail = view.findViewById(R.id.podcast_category_thumbnail_imageview);
            title = view.findViewById(R.id.podcast_category_title_textview);

            // Only the layoutStyle 1 layout outside TV mode gets the tab text colour; TV and
            // item_2 rows keep their layout's colour.
            if (layoutRes == R.layout.fragment_podcast_category_item) {
                title.setTextColor(MainActivity.tabTextColor);
            }
        }

        void bind(String category) {

            this.category = category;

            String pictureUrl = null;

            if(categories.get(category) != null && !categories.get(category).isEmpty()) {
                // The picture is the first podcast's cover image, or its imageUrl when the cover
                // is an empty string; a missing or empty category leaves no URL.
                pictureUrl = categories.get(category).get(0).coverImageUrl;
                if (pictureUrl.equals(""))
                    pictureUrl = categories.get(category).get(0).imageUrl;
            }

            // Picasso rejects an empty path, so a non-empty string is loaded instead, and the
            // error drawable shows when that load fails.
            if(TextUtils.isEmpty(pictureUrl))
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
