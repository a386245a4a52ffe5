package com.hpplay.component.common;

import java.util.HashMap;

/**
 * Parameters handed to a component's init: an app puts values under keys, the component reads them.
 */
public class ParamsMap extends HashMap<String, Object> {

    public Object getParam(String key, Object defaultValue) {
        Object value = get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * 0 when the key is missing or does not hold a number.
     */
    public int getIntParam(String key) {
        Object value = get(key);
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return value == null ? 0 : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean getBooleanParam(String key) {
        Object value = get(key);
        return value != null && Boolean.parseBoolean(value.toString());
    }
}
