// Stand-in for the Firebase Realtime Database legacy client (com.firebase:firebase-client-android):
// an unchanging copy of a node, taken when the event was raised.
package com.firebase.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    /** The node as stored: null, String, Long, Double, Boolean or a sorted map of children. */
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public String getKey() {
        return key;
    }

    /**
     * As the real client gives it: Long for whole numbers, Double for others, Boolean, String,
     * HashMap for objects, ArrayList for objects whose keys are array indexes, null when absent.
     */
    public Object getValue() {
        return LocalDatabase.export(node, true);
    }

    /**
     * The real client converts by writing the value to JSON and reading it back as the class
     * asked, so numbers that fit an int come back as Integer, larger ones as Long.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        Object value = bounce(getValue());
        if (value == null || valueType.isInstance(value)) {
            return (T) value;
        }
        // A class that the bounced value is not an instance of throws here, while the real client
        // converts the value with Jackson, so asking for Long, Double or a plain Java class works
        // there.
        throw new RuntimeException("Failed to bounce to type",
                new ClassCastException(value.getClass().getName() + " to " + valueType.getName()));
    }

    /** What a JSON round trip into untyped Java values gives. */
    private static Object bounce(Object value) {
        if (value instanceof Long) {
            long l = (Long) value;
            return l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? (Object) Integer.valueOf((int) l) : value;
        } else if (value instanceof Map) {
            HashMap<String, Object> result = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                result.put((String) entry.getKey(), bounce(entry.getValue()));
            }
            return result;
        } else if (value instanceof List) {
            ArrayList<Object> result = new ArrayList<>();
            for (Object item : (List<?>) value) {
                result.add(bounce(item));
            }
            return result;
        }
        return value;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + key + ", value = " + LocalDatabase.export(node, false) + " }";
    }
}
