package com.norlavik.mapsforminecraftpe;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.norlavik.mapsforminecraftpe.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubs.host.GameStandIn;
import stubs.host.StandInHosts;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric as Android would (MyApp from the manifest, MainActivity
 * launched) with the stand-ins of stubs/ up, waits until the feed's maps are listed, prints what the
 * screen shows and writes a screenshot to target/start-screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // These are started before the activity is built, so its first load already reaches them.
        StandInHosts.start();
        GameStandIn.installGame(RuntimeEnvironment.getApplication());
        GameStandIn.setUpPicasso(RuntimeEnvironment.getApplication());
        // setup takes the activity through create, start, resume and visible.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycle);
        long end = System.currentTimeMillis() + 30000;
        // Loops while the list is empty or less than 3 s have passed (end minus 27 s), never past
        // 30 s. If no maps arrive, it goes on and prints no rows.
        while ((list.getAdapter().getItemCount() == 0 || System.currentTimeMillis() + 27000 < end)
                && System.currentTimeMillis() < end) {
            // Idling the main looper for a while also runs the layout passes that Picasso waits for.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real sleep gives background threads time between looper slices.
            Thread.sleep(50);
        }
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Screen: " + toolbar.getTitle());
        writeScreenshot(activity.getWindow().getDecorView(), new File("target/start-screen.png"));
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each row is scrolled in first, because findViewHolderForAdapterPosition returns null
            // for rows not laid out.
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            System.out.println("  " + text(row, R.id.artistName) + " | " + text(row, R.id.artistGenres)
                    + " | views " + text(row, R.id.countView) + " | downloads " + text(row, R.id.countDownload));
        }
        System.out.println("Screenshot: target/start-screen.png");
    }

    private static String text(View row, int id) {
        return String.valueOf(((TextView) row.findViewById(id)).getText());
    }

    private static void writeScreenshot(View view, File file) throws Exception {
        // The decor view must already be laid out, since createBitmap throws on a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
