/*
 * Launches the app against the stub server the way the other tests do and lets it run for three
 * seconds. It then draws the main window into a PNG and prints every visible, non-empty text. The
 * NATIVE graphics mode makes draw produce real pixels, and the qualifiers fix the window size that
 * the bitmap takes.
 */
package com.telvenia.radioxdevel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

// The start command (README): the host's part only. Starts the station server replacement, launches the
// app from its launcher, writes the main window to target/main-window.png and prints the texts on screen.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp extends StationTestBase {
    @Test
    public void start() throws Exception {
        MainActivity main = launch();
        long settle = System.currentTimeMillis() + 3000;
        // A time-based condition keeps the main looper idling, so feeds and images that arrive in
        // the meantime are applied before the capture.
        waitFor(() -> System.currentTimeMillis() > settle);
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path is resolved against the working directory, which the printed message
        // takes to be the app module.
        try (FileOutputStream out = new FileOutputStream("target/main-window.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to app/target/main-window.png; texts on screen:");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A view that isn't visible hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
