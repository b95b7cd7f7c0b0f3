package com.quavifen.keyvaluemap.service;

import com.quavifen.keyvaluemap.resource.KeyValueMap;
import com.quavifen.keyvaluemap.resource.KeyValueMapScope;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the gateway's key-value map service: keeps the maps in memory by scope and name.
 */
public class KeyValueMapService {

    private final Map<String, KeyValueMap> maps = new HashMap<String, KeyValueMap>();

    public KeyValueMap getKeyValueMapIfItExists(KeyValueMapScope scope, String name) {
        return maps.get(scope + "/" + name);
    }

    public void createKeyValueMap(KeyValueMap map) {
        maps.put(map.getKeyValueMapScope() + "/" + map.getName(), map);
    }

    public void updateKeyValueMap(KeyValueMap map) {
        createKeyValueMap(map);
    }

    public void deleteKeyValueMapEntry(KeyValueMapScope scope, String mapName, String name) {
        KeyValueMap map = getKeyValueMapIfItExists(scope, mapName);
        if (map != null) {
            map.getEntriesList().remove(map.getEntry(name));
        }
    }
}
