package com.quavifen.messaging.runtime;

import com.quavifen.analytics.collector.RequestData;
import com.quavifen.flow.message.MessageContext;

/**
 * Stand-in for the gateway's own analytics values of a request: each name is read as a string from
 * the flow variable of the same name with dots for underscores.
 */
public class AnalyticsPredefinedVariablesPublisher {

    private static final String[] NAMES = {
        "client_received_start_timestamp", "client_received_end_timestamp",
        "client_sent_start_timestamp", "client_sent_end_timestamp",
        "target_received_start_timestamp", "target_received_end_timestamp",
        "target_sent_start_timestamp", "target_sent_end_timestamp",
        "response_status_code", "request_verb", "request_path", "request_uri", "client_ip"
    };

    public static void populateMessageProcessorAnalyticsData(RequestData data, MessageContext messageContext) {
        for (String name : NAMES) {
            Object value = messageContext.getVariable(name.replace('_', '.'));
            data.getData().put(name, value == null ? null : value.toString());
        }
    }
}
