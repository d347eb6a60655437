/*
 * Stand-in for Google Play Services' com.google.android.gms.tagmanager.DataLayer, which no registry
 * serves. It keeps every pushed map, and get(key) reads back the newest value pushed for a key.
 */
package com.google.android.gms.tagmanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * get matches only whole top-level keys of pushed maps, while the library merges pushes and
 * resolves dotted keys into nested maps.
 */
public class DataLayer {

    public static final String EVENT_KEY = "event";

    private final List<Map<String, Object>> pushed = new ArrayList<>();

    public static Map<String, Object> mapOf(Object... keysAndValues) {
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("mapOf takes key and value pairs");
        }
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public synchronized void push(Map<String, Object> update) {
        pushed.add(new HashMap<>(update));
    }

    public void pushEvent(String eventName, Map<String, Object> update) {
        Map<String, Object> event = new HashMap<>(update);
        event.put(EVENT_KEY, eventName);
        push(event);
    }

    public synchronized Object get(String key) {
        for (int i = pushed.size() - 1; i >= 0; i--) {
            if (pushed.get(i).containsKey(key)) {
                return pushed.get(i).get(key);
            }
        }
        return null;
    }
}
