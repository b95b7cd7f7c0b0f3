/*
 * Each test drives Callout as the gateway would: it fills a MessageContext with the request's flow
 * variables, calls execute, then checks the response variables and the state the services were
 * left in. One management HTTP server is started for the whole class on a free port, and its URL
 * reaches Callout through MGMT_URL_PREFIX. Before every test, registerServices replaces every
 * service in the shared ServiceLocator singleton, so a test starts with empty maps and collectors.
 * Most tests first call addCredential as ADMIN, because the axpublisher, bootstrap and region jobs
 * are then called with that key and secret.
 */
package com.quavifen.edgemicro.javacallout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quavifen.analytics.CollectionService;
import com.quavifen.analytics.collector.RequestData;
import com.quavifen.deployment.Deployment;
import com.quavifen.deployment.DeploymentStore;
import com.quavifen.edgemicro.emfacade.Facade;
import com.quavifen.edgemicro.emfacade.FacadeEMService;
import com.quavifen.edgemicro.emfacade.FacadeFactory;
import com.quavifen.edgemicro.emfacade.FacadeRel150513;
import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.message.MessageContext;
import com.quavifen.kernel.service.ServiceLocator;
import com.quavifen.keyvaluemap.resource.KeyValueMap;
import com.quavifen.keyvaluemap.resource.KeyValueMapScope;
import com.quavifen.keyvaluemap.service.KeyValueMapService;
import com.quavifen.management.ManagementServer;
import com.quavifen.microgateway.EdgeMicroService;
import com.quavifen.organizations.keymanagement.service.ApiProductService;
import com.quavifen.organizations.keymanagement.service.OrganizationService;
import com.quavifen.registration.ServerBean;
import com.quavifen.servers.binding.ServerBindService;
import com.quavifen.servers.binding.ServerScope;
import com.quavifen.services.repository.api.RepositoryService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job through Callout, built from its properties after the stand-in services are registered,
 * as the gateway does.
 */
public class CalloutTest {

    /**
     * Each call appends the job name to this path. The authenticate test expects acme to be read
     * as the organization and test as the environment.
     */
    private static final String PATH = "/callout/organization/acme/environment/test/";
    /**
     * The only user:password pair the management server accepts, and only for acme. It is sent as
     * Basic auth to the credential jobs.
     */
    private static final String ADMIN = "admin:pw";
    private static HttpServer management;

    /**
     * A new folder for each test. It is handed to RepositoryService, so the proxy files written by
     * bootStrap do not outlive the test.
     */
    @Rule
    public TemporaryFolder repository = new TemporaryFolder();

    /**
     * Holds the last map passed to updateKeyValueMap, so a test can inspect what a credential
     * write stored. It is null until a credential is written.
     */
    private KeyValueMap updated;
    private CollectionService collectionService;
    private ServerBindService serverBindService;
    private Callout callout;

    @BeforeClass
    public static void startManagement() throws Exception {
        // Port 0 lets the system pick a free port, which registerServices reads back with
        // getAddress().getPort(). A backlog of 0 means the system default.
        management = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        management.createContext(ManagementServer.PATH, new ManagementServer(Map.of("acme", List.of(ADMIN))));
        management.start();
    }

    @AfterClass
    public static void stopManagement() {
        // stop(0) closes the server without waiting for open exchanges.
        management.stop(0);
    }

    @Before
    public void registerServices() {
        ServiceLocator locator = ServiceLocator.getInstance();
        // The anonymous subclass records the map, then delegates so the map is still stored and
        // later reads find it.
        KeyValueMapService keyValueMapService = new KeyValueMapService() {
            @Override
            public void updateKeyValueMap(KeyValueMap map) {
                updated = map;
                super.updateKeyValueMap(map);
            }
        };
        collectionService = new CollectionService();
        serverBindService = new ServerBindService();
        ApiProductService apiProductService = new ApiProductService();
        // The facades test expects getApiProducts("acme") to give exactly this list.
        apiProductService.setApiProducts("acme", List.of("gold", "silver"));
        locator.register("KeyValueMapService", keyValueMapService);
        locator.register("CollectionService", collectionService);
        locator.register("ServerBindService", serverBindService);
        locator.register("ApiProductService", apiProductService);
        locator.register("KMSOrganizationService", new OrganizationService());
        locator.register("RepositoryService", new RepositoryService(repository.getRoot()));
        // While this is null, the facades test expects FacadeFactory to give FacadeRel150513. Once
        // a real service is registered, it expects FacadeEMService.
        locator.register("EdgeMicroService", null);
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("MGMT_URL_PREFIX", "http://localhost:" + management.getAddress().getPort());
        properties.put("PROXY_NAME_PREFIX", "micro_");
        // The region test expects the single region us-east to give host us.host, and more than
        // one region to give DN with dn.host.
        properties.put("REGION_MAP", "us=us.host, DN=dn.host");
        callout = new Callout(properties);
    }

