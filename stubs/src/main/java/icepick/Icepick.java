// A stand-in for Icepick's entry point, written for this project.
package icepick;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Saves and restores @State fields through the generated class {@code <target class>$$Icepick},
 * looked up by reflection on the target's class and then its superclasses. A target with no such
 * class is left alone.
 */
public final class Icepick {
    /** Marks a class with no generated helper in the cache. */
    private static final Injector.Object<Object> NONE = new Injector.Object<Object>();
    private static final Map<Class<?>, Injector.Object<Object>> INJECTORS =
            new HashMap<Class<?>, Injector.Object<Object>>();

    private Icepick() {
    }

    public static void saveInstanceState(Object target, Bundle state) {
        if (state == null) {
            return;
        }
        injectorFor(target.getClass()).save(target, state);
    }

    public static void restoreInstanceState(Object target, Bundle state) {
        if (state == null) {
            return;
        }
        injectorFor(target.getClass()).restore(target, state);
    }

    @SuppressWarnings("unchecked")
    private static synchronized Injector.Object<Object> injectorFor(Class<?> type) {
        Injector.Object<Object> injector = INJECTORS.get(type);
        if (injector != null) {
            return injector;
        }
        injector = NONE;
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            String name = c.getName();
            if (name.startsWith("android.") || name.startsWith("androidx.") || name.startsWith("java.")) {
                break;
            }
            try {
                Class<?> helper = Class.forName(name + "$$Icepick", true, c.getClassLoader());
                injector = (Injector.Object<Object>) helper.getDeclaredConstructor().newInstance();
                break;
            } catch (ClassNotFoundException e) {
                // try the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + name + "$$Icepick", e);
            }
        }
        INJECTORS.put(type, injector);
        return injector;
    }
}
