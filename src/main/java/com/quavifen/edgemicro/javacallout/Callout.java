/*
 * Entry point of the Java callout. It reads request.path, takes the org and env segments after
 * /organization/, and routes the request to Credential, AxPublisher, BootStrap or Region by
 * substring matches on the path. Credential requests are routed first and check their own access.
 * Every other route first needs HTTP Basic credentials that Credential.validateCredentials accepts
 * for that org and env. Results and errors are written to message context variables, and every
 * path returns SUCCESS.
 */
package com.quavifen.edgemicro.javacallout;

import com.quavifen.flow.execution.ExecutionContext;
import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.execution.spi.Execution;
import com.quavifen.flow.message.MessageContext;

import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unused")
public class Callout implements Execution {
	
    final static Logger logger = LoggerFactory.getLogger("EdgeMicoJavaCallout");

    /**
     * URL_PATH is the template /organization/{org}/environment/{env}, used only in error text.
     */
    private static String ORG_PATH = "/organization/";
    private static String ENV_PATH = "/environment/";
    private static String URL_PATH = ORG_PATH + "{org}" + ENV_PATH + "{env}";
    private static String VERSION = "4.15.09.16";
    
    private static String AX_PATH   = "axpublisher";
    private static String BOOTSTRAP_PATH   = "bootstrap";
    private static String CRED_PATH = "credential";
    private static String REGION_PATH = "region";
    
    /**
     * These default instances are replaced in the constructor by ones built from the callout
     * properties.
     */
    private AxPublisher axPublisher = new AxPublisher();
    private BootStrap bootStrap = new BootStrap();
    private Credential credential = new Credential();
    private Region region = new Region();

    /**
     * Any property may be missing: BootStrap treats a null prefix as "", Credential keeps its
     * default URL, and Region ignores a null map.
     */
    public Callout(Map<String, String> properties){
    	String mgmtUrl = properties.get("MGMT_URL_PREFIX");
    	String proxyPrefix = properties.get("PROXY_NAME_PREFIX");
    	String regionMap = properties.get("REGION_MAP");

    	logger.info("Property MGMT_URL_PREFIX=" + mgmtUrl );
    	logger.info("Property PROXY_NAME_PREFIX=" + proxyPrefix );
    	logger.info("Property REGION_MAP=" + regionMap );
    	
    	this.axPublisher = new AxPublisher();
    	this.bootStrap = new BootStrap( proxyPrefix );
    	this.credential = new Credential( mgmtUrl );    	
    	this.region = new Region( regionMap );
    };
    
	public ExecutionResult execute(MessageContext messageContext, ExecutionContext executionContext) {
		
		String path = (String) messageContext.getVariable("request.path");
		
        // Deletes these response header variables so they are not sent back to the caller.
        messageContext.removeVariable("response.header.User-Agent");
        messageContext.removeVariable("response.header.host");
        messageContext.removeVariable("response.header.Authorization");
        messageContext.removeVariable("response.header.Accept");
        messageContext.removeVariable("response.header.X-Forwarded-For");
        messageContext.removeVariable("response.header.X-Forwarded-Port");
        messageContext.removeVariable("response.header.X-Forwarded-Proto");
        messageContext.removeVariable("response.header.Accept-Encoding");
        messageContext.removeVariable("response.header.Content-Encoding");
        
        // Set before any check, so error and 401 responses also carry the version header.
        messageContext.setVariable("response.header.X-Apigee-EdgeMicro-version", VERSION );
       
        if ( path == null ) {
    		reportError( messageContext, path );
    		return ExecutionResult.SUCCESS;
    	}
		
		int orgPos = path.indexOf( ORG_PATH );
		int envPos = path.indexOf( ENV_PATH );
		if ( orgPos != -1 && envPos != -1 ) {
			// For /v1/organization/acme/environment/test/bootstrap this yields
			// acme/environment/test/bootstrap, split into acme, environment, test, bootstrap.
			final String orgPath = path.substring( orgPos + ORG_PATH.length()); // <org>/environment/<env>/...
			String[] tokens =  orgPath.split( "/" );
			// Fewer than three segments means no env segment; tokens[1] is taken to be
			// "environment" without checking it.
			if ( tokens.length < 3 ) {
				reportError( messageContext, path );
				return ExecutionResult.SUCCESS;
			}
			final String org = tokens[0];
			final String env = tokens[2];
			
	        // Credential requests skip the Basic check below, because Credential.execute checks
	        // the caller itself.
	        if ( path.contains( CRED_PATH ) ) {
	        	return credential.execute(messageContext, org, env);
	        }
	        
    		// Missing, malformed or unknown credentials give 401 with an empty body.
    		if ( !authenticate( org, env, messageContext ) ) {
    	        messageContext.setVariable("response.status.code", 401);
    	        messageContext.setVariable("response.content", "");
    			return ExecutionResult.SUCCESS;
    		}

	        // Matches are substrings tested in this order, so a path holding both axpublisher and
	        // bootstrap goes to AxPublisher.
	        if ( path.contains( AX_PATH ) ) {
	        	return axPublisher.execute(messageContext, org, env);
	        }
	        if ( path.contains( BOOTSTRAP_PATH ) ) {
	        	return bootStrap.execute(messageContext, org, env);
	        }
	        if ( path.contains( REGION_PATH ) ) {
	        	return region.execute(messageContext, org, env);
	        }
		}
		// Reached when the org or env marker is absent, or when an authenticated path names no
		// known route.
		reportError( messageContext, path );
		return ExecutionResult.SUCCESS;

	}
	
	private void reportError( MessageContext messageContext, final String path ) {
		// A null path is printed as "null". The status is 500 even though the request, not the
		// server, is at fault.
		String error = "\"Invalid path. Expected path to contain: " + URL_PATH + "\" : " + path;
        logger.error("**** " + error  );
        messageContext.setVariable("response.content", error );
        messageContext.setVariable("response.status.code", 500);
	}	
	
	/**
	 * Expects "Basic " followed by Base64 of key:secret and checks the pair against the org and
	 * env credential map.
	 */
	private boolean authenticate( String org, String env, MessageContext messageContext ) {
		String auth = (String) messageContext.getVariable("request.header.Authorization");
		boolean valid = false;
        
		if (auth != null && auth.startsWith("Basic")) {
        	String encoded = auth.substring("Basic".length());
        	byte[] bytes = Base64.decodeBase64(encoded);
        	String credStr = new String( bytes );
        	// Limit 2 splits only at the first colon: "k:a:b" gives key k and secret a:b.
        	String[]credAr = credStr.split(":", 2);
        	if ( credAr.length == 2 ) {
        		valid = credential.validateCredentials(org, env, credAr[0], credAr[1], messageContext);
        	}
        }
        return valid;
	}

}