    /**
     * organization.name is "host", not the acme of the path, and the credentials test expects
     * credentials stored under scope "host". No Authorization header is set for a null user, which
     * is how the tests check a missing header.
     */
    private MessageContext request(String verb, String path, String user, String content) {
        MessageContext messageContext = new MessageContext();
        messageContext.setVariable("request.verb", verb);
        messageContext.setVariable("request.path", path);
        messageContext.setVariable("request.content", content);
        messageContext.setVariable("organization.name", "host");
        if (user != null) {
            messageContext.setVariable("request.header.Authorization", "Basic " + Base64.encodeBase64String(user.getBytes()));
        }
        return messageContext;
    }

    /**
     * Prefixes PATH. invalidPath and authenticate call request directly to control the whole path.
     */
    private MessageContext call(String verb, String path, String user, String content) {
        MessageContext messageContext = request(verb, PATH + path, user, content);
        callout.execute(messageContext, new ExecutionContext());
        return messageContext;
    }

    private void addCredential(String key, String secret) {
        // 202 is the status expected for an accepted credential write.
        assertEquals(202, call("POST", "credential", ADMIN, "{\"key\":\"" + key + "\",\"secret\":\"" + secret + "\"}")
                .getVariable("response.status.code"));
    }

    /** The value of the one flow variable whose name ends so. */
    private static Object endingWith(MessageContext messageContext, String suffix) {
        // Matches by suffix because the tests fix only the end of these variable names. If no
        // variable matches, get() throws NoSuchElementException and the test fails.
        return messageContext.getVariables().entrySet().stream().filter(e -> e.getKey().endsWith(suffix))
                .findFirst().get().getValue();
    }

    @Test
    public void credentials() {
        addCredential("k1", "s1");
        assertEquals(new KeyValueMapScope("host"), updated.getKeyValueMapScope());
        // The stored value is the Base64 of the SHA-256 digest of the secret, never the secret
        // itself.
        assertEquals(Base64.encodeBase64String(DigestUtils.sha256("s1")), updated.getEntry("k1").getValue());
        // The listing gives only the key names.
        assertEquals("[{\"name\" : \"k1\"}]", call("GET", "credential", ADMIN, null).getVariable("response.content"));

        // The same key with another secret is refused with 500, not overwritten.
        MessageContext again = call("POST", "credential", ADMIN, "{\"key\":\"k1\",\"secret\":\"s2\"}");
        assertEquals(500, again.getVariable("response.status.code"));
        assertEquals("Credential k1 already exists", again.getVariable("response.content"));

        assertEquals(202, call("DELETE", "credential", ADMIN, "{\"key\":\"k1\"}").getVariable("response.status.code"));
        assertEquals("[]", call("GET", "credential", ADMIN, null).getVariable("response.content"));

        // A wrong password and a missing header both give 401.
        assertEquals(401, call("GET", "credential", "admin:wrong", null).getVariable("response.status.code"));
        assertEquals(401, call("GET", "credential", null, null).getVariable("response.status.code"));
    }

