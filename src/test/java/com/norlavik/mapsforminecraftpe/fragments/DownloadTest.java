/*
 * Robolectric tests of the map preview's download button. With network, the game and storage
 * permission in place, a click fetches the map's zip and unpacks it into the game's worlds folder
 * under the map's name. It then deletes the zip, raises the stored countDownload by one and turns
 * the button into one that opens the game. Without network, the game or the permission, the click
 * stops with a toast or a permission request and writes nothing. Two tests run the preview's
 * UnZipFileAsync directly, to check crafted archives and a missing one.
 */
package com.norlavik.mapsforminecraftpe.fragments;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.TextView;

import com.norlavik.mapsforminecraftpe.AppTestBase;
import com.norlavik.mapsforminecraftpe.R;
import com.norlavik.mapsforminecraftpe.models.ParseJsonModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.host.GameStandIn;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Downloading a map into the game's worlds folder, and the rules it rests on. */
public class DownloadTest extends AppTestBase {

    private TextView button() {
        return previewView().findViewById(R.id.button);
    }

    /**
     * True once the button offers to open the game, which is how the tests see that download and
     * unzip both finished. contentEquals compares the CharSequence text without converting it to a
     * String.
     */
    private boolean opensGame() {
        return app.getString(R.string.open_mc).contentEquals(button().getText());
    }

