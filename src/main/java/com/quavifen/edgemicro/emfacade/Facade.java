/*
 * Declares what the edge micro callouts need from the gateway runtime: starting and checking
 * analytics collection for an org and environment, publishing one analytics record, listing
 * regions, fetching API products and managing credentials. FacadeFactory picks the implementation.
 */
package com.quavifen.edgemicro.emfacade;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface Facade  {

    boolean isAXStarted(String org, String env);

    boolean startAX(String org, String env);

    boolean publishOneMessageToAx(String org, String env, Map<String, Object> map);

    List<String> getDeployedEdgeMicroApps(String org, String env);

    void createCred(String org, String env, String key, String secret, String hostOrgName);

    boolean validateCred(String org, String env, String key, String secret, String hostOrgName);

    List<String>  listCreds(String org, String env, String hostOrgName);

    void deleteCred(String org, String env, String key, String hostOrgName);

    Set<String> getRegions(String org, String env);

    Object getApiProducts(String organizationName);
}
