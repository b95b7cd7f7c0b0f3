package com.quavifen.servers.binding;

/**
 * Stand-in for the gateway's server scope: an organization and environment.
 */
public record ServerScope(String organization, String environment) {
}
