// A stand-in for the Bridge library (com.livefront.bridge), written for this project.
package com.livefront.bridge;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * Keeps large saved state out of the system Bundle: the handler saves into a fresh Bundle kept in
 * memory under a UUID, and only that UUID goes into the real outState. State kept in memory does
 * not survive a process restart.
 */
public final class Bridge {
    private static final String KEY_UUID = "com.livefront.bridge.uuid";

    private static SavedStateHandler sHandler;
    /** Saved Bundles by UUID. */
    private static final Map<String, Bundle> sSaved = new HashMap<String, Bundle>();
    /** The UUID each live target saved to or restored from. */
    private static final Map<Object, String> sTargets = new WeakHashMap<Object, String>();

    private Bridge() {
    }

    /** Sets the handler; like a fresh process, it starts with nothing kept. */
    public static synchronized void initialize(Context context, SavedStateHandler handler) {
        sHandler = handler;
        sSaved.clear();
        sTargets.clear();
    }

    public static synchronized void saveInstanceState(Object target, Bundle outState) {
        if (outState == null) {
            return;
        }
        String uuid = sTargets.get(target);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            sTargets.put(target, uuid);
        }
        Bundle kept = new Bundle();
        handler().saveInstanceState(target, kept);
        // Only in memory here; the Bridge library also writes each kept Bundle to disk so it
        // outlives the process.
        sSaved.put(uuid, kept);
        outState.putString(KEY_UUID, uuid);
    }

    /** Restores what was kept for the UUID in state; a null state or unknown UUID does nothing. */
    public static synchronized void restoreInstanceState(Object target, Bundle state) {
        if (state == null) {
            return;
        }
        String uuid = state.getString(KEY_UUID);
        if (uuid == null) {
            return;
        }
        Bundle kept = sSaved.get(uuid);
        if (kept == null) {
            return;
        }
        sTargets.put(target, uuid);
        handler().restoreInstanceState(target, kept);
    }

    /** Forgets what was kept for the target, unless its activity may still come back (see below). */
    public static synchronized void clear(Object target) {
        Activity activity = null;
        if (target instanceof Activity) {
            activity = (Activity) target;
        } else if (target instanceof Fragment) {
            activity = ((Fragment) target).getActivity();
        }
        // Rule: keep the data while the activity is changing configurations (recreation) or is
        // not finishing (it may be destroyed by the system and restored later); forget it only
        // when the activity is finishing for good, or when there is no activity to come back.
        if (activity != null && (activity.isChangingConfigurations() || !activity.isFinishing())) {
            return;
        }
        String uuid = sTargets.remove(target);
        if (uuid != null) {
            sSaved.remove(uuid);
        }
    }

    private static SavedStateHandler handler() {
        if (sHandler == null) {
            throw new IllegalStateException("Bridge.initialize(Context, SavedStateHandler) was not called");
        }
        return sHandler;
    }
}
