package com.quavifen.messaging.runtime;

import com.quavifen.analytics.CollectionService;
import com.quavifen.deployment.Deployment;
import com.quavifen.deployment.DeploymentStore;
import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.spi.Execution;
import com.quavifen.flow.message.MessageContext;
import com.quavifen.kernel.service.ServiceLocator;
import com.quavifen.keyvaluemap.service.KeyValueMapService;
import com.quavifen.management.ManagementServer;
import com.quavifen.microgateway.EdgeMicroService;
import com.quavifen.organizations.keymanagement.service.ApiProductService;
import com.quavifen.organizations.keymanagement.service.OrganizationService;
import com.quavifen.registration.ServerBean;
import com.quavifen.servers.binding.ServerBindService;
import com.quavifen.servers.binding.ServerScope;
import com.quavifen.services.repository.api.RepositoryService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.Executors;

/**
 * Stand-in for the gateway's message processor, the host that loads this plug-in. It reads one
 * properties file, registers the stand-in services, builds the flow's callouts by class name and
 * serves the flow over HTTP on localhost, with the management stand-in under /v1/o/.
 */
public class MessageProcessor implements HttpHandler {

    private final Properties config;
    private final List<Execution> flow = new ArrayList<Execution>();

    public MessageProcessor(Properties config) throws ReflectiveOperationException {
        this.config = config;
        Map<String, String> properties = new HashMap<String, String>();
        for (String name : config.stringPropertyNames()) {
            properties.put(name, config.getProperty(name));
        }
        for (String name : config.getProperty("flow").split(",")) {
            Class<?> type = Class.forName(name.trim());
            try {
                flow.add((Execution) type.getConstructor(Map.class).newInstance(properties));
            } catch (NoSuchMethodException e) {
                flow.add((Execution) type.getConstructor().newInstance());
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Properties config = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            config.load(in);
        }
        registerServices(config);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(config.getProperty("port"))), 0);
        server.createContext(ManagementServer.PATH, new ManagementServer(lists(config, "users.")));
        server.createContext("/", new MessageProcessor(config));
        // the flow asks the management stand-in on this same server, so requests need threads of their own
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Message processor on http://localhost:" + config.getProperty("port"));
    }

    private static void registerServices(Properties config) {
        ServiceLocator locator = ServiceLocator.getInstance();
        locator.register("KeyValueMapService", new KeyValueMapService());
        locator.register("CollectionService", new CollectionService());
        locator.register("RepositoryService", new RepositoryService(new File(config.getProperty("repository"))));
        locator.register("KMSOrganizationService", new OrganizationService());

        ServerBindService serverBindService = new ServerBindService();
        lists(config, "regions.").forEach((scope, regions) -> {
            String[] orgEnv = scope.split("\\.", 2);
            for (String region : regions) {
                serverBindService.bind(new ServerScope(orgEnv[0], orgEnv[1]), "message-processor", new ServerBean(region));
            }
        });
        locator.register("ServerBindService", serverBindService);

        ApiProductService apiProductService = new ApiProductService();
        lists(config, "products.").forEach(apiProductService::setApiProducts);
        locator.register("ApiProductService", apiProductService);

        lists(config, "deployed.").forEach((scope, apps) -> {
            String[] orgEnv = scope.split("\\.", 2);
            for (String app : apps) {
                String[] nameRevision = app.split(":");
                DeploymentStore.addApplication(orgEnv[0], orgEnv[1], new Deployment(nameRevision[0],
                        List.of(new Deployment.Revision(nameRevision[1], Deployment.DeploymentState.deployed))));
            }
        });

        if (Boolean.parseBoolean(config.getProperty("edgemicro.service"))) {
            locator.register("EdgeMicroService", new EdgeMicroService());
        }
    }

    /**
     * Each property "prefix.rest=a,b" as rest -> [a, b].
     */
    private static Map<String, List<String>> lists(Properties config, String prefix) {
        Map<String, List<String>> lists = new HashMap<String, List<String>>();
        for (String name : config.stringPropertyNames()) {
            if (name.startsWith(prefix)) {
                lists.put(name.substring(prefix.length()), Arrays.asList(config.getProperty(name).split(",")));
            }
        }
        return lists;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        MessageContext context = new MessageContext();
        context.setVariable("client.received.start.timestamp", System.currentTimeMillis());
        context.setVariable("request.content", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        context.setVariable("client.received.end.timestamp", System.currentTimeMillis());
        context.setVariable("request.path", exchange.getRequestURI().getPath());
        context.setVariable("request.uri", exchange.getRequestURI().toString());
        context.setVariable("request.verb", exchange.getRequestMethod());
        context.setVariable("client.ip", exchange.getRemoteAddress().getAddress().getHostAddress());
        context.setVariable("organization.name", config.getProperty("organization.name"));
        exchange.getRequestHeaders().forEach((name, values) -> context.setVariable("request.header." + name, values.get(0)));

        int status;
        String content;
        ExecutionContext executionContext = new ExecutionContext();
        try {
            for (Execution execution : flow) {
                execution.execute(context, executionContext);
            }
            Object code = context.getVariable("response.status.code");
            status = code == null ? 200 : Integer.parseInt(code.toString());
            content = Objects.toString(context.getVariable("response.content"), "");
        } catch (RuntimeException e) {
            status = 500;
            content = Objects.toString(e.getMessage(), "");
        }
        System.out.println(context.getVariables());

        context.getVariables().forEach((name, value) -> {
            if (name.startsWith("response.header.")) {
                exchange.getResponseHeaders().set(name.substring("response.header.".length()), String.valueOf(value));
            }
        });
        byte[] body = content.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
