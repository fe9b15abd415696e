/*
 * Base class for the app tests. It starts one stub StationServer per test class, empties the
 * static fragment caches before each test and frees BASS after it. The helpers work through the
 * main looper. waitFor polls a condition while idling the looper in 20 ms steps. launch runs
 * SplashActivity until it starts MainActivity, then builds MainActivity from that same intent.
 * runStartedServices plays the system's part by building each service the app asked for. The other
 * helpers reach into tabs, lists and the media session, which Robolectric leaves unconnected.
 */
package com.telvenia.radioxdevel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.media.session.ISessionCallback;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.telvenia.app906.R;

import com.telvenia.radioxdevel.fragments.PlayFragment;
import com.un4seen.bass.BASS;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Collection;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import app.fragments.FavoritesFragment;
import app.fragments.FrequencyFragment;
import app.fragments.JsonFeedFragment2;
import app.fragments.LastSongsFragment;
import app.fragments.NewsCategoryFragment;
import app.fragments.PlanningListFragment;
import app.fragments.PodcastCategoryFragment;
import app.fragments.PodcastCategoryFragment2;
import app.fragments.PodcastCategoryFragment3;
import app.fragments.VideoPodcastCategoryFragment;
import server.StationServer;

// Starts the station server replacement on the port the app's settings name, and the app from its launcher.
@RunWith(RobolectricTestRunner.class)
public abstract class StationTestBase {
    /**
     * Static and shared by every test in the class; a test that closes it must start a new one and
     * store it here.
     */
    protected static StationServer server;
    /**
     * The MainActivity that launch built last, kept so tests can drive its lifecycle (pause, stop,
     * destroy).
     */
    protected ActivityController<MainActivity> mainController;

    @BeforeClass
    public static void startServer() throws Exception {
        // The stub data path is relative, so tests must run from a directory that has
        // ../stubs/data beside it.
        server = StationServer.start(StationServer.DEFAULT_PORT, new File("../stubs/data"));
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    // Each test starts as a new process would: the screens' static feed caches and fetch times are empty
    // (tests share one JVM, in an order that differs between machines).
    @Before
    public void emptyFeedCaches() throws Exception {
        for (Class<?> screen : new Class<?>[] {FavoritesFragment.class, FrequencyFragment.class, JsonFeedFragment2.class,
                LastSongsFragment.class, NewsCategoryFragment.class, PlanningListFragment.class, PodcastCategoryFragment.class,
                PodcastCategoryFragment2.class, PodcastCategoryFragment3.class, VideoPodcastCategoryFragment.class}) {
            for (Field field : screen.getDeclaredFields()) {
                // Only static, non-final fields are reset; instance fields belong to fragments
                // that each launch builds anew.
                if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(null);
                // A Long field goes back to null, an empty fetch time. Maps and collections are
                // emptied in place rather than replaced, so a reference already taken from the
                // field sees the change. Fields of other types keep their values.
                if (field.getType() == Long.class) {
                    field.set(null, null);
                } else if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                }
            }
        }
    }

    @After
    public void freeAudio() {
        // BASS state belongs to the whole process, so it is freed after every test and the next
        // one starts with it uninitialised.
        BASS.BASS_Free();
    }

    // Runs the main looper until the condition holds (Volley, Picasso and BASS deliver on it); the
    // looper's clock moves on with the real one, so delayed posts run too.
    protected static void waitFor(BooleanSupplier condition) {
        waitFor(condition, 30000);
    }

    protected static void waitFor(BooleanSupplier condition, long millis) {
        // The deadline uses wall-clock time, not the looper's clock. Each turn idles the looper
        // for 20 ms, checks, then sleeps 20 ms so background threads can progress. A condition
        // that is already true still costs one idle turn, and the 30 s default allows at most
        // about 1500 turns.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // The message doesn't name the condition; the caller in the stack trace shows which wait
        // it was.
        fail("timed out");
    }