    @Test
    public void axPublisher() {
        // The secret contains a colon. Because "k1:pa:ss" must authenticate, the key ends at the
        // first colon and the rest is the secret.
        addCredential("k1", "pa:ss");
        // The first record has a numeric status, a timestamp string and an unknown field. The
        // second has only request_verb.
        String records = "{\"records\":[{\"response_status_code\":200, \"client_received_start_timestamp\":\"1700000000000\","
                + " \"unknown\":\"x\"}, {\"request_verb\":\"GET\"}]}";
        MessageContext answer = request("POST", PATH + "axpublisher", "k1:pa:ss", records);
        // The message processor's own start time, taken by any record that lacks one.
        answer.setVariable("client.received.start.timestamp", 1600000000000L);
        callout.execute(answer, new ExecutionContext());
        assertEquals("{\"accepted\":2, \"rejected\": 0}", answer.getVariable("response.content"));

        // The collector name is the organization, "__", then the environment.
        List<RequestData> collected = collectionService.getCollector("acme__test").getRecords();
        assertEquals(2, collected.size());
        Map<String, Object> first = collected.get(0).getData();
        // The numeric 200 comes back as the string "200", while the timestamp string becomes the
        // long 1700000000000. The unknown field is dropped and the organization is added.
        assertEquals("200", first.get("response_status_code"));
        assertEquals(1700000000000L, first.get("client_received_start_timestamp"));
        assertEquals("acme", first.get("organization"));
        assertFalse(first.containsKey("unknown"));
        // a record without the timestamp takes the message processor's own
        assertEquals("1600000000000", collected.get(1).getData().get("client_received_start_timestamp"));

        assertEquals(401, call("POST", "axpublisher", "k1:wrong", records).getVariable("response.status.code"));
        assertEquals(401, call("POST", "axpublisher", null, records).getVariable("response.status.code"));
        // A user with no colon has no secret and is refused.
        assertEquals(401, call("POST", "axpublisher", "k1", records).getVariable("response.status.code"));
        // A GET throws instead of setting a status. AssertionError is an Error, so it passes this
        // catch and fails the test when no exception is thrown.
        try {
            call("GET", "axpublisher", "k1:pa:ss", records);
            throw new AssertionError("a GET was taken");
        } catch (RuntimeException e) {
            assertEquals("Invalid request expected POST", e.getMessage());
        }
    }

    @Test
    public void bootStrap() throws Exception {
        addCredential("k1", "s1");
        // The repository layout is
        // default/organizations/{org}/apiproxies/{name}/revisions/{revision}, with proxies and
        // targets folders below.
        File revision = new File(repository.getRoot(), "default/organizations/acme/apiproxies/micro_hello/revisions/3");
        new File(revision, "proxies").mkdirs();
        new File(revision, "targets").mkdirs();
        // "other" lacks the micro_ prefix. Although both are deployed at revision 3, the expected
        // answer lists only micro_hello.
        new File(repository.getRoot(), "default/organizations/acme/apiproxies/other").mkdirs();
        Files.writeString(new File(revision, "proxies/default.xml").toPath(),
                "<proxy name=\"default\"><connection><basePath>/hello</basePath></connection></proxy>");
        Files.writeString(new File(revision, "targets/default.xml").toPath(),
                "<target name=\"backend\"><connection><url>http://localhost:9000</url></connection></target>");
        for (String name : new String[] {"micro_hello", "other"}) {
            DeploymentStore.addApplication("acme", "test", new Deployment(name,
                    List.of(new Deployment.Revision("3", Deployment.DeploymentState.deployed))));
        }

        // The exact text, whitespace and newlines included, combines the proxy's name and basePath
        // with the target's name and url from the XML files.
        assertEquals("{\"apiProxies\" : [ \n{\"apiProxyName\" : \"micro_hello\",\n\"revision\" : \"3\",\n"
                + "\"proxyEndpoint\" : { \"name\" : \"default\",\"basePath\" : \"/hello\" },\n"
                + "\"targetEndpoint\" : { \"name\" : \"backend\",\"url\" : \"http://localhost:9000\" }\n} ]}",
                call("GET", "bootstrap", "k1:s1", null).getVariable("response.content"));
    }

