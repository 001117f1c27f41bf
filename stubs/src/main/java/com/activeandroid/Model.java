// A stand-in for ActiveAndroid's Model base class, written for this project.
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base class of stored rows. Subclasses carry @Table and @Column annotations and need a no-arg
 * constructor so queries can rebuild them.
 */
public abstract class Model {
    /** The row's "Id"; null until the first save. */
    Long mId;

    /** Inserts this row, or updates the row with its Id once it has been saved or loaded. */
    public final void save() {
        // ActiveAndroid's save() returns the row Id; this stub's returns nothing.
        TableInfo table = TableInfo.of(getClass());
        SQLiteDatabase db = ActiveAndroid.getDatabase(table);
        ContentValues values = table.toValues(this);
        if (mId != null) {
            int updated = db.update(table.getSqlName(), values,
                    TableInfo.ID_COLUMN + " = ?", new String[] {String.valueOf(mId)});
            if (updated > 0) {
                return;
            }
            // The row was deleted meanwhile: insert it again under the same Id.
            values.put(TableInfo.ID_COLUMN, mId);
        }
        long id = db.insertOrThrow(table.getSqlName(), null, values);
        mId = id;
    }
}
