// A stand-in for the device side the app expects (the installed Minecraft game, its worlds folder
// and Picasso's manifest provider), written for this project's Robolectric tests and start.
package stubs.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;
import java.io.File;
import java.lang.reflect.Field;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

public final class GameStandIn {

    public static final String GAME_PACKAGE = "com.mojang.minecraftpe";
    public static final String GAME_ACTIVITY = "com.mojang.minecraftpe.MainActivity";

    private GameStandIn() {
    }

    /** Registers the game with a launcher activity and creates its worlds folder. */
    public static void installGame(Application app) {
        ShadowPackageManager pm = Shadows.shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = GAME_PACKAGE;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = GAME_PACKAGE;
        info.applicationInfo.name = "Minecraft";
        info.applicationInfo.enabled = true;
        pm.installPackage(info);

        ComponentName main = new ComponentName(GAME_PACKAGE, GAME_ACTIVITY);
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        worldsDir().mkdirs();
    }

    /** The game's worlds folder, where the app unpacks maps. */
    public static File worldsDir() {
        return new File(Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds");
    }

    /** Does what Picasso's manifest provider does on a device, so Picasso.get() works for app. */
    public static void setUpPicasso(Application app) {
        dropSingletonOfEarlierTest();
        try {
            Robolectric.setupContentProvider(PicassoProvider.class);
        } catch (RuntimeException e) {
            Picasso.setSingletonInstance(new Picasso.Builder(app).build());
        }
    }

    /** Picasso keeps its singleton in a static field, which outlives a Robolectric test; one
     *  built for an earlier test's Application is dropped so Picasso.get() builds a fresh one. */
    private static void dropSingletonOfEarlierTest() {
        try {
            Field field = Picasso.class.getDeclaredField("singleton");
            field.setAccessible(true);
            Picasso old = (Picasso) field.get(null);
            if (old != null) {
                field.set(null, null);
                old.shutdown();
                // shutdown() posts the unregistering of its receiver, registered with the earlier
                // test's Application, onto the main looper; here it would fail the test: drop it.
                Field handler = Picasso.class.getDeclaredField("HANDLER");
                handler.setAccessible(true);
                ((android.os.Handler) handler.get(null)).removeCallbacksAndMessages(null);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Picasso changed its fields: keep the old singleton.
        }
    }
}
