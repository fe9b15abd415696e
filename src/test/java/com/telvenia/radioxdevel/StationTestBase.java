package com.telvenia.radioxdevel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.un4seen.bass.BASS;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import server.StationServer;

// Starts the station server replacement on the port the app's settings name, and the app from its launcher.
@RunWith(RobolectricTestRunner.class)
public abstract class StationTestBase {
    protected static StationServer server;
    protected ActivityController<MainActivity> mainController;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StationServer.start(StationServer.DEFAULT_PORT, new File("../stubs/data"));
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @After
    public void freeAudio() {
        BASS.BASS_Free();
    }

    // Runs the main looper until the condition holds (Volley, Picasso and BASS deliver on it).
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out");
    }

    // The launcher loads the config, then opens MainActivity, which is started here as the host would.
    protected MainActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return mainController.get();
    }
}
