/*
 * Tests that the list follows changes to the per-map view and download counts written with
 * setMapsInfo, through the fragment's mapsInfos SparseArray keyed by map id. It also tests that a
 * HeightBanner event on the default EventBus sets the top margin of the list's refresh layout.
 * assertCounts reads a row's two count labels.
 */
package com.norlavik.mapsforminecraftpe;

import android.util.SparseArray;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.norlavik.mapsforminecraftpe.eventsbuscallbacks.HeightBanner;
import com.norlavik.mapsforminecraftpe.models.MapsInfo;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class LiveCountsTest extends AppTestBase {

    private void assertCounts(int position, String views, String downloads) {
        View row = row(position);
        assertEquals(views, text(row, R.id.countView));
        assertEquals(downloads, text(row, R.id.countDownload));
    }

    @Test
    public void databaseChangesUpdateTheListedCountsOfLoadedEntriesOnly() {
        setMapsInfo(3, new MapsInfo(1, 1)); // Parkour Tower, row 3: loaded at start
        setMapsInfo(4, null);               // Zombie Survival, row 2: no record at start
        launch();
        assertCounts(3, "1", "1");

        setMapsInfo(3, new MapsInfo(6, 3));
        // A change to a map loaded at start shows up in its row right away.
        assertCounts(3, "6", "3");

        // mapsInfos is read by reflection, so the test sees the same array the rows are drawn
        // from.
        SparseArray<MapsInfo> infos = field(fragment(), "mapsInfos");
        MapsInfo loaded = infos.get(3);
        Map<String, Object> sameCounts = new HashMap<>();
        sameCounts.put("countView", 6);
        sameCounts.put("countDownload", 3);
        sameCounts.put("note", "other data");
        // The counts are unchanged and only another field differs, so the stored MapsInfo object
        // is kept, not replaced.
        setMapsInfo(3, sameCounts);
        assertSame(loaded, infos.get(3));

        setMapsInfo(4, new MapsInfo(2, 2)); // added
        setMapsInfo(4, new MapsInfo(5, 5)); // changed
        // Map 4 had no record at load, so adding and then changing it leave no entry in the array
        // and its row at 0/0.
        assertNull(infos.get(4));
        assertCounts(2, "0", "0");

        fragment().onRefresh(); // a reload adds no second listener
        // The entry for id 3 becoming a new object shows the reload has read the counts again.
        waitFor(() -> fragment().getDataList().size() > 0 && infos.get(3) != loaded);
        controller.pause().stop().destroy();
        setMapsInfo(3, new MapsInfo(7, 7));
        assertEquals(6, infos.get(3).countView); // a closed screen no longer listens
    }

    @Test
    public void heightBannerSetsTheListsTopMargin() {
        launch();
        // A banner height of 123 must become the refresh layout's top margin once the posted event
        // is handled.
        EventBus.getDefault().post(new HeightBanner(123));
        idle(0);
        View swipe = activity.findViewById(R.id.swipeRefreshLayout);
        assertEquals(123, ((CoordinatorLayout.LayoutParams) swipe.getLayoutParams()).topMargin);
    }
}
