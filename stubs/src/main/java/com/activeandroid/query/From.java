// A stand-in for ActiveAndroid's From query part, written for this project.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The table part of a Select or Delete. Values given to where() are always bound as SQL
 * parameters (converted to strings), never pasted into the SQL text.
 */
public final class From {
    private final TableInfo mTable;
    private final boolean mDelete;
    private final List<String> mClauses = new ArrayList<String>();
    private final List<Object> mArgs = new ArrayList<Object>();

    From(Class<? extends Model> table, boolean delete) {
        mTable = TableInfo.of(table);
        mDelete = delete;
    }

    /** Adds a condition with "?" placeholders; several where() calls are joined with AND. */
    public From where(String clause, Object... args) {
        mClauses.add("(" + clause + ")");
        if (args != null) {
            mArgs.addAll(Arrays.asList(args));
        }
        return this;
    }

    /**
     * Select: the matching rows as new model instances, in insertion (Id) order.
     * Delete: removes the matching rows and returns an empty list.
     */
    public <T extends Model> List<T> execute() {
        SQLiteDatabase db = ActiveAndroid.getDatabase(mTable);
        String selection = mClauses.isEmpty() ? null : join(mClauses);
        String[] args = mArgs.isEmpty() ? null : TableInfo.toArgs(mArgs);
        List<T> result = new ArrayList<T>();
        if (mDelete) {
            db.delete(mTable.getSqlName(), selection, args);
            // A delete gives an empty list here, while ActiveAndroid's execute() returns null for
            // a delete.
            return result;
        }
        // Rows are always sorted by Id here, while ActiveAndroid adds no ORDER BY unless orderBy()
        // is called.
        Cursor cursor = db.query(mTable.getSqlName(), null, selection, args, null, null,
                TableInfo.ID_COLUMN + " ASC");
        try {
            while (cursor.moveToNext()) {
                T row = mTable.fromCursor(cursor);
                result.add(row);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    private static String join(List<String> clauses) {
        StringBuilder sb = new StringBuilder();
        for (String clause : clauses) {
            if (sb.length() > 0) {
                sb.append(" AND ");
            }
            sb.append(clause);
        }
        return sb.toString();
    }
}
