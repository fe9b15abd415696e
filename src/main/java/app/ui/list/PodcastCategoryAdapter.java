/*
 * Lists chart category names in the map's insertion order and, on click, opens the chosen chart
 * inside the enclosing ChartWrapperFragment. names is a positional copy of the map's keys and is
 * rebuilt whenever the map is replaced. Row positions therefore match the map's iteration order,
 * and ChartListFragment receives the whole map plus that position.
 */
package app.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.fragments.ChartListFragment;
import app.fragments.ChartWrapperFragment;
import contracts.RadioXdevelInterface;
import model.FavoritePodcast;

// Chart categories (PodcastCategoryFragment): one row per category name; a click opens that chart in the chart wrapper.
public class PodcastCategoryAdapter extends RecyclerView.Adapter<PodcastCategoryAdapter.Holder> {

    private LinkedHashMap<String, ArrayList<FavoritePodcast>> categories;
    /**
     * Must be rebuilt together with categories, because a position in this list is the index
     * ChartListFragment is given into the same map.
     */
    private final ArrayList<String> names = new ArrayList<>();
    private final RadioXdevelInterface host;

    public PodcastCategoryAdapter(LinkedHashMap<String, ArrayList<FavoritePodcast>> categories, RadioXdevelInterface host) {
        this.categories = categories;
        this.host = host;
        names.addAll(categories.keySet());
    }

    public void updateCategories(LinkedHashMap<String, ArrayList<FavoritePodcast>> newCategories) {
        categories = newCategories;
        names.clear();
        names.addAll(newCategories.keySet());
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the platform's one-line list item, whose single TextView has the id text1.
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, final int position) {
        holder.title.setText(names.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wrapper holding this list: the chart tab's, or one shown over the tabs.
                Fragment wrapper = FragmentManager.findFragment(v).getParentFragment();
                // If the list is not hosted inside a ChartWrapperFragment, the click does nothing.
                if (!(wrapper instanceof ChartWrapperFragment)) {
                    return;
                }
                // The chart list replaces the content of the wrapper's anchor and is added to the
                // back stack under ChartListFragment.TAG, so Back returns to the category list
                // within that wrapper.
                wrapper.getChildFragmentManager().beginTransaction()
                        .replace(R.id.chart_wrapper_anchor, ChartListFragment.newInstance(categories, position), ChartListFragment.TAG)
                        .addToBackStack(ChartListFragment.TAG)
                        .commit();
            }
        });
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;

        Holder(View view) {
            super(view);
            title = view.findViewById(android.R.id.text1);
            title.setTextColor(MainActivity.tabTextColor);
        }
    }
}
