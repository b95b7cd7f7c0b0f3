package com.quavifen.rest.framework.container;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Stand-in for the gateway's JSON mapper.
 */
public class CustomJSONProvider {

    public static ObjectMapper getCustomMapper() {
        return new ObjectMapper();
    }
}