    @Test
    public void region() {
        addCredential("k1", "s1");
        // Only the message-processor binding counts here: the router's eu-west does not make a
        // second region, and the answer is us-east.
        serverBindService.bind(new ServerScope("acme", "test"), "message-processor", new ServerBean("us-east"));
        serverBindService.bind(new ServerScope("acme", "test"), "router", new ServerBean("eu-west"));
        assertEquals("{\"region\" : \"us-east\",\"host\" : \"us.host\"}",
                call("GET", "region", "k1:s1", null).getVariable("response.content"));

        // more than one region: the default region and its host
        serverBindService.bind(new ServerScope("acme", "test"), "message-processor", new ServerBean("eu-west"));
        // With us-east and eu-west both bound, the answer is DN and its host rather than either
        // bound region.
        assertEquals("{\"region\" : \"DN\",\"host\" : \"dn.host\"}",
                call("GET", "region", "k1:s1", null).getVariable("response.content"));
    }

    @Test
    public void invalidPath() {
        // Three paths are tested: one with no environment segment, one with an empty environment
        // name, and null. Each must give 500, an "Invalid path." message and a version variable.
        for (String path : new String[] {"/callout/organization/acme/region", "/callout/organization/acme/environment/", null}) {
            MessageContext answer = request("GET", path, "k1:s1", null);
            callout.execute(answer, new ExecutionContext());
            assertEquals(500, answer.getVariable("response.status.code"));
            assertTrue(((String) answer.getVariable("response.content")).startsWith("\"Invalid path."));
            assertEquals("4.15.09.16", endingWith(answer, "-version"));
        }
    }

    @Test
    public void authenticate() {
        addCredential("k1", "pa:ss");
        // Authenticate only sets string flags and the parsed organization and environment; it
        // writes no response. The suffix .authenicate is matched as the code spells it.
        Authenticate authenticate = new Authenticate();
        MessageContext valid = request("GET", PATH + "region", "k1:pa:ss", null);
        authenticate.execute(valid, new ExecutionContext());
        assertEquals("acme", endingWith(valid, ".organization"));
        assertEquals("test", endingWith(valid, ".environment"));
        assertEquals("true", endingWith(valid, ".authenicate"));

        // The requests are refused for a wrong secret, for no secret, and for paths without the
        // organization and environment segments, each of which yields "false".
        for (MessageContext refused : new MessageContext[] {request("GET", PATH, "k1:wrong", null),
                request("GET", PATH, "k1", null), request("GET", "/region", "k1:pa:ss", null),
                request("GET", "/organization/acme/environment/", "k1:pa:ss", null)}) {
            authenticate.execute(refused, new ExecutionContext());
            assertEquals("false", endingWith(refused, ".authenicate"));
        }
    }

    @Test
    public void facades() {
        // Bound before either facade is used, so getRegions gives us-east for both.
        serverBindService.bind(new ServerScope("acme", "test"), "message-processor", new ServerBean("us-east"));
        // getFacade is called before and after the service is registered, so the two calls give
        // different implementations.
        Facade direct = FacadeFactory.getFacade();
        ServiceLocator.getInstance().register("EdgeMicroService", new EdgeMicroService());
        Facade reflective = FacadeFactory.getFacade();
        assertTrue(direct instanceof FacadeRel150513);
        assertTrue(reflective instanceof FacadeEMService);

        for (Facade facade : new Facade[] {direct, reflective}) {
            // Using the class name as the environment gives each facade its own collector,
            // acme__FacadeRel150513 or acme__FacadeEMService. The AX state of one therefore cannot
            // satisfy the other.
            String env = facade.getClass().getSimpleName();
            // Before startAX, both isAXStarted and publishing give false.
            assertFalse(facade.isAXStarted("acme", env));
            assertFalse(facade.publishOneMessageToAx("acme", env, new HashMap<String, Object>()));
            assertTrue(facade.startAX("acme", env));
            assertTrue(facade.isAXStarted("acme", env));
            assertTrue(facade.publishOneMessageToAx("acme", env, Map.of("request_verb", "GET")));
            // get(0) is the GET record, because the publish made before startAX returned false and
            // stored nothing.
            assertEquals("GET", collectionService.getCollector("acme__" + env).getRecords().get(0).getData().get("request_verb"));
            assertEquals(Set.of("us-east"), facade.getRegions("acme", "test"));
            assertEquals(List.of("gold", "silver"), facade.getApiProducts("acme"));
        }
    }
}
