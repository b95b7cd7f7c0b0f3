package com.quavifen.keyvaluemap.resource;

/**
 * Stand-in for the gateway's key-value map scope: the organization that owns the maps.
 */
public record KeyValueMapScope(String organization) {
}
