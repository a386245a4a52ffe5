package com.hpplay.sdk.source.protocol;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the XML plist body of a new Lelink request: top-level keys with put(), and arrays of
 * dictionaries opened with beginArray(name, size), filled with putInArray(name, index, key, value)
 * and added to the body by endArray(name).
 */
public class BodyBuilder {
    private final NSDictionary root = new NSDictionary();
    private final Map<String, NSArray> arrays = new HashMap<>();

    public BodyBuilder put(String key, String value) {
        root.put(key, value);
        return this;
    }

    public BodyBuilder put(String key, int value) {
        root.put(key, value);
        return this;
    }

    public BodyBuilder beginArray(String name, int size) {
        NSArray array = new NSArray(size);
        for (int i = 0; i < size; i++) {
            array.setValue(i, new NSDictionary());
        }
        arrays.put(name, array);
        return this;
    }

    public BodyBuilder putInArray(String name, int index, String key, Object value) {
        ((NSDictionary) arrays.get(name).objectAtIndex(index)).put(key, value);
        return this;
    }

    public BodyBuilder endArray(String name) {
        root.put(name, arrays.remove(name));
        return this;
    }

    public String build() {
        return root.toXMLPropertyList();
    }
}
