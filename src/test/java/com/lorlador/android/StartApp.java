/*
 * Walks the app as a chain of activities under Robolectric with native graphics. Each round builds
 * and sets up one activity, runs the main looper until that activity asks to start another,
 * records and draws it, then feeds the started intent into the next round. The walk begins from
 * whatever activity the package's launch intent names.
 */
package com.lorlador.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (README): does the host's part and no more. It points the stored server URL at
 * -Dserver, launches the manifest's launcher activity, then starts in turn each activity that the
 * app asks for, printing each one's class name and saving a PNG of its screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        // With no -Dserver property the preferences keep whatever server URL they already hold.
        String server = System.getProperty("server");
        if (server != null) {
            new ApplicationPreferences(RuntimeEnvironment.getApplication()).setServerUrl(server);
        }
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class name is resolved by reflection so Robolectric can build it; asSubclass throws
        // if the named class is not an Activity.
        Class<? extends Activity> next = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Intent intent = launch;
        File dir = new File("target/screens");
        dir.mkdirs();
        // The walk stops when an activity starts nothing, or after ten screens if activities keep
        // starting others.
        for (int i = 1; next != null && i <= 10; i++) {
            Activity activity = Robolectric.buildActivity(next, intent).setup().get();
            // Up to 50 rounds of 100 ms of looper time, with a short real sleep so background
            // threads can post back. peek leaves the intent queued for the read below.
            for (int wait = 0; wait < 50 && shadowOf(activity).peekNextStartedActivity() == null; wait++) {
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
                Thread.sleep(20);
            }
            System.out.println(next.getName());
            // The counter prefixes each name, so i = 2 gives "2-" followed by the activity's
            // simple name and ".png".
            save(activity.getWindow().getDecorView(), new File(dir, i + "-" + next.getSimpleName() + ".png"));
            // This consumes the started intent, and its extras go into the next build.
            intent = shadowOf(activity).getNextStartedActivity();
            next = intent == null ? null : Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        }
    }

    private static void save(View view, File file) throws IOException {
        // A view that was never laid out reports zero size, and createBitmap rejects zero, so each
        // side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
