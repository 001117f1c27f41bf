// A stand-in for ActiveAndroid's Select query, written for this project.
package com.activeandroid.query;

import com.activeandroid.Model;

/** Starts a SELECT of whole rows: {@code new Select().from(X.class).where(...).execute()}. */
public final class Select {
    public Select() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
