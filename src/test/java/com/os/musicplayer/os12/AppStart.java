/*
 * Builds the launcher activity named in the manifest and plays out each activity it starts for a
 * result, returning that activity's result to it. After letting the main looper settle, it dumps
 * the visible text and draws the window into a PNG. The qualifiers fix the screen size, and with
 * it the size of the saved image.
 */
package com.os.musicplayer.os12;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start: runs the app from its launcher as its host would, on the songs of the file named by
 * the `songs` system property (default: the shipped songs.txt), then prints every text shown and
 * saves the screen to target/start-screen.png.
 * Run: mvn -q test -Dtest=AppStart [-Dsongs=/path/to/file]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        Host.setUp(System.getProperty("songs"));
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull("no launcher activity in the manifest", launch);
        // asSubclass throws if the named class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity main = Robolectric.buildActivity(launcher, launch).setup().get();

        // Whatever the launcher started for a result (the splash) runs, finishes, and answers.
        ShadowActivity.IntentForResult started;
        // The loop repeats because main may start another activity for a result once it receives
        // the previous answer.
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
            Class<? extends Activity> cls = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity splash = Robolectric.buildActivity(cls, started.intent).setup().get();
            // Idling three seconds of looper time runs delayed posts, such as a splash timer,
            // after which the splash must be finishing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertTrue(cls.getSimpleName() + " did not finish", splash.isFinishing());
            // The result code and data set by the splash reach main as its activity result.
            shadowOf(main).receiveResult(started.intent, shadowOf(splash).getResultCode(), shadowOf(splash).getResultIntent());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        View decor = main.getWindow().getDecorView();
        System.out.println("== Texts on the screen of " + launcher.getSimpleName() + " ==");
        printTexts(decor);
        // createBitmap throws on a zero width or height, so this relies on the decor having been
        // laid out by the idling above.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== Screen saved to " + png.getAbsolutePath() + " ==");
    }

    private static void printTexts(View view) {
        // Hidden views and views with no on-screen area are skipped together with all their
        // children; the rest are visited depth first in child order, and empty texts are not
        // printed.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
