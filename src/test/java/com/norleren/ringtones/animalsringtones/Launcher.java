/*
 * Renders the app the way a launcher starts it, with native graphics. It waits three seconds of
 * looper time for the splash, then builds MainActivity from the intent that the splash started. It
 * waits for the list to fill, prints the tab titles and the visible row names, and draws the decor
 * view into a PNG. The wait for rows is bounded and never asserts, so a slow load still produces
 * output, with fewer rows.
 */
package com.norleren.ringtones.animalsringtones;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.norleren.ringtones.animalsringtones.dao.RingtoneProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as a device's launcher would, prints the main screen and saves a screenshot of
 * it as target/main-screen.png. Not one of the tests: run it with -Dtest=Launcher.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Three seconds is the splash delay that AppTest checks, so after it the splash has
        // started its next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup().get();
        ListView list = ((ListFragment) main.getSupportFragmentManager().findFragmentById(
                android.R.id.content)).getListView();
        // At most 100 rounds of 50 ms, about five seconds, with the looper idled so that loaded
        // rows reach the list.
        for (int i = 0; i < 100 && list.getCount() < RingtoneProvider.INITIAL_CAPACITY; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ActionBar bar = main.getSupportActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            System.out.println("Tab: " + bar.getTabAt(i).getText());
        }
        // Only the laid-out rows exist as children, so this prints the rows that fit on screen,
        // not the whole list.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row: " + ((TextView) list.getChildAt(i).findViewById(
                    R.id.ringtone_name)).getText());
        }
        View screen = main.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size; ARGB_8888 keeps full color and alpha.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, which must contain a target
        // folder. PNG is lossless, so the quality argument of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }
}
