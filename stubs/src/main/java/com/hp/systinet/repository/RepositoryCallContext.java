// Stand-in for the repository server's call context: the event handlers switched off and the values set for the calls that follow.
package com.hp.systinet.repository;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RepositoryCallContext {

    private final Set<String> disabledEventHandlers = new LinkedHashSet<String>();

    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public void disableEventHandlers(List<String> handlerNames) {
        disabledEventHandlers.addAll(handlerNames);
    }

    public void enableEventHandlers(List<String> handlerNames) {
        disabledEventHandlers.removeAll(handlerNames);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public String toString() {
        return "disabled event handlers " + disabledEventHandlers + ", values " + values;
    }
}
