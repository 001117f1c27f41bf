/*
 * Tests what the activity keeps across controller.recreate(): the loaded list with its counts, the
 * drawer mode (favourites or new maps) and an open preview. For the preview, that means its
 * translated description, see-also maps and button label. recreate() points the test's activity
 * field at the new instance, so every later lookup reads from it.
 */
package com.norlavik.mapsforminecraftpe;

import android.Manifest;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What survives the activity's recreation. */
public class RecreationTest extends AppTestBase {

    private void recreate() {
        controller.recreate();
        activity = controller.get();
    }

    private List<String> counts() {
        List<String> counts = new ArrayList<>();
        // One "views/downloads" string per row, in adapter order.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            counts.add(text(row(i), R.id.countView) + "/" + text(row(i), R.id.countDownload));
        }
        return counts;
    }

    private String title() {
        return String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void listCountsAndDrawerModeSurviveRecreation() {
        launch();
        row(0).performClick(); // one more view for Village Builder, shown once the preview closes
        idle(0);
        previewView().findViewById(R.id.previewClose).performClick();
        row(1).findViewById(R.id.favoriteButton).performClick();
        List<String> names = names();
        List<String> counts = counts();
        // The preview tap counted a view for Village Builder, so row 0 is no longer 0/0.
        assertNotEquals("0/0", counts.get(0));

        recreate();
        assertEquals(6, fragment().getDataList().size()); // restored at once, not loaded again
        assertEquals(names, names());
        assertEquals(counts, counts());

        // Favourites mode survives recreation and shows only Redstone Puzzle, hearted on row 1
        // above.
        selectDrawer(3);
        recreate();
        assertEquals("Favourites", title());
        assertEquals(Collections.singletonList("Redstone Puzzle"), names());

        selectDrawer(4);
        recreate();
        assertEquals("New maps", title());
        assertEquals(Arrays.asList("Village Builder", "Parkour Tower", "Sky Island"), names());
    }

    @Test
    public void openPreviewKeepsDescriptionSeeAlsoAndUnzipState() {
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("ru")); // a translated description is not rebuilt from the feed
        try {
            // The storage permission is granted, so the button's work can run until its label
            // turns to the open_mc string.
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            launch();
            row(3).performClick();
            idle(0);
            String openGame = app.getString(R.string.open_mc);
            previewView().findViewById(R.id.button).performClick();
            waitFor(() -> openGame.equals(text(previewView(), R.id.button)));
            String description = text(previewView(), R.id.previewDesc);
            List<String> seeAlso = seeAlso();
            assertTrue(description.startsWith("[ru] "));

            recreate();
            // The description, the see-also list and the button label all come back unchanged in
            // the recreated preview.
            assertEquals(description, text(previewView(), R.id.previewDesc));
            assertEquals(seeAlso, seeAlso());
            assertEquals(openGame, text(previewView(), R.id.button));
        } finally {
            Locale.setDefault(before);
        }
    }
}
