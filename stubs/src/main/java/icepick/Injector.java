// A stand-in for Icepick's Injector (base of generated $$Icepick classes), written for this project.
package icepick;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Map;

/** Holder of the two types the generated {@code <Class>$$Icepick} classes build on. */
public class Injector {

    /** Base of a generated helper; subclasses call super.save / super.restore first or last. */
    public static class Object<T> extends Injector {
        public void save(T target, Bundle state) {
        }

        public void restore(T target, Bundle state) {
        }
    }

    /** Reads and writes bundle entries under keys made of the helper's prefix plus field name. */
    public static class Helper {
        private final String mPrefix;
        private final Map<String, Bundler<?>> mBundlers;

        public Helper(String prefix, Map<String, Bundler<?>> bundlers) {
            mPrefix = prefix;
            // Never read in this stub; Icepick's Helper uses it for fields with a custom Bundler.
            mBundlers = bundlers;
        }

        @SuppressWarnings("deprecation") // the typed overload needs a Class the callers don't pass
        public <T extends Parcelable> ArrayList<T> getParcelableArrayList(Bundle state, String key) {
            return state.getParcelableArrayList(mPrefix + key);
        }

        public void putParcelableArrayList(Bundle state, String key, ArrayList<? extends Parcelable> value) {
            state.putParcelableArrayList(mPrefix + key, value);
        }

        @SuppressWarnings("deprecation")
        public <T extends Parcelable> SparseArray<T> getSparseParcelableArray(Bundle state, String key) {
            return state.getSparseParcelableArray(mPrefix + key);
        }

        public void putSparseParcelableArray(Bundle state, String key, SparseArray<? extends Parcelable> value) {
            state.putSparseParcelableArray(mPrefix + key, value);
        }
    }
}
