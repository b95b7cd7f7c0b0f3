/*
 * Backs Facade by working directly with the gateway's analytics CollectionService, its server
 * binding service and its key management services. Analytics calls address a collector by the name
 * org + "__" + env, so startAX must have registered that name before publishOneMessageToAx can
 * route data to it. Regions and API products are reached through reflection, so the same code runs
 * against service classes whose ServerScope type or getApiProducts overloads differ. Each failure
 * there is logged instead of thrown.
 */
package com.quavifen.edgemicro.emfacade;

import com.quavifen.analytics.CollectionService;
import com.quavifen.analytics.Collector;
import com.quavifen.analytics.CollectorContext;
import com.quavifen.analytics.collector.RequestData;
import com.quavifen.kernel.service.ServiceLocator;
import com.quavifen.messaging.config.beans.OrganizationImpl;
import com.quavifen.organizations.keymanagement.service.ApiProductService;
import com.quavifen.organizations.keymanagement.service.OrganizationService;
import com.quavifen.registration.ServerBean;
import com.quavifen.servers.binding.ServerBindService;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FacadeRel150513 implements Facade {

    /**
     * Joins org and env into a collector name: org "o1" and env "e1" give "o1__e1". AxPublisher
     * builds the same name, so both address one collector.
     */
    private static final String SEPARATOR = "__";
    static final Logger logger = LoggerFactory.getLogger("EdgeMicoJavaCallout.FacadeRel150513") ;

    @Override
    public boolean isAXStarted(String org, String env) {
        CollectionService collectionService = (CollectionService)ServiceLocator.getInstance().findService("CollectionService");
        String qualifiedName = org +SEPARATOR+ env;
        // Reports only whether a collector under that name is running; it does not start one.
        return collectionService.started(qualifiedName);

    }

    public boolean startAX(String org, String env) {

        CollectionService collectionService = (CollectionService)ServiceLocator.getInstance().findService("CollectionService");
        String qualifiedName = org +SEPARATOR+ env;
        logger.info("**** AxPublisher Start Collecting for " + qualifiedName);
        CollectorContext collectorContext = new CollectorContext(qualifiedName, org, env);
        Map<String, String> connectionProperties = new HashMap<String, String>();
        collectorContext.setConnectionProperties(connectionProperties);

        // Analytics is flagged in two ways: a property set to "true" and enableAnalytics on the
        // context.
        Properties collectorProps = new Properties();
        collectorProps.setProperty("analytics.enabled", "true");
        collectorContext.enableAnalytics();
        collectorContext.setConnectionProperties(collectorProps);

        Collector collector = new Collector(collectorContext);
        collectionService.start(collector);
        // Reads the service's state after start, so false means no collector is running under this
        // name.
        return collectionService.started(qualifiedName);
    }

    @Override
    public boolean publishOneMessageToAx(String org, String env, Map<String, Object> map) {
        RequestData data = new RequestData(map);
        String qualifiedName = org +SEPARATOR+ env;
        CollectionService collectionService = (CollectionService)ServiceLocator.getInstance().findService("CollectionService");
        // Sends the record to the collector named org__env and passes the service's boolean back
        // unchanged.
        return collectionService.collect(qualifiedName,data);
    }

    @Override
    public List<String> getDeployedEdgeMicroApps(String org, String env) {
        return null;
    }

    @Override
    public void createCred(String org, String env, String key, String secret, String hostOrgName) {

    }

    @Override
    public boolean validateCred(String org, String env, String key, String secret, String hostOrgName) {
        return false;
    }

    @Override
    public List<String> listCreds(String org, String env, String hostOrgName) {
        return null;
    }

    @Override
    public void deleteCred(String org, String env, String key, String hostOrgName) {

    }

    public Set<String> getRegions(String org, String env) {

        // Filled as servers are read, so a failure partway through returns the regions gathered up
        // to that point, possibly none.
        Set<String> regions = new HashSet<String>();

        try {
            Object scope = null;
            // Loaded by name, so the code needs the class only at runtime, not at compile time.
            Class scopeClazz = Class.forName("com.quavifen.servers.binding.ServerScope");
            Constructor[] constructors = scopeClazz.getConstructors();

            for(Constructor constructor : constructors) {
                Class[] parameterTypes = constructor.getParameterTypes();
                // Only a public constructor taking exactly two Strings is used; if none matches,
                // scope stays null and is still passed to getBoundServers.
                if(parameterTypes.length == 2 && String.class == parameterTypes[0] && String.class == parameterTypes[1]) {
                    scope = constructor.newInstance(org,env);
                }
            }

            ServerBindService serverBindService = (ServerBindService) ServiceLocator.getInstance().getService("ServerBindService");

            // Resolved on the service's runtime class with the loaded scope type, since that
            // parameter type is known only through reflection.
            Method getBoundServersMethod = serverBindService.getClass().getMethod("getBoundServers", scopeClazz, String.class);

            // Asks for the servers of type "message-processor" bound to this org and environment
            // scope.
            Collection<ServerBean> servers = (Collection<ServerBean>) getBoundServersMethod.invoke(serverBindService, scope, "message-processor");

            for(ServerBean server : servers) {
                // A set, so many processors in one region yield one entry.
                regions.add(server.getRegionName());
            }
        } catch (Exception e) {

            logger.error("Error getting regions" , e);
        }
        return regions;
    }

    /**
     * Tries the getApiProducts overload that takes an OrganizationImpl, else the one that takes
     * the organization's name, with the same empty strings and limit of 10000 as the other facade.
     */
    public Object getApiProducts(String organizationName) {

        OrganizationService organizationService = (OrganizationService)ServiceLocator.getInstance().getService("KMSOrganizationService");
        ApiProductService apiProductService = (ApiProductService)   ServiceLocator.getInstance().getService("ApiProductService");

        // Looked up outside the try, so a failure here reaches the caller instead of being logged.
        OrganizationImpl organization = organizationService.getOrganization(organizationName);

        Object result = null ;

        try {
            Method getApiProductsMethod = null;
            try {
                getApiProductsMethod = apiProductService.getClass().getMethod("getApiProducts", OrganizationImpl.class, String.class, String.class, int.class);
            } catch (NoSuchMethodException e) {
                // an older service has only the overload taking the organization's name
            }
            if (getApiProductsMethod != null) {
                 // int.class matches the primitive parameter; invoke boxes 10000 and unboxes it
                 // for the call.
                 result = getApiProductsMethod.invoke(apiProductService, organization, "", "", 10000);
            } else {
                // If this overload is missing too, getMethod throws and the outer catch logs it,
                // leaving result null.
                getApiProductsMethod = apiProductService.getClass().getMethod("getApiProducts", String.class, String.class, String.class, int.class);
                result = getApiProductsMethod.invoke(apiProductService, organizationName, "", "", 10000);
            }
        }catch (Exception e) {
            logger.error("Error getting ApiProducts", e);
        }

        return result;
    }


}
