/*
 * Builds the JSON body for the bootstrap request: lists the proxies in an organization whose names
 * start with the configured prefix and that have a revision deployed in the given environment.
 * Deployment state comes from DeploymentStore and is reduced to a name-to-revision map. Proxy
 * names and endpoint definitions are read from the default repository. For each matching proxy,
 * getApp reads the first target and first proxy endpoint of its deployed revision. The JSON
 * helpers then join the results into {"apiProxies" : [ ... ]}, which execute writes to the
 * response.
 */
package com.quavifen.edgemicro.javacallout;

import com.quavifen.beans.BeanUtil;
import com.quavifen.deployment.Deployment;
import com.quavifen.deployment.DeploymentStore;
import com.quavifen.edgemicro.emfacade.Facade;
import com.quavifen.edgemicro.emfacade.FacadeFactory;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.message.MessageContext;
import com.quavifen.kernel.service.ServiceLocator;
import com.quavifen.messaging.config.beans.ProxyBean;
import com.quavifen.messaging.config.beans.TargetBean;
import com.quavifen.rest.framework.container.CustomJSONProvider;
import com.quavifen.services.repository.api.RepositoryService;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Return the deployed micro gateway API proxies of an organization and environment.

public class BootStrap {
	
    /**
     * Callout and Credential use the same logger name, so these classes log to one category.
     */
    final static Logger logger = LoggerFactory.getLogger("EdgeMicoJavaCallout");
    private static final String DEFAULT_REPOSITORY = "default";
    /**
     * Used as a name filter by isMicroApp; the empty string matches every proxy name.
     */
    private  String proxyPrefix = ""; 
    private Facade facade = null;
    
    public BootStrap() {
    	this("");
    }

    /**
     * A null prefix is turned into "", so isMicroApp never calls startsWith with null. The facade
     * is used only by getApiProducts.
     */
    public BootStrap( final String proxyPrefix ) {
    	
        this.proxyPrefix = proxyPrefix;
        if ( this.proxyPrefix == null ) {
        	this.proxyPrefix = "";
        }
        facade = FacadeFactory.getFacade();
    }

    /**
     * Always returns SUCCESS; the result is delivered only through the response.content and
     * Content-Type variables.
     */
    public ExecutionResult execute(MessageContext messageContext, String org, String env) {
        logger.info("************************");
        logger.info("**** Bootstrap org *****" + org);
        logger.info("************************");

        String result = getApps( org, env );
        messageContext.setVariable("response.content", result);
        messageContext.setVariable("response.header.Content-Type", "application/json");

        logger.debug("**** Bootstrap result is " + result);
        
        return ExecutionResult.SUCCESS;
    }
    
    /**
     * Lists every proxy name under the org in the repository and looks up each one in the
     * deployed-revision map. It keeps only proxies with a deployed revision in env whose names
     * pass the prefix filter.
     */
    private String getApps( final String org, final String env ) {
        RepositoryService repositoryService = (RepositoryService) ServiceLocator.getInstance().getService("RepositoryService");
        StringBuilder sb = new StringBuilder();
        // For org acme this is /organizations/acme/apiproxies/; getApp rebuilds the same path.
        final String apiProxiesPath = "/organizations/" + org + "/apiproxies/";
        String[] names = repositoryService.list(DEFAULT_REPOSITORY, apiProxiesPath);
        logger.info("**** Bootstrap apiProxiesPath " + apiProxiesPath);
        
        boolean first = true;
        Map<String, String>deployedVersions = getDeployedRevisions( org, env );
        for (String name : names) {
        	final String deployedRevision = deployedVersions.get( name );
        	// Proxies that exist in the repository but have no deployed revision in this
        	// environment are skipped.
        	if ( deployedRevision != null && this.isMicroApp( name ) ) {
                // The first entry gets only a newline and each later one gets a comma first. Two
                // matches give "\n{...},\n{...}", and no match leaves the array empty.
                if ( first ) {
                    sb.append( "\n" );
        		} else {
        	         sb.append( ",\n" );
        		}
                sb.append( getApp( org, name, deployedRevision ) );
        		first = false;
        	}
        }
        
        // With no matches the result is {"apiProxies" : [  ]}.
        final String apps = toJSONArray( "apiProxies", sb.toString() );        
        return "{" + apps + "}";
    }
    
    /**
     * Keys are deployment names, values are the revision whose state is deployed.
     */
    private Map<String, String> getDeployedRevisions( final String org, final String env ) {
    	//name, revision
    	Map<String, String> deployedVersions = new HashMap<String, String>();
        List<Deployment> deployments = DeploymentStore.getApplications(org, env);
        for ( Deployment dep : deployments ) {
        	List<Deployment.Revision> revisions = dep.getRevisions();
        	for ( Deployment.Revision revision : revisions ) {
        		Deployment.DeploymentState state = revision.getDeploymentState();
        		if ( state == Deployment.DeploymentState.deployed ) {
        			// If several revisions of one deployment are deployed, each put overwrites the
        			// last, so the last one in list order is kept.
        			deployedVersions.put( dep.getName(), revision.getRevision() );
        		}
        	}
        }
        return deployedVersions;
    }
    
