/*
 * Robolectric tests of the navigation drawer kept in the fragment's mDrawer field: its row badges,
 * the translate switch stored under translate_option, the about item and the exit prompt. Each
 * test launches the activity and reaches the drawer through openDrawer, badge or exitDialog. It
 * then checks the views, the default shared preferences or the activity Robolectric recorded as
 * started.
 */
package com.norlavik.mapsforminecraftpe;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;

import com.mikepenz.materialdrawer.Drawer;
import com.norlavik.mapsforminecraftpe.fragments.DialogAbout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The navigation drawer. */
public class DrawerTest extends AppTestBase {

    /**
     * Opens with animation off (false), so the drawer is open at once, then idles so its rows are
     * bound before callers look them up.
     */
    private Drawer openDrawer() {
        Drawer drawer = field(fragment(), "mDrawer");
        drawer.getDrawerLayout().openDrawer(GravityCompat.START, false);
        idle(0);
        return drawer;
    }

    /** The badge of the drawer row at the position (the header is 0, dividers count). */
    private static String badge(Drawer drawer, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // drawer has to be opened with openDrawer before a badge is read.
        return text(drawer.getRecyclerView().findViewHolderForAdapterPosition(position).itemView,
                com.mikepenz.materialdrawer.R.id.material_drawer_badge);
    }

    @Test
    public void openingTheDrawerRecomputesTheBadges() {
        launch();
        Drawer drawer = openDrawer();
        // Before any favourite is saved, rows 1, 3 and 4 show 6, 0 and 3.
        assertEquals(Arrays.asList("6", "0", "3"), Arrays.asList(badge(drawer, 1), badge(drawer, 3), badge(drawer, 4)));
        // Closing first makes the next openDrawer a real reopening, the event under test.
        drawer.getDrawerLayout().closeDrawer(GravityCompat.START, false);
        // Hearting row 2 saves one favourite, so after reopening, badge 3 must go from 0 to 1.
        row(2).findViewById(R.id.favoriteButton).performClick();
        openDrawer();
        assertEquals("1", badge(drawer, 3));
    }

    @Test
    public void translateSwitchShowsAndStoresTranslateOption() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // commit writes synchronously, so the switch is bound from false when launch runs.
        prefs.edit().putBoolean("translate_option", false).commit();
        launch();
        // Row 5 is the translate row, and its switch widget is found by the drawer library's own
        // id.
        CompoundButton translate = openDrawer().getRecyclerView().findViewHolderForAdapterPosition(5).itemView
                .findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_switch);
        assertFalse(translate.isChecked());
        translate.performClick();
        // Each click stores the new state at once. Reading with the opposite default (false, then
        // true) makes sure the assert sees the stored value, not the fallback.
        assertTrue(prefs.getBoolean("translate_option", false));
        translate.performClick();
        assertFalse(prefs.getBoolean("translate_option", true));
    }

    @Test
    public void aboutOpensItsDialogAndKeepsTheMode() {
        launch();
        // New maps (row 4) is chosen before about (row 6). The about item opens DialogAbout under
        // tag "about" but leaves the selection at 4 and the list in new-maps mode.
        selectDrawer(4);
        selectDrawer(6);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("about") instanceof DialogAbout);
        assertEquals(4, ((Drawer) field(fragment(), "mDrawer")).getCurrentSelectedPosition());
        assertEquals(Arrays.asList("Village Builder", "Parkour Tower", "Sky Island"), names());
    }

    private AlertDialog exitDialog() {
        // Row 8 is the exit item, and the dialog it opens is the latest one Robolectric recorded.
        selectDrawer(8);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void exitAsksToRateExitOrCancel() {
        launch();
        AlertDialog dialog = exitDialog();
        // The negative button only dismisses: the activity keeps running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        exitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(10, PreferenceManager.getDefaultSharedPreferences(app).getInt("count_launch", 0));

        // no store app: a toast, and the prompt is still switched off
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // With activity checking on, Robolectric fails startActivity when nothing resolves the
        // intent, which drives the toast branch.
        shadowOf(app).checkActivities(true);
        exitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("Couldn't launch the Google Play market", ShadowToast.getTextOfLatestToast());
        // The preferences were cleared just before, so this 10 was written again, even though the
        // store could not be opened.
        assertEquals(10, PreferenceManager.getDefaultSharedPreferences(app).getInt("count_launch", 0));

        // The neutral button finishes the activity.
        exitDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }
}
