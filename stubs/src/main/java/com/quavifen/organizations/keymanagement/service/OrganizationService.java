package com.quavifen.organizations.keymanagement.service;

import com.quavifen.messaging.config.beans.OrganizationImpl;

/**
 * Stand-in for the gateway's organization service.
 */
public class OrganizationService {

    public OrganizationImpl getOrganization(String name) {
        return new OrganizationImpl(name);
    }
}
