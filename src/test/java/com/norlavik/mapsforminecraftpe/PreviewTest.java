/*
 * Tests the map preview opened by tapping a row: the view it counts, the interstitial ad a second
 * after the tap, its content and the image block. It also covers the four see-also maps and the
 * description translation. The ad is watched through an AdListener set on the activity's
 * mInterstitialAd2 field. The translation is held back by blocking AsyncTask's serial executor.
 */
package com.norlavik.mapsforminecraftpe;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The preview and its translation. */
public class PreviewTest extends AppTestBase {
    /**
     * Village Builder's description as it appears in the feed.
     */
    private static final String VILLAGE = "Build a village of your own on a wide flat plain.";

    @Test
    public void tappingARowOpensItsPreviewCountsOneViewAndShowsAnAdASecondLater() {
        launch();
        // A one-element array lets the anonymous listener record that the ad opened.
        boolean[] adOpened = {false};
        InterstitialAd ad = field(activity, "mInterstitialAd2");
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                adOpened[0] = true;
            }
        });
        // Village Builder is id 6, and its view count is read before the tap.
        int views = mapsInfo(6).countView;
        View village = row(0);
        // The tap time lets the later idle end exactly one second after it. For example, if 520 ms
        // have passed, the idle is 480 ms.
        long tapped = SystemClock.uptimeMillis();
        village.performClick();
        idle(0);
        village.performClick(); // a second tap while it is open opens nothing more
        idle(500);
        // Two taps while the preview is open count a single view.
        assertEquals(views + 1, mapsInfo(6).countView);
        assertFalse(adOpened[0]);
        // The ad is still closed at about 500 ms and must be open by the one-second mark.
        idle(Math.max(0, tapped + 1000 - SystemClock.uptimeMillis()));
        assertTrue(adOpened[0]);

        assertEquals("Village Builder", text(previewView(), R.id.previewTitle));
        assertEquals("Creation", text(previewView(), R.id.previewCategory));
        assertEquals(VILLAGE, text(previewView(), R.id.previewDesc));
        ViewGroup images = previewView().findViewById(R.id.imagesBlock);
        // Village Builder's preview holds two images.
        assertEquals(2, images.getChildCount());
        assertTrue(images.getChildAt(0) instanceof ImageView && images.getChildAt(1) instanceof ImageView);
        previewView().findViewById(R.id.previewClose).performClick();
        idle(0);
        assertNull(preview());
    }

    @Test
    public void seeAlsoShowsFourOtherMapsThatOpenTheirOwnPreview() {
        launch();
        row(2).performClick();
        idle(0);
        List<String> others = seeAlso();
        // Four distinct names, none of them the map being previewed.
        assertEquals(4, new HashSet<>(others).size());
        assertFalse(others.contains("Zombie Survival"));

        Object first = preview();
        RecyclerView also = previewView().findViewById(R.id.alsoItems);
        View item = also.getChildAt(0);
        // A DOWN at the centre of the first item, then an UP 50 ms later, form a tap that the list
        // handles as a click on that item.
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        also.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        also.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(0);
        // The tapped map opens a new preview in place of the old one.
        assertNotSame(first, preview());
        String tapped = others.get(also.getChildAdapterPosition(item));
        assertEquals(tapped, text(previewView(), R.id.previewTitle));
        assertEquals(4, new HashSet<>(seeAlso()).size());
        // The new see-also list again has four maps and leaves out the map now open.
        assertFalse(seeAlso().contains(tapped));
    }

    @Test
    public void descriptionIsTranslatedForAnotherLanguageUnlessSwitchedOff() {
        Locale before = Locale.getDefault();
        // A Russian default locale makes the English feed text need translating.
        Locale.setDefault(new Locale("ru"));
        try {
            launch();
            CountDownLatch slowNetwork = new CountDownLatch(1);
            // The serial executor runs one task at a time. This task holds up the tasks queued
            // behind it for up to five seconds, until countDown, so the preview shows before its
            // translation.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    slowNetwork.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            });
            row(0).performClick();
            idle(0);
            assertEquals(VILLAGE, text(previewView(), R.id.previewDesc)); // shown at once, not waiting
            slowNetwork.countDown();
            // The translated text carries the "[ru] " prefix once the held task is released.
            waitFor(() -> text(previewView(), R.id.previewDesc).startsWith("[ru] "));
            CharSequence shown = ((TextView) previewView().findViewById(R.id.previewDesc)).getText();
            String attribution = app.getString(R.string.string_copyright_yandex);
            // The translation is followed by a newline and the attribution string.
            assertEquals("[ru] " + VILLAGE + "\n" + attribution, shown.toString());
            ClickableSpan[] link = ((Spanned) shown).getSpans(0, shown.length(), ClickableSpan.class);
            // The link span starts right after the newline, at the full length minus the
            // attribution minus 1.
            assertEquals(shown.length() - attribution.length() - 1, ((Spanned) shown).getSpanStart(link[0]));

            previewView().findViewById(R.id.previewClose).performClick();
            idle(0);
            // With translation switched off, the reopened preview shows the feed text even under
            // the Russian locale.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putBoolean("translate_option", false).commit();
            row(0).performClick();
            idle(0);
            assertEquals(VILLAGE, text(previewView(), R.id.previewDesc));
        } finally {
            // Restored in finally so later tests run under the usual locale.
            Locale.setDefault(before);
        }
    }
}
