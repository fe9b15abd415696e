/*
 * Lists news items in a RecyclerView, one fragment_news_item row per item. Each row has a
 * Picasso-loaded image, a play icon for items with a link, and the title over a dark layer. Rows
 * and taps read the list passed to the constructor, by position. Tapping a row whose link is a
 * YouTube embed address stops and releases the radio tab's player, logs an event and asks the host
 * to open the video a quarter second later; every other tap does nothing.
 */
package app.ui.list;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.PlayVideoActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.fragments.PlayFragment;

import model.NewsItem2;
import contracts.RadioXdevelInterface;
import utils.PackageUtils;

import java.util.ArrayList;

public class NewsAdapter2 extends RecyclerView.Adapter<NewsAdapter2.NewsHolder> {

    /**
     * The list that counts, binding and taps use; the constructor keeps the caller's reference to
     * it.
     */
    private final ArrayList<NewsItem2> newsItems;
    private ArrayList<NewsItem2> items = new ArrayList<>();
    private final RadioXdevelInterface host;

    private Drawable placeholder;

    public NewsAdapter2(ArrayList<NewsItem2> newsItems, RadioXdevelInterface host) {

        this.newsItems = newsItems;
        this.host = host;

        items.addAll(newsItems);

        // The error image is the application's placeholder bitmap, or its default bitmap when
        // there is no placeholder. host must be a MainActivity for the resources cast.
        Bitmap bitmap = RadioTelveniaApplication.getInstance().getPlaceholderBitmap();

        if(bitmap == null)
            bitmap = RadioTelveniaApplication.getInstance().getDefaultBitmap();

        placeholder = new BitmapDrawable(((MainActivity) host).getResources(), bitmap);
    }

    @Override
    public NewsHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_news_item, parent, false);
        return new NewsHolder(view);
    }

    @Override
    public int getItemCount() {
        return newsItems.size();
    }

    @Override
    public void onBindViewHolder(final NewsHolder holder, final int position) {
        holder.bind(newsItems.get(position), position);

        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != host) {

                    // The link is read again at tap time from the list, using the position the row
                    // was bound at.
                    final String link = newsItems.get(position).link;

                    if (!TextUtils.isEmpty(link)) {

                        // The match is made after lower-casing, so an upper-case address also
                        // counts; a link in any other form leaves the tap without effect.
                        if(link.toLowerCase().contains("youtube.com/embed/")) {

                            // The radio tab fragment may be absent, so playback is stopped and the
                            // player released only when it exists; setResumePlayback(false) goes
                            // with that stop.
                            PlayFragment fragment = (PlayFragment) host.getTabFragment(MainActivity.radioTab);

                            if (fragment != null) {
                                fragment.stopPlayback();
                                fragment.releasePlayer();
                                PlayVideoActivity.setResumePlayback(false);
                            }

                            RadioTelveniaApplication.logEvent("PODCAST_video_play");

                            // The Handler uses the main thread's looper, since taps arrive there,
                            // so openVideo runs on the main thread 250 ms after the player was
                            // stopped.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    host.openVideo(link);
                                }
                            }, 250);

                        }
                    }
                }
            }
        });

        // Does nothing and returns false, so the long press is left unconsumed.
        holder.view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {

                return false;
            }
        });
    }

    public class NewsHolder extends RecyclerView.ViewHolder {

        NewsItem2 item;
        final View view;
        final AppCompatImageView imageView;
        final AppCompatImageView playIcon;
        final AppCompatTextView pubDateView;
        final AppCompatTextView titleView;
        final LinearLayout titleLayout;
        final AppCompatTextView darkLayer;

        NewsHolder(View view) {
            super(view);
            this.view = view;

            imageView = (AppCompatImageView) view.findViewById(R.id.news_img_imageview);
            playIcon = (AppCompatImageView) view.findViewById(R.id.news_item_play_imageview);
            darkLayer = (AppCompatTextView) view.findViewById(R.id.news_dark_layer);
            titleLayout = (LinearLayout) view.findViewById(R.id.news_item_title_layout);

            pubDateView = (AppCompatTextView) view.findViewById(R.id.news_pub_date_textview);
            titleView = (AppCompatTextView) view.findViewById(R.id.news_title_textview);

            titleView.setTextColor(MainActivity.tabTextColor);
        }

        void bind(NewsItem2 item, int position) {

            this.item = item;

            String pictureUrl = item.imageUrl;

            // An empty or null image URL is replaced because Picasso rejects an empty path; the
            // error drawable then covers the failed load.
            if(TextUtils.isEmpty(pictureUrl))
                pictureUrl = "asd";

            Picasso.with(view.getContext())
                    .load(pictureUrl)
                    .transform(PackageUtils.getTransformation())
                    .placeholder(R.drawable.grey_background)
                    .error(placeholder)
                    .into(imageView);

            // The play icon marks any item with a link, even one the tap handler ignores. The date
            // is always hidden and the dark layer always shown, set on each bind so recycled rows
            // match.
            playIcon.setVisibility(TextUtils.isEmpty(item.link) ? View.GONE : View.VISIBLE);
            pubDateView.setVisibility(View.GONE);
            darkLayer.setVisibility(View.VISIBLE);

            String title = item.title;

            // With an empty title the whole title layout is hidden; a row with a title shows it
            // again, so a recycled row that hid it shows the next title.
            titleLayout.setVisibility(View.VISIBLE);
            if(!TextUtils.isEmpty(title))
                titleView.setText(title);
            else
                titleLayout.setVisibility(View.GONE);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + item.title + "'";
        }
    }
}