    @Test
    public void buttonDownloadsAndUnpacksTheMapThenOpensTheGame() throws Exception {
        // Granted up front so the click goes straight to the download instead of asking for the
        // permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The world folder is named after the first row's map, and it is created with a file of
        // its own before the download.
        File world = new File(GameStandIn.worldsDir(), "Village Builder");
        File levelName = new File(world, "levelname.txt");
        world.mkdirs();
        Files.write(levelName.toPath(), "mine".getBytes(StandardCharsets.UTF_8)); // kept, not overwritten
        launch();
        row(0).performClick();
        idle(0);
        // Read before the click, so the check after it compares against this value and not a fixed
        // number from the feed.
        int downloads = mapsInfo(6).countDownload;
        button().performClick();
        // The progress dialog must already show right after the click, before the background work
        // completes.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Download and unzip run off the main thread, so the test waits on the button text rather
        // than a fixed delay.
        waitFor(this::opensGame);
        assertFalse(progress.isShowing());
        assertTrue(new File(world, "level.dat").isFile() && new File(world, "db/CURRENT").isFile());
        assertEquals("mine", new String(Files.readAllBytes(levelName.toPath()), StandardCharsets.UTF_8));
        // Only the unpacked folder stays; the downloaded archive is removed after unzipping.
        assertFalse(new File(GameStandIn.worldsDir(), "Village Builder.zip").exists());
        assertEquals(downloads + 1, mapsInfo(6).countDownload);

        button().performClick();
        // Robolectric records the launch intent instead of starting it, so its package shows that
        // the second click opens the game.
        assertEquals(GameStandIn.GAME_PACKAGE, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        previewView().findViewById(R.id.previewClose).performClick();
        idle(0);
        // After closing the preview, the list row shows the raised count as text.
        assertEquals(String.valueOf(downloads + 1), text(row(0), R.id.countDownload));
    }

    @Test
    public void buttonNeedsTheNetworkTheGameAndThePermission() {
        launch();
        row(0).performClick();
        idle(0);
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // A null active network reads as no connection. The saved info is put back afterwards, so
        // each later step fails only for the reason it tests.
        shadowOf(network).setActiveNetworkInfo(null);
        button().performClick();
        assertEquals(app.getString(R.string.internet_issue), ShadowToast.getTextOfLatestToast());

        shadowOf(network).setActiveNetworkInfo(connected);
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // The activity and the package record are both removed, so no trace of the game is left
        // for the app to find.
        packages.removeActivity(new ComponentName(GameStandIn.GAME_PACKAGE, GameStandIn.GAME_ACTIVITY));
        packages.removePackage(GameStandIn.GAME_PACKAGE);
        button().performClick();
        assertEquals(app.getString(R.string.error_instal_mc), ShadowToast.getTextOfLatestToast());

        // installGame registers the game with a launcher activity and creates the worlds folder,
        // so only the missing permission is left to block the click.
        GameStandIn.installGame(app);
        // The request made at launch is kept to prove that the click makes a fresh one, rather
        // than the launch request being seen again.
        ShadowActivity.PermissionsRequest atStart = shadowOf(activity).getLastRequestedPermission();
        button().performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertNotSame(atStart, asked);
        assertEquals(1, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // After a pause there is no progress dialog and no world folder: the click asked for the
        // permission and went no further.
        idle(1000);
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(new File(GameStandIn.worldsDir(), "Village Builder").exists());
    }

    /**
     * Each entry's content is its own name in UTF-8, so any file written shows which entry it came
     * from.
     */
    private static void zip(File file, String... entries) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                out.write(entry.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    public void unzipRefusesNamesAndEntriesThatEscapeTheWorldsFolder() throws Exception {
        // The feed's zips are all well-formed and the download only saves them, so crafted zips are
        // unpacked by the app's own UnZipFileAsync, package-private and so reachable from this package.
        File worlds = GameStandIn.worldsDir();
        // Out.zip sits beside the worlds folder and is reachable only by the name ../Out. It tests
        // a map name that climbs out of the folder.
        zip(new File(worlds.getParentFile(), "Out.zip"), "Out/", "Out/levelname.txt");
        // One entry climbs two levels up, and two stay inside Evil/. This checks that the bad
        // entry is skipped while the good ones are still written.
        zip(new File(worlds, "Evil.zip"), "../../evil.txt", "Evil/", "Evil/levelname.txt");
        zip(new File(worlds, "Flat.zip"), "Flat/db/CURRENT"); // no folder entries
        launch();
        row(0).performClick();
        idle(0);
        PreviewDetail preview = preview();
        preview.new UnZipFileAsync().execute("../Out");
        preview.new UnZipFileAsync().execute("Evil");
        // AsyncTask.execute runs tasks one after another on a serial executor, so once this last
        // task finishes, the two started before it have finished too.
        AsyncTask<?, ?, ?> flat = preview.new UnZipFileAsync().execute("Flat");
        waitFor(() -> flat.getStatus() == AsyncTask.Status.FINISHED);
        // The archive has no folder entries, yet the file's parent folders are still created.
        assertTrue(new File(worlds, "Flat/db/CURRENT").isFile());
        assertFalse(new File(worlds, "Out").exists());
        assertTrue(new File(worlds, "Evil/levelname.txt").isFile());
        // The escaping entry would have landed two levels above the worlds folder; nothing may
        // appear there.
        assertFalse(new File(worlds.getParentFile().getParentFile(), "evil.txt").exists());
    }

    @Test
    public void aFailedDownloadOrUnzipIsReportedAndInstallsNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        launch();
        row(0).performClick();
        idle(0);
        int downloads = mapsInfo(6).countDownload;
        ParseJsonModel map = field(preview(), "mData");
        // The preview's own map record is changed in place. The server answers 404 for a file it
        // does not have below its data folder, so the download fails.
        map.urlDownload = "https://maps.example/maps/files/missing.zip"; // a broken link in the feed
        button().performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // A failed download leaves the button as it was, so the test waits for the dialog to close
        // instead.
        waitFor(() -> !progress.isShowing());
        assertEquals(app.getString(R.string.internet_issue), ShadowToast.getTextOfLatestToast());

        // The failed download saved no archive, so this unzip fails for want of one.
        AsyncTask<?, ?, ?> unzip = preview().new UnZipFileAsync().execute("Village Builder"); // no archive
        waitFor(() -> unzip.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(app.getString(R.string.unzip_error), ShadowToast.getTextOfLatestToast());
        assertFalse(opensGame());
        // Neither failure may switch the button to opening the game or count a download.
        assertEquals(downloads, mapsInfo(6).countDownload);
    }
}