    // The launcher loads the config, then opens MainActivity, which is started here as the host would.
    protected MainActivity launch() {
        return launch(() -> { });
    }

    // The same, with the loaded station state changed before MainActivity starts (e.g. a menu type).
    protected MainActivity launch(Runnable configure) {
        // setup takes SplashActivity through resume. Its config load finishes asynchronously, so
        // the test waits until it asks to start the next activity.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        // Taking the intent removes it from the queue, so later peeks in a test see only newer
        // starts.
        Intent intent = shadowOf(splash).getNextStartedActivity();
        // configure runs after the config has loaded but before MainActivity is created, so
        // MainActivity's creation sees its changes.
        configure.run();
        mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // One idle runs what MainActivity posted during setup before the test looks at it.
        shadowOf(Looper.getMainLooper()).idle();
        return mainController.get();
    }

    // The fragment a tab's wrapper shows in its anchor (menu_wrapper_anchor, ...), or null.
    protected static Fragment tabScreen(MainActivity main, int tab, int anchorId) {
        Fragment wrapper = main.getTabFragment(tab);
        // A wrapper that isn't added yields null, the same as a tab that has no fragment.
        return wrapper == null || !wrapper.isAdded() ? null : wrapper.getChildFragmentManager().findFragmentById(anchorId);
    }

    // The screen shown over the tabs (showFragment / addFragment), or null.
    protected static Fragment overlay(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_anchor_point);
    }

    // Taps the tab's icon in the tab bar and waits for the pager to show it.
    protected static void tapTab(MainActivity main, int tab) {
        ((TabLayout) main.findViewById(R.id.tbl)).getTabAt(tab).select();
        // select only begins the tab change, so the wait also covers the pager moving to it.
        waitFor(() -> main.getCurrentTab() == tab);
    }

    // Runs the start command of each service the app has started (startService, startForegroundService, a
    // PendingIntent), as the system would.
    @SuppressWarnings("unchecked")
    protected static void runStartedServices() {
        Intent intent;
        // Loops until the queue is empty, so a service that another service starts during the loop
        // also runs in the same call.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                // The class is taken from the intent's explicit component, so only explicit
                // intents can be handled here.
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // Each intent gets a new service instance, created and given start id 1. The
                // instance isn't kept, so it is never destroyed here.
                Robolectric.buildService(type, intent).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // waitFor, running the services the app has started on each turn (the player's PlayService among them).
    protected static void waitWithServices(BooleanSupplier condition) {
        waitFor(() -> {
            // Services run before each check, so one the app starts while the test waits gets its
            // start command within one turn.
            runStartedServices();
            return condition.getAsBoolean();
        });
    }

    // Waits until the radio tab's channel plays, running the services the app starts on the way.
    protected static void waitForPlaying() {
        // The handle is read again on every turn, because a channel switch or a reconnect replaces
        // it.
        waitWithServices(() -> BASS.BASS_ChannelIsActive(PlayFragment.getChannelHandle()) == BASS.BASS_ACTIVE_PLAYING);
    }

    // Robolectric joins no controller to a media session: this is the session's side that a controller's
    // commands reach through the system (onPlay, onPause, onNext, onPrevious, onPlayFromMediaId).
    protected static ISessionCallback sessionControls(MediaSessionCompat session) {
        // Reads the platform session's private mCbStub field, by name, as the ISessionCallback
        // that the system would call.
        return ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");
    }

    // The metadata a session last published (a controller's getMetadata(), which Robolectric doesn't join).
    protected static MediaMetadataCompat sessionMetadata(MediaSessionCompat session) {
        // Two private fields are read by name: the compat session's mImpl, then that object's
        // mMetadata.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mImpl"), "mMetadata");
    }

    // The item view at an adapter position of a list, scrolled into view.
    protected static View row(RecyclerView list, int position) {
        // The adapter must hold the position before scrolling, or the scroll has nothing to lay
        // out.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        list.scrollToPosition(position);
        // scrollToPosition only requests a layout; the view holder exists once the looper has run
        // it.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
