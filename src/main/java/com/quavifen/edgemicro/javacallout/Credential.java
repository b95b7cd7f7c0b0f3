/*
 * Manages gateway credentials kept in a key value map. The map is scoped to the organization that
 * hosts the callout and named after the target org and env. execute first checks the caller by
 * sending its Authorization header to the management API for that org. It then creates (POST) or
 * deletes (DELETE) a credential, or lists credential names for any other verb. Secrets are stored
 * as Base64 SHA-256 hashes. Callout uses validateCredentials to check Basic credentials by hashing
 * the given secret and comparing it with the stored one.
 */
package com.quavifen.edgemicro.javacallout;

import com.quavifen.flow.execution.ExecutionResult;
import com.quavifen.flow.message.MessageContext;
import com.quavifen.kernel.service.ServiceLocator;
import com.quavifen.keyvaluemap.resource.KeyValueMap;
import com.quavifen.keyvaluemap.resource.KeyValueMapEntry;
import com.quavifen.keyvaluemap.resource.KeyValueMapScope;
import com.quavifen.keyvaluemap.service.KeyValueMapService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// EM Server credential

public class Credential {
	
    final static Logger logger = LoggerFactory.getLogger("EdgeMicoJavaCallout");
    private  KeyValueMapService keyValueMapService = null;
    /**
     * Combined with org and env by getMapName to give one map per org and env.
     */
    private static String KVM_KEY_PREFIX = "apigee$edgemico$credentials$"; 
    private static String MGMT_URL_PREFIX = "https://api.enterprise.quavifen.com";
    private String mgmtUrlPrefix = MGMT_URL_PREFIX;
    
    public Credential() {
    	this( null );
    }
    
    /**
     * The key value map service is fetched once here and used by every later call.
     */
    public Credential( final String mgmtUrlPrefix ) {
        ServiceLocator serviceLocator = ServiceLocator.getInstance();
        keyValueMapService = (KeyValueMapService) serviceLocator.getService("KeyValueMapService");
        
        if ( mgmtUrlPrefix != null && !mgmtUrlPrefix.isEmpty() ) {
        	this.mgmtUrlPrefix = mgmtUrlPrefix;
        }
        
        // A prefix P becomes P/v1/o/, and authenticateToUserOrg appends the org, so org acme is
        // checked against P/v1/o/acme.
        this.mgmtUrlPrefix = this.mgmtUrlPrefix + "/v1/o/";
        
    }

    public ExecutionResult execute(MessageContext messageContext, String org, String env) {
    	String content = (String) messageContext.getVariable("request.content");
        // Runs before any verb handling, so a caller the management API rejects can neither list
        // nor change credentials.
        if ( !authenticateToUserOrg( messageContext, org ) ) {
	        messageContext.setVariable("response.content", "");
	        messageContext.setVariable("response.status.code", 401);
        	return ExecutionResult.SUCCESS;
        }
        
        try {
	        String verb = (String)messageContext.getVariable("request.verb");
	        // POST and DELETE both answer 202 with an empty body, even when the body lacked usable
	        // fields and nothing changed.
	        if ( verb.equals( "POST" ) ) {
		        createCred( org, env, content, messageContext );
	    		messageContext.setVariable("response.content", "");
	    		messageContext.setVariable("response.status.code", 202);
	        } else if ( verb.equals( "DELETE" ) ) {
		        deleteCred( org, env, content, messageContext );
	    		messageContext.setVariable("response.content", "");
	    		messageContext.setVariable("response.status.code", 202);
	        } else {
	        	// Any other verb returns the list and leaves the response status as it was.
	        	messageContext.setVariable("response.content", list(org, env, messageContext));
	        }
        } catch ( RuntimeException e ) {
        	logger.error("Credential error", e );
	        messageContext.setVariable("response.content", e.getMessage() );
	        messageContext.setVariable("response.status.code", 500);
        }
        
        return ExecutionResult.SUCCESS;
    }
    
