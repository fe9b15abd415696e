/*
 * Tests the news screens: the menu tab's news card lists categories, a category lists its
 * articles, and a tapped article opens in a pager where it can be shared. Other tests reach news
 * through a dashboard item whose feed or name is changed. Some change the articles a screen holds
 * by reflection, then rebind the rows, to check how a missing or later-given date, title, category
 * or video link shows. The default time zone is set to UTC around each test, so formatted dates do
 * not depend on the host's zone.
 */
package app.fragments;

import static app.fragments.PlanningListFragmentTest.menuScreen;
import static app.fragments.PlanningListFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.telvenia.app906.R;
import com.telvenia.radioxdevel.MainActivity;
import com.telvenia.radioxdevel.RadioTelveniaApplication;
import com.telvenia.radioxdevel.StationTestBase;

import java.util.ArrayList;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import app.ui.list.NewsAdapter;
import model.AppState;
import model.NewsItem;
import model.PodcastCategory;

public class NewsCategoryFragmentTest extends StationTestBase {
    /**
     * Default zone saved before each test and put back after it.
     */
    private TimeZone zone;

    @Before
    public void inUtc() {
        zone = TimeZone.getDefault();
        // Feed dates carry their own offset, such as +0200, and are shown in UTC, so the day shown
        // never depends on the machine running the test.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    // Menu tab, news card, the "City" category: its articles, in feed order.
    private static RecyclerView openCity(MainActivity main) {
        tapTab(main, MainActivity.menuTab);
        waitFor(() -> menuScreen(main) instanceof MenuFragment);
        menuScreen(main).getView().findViewById(R.id.menu_news_card_view).performClick();
        waitFor(() -> menuScreen(main) instanceof NewsCategoryFragment);
        RecyclerView categories = menuScreen(main).getView().findViewById(R.id.news_category_list_recycler_view);
        // Category order is checked before the tap, so row 0 is known to be City.
        assertEquals("City", text(row(categories, 0), R.id.news_category_title_textview));
        assertEquals("Music", text(row(categories, 1), R.id.news_category_title_textview));
        row(categories, 0).performClick();
        waitFor(() -> menuScreen(main) instanceof NewsListFragment);
        // The list screen's header repeats the tapped category's name.
        assertEquals("City", text(menuScreen(main).getView(), R.id.news_list_category_title_textview));
        return menuScreen(main).getView().findViewById(R.id.news_list_recycler_view);
    }

    // The article page the pager shows: the one tapped in the list.
    private static View shownPage(MainActivity main, int position) {
        // Waits for the pager screen over the tabs and for its view before the pager is read.
        waitFor(() -> overlay(main) instanceof NewsPagerFragment && overlay(main).getView() != null);
        ViewPager pager = overlay(main).getView().findViewById(R.id.news_details_pager);
        // The pager must open on the position that was tapped.
        assertEquals(position, pager.getCurrentItem());
        // Page fragments are found by this tag, built from the pager id and position, the form the
        // library's FragmentPagerAdapter gives its pages.
        String tag = "android:switcher:" + pager.getId() + ":" + position;
        // A page fragment can exist before its view, so the view is waited on.
        waitFor(() -> overlay(main).getChildFragmentManager().findFragmentByTag(tag).getView() != null);
        return overlay(main).getChildFragmentManager().findFragmentByTag(tag).getView();
    }

    @Test
    public void categoryArticleOpensInThePagerAndIsShared() {
        MainActivity main = launch();
        RecyclerView articles = openCity(main);
        assertEquals("Night buses run all summer", text(row(articles, 0), R.id.news_title_textview));
        // City holds three articles, in feed order.
        assertEquals(3, articles.getAdapter().getItemCount());
        // "Sat, 01 Jun 2024 12:15:00 +0200" is 10:15 UTC
        assertEquals("Saturday 1 June 2024", text(row(articles, 0), R.id.news_pub_date_textview));

        row(articles, 0).performClick();
        // Row 0 was tapped, so page 0 shows the same title and date as the row.
        View article = shownPage(main, 0);
        assertEquals("Night buses run all summer", text(article, R.id.news_details_title_textview));
        assertEquals("Saturday 1 June 2024", text(article, R.id.news_details_date_textview));
        assertEquals("The late lines now run every night.", text(article, R.id.news_details_description_textview));

        article.findViewById(R.id.news_details_share_imageview).performClick();
        // Sharing starts a chooser, and the share intent itself travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Only the end of the shared text is checked: a newline, then the share page link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + server.getBaseUrl() + "/pages/share.html"));
    }

    @Test
    public void articleWithoutDateOrShareLinkShowsNeither() {
        MainActivity main = launch();
        RecyclerView articles = openCity(main);
        // The third article has no date, so its row's date text is empty.
        assertEquals("", text(row(articles, 2), R.id.news_pub_date_textview));
        row(articles, 2).performClick();
        View article = shownPage(main, 2);
        assertEquals("Harbour festival: dates to follow", text(article, R.id.news_details_title_textview));
        // In the pager the date row is gone, and the share icon is invisible, which still keeps
        // its space in the layout.
        assertEquals(View.GONE, article.findViewById(R.id.news_details_date_textview).getVisibility());
        assertEquals(View.INVISIBLE, article.findViewById(R.id.news_details_share_imageview).getVisibility());
    }

    // The dashboard's news item (another variant's menu), changed as given, tapped.
    private MainActivity tapDashboardNewsItem(Consumer<PodcastCategory> change) {
        MainActivity main = launch(() -> {
            AppState state = RadioTelveniaApplication.getAppState();
            // Menu type 1 shows the dashboard; its item 1 is the news item, changed by the given
            // consumer inside the launch setup.
            state.getAppConfig().menuType = 1;
            change.accept(state.getMenuItem(1));
        });
        tapTab(main, MainActivity.menuTab);
        waitFor(() -> menuScreen(main) instanceof DashboardFragment);
        ViewGroup grid = menuScreen(main).getView().findViewById(R.id.dashboard_buttons_layout);
        // Child 1 of the grid is the news item that was changed.
        grid.getChildAt(1).findViewById(R.id.dashboard_button_image).performClick();
        return main;
    }

    // The dashboard's news item with a one-category feed, tapped: its articles.
    private MainActivity openStationFeed() {
        // The station feed has one category, so no category list is shown before the articles.
        MainActivity main = tapDashboardNewsItem(item -> item.url = server.getBaseUrl() + "/feeds/station_news.json");
        waitFor(() -> menuScreen(main) instanceof NewsListFragment && menuScreen(main).getView() != null);
        return main;
    }

    // A feed of one category opens its articles at once: the dashboard's news item (another variant's
    // menu) with a one-category feed.
    @Test
    public void singleCategoryFeedOpensItsArticles() {
        MainActivity main = openStationFeed();
        // The single category's name, Station, heads the list.
        assertEquals("Station", text(menuScreen(main).getView(), R.id.news_list_category_title_textview));
        RecyclerView articles = menuScreen(main).getView().findViewById(R.id.news_list_recycler_view);
        assertEquals("A new studio on the pier", text(row(articles, 0), R.id.news_title_textview));
    }

    // The articles the list screen holds (its own list, refilled from the category).
    private static ArrayList<NewsItem> shownArticles(MainActivity main) {
        // The list screen's private items field; changing its entries changes what the rows show
        // after a rebind.
        return ReflectionHelpers.getField(menuScreen(main), "items");
    }

    // The list's rows bound again to the articles, as after a change to them.
    static void rebind(RecyclerView list) {
        // notifyDataSetChanged rebinds every row; the wait ends once the pending update and the
        // layout have both run, so rows read after it show the new data.
        list.getAdapter().notifyDataSetChanged();
        waitFor(() -> !list.hasPendingAdapterUpdates() && !list.isLayoutRequested());
    }

    @Test
    public void filteredArticlesReplaceTheRows() {
        MainActivity main = launch();
        RecyclerView articles = openCity(main);
        row(articles, 0);
        ((NewsAdapter) articles.getAdapter()).updateList(new ArrayList<>(shownArticles(main).subList(2, 3)));
        // subList(2, 3) kept only the third article, so one row remains and it shows that
        // article's title.
        waitFor(() -> articles.getAdapter().getItemCount() == 1);
        assertEquals("Harbour festival: dates to follow", text(row(articles, 0), R.id.news_title_textview));
    }

    @Test
    public void rowWithoutDateShowsTheDateItIsGiven() {
        MainActivity main = launch();
        RecyclerView articles = openCity(main);
        row(articles, 2);
        // Giving the undated third article a date and rebinding must show the row's date: 10:00 at
        // +0200 is 08:00 UTC, still Sunday 30 June 2024.
        shownArticles(main).get(2).date = "Sun, 30 Jun 2024 10:00:00 +0200";
        rebind(articles);
        View article = row(articles, 2);
        // The date view must be visible again, as the row was first bound with no date.
        assertEquals(View.VISIBLE, article.findViewById(R.id.news_pub_date_textview).getVisibility());
        assertEquals("Sunday 30 June 2024", text(article, R.id.news_pub_date_textview));
    }

    @Test
    public void rowWithoutTitleShowsTheTitleItIsGivenBack() {
        MainActivity main = launch();
        RecyclerView articles = openCity(main);
        row(articles, 0);
        NewsItem first = shownArticles(main).get(0);
        // An empty title is bound first, then a real one, so the row must show its title view
        // again after a bind with none.
        first.title = "";
        rebind(articles);
        first.title = "Night buses run all year";
        rebind(articles);
        assertEquals(View.VISIBLE, row(articles, 0).findViewById(R.id.news_title_textview).getVisibility());
        assertEquals("Night buses run all year", text(row(articles, 0), R.id.news_title_textview));
    }

    // An events list (a dashboard news item named "event"): the City events have no category until one is given.
    @Test
    public void eventWithoutCategoryShowsTheCategoryItIsGiven() {
        MainActivity main = tapDashboardNewsItem(item -> item.name = "event");
        waitFor(() -> menuScreen(main) instanceof NewsCategoryFragment && menuScreen(main).getView() != null);
        row(menuScreen(main).getView().findViewById(R.id.news_category_list_recycler_view), 0).performClick();
        waitFor(() -> menuScreen(main) instanceof NewsListFragment && menuScreen(main).getView() != null);
        RecyclerView events = menuScreen(main).getView().findViewById(R.id.news_list_recycler_view);
        // Before any category is set, the row's category view is gone.
        assertEquals(View.GONE, row(events, 0).findViewById(R.id.news_category_textview).getVisibility());
        // The categories field holds a JSON array string; once rebound, the row shows its entry's
        // content, musica.
        shownArticles(main).get(0).categories = "[{\"content\":\"musica\",\"rel\":\"tag\"}]";
        rebind(events);
        assertEquals(View.VISIBLE, row(events, 0).findViewById(R.id.news_category_textview).getVisibility());
        assertEquals("musica", text(row(events, 0), R.id.news_category_textview));
    }

    // A short-form video link (no "www.youtube.com/embed/" in it) keeps the article's own picture.
    @Test
    public void articleWithShortVideoLinkIsListed() {
        MainActivity main = launch();
        RecyclerView articles = openCity(main);
        row(articles, 0);
        shownArticles(main).get(0).videoUrl = "https://youtu.be/x1";
        rebind(articles);
        assertEquals("Night buses run all summer", text(row(articles, 0), R.id.news_title_textview));
        // Even with the short link, the row shows its play icon alongside its title.
        assertEquals(View.VISIBLE, row(articles, 0).findViewById(R.id.news_item_play_imageview).getVisibility());
    }

    // An article whose date is unset opens, without its date row.
    @Test
    public void articleWithUnsetDateOpens() {
        MainActivity main = launch();
        RecyclerView articles = openCity(main);
        // The date is cleared in NewsCategoryFragment's static articlesByCategory map, keyed by
        // category name, rather than in the list screen's items.
        TreeMap<String, ArrayList<NewsItem>> feed = ReflectionHelpers.getStaticField(NewsCategoryFragment.class, "articlesByCategory");
        // Index 2 of City is the harbour festival article that is opened below.
        feed.get("City").get(2).date = null;
        row(articles, 2).performClick();
        View article = shownPage(main, 2);
        assertEquals("Harbour festival: dates to follow", text(article, R.id.news_details_title_textview));
        assertEquals(View.GONE, article.findViewById(R.id.news_details_date_textview).getVisibility());
    }

    // The news ticker's news opened after a dashboard item's one-category feed was read: the news
    // feed's own categories, not the other feed's articles.
    @Test
    public void newsAfterAnotherCategoryFeedShowsItsOwnCategories() {
        MainActivity main = openStationFeed();
        // Back leaves the station feed's articles for the dashboard.
        main.findViewById(R.id.back_imagebutton).performClick();
        waitFor(() -> menuScreen(main) instanceof DashboardFragment);

        tapTab(main, MainActivity.radioTab);
        // Tapping the radio tab's news ticker moves to the menu tab and opens the news categories
        // there.
        main.getTabFragment(MainActivity.radioTab).getView().findViewById(R.id.play_audio_news_scroll_layout).performClick();
        waitFor(() -> main.getCurrentTab() == MainActivity.menuTab && menuScreen(main) instanceof NewsCategoryFragment);
        RecyclerView categories = menuScreen(main).getView().findViewById(R.id.news_category_list_recycler_view);
        // The station feed's rows show until the news feed's answer replaces them.
        waitFor(() -> "City".equals(text(row(categories, 0), R.id.news_category_title_textview)));
        // With City first, the second row must be the news feed's Music category, not a station
        // feed row.
        assertEquals("Music", text(row(categories, 1), R.id.news_category_title_textview));
    }
}
