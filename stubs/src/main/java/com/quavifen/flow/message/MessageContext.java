package com.quavifen.flow.message;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the gateway's message context: the flow variables of one request.
 */
public class MessageContext {

    private final Map<String, Object> variables = new TreeMap<String, Object>();

    public Object getVariable(String name) {
        return variables.get(name);
    }

    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    public void removeVariable(String name) {
        variables.remove(name);
    }

    public Map<String, Object> getVariables() {
        return variables;
    }
}
