package com.quavifen.microgateway;

import com.quavifen.analytics.CollectionService;
import com.quavifen.analytics.Collector;
import com.quavifen.analytics.CollectorContext;
import com.quavifen.analytics.collector.RequestData;
import com.quavifen.kernel.service.ServiceLocator;
import com.quavifen.registration.ServerBean;
import com.quavifen.servers.binding.ServerBindService;
import com.quavifen.servers.binding.ServerScope;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the newer gateway's service that is registered as "EdgeMicroService": regions and
 * analytics, handed on to the registered collection and server binding services.
 */
public class EdgeMicroService {

    private static final String SEPARATOR = "__";

    public Set<String> getRegions(String org, String env) {
        ServerBindService serverBindService = (ServerBindService) ServiceLocator.getInstance().getService("ServerBindService");
        Set<String> regions = new HashSet<String>();
        for (ServerBean server : serverBindService.getBoundServers(new ServerScope(org, env), "message-processor")) {
            regions.add(server.getRegionName());
        }
        return regions;
    }

    public boolean startAX(String org, String env) {
        CollectorContext collectorContext = new CollectorContext(org + SEPARATOR + env, org, env);
        collectorContext.enableAnalytics();
        collectionService().start(new Collector(collectorContext));
        return isAXStarted(org, env);
    }

    public boolean isAXStarted(String org, String env) {
        return collectionService().started(org + SEPARATOR + env);
    }

    public boolean publishOneMessageToAx(String org, String env, Map<String, Object> data) {
        return collectionService().collect(org + SEPARATOR + env, new RequestData(data));
    }

    private CollectionService collectionService() {
        return (CollectionService) ServiceLocator.getInstance().findService("CollectionService");
    }
}
