// A stand-in for Bridge's SavedStateHandler interface, written for this project.
package com.livefront.bridge;

import android.os.Bundle;

/** Does the actual saving and restoring of a target's state into or out of a Bundle. */
public interface SavedStateHandler {
    void saveInstanceState(Object target, Bundle state);

    void restoreInstanceState(Object target, Bundle state);
}