    private boolean isMicroApp( final String name ) {
    	// Plain prefix test, case sensitive; with prefix "edgemicro_" only names such as
    	// edgemicro_hello pass.
    	return name.startsWith( this.proxyPrefix );   	
    }
    
    /**
     * Any part that cannot be read stays "", so each proxy always yields an object with all four
     * fields.
     */
    private String getApp( final String org, final String name, final String deployedRevision ) {
        //revisions
    	String targetName = "";
    	String targetUrl = "";
    	String proxyName = "";
    	String proxyBasePath = "";
    	
        RepositoryService repositoryService = (RepositoryService) ServiceLocator.getInstance().getService("RepositoryService");
        String apiProxiesPath = "/organizations/" + org + "/apiproxies/";
    	// For org acme, proxy p and revision 3 this gives
    	// /organizations/acme/apiproxies/p/revisions/3/targets/.
    	String targetPath = apiProxiesPath + name + "/revisions/" + deployedRevision + "/targets/";
    	String[] targets = repositoryService.list(DEFAULT_REPOSITORY, targetPath);
    	if ( targets.length > 0 ) {
    		// Only the first listed target file is read; any others are not reported.
    		String target = targets[0];  // assume no multiple endpoints
    		try ( InputStream is = repositoryService.load(DEFAULT_REPOSITORY, targetPath + target) ) {
    		if ( is != null ) {
                TargetBean targetBean = BeanUtil.unmarshall(is, TargetBean.class);
                targetName = targetBean.getName();
                // Lets the target name survive when its connection or URL cannot be read;
                // targetUrl then stays "".
                try {
                	targetUrl = targetBean.getConnection().getURL();
                } catch ( Exception e ) {
                	// ignore
                }
    		}
    		} catch ( IOException e ) {
    			// ignore
    		}
    	}
    	
    	// Same layout as the target path, but under proxies/; only the first listed proxy endpoint
    	// is used.
    	String proxyPath = apiProxiesPath + name + "/revisions/" + deployedRevision + "/proxies/";
    	String[] proxies = repositoryService.list(DEFAULT_REPOSITORY, proxyPath);
    	if ( proxies.length > 0 ) {
    		String proxy = proxies[0];  // assume no multiple endpoints
    		try ( InputStream is = repositoryService.load(DEFAULT_REPOSITORY, proxyPath + proxy) ) {
    		if ( is != null ) {
    			ProxyBean proxyBean = BeanUtil.unmarshall(is, ProxyBean.class);
                proxyName = proxyBean.getName();
                proxyBasePath = proxyBean.getConnection().getBasePath();
    		}
    		} catch ( IOException e ) {
    			// ignore
    		}
    	}
    	
    	// Yields apiProxyName, revision, a nested proxyEndpoint with name and basePath, and a
    	// nested targetEndpoint with name and url.
    	StringBuilder sb = new StringBuilder();        	    			
    	
    	sb.append( "{" ).append( toJSONString( "apiProxyName", name ) ).append( ",\n" );
    	sb.append( toJSONString( "revision", deployedRevision ) ).append( ",\n" );
    	sb.append( toJSONObject( "proxyEndpoint", toJSONString( "name", proxyName ) + "," + toJSONString( "basePath", proxyBasePath ) ) ).append( ",\n" );
    	sb.append( toJSONObject( "targetEndpoint", toJSONString( "name", targetName ) + "," + toJSONString( "url", targetUrl ) ) ).append( "\n" );
    	sb.append( "}" );
    	return sb.toString();
    }
   
    /**
     * Wraps the name and value in double quotes exactly as given; the other two helpers insert
     * value unquoted inside braces or brackets.
     */
    private String toJSONString( final String name, final String value ) {
    	return "\"" + name + "\" : \"" + value + "\"";
    }
    
    private String toJSONObject( final String name, final String value ) {
    	return "\"" + name + "\" : { " + value + " }";
    }
    
    private String toJSONArray( final String name, final String value ) {
    	return "\"" + name + "\" : [ " + value + " ]";
    	
    }
    private Object getApiProducts(final String organizationName) {
        return marshall(facade.getApiProducts(organizationName));
    }
    
    /**
     * Serializes with the platform's custom Jackson mapper and returns "{}" if serialization
     * throws.
     */
    String marshall(Object o ) {
        try {
            ObjectMapper objectMapper = CustomJSONProvider.getCustomMapper();
            return objectMapper.writeValueAsString(o);
        } catch (Exception e) {
            e.printStackTrace();
            return"{}";
        }
    }


}
