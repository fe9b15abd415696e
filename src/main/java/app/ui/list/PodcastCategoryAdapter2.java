/*
 * Shows the categories of a feed in the TreeMap's sorted key order, each with a thumbnail taken
 * from its first podcast. A click pushes PodcastListFragment2 for that category into the menu
 * tab's wrapper. keys is a positional copy of the map's keys and is replaced together with the map
 * in setCategories. A row position is therefore also the index PodcastListFragment2 receives into
 * the same map.
 */
package app.ui.list;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;

import app.fragments.MenuWrapperFragment;
import app.fragments.PodcastListFragment2;
import contracts.RadioXdevelInterface;
import model.Podcast;

import java.util.ArrayList;
import java.util.TreeMap;

// Categories of a JSON feed; a click opens that category's episodes in the menu tab.
public class PodcastCategoryAdapter2 extends RecyclerView.Adapter<PodcastCategoryAdapter2.CategoryHolder> {

    /** Below this many categories the list is drawn without row dividers. */
    public static int spacingThreshold = 4;

    private TreeMap<String, ArrayList<Podcast>> categories;
    private ArrayList<String> keys;
    private final RadioXdevelInterface host;

    public PodcastCategoryAdapter2(TreeMap<String, ArrayList<Podcast>> categories, RadioXdevelInterface host) {
        this.categories = categories;
        this.keys = new ArrayList<>(categories.keySet());
        this.host = host;
    }

    public void setCategories(TreeMap<String, ArrayList<Podcast>> newCategories) {
        categories = newCategories;
        keys = new ArrayList<>(newCategories.keySet());
        notifyDataSetChanged();
    }

    @Override
    public CategoryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_podcast_category_item_2, parent, false);
        return new CategoryHolder(view);
    }

    @Override
    public void onBindViewHolder(CategoryHolder holder, final int position) {
        String key = keys.get(position);
        holder.title.setText(key);
        // Reset before any load because holders are recycled, so a category without podcasts or
        // image URLs shows grey rather than another row's image.
        holder.thumbnail.setImageResource(R.drawable.grey_background);
        ArrayList<Podcast> podcasts = categories.get(key);
        // Categories missing from the map, or with an empty list, get no thumbnail load.
        if (podcasts != null && !podcasts.isEmpty()) {
            // Prefers the first podcast's coverImageUrl and falls back to its imageUrl when the
            // cover is empty. For example, cover "" and image "a.jpg" loads "a.jpg".
            String url = TextUtils.isEmpty(podcasts.get(0).coverImageUrl) ? podcasts.get(0).imageUrl : podcasts.get(0).coverImageUrl;
            if (!TextUtils.isEmpty(url)) {
                Picasso.with(holder.itemView.getContext()).load(url).placeholder(R.drawable.grey_background)
                        .error(R.drawable.grey_background).into(holder.thumbnail);
            }
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored without a host, or when the menu tab has no fragment. The
                // fragment for MainActivity.menuTab is cast to MenuWrapperFragment, so that tab
                // must hold one.
                if (host == null) return;
                MenuWrapperFragment wrapper = (MenuWrapperFragment) host.getTabFragment(MainActivity.menuTab);
                if (wrapper == null) return;
                // The list is added to the wrapper's back stack under PodcastListFragment2.TAG, so
                // Back returns to the categories.
                wrapper.getChildFragmentManager().beginTransaction()
                        .replace(R.id.menu_wrapper_anchor, PodcastListFragment2.newInstance(categories, position), PodcastListFragment2.TAG)
                        .addToBackStack(PodcastListFragment2.TAG).commit();
            }
        });
    }

    @Override
    public int getItemCount() {
        return keys.size();
    }

    static class CategoryHolder extends RecyclerView.ViewHolder {
        final AppCompatImageView thumbnail;
        final AppCompatTextView title;

        CategoryHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.podcast_category_thumbnail_imageview);
            title = view.findViewById(R.id.podcast_category_title_textview);
            title.setTextColor(MainActivity.tabTextColor);
        }
    }
}
