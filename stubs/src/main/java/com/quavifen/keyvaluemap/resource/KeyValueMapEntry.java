package com.quavifen.keyvaluemap.resource;

/**
 * Stand-in for the gateway's key-value map entry.
 */
public class KeyValueMapEntry {

    private final String name;
    private final String value;

    public KeyValueMapEntry(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
