package com.quavifen.analytics;

import com.quavifen.analytics.collector.RequestData;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the gateway's analytics collection service: the started collectors by name.
 */
public class CollectionService {

    private final Map<String, Collector> collectors = new HashMap<String, Collector>();

    public boolean started(String name) {
        return collectors.containsKey(name);
    }

    public void start(Collector collector) {
        collectors.put(collector.getContext().getName(), collector);
    }

    /**
     * False when no collector of that name is started.
     */
    public boolean collect(String name, RequestData data) {
        Collector collector = collectors.get(name);
        if (collector == null) {
            return false;
        }
        collector.collect(data);
        return true;
    }

    public Collector getCollector(String name) {
        return collectors.get(name);
    }
}
