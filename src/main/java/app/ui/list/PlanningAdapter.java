/*
 * Shows schedule entries in a RecyclerView, using the TV item layout in TV mode and the phone
 * layout otherwise. Each row shows a picture, the title and the start time cut to five characters.
 * updateItems swaps the whole list, together with the date filter, on the main thread. Tapping a
 * row opens PlanningDetailsFragment for that entry and the current date filter in the menu tab's
 * wrapper, on the back stack.
 */
package app.ui.list;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;

import app.fragments.MenuWrapperFragment;
import app.fragments.PlanningDetailsFragment;

import com.squareup.picasso.Picasso;
import utils.PackageUtils;
import model.PlanningItem;
import contracts.RadioXdevelInterface;

import java.util.ArrayList;

public class PlanningAdapter  extends RecyclerView.Adapter<PlanningAdapter.PlanningHolder> {

    private String dateFilter;
    /**
     * The copy that counts and binding use; updateItems replaces its contents, while planItems
     * keeps the constructor's list.
     */
    private ArrayList<PlanningItem> items = new ArrayList<>();
    private final ArrayList<PlanningItem> planItems;
    private final RadioXdevelInterface host;

    public PlanningAdapter(ArrayList<PlanningItem> planItems, RadioXdevelInterface host, String dateFilter) {

        this.planItems = planItems;
        this.host = host;

        items.addAll(planItems);
        this.dateFilter = dateFilter;
    }

    /**
     * Posts to the main looper so that callers on any thread can use it. The clear, the refill,
     * the filter change and notifyDataSetChanged all run together in one runnable on the UI
     * thread, and newItems is read when that runnable runs, not at the call.
     */
    public void updateItems(final ArrayList<PlanningItem> newItems, final String dateFilter) {

        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                items.clear();
                items.addAll(newItems);
                PlanningAdapter.this.dateFilter = dateFilter;
                notifyDataSetChanged();
            }
        };
        mainHandler.post(myRunnable);
    }

    @Override
    public PlanningHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        int layoutRes;

        if(MainActivity.isTvMode())
        {
            layoutRes = R.layout.fragment_planning_item_tv;
        }
        else
        {
            layoutRes = R.layout.fragment_planning_item;
        }

        View view = LayoutInflater.from(parent.getContext())
                .inflate(layoutRes, parent, false);
        return new PlanningHolder(view);
    }

    @Override
    public int getItemCount() { return items.size(); }

    @Override
    public void onBindViewHolder(final PlanningHolder holder, final int position) {
        holder.bind(items.get(position));

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // holder.item is read at tap time, so the entry opened is whatever the holder was
                // last bound to; dateFilter is the adapter's value at that moment.
                if (null != host)
                {
                    MenuWrapperFragment fragment = (MenuWrapperFragment) host.getTabFragment(MainActivity.menuTab);
                    FragmentTransaction fragmentTransaction = fragment.getChildFragmentManager().beginTransaction();
                    PlanningDetailsFragment fragmentForDetails = PlanningDetailsFragment.newInstance(holder.item, dateFilter);
                    String fragmentTag =  PlanningDetailsFragment.TAG;
                    fragmentTransaction.replace(R.id.menu_wrapper_anchor, fragmentForDetails, fragmentTag)
                            .addToBackStack(fragmentTag)
                            .commit();
                }
            }
        });

    }

    public class PlanningHolder extends RecyclerView.ViewHolder {

        PlanningItem item;
        final View view;
        final AppCompatImageView thumbnail;
        final AppCompatTextView titleView;
        final AppCompatTextView hourView;

        PlanningHolder(View view) {
            super(view);
            this.view = view;

            thumbnail = (AppCompatImageView) view.findViewById(R.id.planning_thumbnail_imageview);
            titleView = (AppCompatTextView) view.findViewById(R.id.planning_title_textview);
            hourView = (AppCompatTextView) view.findViewById(R.id.planning_item_hour_start_textview);

            // Both text colours follow the app's tab text colour, set once when the row view is
            // created.
            titleView.setTextColor(MainActivity.tabTextColor);
            hourView.setTextColor(MainActivity.tabTextColor);

        }

        void bind(PlanningItem item) {

            this.item = item;

            MainActivity.isTvMode();

            String pictureUrl = null;

            // imageUrl wins over thumbnailUrl, and null and empty both count as missing. With
            // neither present, the launcher icon is set directly without a Picasso load.
            if(item.imageUrl != null && !item.imageUrl.equals("")) {
                pictureUrl = item.imageUrl;
            } else if(item.thumbnailUrl != null && !item.thumbnailUrl.equals("")) {
                pictureUrl = item.thumbnailUrl;
            }

            if (pictureUrl != null) {
                Picasso.with(view.getContext())
                        .load(pictureUrl)
                        .transform(PackageUtils.getTransformation())
                        .placeholder(R.drawable.grey_background)
                        .error(R.mipmap.ic_launcher)
                        .into(thumbnail);
            }
            else
                thumbnail.setImageResource(R.mipmap.ic_launcher);

            titleView.setText(item.title);

            // A time such as 20:30:00 is shown as 20:30; a value shorter than five characters,
            // such as 9:0, makes substring throw and is shown whole.
            try {
                hourView.setText( item.startTime.substring(0, 5) );
            }
            catch (StringIndexOutOfBoundsException e)
            {
                hourView.setText( item.startTime );
            }
        }

        @Override
        public String toString() {
            return super.toString() + " '" + item.title + "'";
        }
    }
}
