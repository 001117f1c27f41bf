/*
 * Tests the rate prompt, shown under tag rateus while count_launch is below 3, and the order of
 * back presses. The first back closes the drawer, the next collapses the search, and the one after
 * that opens the exit dialog. launchAndWaitNearlyForThePrompt times from just before launch. It
 * checks that the prompt is absent at 58.1 s and then idles 200 ms more, so the prompt must appear
 * in that window.
 */
package com.norlavik.mapsforminecraftpe;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.DialogFragment;

import com.mikepenz.materialdrawer.Drawer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RateAndBackTest extends AppTestBase {

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** Launches with count_launch preset and runs the clock to 58.1 s after the start. */
    private void launchAndWaitNearlyForThePrompt(int countLaunch) {
        prefs().edit().putInt("count_launch", countLaunch).commit();
        long start = SystemClock.uptimeMillis();
        launch();
        // The time launch took is subtracted. If launch used 300 ms, the idle is 57800 ms, so the
        // check lands 58.1 s after the start.
        idle(58100 - (SystemClock.uptimeMillis() - start));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("rateus"));
        idle(200);
    }

    @Test
    public void ratePromptShowsAt58sWhileCountLaunchIsBelow3AndLaterAddsOne() {
        launchAndWaitNearlyForThePrompt(2);
        DialogFragment rate = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("rateus");
        assertTrue(rate.getDialog().isShowing());
        // The prompt cannot be dismissed by cancelling, only through its buttons.
        assertFalse(rate.isCancelable());
        // The norate button raises count_launch from 2 to 3 and closes the prompt.
        rate.getDialog().findViewById(R.id.norate).performClick();
        idle(0);
        assertEquals(3, prefs().getInt("count_launch", 0));
        assertFalse(rate.getDialog() != null && rate.getDialog().isShowing());
    }

    @Test
    public void ratePromptIsNotShownOnceCountLaunchIs3() {
        launchAndWaitNearlyForThePrompt(3);
        // At 3, another full minute still shows no prompt.
        idle(60000);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("rateus"));
    }

    @Test
    public void backClosesTheDrawerThenCollapsesTheSearchThenAsksToExit() {
        launch();
        Drawer drawer = field(fragment(), "mDrawer");
        drawer.getDrawerLayout().openDrawer(GravityCompat.START, false);
        idle(0);
        assertTrue(drawer.isDrawerOpen());
        activity.onBackPressed();
        // Robolectric draws no frames, so the drawer's closing slide is stepped by hand.
        for (int i = 0; i < 50 && drawer.isDrawerOpen(); i++) {
            idle(20);
            drawer.getDrawerLayout().computeScroll();
        }
        assertFalse(drawer.isDrawerOpen());
        // While the drawer was open, back only closed it and opened no exit dialog.
        assertNull(ShadowDialog.getLatestDialog());

        activity.findViewById(R.id.fab).performClick();
        idle(0);
        SearchView search = field(fragment(), "searchView");
        assertFalse(search.isIconified());
        // While the search is open, back collapses it and opens no exit dialog.
        activity.onBackPressed();
        idle(0);
        assertTrue(search.isIconified());
        assertNull(ShadowDialog.getLatestDialog());

        activity.onBackPressed();
        idle(0);
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // The rate button sets count_launch to 10 and keeps the activity. The neutral button below
        // finishes it.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(10, prefs().getInt("count_launch", 0));
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        idle(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(0);
        assertTrue(activity.isFinishing());
    }
}
