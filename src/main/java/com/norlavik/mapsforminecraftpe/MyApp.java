package com.norlavik.mapsforminecraftpe;

import android.app.Application;
import android.os.Bundle;

import com.activeandroid.ActiveAndroid;
import com.livefront.bridge.Bridge;
import com.livefront.bridge.SavedStateHandler;

import icepick.Icepick;

/**
 * Sets up the local database and the Bridge state saver before any activity starts.
 */
public class MyApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // ActiveAndroid is initialised before anything else here, so the first model query from an
        // activity finds the database ready.
        ActiveAndroid.initialize(this);
        // Bridge hands each saved state to Icepick, which fills the @State fields.
        Bridge.initialize(getApplicationContext(), new SavedStateHandler() {
            @Override
            public void saveInstanceState(Object target, Bundle state) {
                Icepick.saveInstanceState(target, state);
            }

            @Override
            public void restoreInstanceState(Object target, Bundle state) {
                Icepick.restoreInstanceState(target, state);
            }
        });
    }
}
