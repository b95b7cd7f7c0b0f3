/*
 * Backs Facade by forwarding the analytics and region calls, through reflection, to the object the
 * service locator returns under "EdgeMicroService". The constructor resolves each target method
 * once against that object's runtime class. Later, invokeMethod calls it with the caller's
 * arguments and turns any failure into a logged null, which the public methods map to false or an
 * empty set. API products come straight from the typed ApiProductService instead.
 */
package com.quavifen.edgemicro.emfacade;

import com.quavifen.kernel.service.ServiceLocator;
import com.quavifen.organizations.keymanagement.service.ApiProductService;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FacadeEMService implements  Facade {

    /**
     * Looked up in the constructor; FacadeFactory builds this class only when the locator returns
     * a non-null service under this name.
     */
    private Object service  = null ;
    private Class serviceClass = null;

    /**
     * Cached handles, each matched by exact parameter types: two Strings, plus a Map for the
     * publish call.
     */
    private Method getRegionsMethod = null ;
    private Method startAXMethod = null;
    private Method isAXStartedMethod = null;
    private Method publishOneMessageToAxMethod = null;

    static final Logger logger = LoggerFactory.getLogger("EdgeMicoJavaCallout.FacadeEMService");

    /**
     * Methods are looked up once here. Any method that is not found stays null, and calls through
     * it fail inside invokeMethod and yield false, or no regions.
     */
    public FacadeEMService() {
        service = ServiceLocator.getInstance().getService("EdgeMicroService");
        serviceClass = service.getClass();
        getRegionsMethod = getMethod("getRegions", String.class, String.class);
        startAXMethod = getMethod("startAX", String.class, String.class);
        isAXStartedMethod = getMethod("isAXStarted", String.class, String.class);
        publishOneMessageToAxMethod = getMethod("publishOneMessageToAx", String.class, String.class, Map.class);
    }

    public boolean isAXStarted(String org, String env) {
        // A null from invokeMethod, after a failure, gives false.
        return Boolean.TRUE.equals(invokeMethod(isAXStartedMethod, org, env));
    }

    @Override
    public boolean startAX(String org, String env) {
        return Boolean.TRUE.equals(invokeMethod(startAXMethod, org, env));
    }

    @Override
    public boolean publishOneMessageToAx(String org, String env, Map<String, Object> data) {
        return  Boolean.TRUE.equals(invokeMethod(publishOneMessageToAxMethod, org, env, data));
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


    public Set<String>  getRegions(String org, String env) {
        // An unchecked cast; a null after a failed call becomes a new empty set, so callers never
        // get null.
        Set<String> regions = (Set<String>) invokeMethod(getRegionsMethod, org, env);
        return regions != null ? regions : new HashSet<String>();
    }

    private Method getMethod(String methodName, Class... args) {
        try {
            // getMethod finds only public methods, inherited ones included, whose parameter types
            // match exactly.
            return serviceClass.getMethod(methodName, args);
        } catch (Exception e) {
            logger.error("Error finding "+methodName , e);
            return null;
        }
    }

    private Object invokeMethod(Method method, Object... args) {
        try {
            // Exceptions thrown by the target method itself arrive wrapped in
            // InvocationTargetException and are logged the same way.
            return method.invoke(service, args);
        } catch (Exception e) {
            logger.error("Error invoking "+method , e);
            return null ;
        }
    }


    public Object getApiProducts(String organizationName) {
        ApiProductService apiProductService = (ApiProductService)ServiceLocator.getInstance().getService("ApiProductService");
        // Calls the name-based overload directly, with empty strings and a limit of 10000.
        return apiProductService.getApiProducts( organizationName, "", "", 10000);
    }

}
