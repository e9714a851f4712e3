/*
 * Immutable record of one iBeacon sighting, which SolbedexBeaconManager builds from a scan result.
 */
package com.solbedex.classes;

/**
 * An iBeacon seen by the scanner.
 */
public class Beacon {

    /**
     * uuid, major and minor together identify a beacon, and a newer sighting with the same three
     * replaces the older one in the scanner's list.
     */
    private final String uuid;
    private final int major;
    private final int minor;
    private final String proximity;
    /**
     * A signed dBm value read from the frame, such as -59.
     */
    private final int txPower;
    private final int rssi;

    public Beacon(String uuid, int major, int minor, String proximity, int txPower, int rssi) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.proximity = proximity;
        this.txPower = txPower;
        this.rssi = rssi;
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

    /**
     * @return "immediate", "near", "far" or "unknown"
     */
    public String getProximity() {
        return proximity;
    }

    public int getTxPower() {
        return txPower;
    }

    public int getRssi() {
        return rssi;
    }
}
