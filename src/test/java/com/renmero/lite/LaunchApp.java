/*
 * Launches the app under Robolectric with native graphics, as a manual run. It builds
 * SplashActivity and steps the main looper 50 ms at a time until the splash starts an activity or
 * finishes, then builds HomeActivity from that intent. It waits for the QR drawable, prints the
 * home labels, and draws the window into a PNG file.
 */
package com.renmero.lite;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, with Robolectric as its host: starts SplashActivity as Android does, runs the
 * main looper, starts the HomeActivity that it asks for, prints what the home screen shows and
 * saves it as target/home.png. Run: mvn -q test -Dtest=LaunchApp -Dlite.server=http://localhost:8080
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        // Prints the lite.server setting, or a note when it is unset.
        System.out.println("Server: " + System.getProperty("lite.server", "(the shipped address)"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent home = null;
        // 200 steps of 50 ms bound the wait at 10 s; the loop stops early once an intent appears
        // or the splash finishes without one.
        for (int i = 0; i < 200 && home == null && !splash.isFinishing(); i++) { // at most 10 s here
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            home = shadowOf(splash).getNextStartedActivity();
        }
        // With no intent, the splash's latest toast tells why, for example a failed server
        // connection.
        if (home == null) throw new AssertionError("The splash screen says: " + ShadowToast.getTextOfLatestToast());

        HomeActivity screen = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        ImageView code = screen.findViewById(R.id.image_qr_code);
        // Up to 200 looper passes, 50 ms apart, while the chat's answer arrives from the network
        // thread; idle does not move the clock.
        for (int i = 0; i < 200 && code.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        // Runs the tasks due within one second of looper time before the labels are read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int id : new int[]{R.id.button_user_language, R.id.label_scan_to_join_user, R.id.button_qr_refresh_timer}) {
            System.out.println(((TextView) screen.findViewById(id)).getText());
        }
        System.out.println(code.getDrawable() == null ? "No QR code: the chat did not start." : "QR code shown.");

        View window = screen.getWindow().getDecorView();
        // A bitmap the size of the decor view; in NATIVE graphics mode, draw gives real pixels.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory; the quality of 100 has no effect on PNG,
        // which is lossless.
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/home.png");
    }
}
