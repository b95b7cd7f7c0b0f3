package com.quavifen.messaging.config.beans;

/**
 * Stand-in for the gateway's organization.
 */
public class OrganizationImpl {

    private final String name;

    public OrganizationImpl(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
