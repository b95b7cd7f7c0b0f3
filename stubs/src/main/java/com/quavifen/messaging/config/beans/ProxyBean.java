package com.quavifen.messaging.config.beans;

import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * Stand-in for the gateway's proxy endpoint: its name and base path.
 */
public class ProxyBean {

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

        private String basePath;

        public String getBasePath() {
            return basePath;
        }
    }
}
