package com.quavifen.edgemicro.javacallout;

import com.quavifen.edgemicro.emfacade.Facade;
import com.quavifen.edgemicro.emfacade.FacadeFactory;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.message.MessageContext;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Return the region name and host for gateways in that region

public class Region {

    final static Logger logger = LoggerFactory.getLogger("EdgeMicoJavaCallout");
    private static final String DEFAULT_REPOSITORY = "default";
    private String proxyPrefix = "";
    private Map<String,String> regionMap = new TreeMap<String, String>();
    private Facade facade = null;
    
    public Region() {
    	this("");
    }

    public Region( final String regionMapProp ) {
    	if ( regionMapProp != null ) {
    		final String[]map = regionMapProp.split(",");
    		for ( String entry : map ) {
    			String[] parts = entry.split("=");
    			if ( parts.length == 2 ) {
    				regionMap.put( parts[0].trim().toUpperCase(), parts[1].trim() );
    			}
    		}
    	}
        facade = FacadeFactory.getFacade();
    }

    public ExecutionResult execute(MessageContext messageContext, String org, String env) {
        logger.info("************************");
        logger.info("**** Region org *****" + org);
        logger.info("************************");

        String result = getRegion( org, env );
        messageContext.setVariable("response.content", result);
        messageContext.setVariable("response.header.Content-Type", "application/json");
        logger.debug("**** Bootstrap result is " + result);

        return ExecutionResult.SUCCESS;
    }
    
    private String getRegion( final String org, final String env ) {
 
    	//Match the region name against each key in regionMap and report the region and the host of the longest matching key
    	//The region defaults to "DN"; if no key matches, the host of key "DN" is used, or "" if there is none
    	String region = "DN";
    	String host = regionMap.get( region );
    	Set<String> regions = facade.getRegions( org, env );
    	if ( regions.size() == 1 ) {
    		// use the region only if there is exactly one
    		region = regions.toArray( new String[1] )[0];
    	}
    	for ( String name : regionMap.keySet() ) {
    		if ( region.toUpperCase().startsWith( name ) ) {
    			host = regionMap.get( name );
    		}
    	}
    	if ( host == null ) {
    		host = "";
    	}
        return "{" + toJSONString("region", region) + "," + toJSONString("host", host) + "}";
    }
    
    private String toJSONString( final String name, final String value ) {
    	return "\"" + name + "\" : \"" + value + "\"";
    }
}
