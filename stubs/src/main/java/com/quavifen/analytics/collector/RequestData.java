package com.quavifen.analytics.collector;

import java.util.Map;

/**
 * Stand-in for the gateway's analytics record: named values.
 */
public class RequestData {

    private final Map<String, Object> data;

    public RequestData(Map<String, Object> data) {
        this.data = data;
    }

    public Map<String, Object> getData() {
        return data;
    }

    @Override
    public String toString() {
        return String.valueOf(data);
    }
}
