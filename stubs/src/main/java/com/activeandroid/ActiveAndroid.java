// A stand-in for ActiveAndroid (the ORM's entry point), written for this project.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * Opens the app's SQLite database "Application.db". Tables are not created here but on the first
 * use of each model class (see {@link #getDatabase(TableInfo)}).
 */
public final class ActiveAndroid {
    private static final String DATABASE_NAME = "Application.db";

    private static SQLiteOpenHelper sHelper;
    /** Tables already created (CREATE TABLE IF NOT EXISTS) in the current database. */
    private static final Set<String> sCreatedTables = new HashSet<String>();

    private ActiveAndroid() {
    }

    /** Opens (creating if needed) the database; a second call replaces the first. */
    public static synchronized void initialize(Context context) {
        Context app = context.getApplicationContext();
        if (app == null) {
            app = context;
        }
        if (sHelper != null) {
            sHelper.close();
        }
        sCreatedTables.clear();
        sHelper = new SQLiteOpenHelper(app, DATABASE_NAME, null, 1) {
            // ActiveAndroid creates every model's table here; this stub creates none until the
            // model is first used.
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Tables are created lazily, one per model class.
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        sHelper.getWritableDatabase();
    }

    /**
     * Used by Model and the query classes: the writable database, with the table of the given
     * model created first if this is its first use.
     */
    public static synchronized SQLiteDatabase getDatabase(TableInfo table) {
        if (sHelper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
        }
        SQLiteDatabase db = sHelper.getWritableDatabase();
        if (sCreatedTables.add(table.getTableName())) {
            db.execSQL(table.getCreateSql());
        }
        return db;
    }
}
