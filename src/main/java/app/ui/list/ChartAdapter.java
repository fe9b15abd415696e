/*
 * Reuses the favourites row layout and click handling for a chart's songs, and passes true so that
 * a click asks the host to fetch song details.
 */
package app.ui.list;

import contracts.RadioXdevelInterface;
import model.FavoritePodcast;

import java.util.ArrayList;

// The songs of one chart, shown and opened like the favourites.
public class ChartAdapter extends FavoritesAdapter {

    public ChartAdapter(ArrayList<FavoritePodcast> chartItems, RadioXdevelInterface host) {
        super(chartItems, host, true);
    }
}
