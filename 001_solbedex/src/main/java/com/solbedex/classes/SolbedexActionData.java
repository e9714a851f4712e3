/*
 * Serializable wrapper for an event's key/value data.
 */
package com.solbedex.classes;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The custom keys of an event, sent to the app as the "SolbedexActionDataContent" extra.
 */
public class SolbedexActionData implements Serializable {

    private final HashMap<String, String> data;

    public SolbedexActionData(Map<String, String> data) {
        // The data is copied into a HashMap, which is Serializable, so later changes to the given
        // map don't reach it. A null map throws.
        this.data = new HashMap<>(data);
    }

    public Map<String, String> getData() {
        return data;
    }
}
