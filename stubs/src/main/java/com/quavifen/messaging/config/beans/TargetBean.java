package com.quavifen.messaging.config.beans;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * Stand-in for the gateway's target endpoint: its name and URL.
 */
public class TargetBean {

    @XmlAttribute
    private String name;
    private Connection connection;

    public String getName() {
        return name;
    }

    public Connection getConnection() {
        return connection;
    }

    public static class Connection {

        private String url;

        public String getURL() {
            return url;
        }
    }
}
