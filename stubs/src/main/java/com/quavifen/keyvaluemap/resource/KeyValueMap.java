package com.quavifen.keyvaluemap.resource;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the gateway's key-value map: named entries in a scope. A new map has no entries.
 */
public class KeyValueMap {

    private String name;
    private KeyValueMapScope keyValueMapScope;
    private List<KeyValueMapEntry> entriesList = new ArrayList<KeyValueMapEntry>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public KeyValueMapScope getKeyValueMapScope() {
        return keyValueMapScope;
    }

    public void setKeyValueMapScope(KeyValueMapScope keyValueMapScope) {
        this.keyValueMapScope = keyValueMapScope;
    }

    public List<KeyValueMapEntry> getEntriesList() {
        return entriesList;
    }

    public void setEntriesList(List<KeyValueMapEntry> entriesList) {
        this.entriesList = entriesList;
    }

    public boolean entryExists(String name) {
        return getEntry(name) != null;
    }

    public KeyValueMapEntry getEntry(String name) {
        for (KeyValueMapEntry entry : entriesList) {
            if (entry.getName().equals(name)) {
                return entry;
            }
        }
        return null;
    }
}
