// A stand-in for ActiveAndroid's Delete query, written for this project.
package com.activeandroid.query;

import com.activeandroid.Model;

/** Starts a DELETE: {@code new Delete().from(X.class).where(...).execute()}. */
public final class Delete {
    public Delete() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
