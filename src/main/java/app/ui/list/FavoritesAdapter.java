/*
 * Binds a list of FavoritePodcast songs to rows showing cover, title and artist. A row click goes
 * to the host's showSongInfo together with the fetchDetails flag chosen at construction. The
 * adapter keeps the list it was given and mutates it in updateFavorites, so the caller's list and
 * the adapter's stay the same object. Covers load asynchronously through Picasso over a grey
 * placeholder.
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

import contracts.RadioXdevelInterface;
import model.FavoritePodcast;

import java.util.ArrayList;

// Rows of songs (favourites, last played); a click opens the song's details through the host.
public class FavoritesAdapter extends RecyclerView.Adapter<FavoritesAdapter.SongHolder> {

    private final ArrayList<FavoritePodcast> songs;
    private final RadioXdevelInterface host;
    /**
     * Passed unchanged to showSongInfo as its second argument on every click; the two-argument
     * constructor sets it to true.
     */
    private final boolean fetchDetails;

    public FavoritesAdapter(ArrayList<FavoritePodcast> songs, RadioXdevelInterface host) {
        this(songs, host, true);
    }

    public FavoritesAdapter(ArrayList<FavoritePodcast> songs, RadioXdevelInterface host, boolean fetchDetails) {
        this.songs = songs;
        this.host = host;
        this.fetchDetails = fetchDetails;
    }

    /**
     * Copies newSongs into the held list instead of replacing the reference. When the caller
     * passes the very list already held, clearing it first would empty both, so that case only
     * refreshes. A null newSongs that is not the held list makes addAll throw.
     */
    public void updateFavorites(ArrayList<FavoritePodcast> newSongs) {
        if (newSongs != songs) {
            songs.clear();
            songs.addAll(newSongs);
        }
        notifyDataSetChanged();
    }

    @Override
    public SongHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_favorite_item, parent, false);
        return new SongHolder(view);
    }

    @Override
    public void onBindViewHolder(final SongHolder holder, int position) {
        final FavoritePodcast song = songs.get(position);
        holder.titleView.setText(song.title);
        holder.artistView.setText(song.artist);
        // The grey image is set first because holders are recycled; without it, a row with no
        // usable URL would keep the previous song's cover.
        holder.coverView.setImageResource(R.drawable.grey_background);
        // Skips empty URLs and the literal text "null", so Picasso is not asked to load either.
        if (!TextUtils.isEmpty(song.coverUrl) && !song.coverUrl.equals("null")) {
            Picasso.with(holder.itemView.getContext()).load(song.coverUrl).placeholder(R.drawable.grey_background)
                    .error(R.drawable.grey_background).into(holder.coverView);
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null host the rows do nothing on click instead of throwing.
                if (host != null) {
                    host.showSongInfo(song, fetchDetails);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    static class SongHolder extends RecyclerView.ViewHolder {
        final AppCompatImageView coverView;
        final AppCompatTextView titleView;
        final AppCompatTextView artistView;

        SongHolder(View view) {
            super(view);
            coverView = view.findViewById(R.id.favorite_cover_imageview);
            titleView = view.findViewById(R.id.favorite_title_textview);
            artistView = view.findViewById(R.id.favorite_artist_textview);
            // Colours are read from MainActivity's static fields when the holder is created, so an
            // existing holder keeps the colours it was built with.
            titleView.setTextColor(MainActivity.tabTextColor);
            artistView.setTextColor(MainActivity.subtitleColor);
        }
    }
}
