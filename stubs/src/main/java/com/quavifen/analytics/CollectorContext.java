package com.quavifen.analytics;

import java.util.Map;

/**
 * Stand-in for the gateway's collector settings: name, organization, environment and connection.
 */
public class CollectorContext {

    private final String name;
    private final String organization;
    private final String environment;
    private Map<?, ?> connectionProperties;
    private boolean analyticsEnabled;

    public CollectorContext(String name, String organization, String environment) {
        this.name = name;
        this.organization = organization;
        this.environment = environment;
    }

    public String getName() {
        return name;
    }

    public void setConnectionProperties(Map<?, ?> connectionProperties) {
        this.connectionProperties = connectionProperties;
    }

    public void enableAnalytics() {
        analyticsEnabled = true;
    }

    @Override
    public String toString() {
        return name + " (" + organization + ", " + environment + ", analytics " + analyticsEnabled
                + ", " + connectionProperties + ")";
    }
}
