// Part of a stand-in for Firebase Realtime Database, written for this project: the stored tree's values.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The tree holds only TreeMap nodes (String keys, never empty) and Long, Double, String or
 * Boolean leaves. Keys sort like Firebase's: integer keys first by number, then other keys as text.
 */
final class Values {
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = asInt(a);
            Integer ib = asInt(b);
            if (ia != null && ib != null) {
                return ia.compareTo(ib);
            }
            if (ia != null) {
                return -1;
            }
            if (ib != null) {
                return 1;
            }
            return a.compareTo(b);
        }
    };

    private Values() {
    }

    static TreeMap<String, Object> newNode() {
        return new TreeMap<String, Object>(KEY_ORDER);
    }

    /** Converts an app value (leaf, Map or POJO with public fields) to a tree value. */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        TreeMap<String, Object> node = newNode();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = toTree(entry.getValue());
                if (child != null) {
                    node.put(String.valueOf(entry.getKey()), child);
                }
            }
        } else {
            try {
                // Only public fields are read in this stub; Firebase also reads values through
                // public getters.
                for (Field field : value.getClass().getFields()) {
                    int mod = field.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod)) {
                        continue;
                    }
                    Object child = toTree(field.get(value));
                    if (child != null) {
                        node.put(field.getName(), child);
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return node.isEmpty() ? null : node;
    }

    /** A deep copy of a tree value. */
    static Object copy(Object tree) {
        if (!(tree instanceof Map)) {
            return tree;
        }
        TreeMap<String, Object> node = newNode();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) tree).entrySet()) {
            node.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return node;
    }

    /** Converts a tree value to the given type; null when there is no data. */
    @SuppressWarnings("unchecked")
    static <T> T toJava(Object tree, Class<T> type) {
        if (tree == null) {
            return null;
        }
        if (type == Object.class || Map.class.isAssignableFrom(type)) {
            return (T) toPlain(tree);
        }
        if (type == String.class) {
            if (tree instanceof Map) {
                throw new IllegalArgumentException("Cannot convert a node with children to String");
            }
            // A Long, Double or Boolean leaf becomes its text in this stub, while Firebase throws
            // a DatabaseException for any value that is not a String.
            return (T) tree.toString();
        }
        if (type.isPrimitive() || Number.class.isAssignableFrom(type) || type == Boolean.class) {
            return (T) toLeaf(tree, type);
        }
        if (!(tree instanceof Map)) {
            throw new IllegalArgumentException("Cannot convert " + tree + " to " + type.getName());
        }
        Map<?, ?> node = (Map<?, ?>) tree;
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            // Only public fields are set in this stub, while Firebase also uses public setters.
            for (Field field : type.getFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isFinal(mod) || Modifier.isTransient(mod)) {
                    continue;
                }
                Object child = node.get(field.getName());
                if (child != null) {
                    field.set(object, toJava(child, field.getType()));
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            // This stub throws IllegalArgumentException, where Firebase throws DatabaseException.
            throw new IllegalArgumentException(type.getName() + " needs a no-arg constructor", e);
        }
    }

    private static Object toLeaf(Object tree, Class<?> type) {
        if (type == boolean.class || type == Boolean.class) {
            if (tree instanceof Boolean) {
                return tree;
            }
            throw new IllegalArgumentException("Cannot convert " + tree + " to boolean");
        }
        if (!(tree instanceof Number)) {
            throw new IllegalArgumentException("Cannot convert " + tree + " to " + type.getName());
        }
        Number n = (Number) tree;
        if (type == int.class || type == Integer.class) {
            return n.intValue();
        }
        if (type == long.class || type == Long.class) {
            return n.longValue();
        }
        if (type == double.class || type == Double.class) {
            return n.doubleValue();
        }
        throw new IllegalArgumentException("Unsupported type " + type.getName());
    }

    /** A tree value as plain Java: HashMaps and leaves. */
    private static Object toPlain(Object tree) {
        if (!(tree instanceof Map)) {
            return tree;
        }
        // This stub always gives a HashMap, while Firebase can give a List for a node whose keys
        // look like array indices.
        Map<String, Object> map = new HashMap<String, Object>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) tree).entrySet()) {
            map.put((String) entry.getKey(), toPlain(entry.getValue()));
        }
        return map;
    }

    private static Integer asInt(String key) {
        if (key.isEmpty() || key.length() > 11) {
            return null;
        }
        try {
            Integer value = Integer.valueOf(key);
            // "007" or "+5" are text keys, not numbers.
            return value.toString().equals(key) ? value : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
