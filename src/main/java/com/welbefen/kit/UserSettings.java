package com.welbefen.kit;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads option maps (such as the licensed app features, name to "true"/"false") and writes
 * objects as JSON text.
 */
public class UserSettings {

    /**
     * The option names of the map; null for no map.
     */
    public static List<String> getOptionKeys(Map<?, ?> map) {
        if (map == null) {
            return null;
        }
        List<String> keys = new ArrayList<String>();
        for (Object key : map.keySet()) {
            keys.add(String.valueOf(key));
        }
        return keys;
    }

    /**
     * The option's value as text; null when the map has none.
     */
    public static String getOptionValue(Map<?, ?> map, String key) {
        if (map == null) {
            return null;
        }
        Object value = map.get(key);
        return value == null ? null : String.valueOf(value);
    }

    public static String toJson(Object object) {
        return JSON.toJSONString(object);
    }
}
