/*
 * Robolectric tests of what the app shows right after launch() and how it reacts to the user
 * there. They cover the toolbar title, the spinner, the floating button, the ad view and the
 * drawer, then the list of map names. They also cover the two hint bubbles, whose dismissal is
 * kept in default SharedPreferences under helper1 and helper2, and the storage permission request
 * with the toast each answer gets. Fragment state is read through field() by field name, so
 * renaming mDrawer, mSearchHelper or mCategoryHelper in the fragment breaks these tests.
 */
package com.norlavik.mapsforminecraftpe;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.mikepenz.materialdrawer.Drawer;
import com.norlavik.mapsforminecraftpe.widget.LeBubbleTextViewHelper;
import com.norlavik.mapsforminecraftpe.widget.LeBubbleView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    @Test
    public void startShowsTheMapsScreenWithTheFeedInReverseOrder() {
        launch();
        assertTrue(app instanceof MyApp);
        assertEquals("Maps", String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.spinner_nav).getVisibility());
        assertTrue(activity.findViewById(R.id.fab).isShown());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        // The drawer is read by its field name. isAttachedToWindow proves its layout was really
        // added to the window, not just built.
        Drawer drawer = field(fragment(), "mDrawer");
        assertTrue(drawer.getDrawerLayout().isAttachedToWindow());
        // The header name is looked up with the drawer library's own view id, so that R class must
        // be used here, not the app's.
        assertEquals("www.maps.example", text(drawer.getHeader(),
                com.mikepenz.materialdrawer.R.id.material_drawer_account_header_name));
        // assertEquals on a List compares position by position, so the same six names shown in any
        // other order fail this check.
        assertEquals(Arrays.asList("Village Builder", "Redstone Puzzle", "Zombie Survival", "Parkour Tower",
                "Castle Siege", "Sky Island"), names());
    }

    @Test
    public void hintBubblesShowOverFabAndSpinnerAndATapDismissesAndRemembersEach() {
        launch();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The three arrays run in parallel: index 0 is the search hint and index 1 the category
        // hint, each with its preference key, fragment field and expected text.
        String[] prefKeys = {"helper1", "helper2"};
        String[] fields = {"mSearchHelper", "mCategoryHelper"};
        String[] texts = {app.getString(R.string.helper_search), app.getString(R.string.helper_category)};
        for (int i = 0; i < 2; i++) {
            LeBubbleTextViewHelper helper = field(fragment(), fields[i]);
            LeBubbleView bubble = helper.getBubbleView();
            assertTrue(bubble.isAttachedToWindow());
            assertEquals(texts[i], String.valueOf(bubble.getText()));
            // The false default also covers a key that was never written, so this holds on a fresh
            // install.
            assertFalse(prefs.getBoolean(prefKeys[i], false));
            bubble.performClick();
            // The results of the tap are checked only after idle(0), so the detach and the stored
            // flag are read after the click has been handled.
            idle(0);
            assertFalse(bubble.isAttachedToWindow());
            assertTrue(prefs.getBoolean(prefKeys[i], false));
        }
    }

    @Test
    public void rememberedHintsAreNotShownAgain() {
        // commit() writes synchronously, unlike apply(), so both keys are stored before launch()
        // builds the screen that reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("helper1", true).putBoolean("helper2", true).commit();
        launch();
        // With both hints remembered the helpers are never created, so the fields stay null rather
        // than holding hidden bubbles.
        assertNull(field(fragment(), "mSearchHelper"));
        assertNull(field(fragment(), "mCategoryHelper"));
    }

    @Test
    public void storagePermissionIsAskedAndTheAnswerToasted() {
        launch();
        // Robolectric records the request made during launch instead of showing a system dialog.
        // Request code 1 is the one the activity answers to.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);

        String[] asked = request.requestedPermissions;
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Successfully", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Fail", ShadowToast.getTextOfLatestToast());
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        // An empty result, as Android gives for a cancelled request, must count as a failure. The
        // GRANTED call just before it proves this Fail toast is new, not one left over from the
        // DENIED step.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]); // cancelled request
        assertEquals("Fail", ShadowToast.getTextOfLatestToast());
        // A result for any other request code must show no toast, so the count is taken before and
        // compared after.
        int shown = ShadowToast.shownToastCount();
        activity.onRequestPermissionsResult(2, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(shown, ShadowToast.shownToastCount());
    }
}
