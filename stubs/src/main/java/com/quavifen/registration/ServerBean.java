package com.quavifen.registration;

/**
 * Stand-in for the gateway's registered server: the region it runs in.
 */
public class ServerBean {

    private final String regionName;

    public ServerBean(String regionName) {
        this.regionName = regionName;
    }

    public String getRegionName() {
        return regionName;
    }
}
