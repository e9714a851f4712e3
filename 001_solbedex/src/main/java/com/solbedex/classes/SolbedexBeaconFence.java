/*
 * A SolbedexFence that also names one beacon by the same uuid, major and minor that Beacon
 * carries, plus a proximity word. Entry state, dwell time and events come from the parent.
 */
package com.solbedex.classes;

import com.vividsolutions.jts.geom.Geometry;

import java.util.List;
import java.util.Map;

/**
 * A fence around a BLE beacon, entered when the beacon is seen at its proximity or closer.
 */
public class SolbedexBeaconFence extends SolbedexFence {

    private final String uuid;
    private final int major;
    private final int minor;
    private final String proximity;

    public SolbedexBeaconFence(long id, String name, String type, Geometry location, int radius, String uuid, int major, int minor, String proximity, Map<String, String> attributes, List<FenceEvent> events, boolean entered, int dwellTime) {
        // The parent also gets the geometry and radius, so a beacon fence can still have a
        // location.
        super(id, name, type, location, radius, attributes, events, entered, dwellTime);
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.proximity = proximity;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getProximity() {
        return proximity;
    }
}
