package com.quavifen.beans;

import jakarta.xml.bind.JAXB;

import java.io.InputStream;

/**
 * Stand-in for the gateway's bean reader: XML into a bean, by JAXB.
 */
public class BeanUtil {

    public static <T> T unmarshall(InputStream stream, Class<T> type) {
        return JAXB.unmarshal(stream, type);
    }
}
