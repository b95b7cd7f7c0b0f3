package com.quavifen.kernel.service;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the gateway's service registry: answers what the host registered under a name, null
 * when nothing is.
 */
public class ServiceLocator {

    private static final ServiceLocator INSTANCE = new ServiceLocator();

    private final Map<String, Object> services = new HashMap<String, Object>();

    public static ServiceLocator getInstance() {
        return INSTANCE;
    }

    public void register(String name, Object service) {
        services.put(name, service);
    }

    public Object getService(String name) {
        return services.get(name);
    }

    public Object findService(String name) {
        return services.get(name);
    }
}
