package com.norlavik.mapsforminecraftpe;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norlavik.mapsforminecraftpe.activities.MainActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.mikepenz.materialdrawer.Drawer;
import com.norlavik.mapsforminecraftpe.fragments.ArtistsFragment;
import com.norlavik.mapsforminecraftpe.fragments.PreviewDetail;
import com.norlavik.mapsforminecraftpe.models.MapsInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.host.GameStandIn;
import stubs.host.StandInHosts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as Android would, with the stand-ins of stubs/ up, and helps to drive and read it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void setUpStandIns() {
        app = RuntimeEnvironment.getApplication();
        StandInHosts.start();
        GameStandIn.installGame(app);
        GameStandIn.setUpPicasso(app);
    }

    @After
    public void closeActivity() {
        // This skips tests that never launched and activities a test has already destroyed.
        if (controller != null && !activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    /** Launches MainActivity and waits until the feed's maps are listed. */
    protected MainActivity launch() {
        return launch(new Intent(app, MainActivity.class));
    }

    protected MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Waits on the fragment's data list, not the adapter count.
        waitFor(() -> fragment().getDataList().size() > 0);
        return activity;
    }

    /** Runs the main looper (clock included) until the condition holds, failing after 20 s. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each slice, so a slow condition fails with "timed
            // out" instead of hanging.
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle(0) runs work queued by the step that made the condition true.
        idle(0);
    }

    protected static void idle(long millis) {
        // idleFor advances the looper clock, so delayed posts falling due within the span run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected ArtistsFragment fragment() {
        return (ArtistsFragment) activity.getSupportFragmentManager().findFragmentByTag("mainFragment");
    }

    protected RecyclerView list() {
        return activity.findViewById(R.id.recycle);
    }

    /** The row at the position, bound by the app's adapter. */
    protected View row(int position) {
        RecyclerView list = list();
        list.scrollToPosition(position);
        idle(0);
        // A position past the item count has no holder, and this line then throws
        // NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String text(View parent, int id) {
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    /** The names of the listed rows, in order. */
    protected List<String> names() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            names.add(text(row(i), R.id.artistName));
        }
        return names;
    }

    /** The open map preview (tag "preview"), or null. */
    protected PreviewDetail preview() {
        return (PreviewDetail) activity.getSupportFragmentManager().findFragmentByTag("preview");
    }

    /** The content of the open preview's dialog. */
    protected View previewView() {
        return preview().getDialog().getWindow().getDecorView();
    }

    /** The names of the open preview's see-also items, as its adapter binds them. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected List<String> seeAlso() {
        RecyclerView also = previewView().findViewById(R.id.alsoItems);
        RecyclerView.Adapter adapter = also.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Holders are created and bound outside the list, so every item is read even when only
            // some are laid out. View type 0 is assumed.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(also, 0);
            adapter.bindViewHolder(holder, i);
            names.add(text(holder.itemView, R.id.alsoName));
        }
        return names;
    }

    /** Picks the drawer item at the position, as a click would, through the app's own listener. */
    protected void selectDrawer(int position) {
        // The name must match the fragment's private field, otherwise field throws AssertionError.
        Drawer drawer = field(fragment(), "mDrawer");
        drawer.setSelectionAtPosition(position, true);
        idle(0);
    }

    /** A map's view and download counts in the realtime database (zeros when it has none). */
    protected static MapsInfo mapsInfo(int id) {
        // A one-element array, because the anonymous listener cannot assign a local variable.
        MapsInfo[] info = {new MapsInfo()};
        FirebaseDatabase.getInstance().getReference().child("mapsinfo/" + id)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        if (snapshot.getValue(MapsInfo.class) != null) {
                            info[0] = snapshot.getValue(MapsInfo.class);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        // The value is taken only if the listener ran within this idle; otherwise the empty
        // MapsInfo is returned.
        idle(0);
        return info[0];
    }

    /** A private field of the app's object, for what the app keeps there and shows nowhere else. */
    @SuppressWarnings("unchecked")
    protected static <T> T field(Object target, String name) {
        try {
            // getDeclaredField sees only the runtime class, not its superclasses.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets mapsinfo/<id> in the database (null deletes it) by a transaction, as the app writes it. */
    protected static void setMapsInfo(int id, Object value) {
        FirebaseDatabase.getInstance().getReference().child("mapsinfo").child(String.valueOf(id))
                .runTransaction(new Transaction.Handler() {
                    @Override
                    public Transaction.Result doTransaction(MutableData data) {
                        // setValue(null) deletes the node.
                        data.setValue(value);
                        return Transaction.success(data);
                    }

                    @Override
                    public void onComplete(DatabaseError error, boolean committed, DataSnapshot snapshot) {
                    }
                });
        // Returns after one idle, without waiting for onComplete.
        idle(0);
    }
}
