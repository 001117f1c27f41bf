/*
 * Tests the map list built from the feed: row content, reloading, the offline path through the
 * request queue's cache, the category spinner and the search opened by the floating button. ALL
 * holds the six names in the order the list shows them. reloaded() detects a fresh load by
 * checking that the first item's name, overwritten with "stale" beforehand, is back to the first
 * of ALL. Reloads come from onRefresh, the refresh extra and the load_skins preference.
 */
package com.norlavik.mapsforminecraftpe;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.Spinner;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Cache;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.DiskBasedCache;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.norlavik.mapsforminecraftpe.fragments.ArtistsFragment;
import com.norlavik.mapsforminecraftpe.models.MapsInfo;
import com.norlavik.mapsforminecraftpe.models.ParseJsonModel;
import com.norlavik.mapsforminecraftpe.utils.ConstantManager;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ListTest extends AppTestBase {
    private static final List<String> ALL = Arrays.asList("Village Builder", "Redstone Puzzle",
            "Zombie Survival", "Parkour Tower", "Castle Siege", "Sky Island");

    @Test
    public void rowsShowNameCategoryRatingImageCountsAndNewMark() {
        // Redstone Puzzle (id 5) gets 41 views and 17 downloads. Zombie Survival (id 4) has no
        // counts record, so its row shows 0/0.
        setMapsInfo(5, new MapsInfo(41, 17));
        setMapsInfo(4, null);
        launch();
        View redstone = row(1);
        assertEquals("Redstone Puzzle", text(redstone, R.id.artistName));
        assertEquals("Puzzle", text(redstone, R.id.artistGenres));
        assertEquals(4.0f, ((RatingBar) redstone.findViewById(R.id.rating)).getRating(), 0.01f);
        assertEquals("41", text(redstone, R.id.countView));
        assertEquals("17", text(redstone, R.id.countDownload));
        assertEquals(View.GONE, redstone.findViewById(R.id.newSkin).getVisibility());
        View zombie = row(2); // no record in mapsinfo, no "new" in the feed
        assertEquals("0", text(zombie, R.id.countView));
        assertEquals("0", text(zombie, R.id.countDownload));
        assertEquals(View.GONE, zombie.findViewById(R.id.newSkin).getVisibility());
        // Village Builder is flagged new in the feed, so its row shows the mark.
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.newSkin).getVisibility());
        ImageView image = row(1).findViewById(R.id.artistPreview);
        // The image arrives asynchronously, so the test waits until the view holds a
        // BitmapDrawable with an actual bitmap.
        waitFor(() -> {
            Drawable d = image.getDrawable();
            return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null;
        });
    }

    /**
     * True once the list has data and the first name is no longer "stale".
     */
    private boolean reloaded() {
        List<ParseJsonModel> data = fragment().getDataList();
        return !data.isEmpty() && ALL.get(0).equals(data.get(0).name);
    }

    @Test
    public void pullToRefreshTheRefreshExtraAndTheLoadSkinsPreferenceReload() {
        launch();
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeRefreshLayout);
        // The spinner is switched on by hand, so the final assert proves the end of the reload
        // switches it off.
        swipe.setRefreshing(true);
        fragment().getDataList().get(0).name = "stale";
        fragment().onRefresh();
        // At 900 ms the list still says "stale". The further 200 ms takes the clock past one
        // second, and only then does the reload run.
        idle(900);
        assertEquals("stale", fragment().getDataList().get(0).name); // 1 s delay
        idle(200);
        waitFor(this::reloaded);
        assertEquals(ALL, names());
        assertFalse(swipe.isRefreshing());

        // The extra is read when the activity comes back through restart and resume. It is removed
        // at that point, which is why it is null right after.
        activity.getIntent().putExtra("refresh", "1");
        fragment().getDataList().get(0).name = "stale";
        controller.pause().stop().restart().resume();
        assertNull(activity.getIntent().getStringExtra("refresh"));
        idle(1100);
        waitFor(this::reloaded);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The recreated activity reads load_skins, resets it to false and reloads the list.
        prefs.edit().putBoolean("load_skins", true).commit();
        fragment().getDataList().get(0).name = "stale";
        controller.recreate();
        activity = controller.get();
        assertFalse(prefs.getBoolean("load_skins", true));
        waitFor(this::reloaded);

        fragment().onRefresh();
        // The refresh is left pending while the screen is destroyed. The clock then runs past its
        // delay with no checks, so the test passes only if nothing fails there.
        controller.pause().stop().destroy(); // left within the second
        idle(1100);
    }

    @Test
    public void onNetworkErrorTheCachedFeedIsParsedElseTheListStays() throws Exception {
        launch();
        // The stand-in server can't fail for one test, so the fragment's queue is swapped for one
        // whose network fails (as offline) and whose cache we fill: the app's own error path runs.
        RequestQueue offline = new RequestQueue(new DiskBasedCache(new File(app.getCacheDir(), "v")),
                request -> {
                    throw new NoConnectionError();
                });
        // The queue's dispatcher threads only take requests once it is started.
        offline.start();
        // A one-element array lets the listener lambda count finished requests. Waiting on that
        // count keeps the asserts from racing the worker threads.
        int[] finished = {0};
        offline.addRequestFinishedListener(request -> finished[0]++);
        Field queue = ArtistsFragment.class.getDeclaredField("mRequestQueue");
        queue.setAccessible(true);
        // The private mRequestQueue is replaced by reflection, so the fragment's next request goes
        // to the offline queue.
        queue.set(fragment(), offline);

        fragment().onRefresh();
        idle(1100);
        waitFor(() -> finished[0] == 1);
        // The first failure finds nothing cached, so the list keeps its six maps.
        assertEquals(ALL, names());

        String img = "https://maps.example/maps/images/";
        // Old Mine has null category and rating and true "new", and its image keys are out of
        // order with two non-path values. Sand Temple has a null desc and no "new" key.
        Cache.Entry entry = new Cache.Entry();
        entry.data = ("[{\"id\": 7, \"name\": \"Old Mine\", \"category\": null, \"rating\": null, \"new\": true,"
                + " \"urls\": [{\"url2\": \"" + img + "2a.png\", \"url0\": \"" + img + "1a.png\", \"url10\": \"x\","
                + " \"url9\": \"" + img + "3a.png\", \"url11\": \"y\"}]},"
                + " {\"id\": 8, \"name\": \"Sand Temple\", \"category\": \"Adventure\", \"desc\": null,"
                + " \"urls\": [{\"url0\": \"" + img + "4a.png\"}]}]").getBytes(StandardCharsets.UTF_8);
        entry.responseHeaders = Collections.emptyMap();
        // A GET request's cache key is its URL, so the entry is stored under the full feed's
        // address.
        offline.getCache().put("https://maps.example/maps/data-full.json", entry);
        fragment().onRefresh();
        idle(1100);
        waitFor(() -> finished[0] == 2);
        // Sand Temple (id 8) is listed before Old Mine (id 7) even though the cached JSON has them
        // the other way round.
        assertEquals(Arrays.asList("Sand Temple", "Old Mine"), names());
        ParseJsonModel temple = fragment().getDataList().get(0);
        ParseJsonModel mine = fragment().getDataList().get(1);
        assertEquals(8, temple.id);
        assertFalse(temple.newskin);
        assertNull(temple.desc);
        // A null or missing rating is parsed as 0.0, and a missing "new" as false.
        assertEquals(0.0, temple.rating, 0);
        assertTrue(mine.newskin);
        assertNull(mine.category);
        assertEquals(0.0, mine.rating, 0);
        // Only url0, url2 and url9 are kept, in that key order. The url10 and url11 values are
        // dropped.
        assertEquals(Arrays.asList(img + "1a.png", img + "2a.png", img + "3a.png"), mine.urlsImages);
        // Stops the dispatcher threads started above.
        offline.stop();
    }

    @Test
    public void spinnerShowsTheCategoriesAndFiltersByTheChosenOne() {
        launch();
        Spinner spinner = activity.findViewById(R.id.spinner_nav);
        ConstantManager.ARRAY_CATEGORY[] categories = ConstantManager.ARRAY_CATEGORY.values();
        // The spinner has one entry per ARRAY_CATEGORY value, labelled with its String.valueOf.
        assertEquals(categories.length, spinner.getAdapter().getCount());
        for (int i = 0; i < categories.length; i++) {
            assertEquals(String.valueOf(categories[i]), spinner.getAdapter().getItem(i));
        }
        // Category index 2 keeps only Zombie Survival and Sky Island, and index 0 brings back all
        // six.
        spinner.setSelection(2);
        idle(0);
        assertEquals(Arrays.asList("Zombie Survival", "Sky Island"), names());
        spinner.setSelection(0);
        idle(0);
        assertEquals(ALL, names());
    }

    @Test
    public void fabOpensTheSearchWhichFiltersAllNamesAndCollapsingRestoresTheCategory() {
        launch();
        ((Spinner) activity.findViewById(R.id.spinner_nav)).setSelection(2);
        idle(0);
        FloatingActionButton fab = activity.findViewById(R.id.fab);
        fab.performClick();
        idle(0);
        SearchView search = field(fragment(), "searchView");
        assertFalse(search.isIconified());
        assertTrue(fab.isOrWillBeHidden());
        // The query is matched without regard to case and across all maps, not just the chosen
        // category: "ER" finds Village Builder and Parkour Tower, neither of which is in category
        // 2.
        search.setQuery("ER", false);
        idle(0);
        assertEquals(Arrays.asList("Village Builder", "Parkour Tower"), names());
        ((MenuItem) field(fragment(), "searchItem")).collapseActionView();
        idle(0);
        assertTrue(search.isIconified());
        assertEquals(Arrays.asList("Zombie Survival", "Sky Island"), names());
        assertTrue(fab.isOrWillBeShown());
    }
}