    /**
     * Throws so that execute's RuntimeException handler can turn the text into a 500 response.
     */
    private void error( final String text ) {
    	throw new RuntimeException( text );
    }
    
    /**
     * Returns a JSON array of {"name" : key} objects; no hashes are included. Entries a and b give
     * [{"name" : "a"},\n{"name" : "b"}], and no entries give [].
     */
    private String list( String org, String env, MessageContext messageContext ) {
    	final String hostOrg = (String) messageContext.getVariable("organization.name");
    	KeyValueMap map = getKeyValueMap( hostOrg, org, env );
    	List<KeyValueMapEntry> entries = map.getEntriesList();
    	boolean first = true;
	    String list = "[";
    	if ( entries != null ) {
    		for ( KeyValueMapEntry entry :  entries ) {
    			String cred = "{" +
    					toJSONString( "name", entry.getName() )
    			  + "}";
    			if ( first ) {
    				first = false;
    			} else {
    				list += ",\n";
    			}
    			list += cred;
    		}
    	}
    	list += "]";
    	return list;
    }
    
    private String toJSONString( final String name, final String value ) {
    	// JsonPrimitive's string form is a quoted JSON string with special characters escaped.
    	return "\"" + name + "\" : " + new JsonPrimitive( value );
    }
    
    private String toJSONObject( final String name, final String value ) {
    	return "\"" + name + "\" : { " + value + " }";
    }

    /**
     * Returns true only when the management API answers 200 for the org using the caller's
     * Authorization header. Errors and timeouts, including a failed cast to HttpURLConnection,
     * return false.
     */
    private boolean authenticateToUserOrg( final MessageContext messageContext, String org ) {
    	try {
    		logger.debug("  ****** Attempt to connect to " + this.mgmtUrlPrefix + org );
    		String auth = (String) messageContext.getVariable("request.header.Authorization");
    		URL url = new URL( this.mgmtUrlPrefix + org );
    		logger.debug("  ****** Attempt to connect to " + url );
    		URLConnection connection = url.openConnection();
    		// Timeouts bound how long credential requests wait on the management API: 2 seconds to
    		// connect, 4 to read.
    		connection.setConnectTimeout(2000); //2 seconds
    		connection.setReadTimeout(4000); //4 seconds
    		
    		connection.setRequestProperty("Authorization", auth );
    		HttpURLConnection httpURLConnection = (HttpURLConnection) connection;
    		
    		// Sends the request; a non-2xx status is returned here rather than thrown, so it
    		// simply fails the 200 check.
    		int responseCode = httpURLConnection.getResponseCode();
    		httpURLConnection.disconnect();
    		
    		// only 200 means valid
    		return responseCode == 200;
    			
    	} catch ( Exception e ) {
    		logger.error("**** unable to connect to MGMT " + this.mgmtUrlPrefix + org, e );
            return false;
    	} 
    }
    
    /**
     * Expects a body like {"key":"k"} and removes entry k from the org and env map.
     */
    private void deleteCred( final String org, final String env, String json, MessageContext messageContext ) {
    	final String hostOrg = (String) messageContext.getVariable("organization.name");
		
    	JsonParser parser = new JsonParser();
		JsonObject root = parser.parse(json).getAsJsonObject();
		JsonElement key = root.get("key");
		
		logger.info("  ****** Attempt to delete " + key );
		
		String keyStr = "";
		
		// A missing or non-string key deletes nothing, and no error is raised.
		if ( key != null && key.isJsonPrimitive() ) {
			JsonPrimitive primitive = key.getAsJsonPrimitive();
			if ( primitive.isString() ) {
				keyStr = primitive.getAsString();
				deleteKeyValueMapEntry( hostOrg, org, env, keyStr );
			}
		}
    }
    
