package com.quavifen.deployment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the gateway's deployment store: the deployments the host recorded by organization
 * and environment.
 */
public class DeploymentStore {

    private static final Map<String, List<Deployment>> applications = new HashMap<String, List<Deployment>>();

    public static void addApplication(String org, String env, Deployment deployment) {
        applications.computeIfAbsent(org + "/" + env, key -> new ArrayList<Deployment>()).add(deployment);
    }

    public static List<Deployment> getApplications(String org, String env) {
        return applications.getOrDefault(org + "/" + env, new ArrayList<Deployment>());
    }
}
