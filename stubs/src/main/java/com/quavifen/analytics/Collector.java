package com.quavifen.analytics;

import com.quavifen.analytics.collector.RequestData;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the gateway's analytics collector: keeps and logs the records it takes.
 */
public class Collector {

    static final Logger logger = LoggerFactory.getLogger(Collector.class);

    private final CollectorContext context;
    private final List<RequestData> records = new ArrayList<RequestData>();

    public Collector(CollectorContext context) {
        this.context = context;
    }

    public CollectorContext getContext() {
        return context;
    }

    public List<RequestData> getRecords() {
        return records;
    }

    void collect(RequestData data) {
        records.add(data);
        logger.info("Collector " + context + " took " + data);
    }
}