    /**
     * Expects a body like {"key":"k","secret":"s"}; if either field is missing or not a primitive,
     * nothing is stored.
     */
    private void createCred( final String org, final String env, String json, MessageContext messageContext ) {
    	final String hostOrg = (String) messageContext.getVariable("organization.name");
		JsonParser parser = new JsonParser();
		JsonObject root = parser.parse(json).getAsJsonObject();
		JsonElement key = root.get("key");
		JsonElement secret = root.get("secret");

		String keyStr = "";
		String secretStr = "";
		
		// A non-string primitive, such as a number, leaves its value as "".
		if ( key != null && key.isJsonPrimitive() && secret != null && secret.isJsonPrimitive() ) {
			JsonPrimitive primitive = key.getAsJsonPrimitive();
			if ( primitive.isString() ) {
				keyStr = primitive.getAsString();
			}
			primitive = secret.getAsJsonPrimitive();
			if ( primitive.isString() ) {
				secretStr = primitive.getAsString();
			}
			
			KeyValueMap map = getKeyValueMap( hostOrg, org, env );
			// A duplicate key throws, which execute reports as 500 "Credential k already exists";
			// existing secrets are never overwritten.
			if ( map.entryExists( keyStr ) ) {
				error( "Credential " + keyStr + " already exists" );
			}
			// Only the hash of the secret is stored, so it cannot be listed back.
			KeyValueMapEntry entry = new KeyValueMapEntry(keyStr, hashValue( secretStr ) );
			if ( map.getEntriesList().isEmpty() ) {
				map.setEntriesList(new ArrayList<KeyValueMapEntry>());
			}
			map.getEntriesList().add(entry);
			// Writes the whole map back, including the new entry.
			keyValueMapService.updateKeyValueMap( map );
		}
    }
    
    /**
     * Returns false when the key is absent or has no stored value; otherwise it compares stored
     * and computed hash strings.
     */
    public boolean validateCredentials(String org, String env, String key, String value, MessageContext messageContext) {
    	logger.debug("  ****** Attempt to validate " + org );
    	final String hostOrg = (String) messageContext.getVariable("organization.name");
    	KeyValueMap map = getKeyValueMap( hostOrg, org, env );
    	String hash;
    	if ( map.entryExists( key ) ) {
    		hash = map.getEntry( key ).getValue();
    		return hash != null && hash.equals( hashValue( value ) );
    	}
    	return false;
    }
    
    private void deleteKeyValueMapEntry( String hostOrg, String org, String env, String name ) {
        KeyValueMapScope scope = new KeyValueMapScope(hostOrg);
        keyValueMapService.deleteKeyValueMapEntry( scope, getMapName( org, env ), name );
    }
    
    /**
     * Creates an empty map when none exists, so listing or validating for a new org and env also
     * creates its map.
     */
    private KeyValueMap getKeyValueMap( String hostOrg, String org, String env ) {
        KeyValueMapScope scope = new KeyValueMapScope(hostOrg);
        String kvmKey = getMapName( org, env );
        KeyValueMap map = keyValueMapService.getKeyValueMapIfItExists(scope, kvmKey);
        if ( map == null ) {
        	map = new KeyValueMap();
        	map.setName( kvmKey );
            map.setKeyValueMapScope(scope);
            keyValueMapService.createKeyValueMap(map);
        }
        return map;
    }
    
    /**
     * For org acme and env test the name is KVM_KEY_PREFIX followed by acme$test.
     */
    private String getMapName( String org, String env ) {
    	return KVM_KEY_PREFIX +  org + "$" + env;
    }
    
    /**
     * Takes the SHA-256 digest of the UTF-8 bytes and encodes it in Base64, so equal secrets
     * always give equal stored strings.
     */
    private String hashValue( final String value ) {
        try {
        	MessageDigest md = MessageDigest.getInstance("SHA-256");
        	md.update( value.getBytes("UTF-8") );
        	return new Base64().encodeAsString(md.digest());
        } catch (Exception e) {
            logger.error("Failed to hash Credetial string");
            return value;
        }
    }
}
