/*
 * Shows a list of frequency entries, each row giving a description and a frequency text. The
 * adapter keeps its own visibleItems list, filled from the constructor's list and replaced
 * wholesale by updateList, which then asks RecyclerView to rebind every row. Row holders are
 * inflated from one layout, colored from MainActivity's static colors, and switched to a vertical
 * layout in TV mode; onBindViewHolder hands each holder the item at its position.
 */
package app.ui.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;

import contracts.RadioXdevelInterface;
import model.FrequenceItem;

import java.util.ArrayList;

public class FrequenceAdapter extends RecyclerView.Adapter<FrequenceAdapter.FrequenceViewHolder> {

	/**
	 * Entries are copied in, so later changes to the caller's list do not reach the rows until
	 * updateList is called with new contents.
	 */
	private ArrayList<FrequenceItem> visibleItems = new ArrayList<>();
	private final ArrayList<FrequenceItem> allItems;
	private final RadioXdevelInterface callbacks;


	public FrequenceAdapter(ArrayList<FrequenceItem> items, RadioXdevelInterface listener) {
		allItems = items;
		callbacks = listener;
		visibleItems.addAll(items);
	}

	@Override
	public FrequenceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_frequence_item, parent, false);
		return new FrequenceViewHolder(view);
	}

	/**
	 * Clears and refills visibleItems, then reports a full data change, so every visible row is
	 * rebound from the new contents.
	 */
	public void updateList(ArrayList<FrequenceItem> items) {
		visibleItems.clear();
		visibleItems.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public void onBindViewHolder(final FrequenceViewHolder holder, final int position) {
		holder.bind(visibleItems.get(position));

	}

	@Override
	public int getItemCount() {
		// Rows come from visibleItems, which updateList replaces.
		return visibleItems.size();
	}

	/**
	 * toString dereferences item, so it is only valid after bind has run on this holder.
	 */
	public class FrequenceViewHolder extends RecyclerView.ViewHolder {
		final View view;
		final AppCompatTextView descView;
		final AppCompatTextView freqView;
		FrequenceItem item;

		FrequenceViewHolder(View view) {
			super(view);
			this.view = view;
			descView = view.findViewById(R.id.frequence_desc_textview);
			freqView = view.findViewById(R.id.frequence_freq_textview);

			descView.setTextColor(MainActivity.subtitleColor);
			freqView.setTextColor(MainActivity.tabTextColor);
			// In TV mode the row's item_layout stacks its children vertically instead of using the
			// layout's own orientation.
			if (MainActivity.isTvMode()) {
				LinearLayout ll = view.findViewById(R.id.item_layout);
				ll.setOrientation(LinearLayout.VERTICAL);
			}
		}

		void bind(FrequenceItem item) {
			this.item = item;

			descView.setText(item.description);
			freqView.setText(item.frequency);
		}

		@Override
		public String toString() {
			return super.toString() + " '" + item.description + " " + item.frequency + "'";
		}



	}


}
