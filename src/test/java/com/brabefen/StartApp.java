/*
 * Starts the local backend on a free port and points the app at it through the backend.url system
 * property. It launches MainActivity with the launcher intent and lets asynchronous loading run
 * for about two seconds. It then draws the window into a bitmap and writes it out as a PNG. Native
 * graphics mode and the fixed phone-sized qualifiers give the drawing real pixels and a stable
 * size.
 */
package com.brabefen;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (mvn -q test -Dtest=StartApp): starts the backend replacement, launches
 * MainActivity under Robolectric as the launcher would, and saves a screenshot of the first screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the server take any free port, and the port actually bound is returned.
        int port = backend.BackendServer.start(0);
        // Set before the activity is built, so requests made while the first screen loads already
        // see it.
        System.setProperty("backend.url", "http://127.0.0.1:" + port);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Twenty rounds of 100 ms sleep plus a main-looper idle let background answers arrive and
        // their posted callbacks run. There is no condition, unlike TestSupport.waitFor, since the
        // screenshot records whatever has loaded by then.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size: 360dp at xhdpi's density of 2 gives 720
        // pixels of width.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory; the absolute form is printed so the file can be
        // found.
        File file = new File("target/screenshot-start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started MainActivity (" + activity.getTitle() + "); screenshot: " + file);
    }
}
