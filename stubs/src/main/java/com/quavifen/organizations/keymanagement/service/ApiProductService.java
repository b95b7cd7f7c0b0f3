package com.quavifen.organizations.keymanagement.service;

import com.quavifen.messaging.config.beans.OrganizationImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the gateway's API product service: the product names of each organization. The two
 * string arguments of a query are not used here.
 */
public class ApiProductService {

    private final Map<String, List<String>> products = new HashMap<String, List<String>>();

    public void setApiProducts(String organization, List<String> names) {
        products.put(organization, names);
    }

    public List<String> getApiProducts(String organization, String first, String second, int count) {
        List<String> names = products.getOrDefault(organization, new ArrayList<String>());
        return names.subList(0, Math.min(count, names.size()));
    }

    public List<String> getApiProducts(OrganizationImpl organization, String first, String second, int count) {
        return getApiProducts(organization.getName(), first, second, count);
    }
}
