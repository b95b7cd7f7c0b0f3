package com.quavifen.servers.binding;

import com.quavifen.registration.ServerBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the gateway's server binding: the servers bound in a scope as a type.
 */
public class ServerBindService {

    private final Map<String, List<ServerBean>> servers = new HashMap<String, List<ServerBean>>();

    public void bind(ServerScope scope, String type, ServerBean server) {
        servers.computeIfAbsent(scope + "/" + type, key -> new ArrayList<ServerBean>()).add(server);
    }

    public Collection<ServerBean> getBoundServers(ServerScope scope, String type) {
        return servers.getOrDefault(scope + "/" + type, new ArrayList<ServerBean>());
    }
}
