/*
 * Tests favourites, stored as SqlSkinFavorite rows read back with an ActiveAndroid Select, and the
 * new-maps mode of the list. Favourites are toggled by the row heart or the preview heart. Each
 * change is then checked both in the table and in the list shown after choosing drawer row 3.
 * Drawer row 4 and the intent_new_skin extra both show the maps flagged new, in feed order.
 */
package com.norlavik.mapsforminecraftpe;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.activeandroid.query.Select;
import com.norlavik.mapsforminecraftpe.activities.MainActivity;
import com.norlavik.mapsforminecraftpe.ormmodels.SqlSkinFavorite;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Favourites and new maps. */
public class FavouritesTest extends AppTestBase {
    /**
     * The maps flagged new, in the order the list shows them.
     */
    private static final List<String> NEW_MAPS = Arrays.asList("Village Builder", "Parkour Tower", "Sky Island");

    /**
     * Skin ids of every saved favourite, in the order the select returns the rows.
     */
    private static List<Integer> favourites() {
        List<Integer> ids = new ArrayList<>();
        for (SqlSkinFavorite favourite : new Select().from(SqlSkinFavorite.class).<SqlSkinFavorite>execute()) {
            ids.add(favourite.skin);
        }
        return ids;
    }

    private void heart(int position) {
        // Clicks the row heart, then idles so the save or delete has run before the table is read.
        row(position).findViewById(R.id.favoriteButton).performClick();
        idle(0);
    }

    private String title() {
        return String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    @Test
    public void rowHeartsSaveAndRemoveAndFavouritesListInDatabaseOrder() {
        launch();
        heart(4); // Castle Siege (2), saved before Village Builder (6) though listed after it
        heart(0);
        // Id 99 is in the table but not in the feed, so the favourites list below shows only the
        // two loaded maps. It still lists them in table order (2 then 6), not feed order.
        SqlSkinFavorite notLoaded = new SqlSkinFavorite();
        notLoaded.skin = 99;
        notLoaded.save();
        assertEquals(Arrays.asList(2, 6, 99), favourites());
        selectDrawer(3);
        assertEquals("Favourites", title());
        assertEquals(Arrays.asList("Castle Siege", "Village Builder"), names());
        heart(0); // a second click removes
        assertEquals(Arrays.asList(6, 99), favourites());
        selectDrawer(3);
        assertEquals(Collections.singletonList("Village Builder"), names());
    }

    @Test
    public void previewHeartSavesAndRemovesAndTheRowFollowsOnClose() {
        launch();
        row(1).performClick(); // Redstone Puzzle (5)
        idle(0);
        // The preview heart toggles on each click: save, remove, then save again, so the preview
        // closes with the map saved.
        View heart = previewView().findViewById(R.id.faroviteButtonCard);
        heart.performClick();
        assertEquals(Collections.singletonList(5), favourites());
        heart.performClick();
        assertEquals(Collections.emptyList(), favourites());
        heart.performClick();
        previewView().findViewById(R.id.previewClose).performClick();
        idle(0);
        assertNull(preview());
        // After the close, the row's heart for Redstone Puzzle carries the favorite_b tag.
        assertEquals("favorite_b", row(1).findViewById(R.id.favoriteButton).getTag());
    }

    @Test
    public void favouritesWithoutAnyToastAndListNothing() {
        launch();
        selectDrawer(3);
        // With no favourites, choosing the favourites row shows a toast and leaves the adapter
        // empty.
        assertEquals("doesn't have favorites maps", ShadowToast.getTextOfLatestToast());
        assertEquals(0, list().getAdapter().getItemCount());
    }

    @Test
    public void drawerNewListsTheMapsFlaggedNew() {
        launch();
        selectDrawer(4);
        assertEquals("New maps", title());
        assertEquals(NEW_MAPS, names());
    }

    @Test
    public void newMapExtraJumpsToTheNewMapsOnceLoaded() {
        // Launching with intent_new_skin set to true lands in new-maps mode once the feed has
        // loaded, with no drawer click.
        launch(new Intent(app, MainActivity.class).putExtra("intent_new_skin", true));
        assertEquals("New maps", title());
        assertEquals(NEW_MAPS, names());
    }
}
