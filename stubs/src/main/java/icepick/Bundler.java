// A stand-in for Icepick's Bundler interface, written for this project.
package icepick;

import android.os.Bundle;

/** Custom conversion of one @State field type to and from a Bundle. */
public interface Bundler<T> {
    void put(String key, T value, Bundle bundle);

    T get(String key, Bundle bundle);
}
