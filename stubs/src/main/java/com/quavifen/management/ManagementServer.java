package com.quavifen.management;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the gateway's management server, a sign-in service: /v1/o/{org} answers 200 when
 * the Basic credentials are "user:password" of a configured user of that organization, 401
 * otherwise.
 */
public class ManagementServer implements HttpHandler {

    public static final String PATH = "/v1/o/";

    private final Map<String, List<String>> users;

    public ManagementServer(Map<String, List<String>> users) {
        this.users = users;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String org = exchange.getRequestURI().getPath().substring(PATH.length());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        boolean known = false;
        if (auth != null && auth.startsWith("Basic ")) {
            String credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            known = users.getOrDefault(org, new ArrayList<String>()).contains(credentials);
        }
        exchange.sendResponseHeaders(known ? 200 : 401, -1);
        exchange.close();
    }
}
