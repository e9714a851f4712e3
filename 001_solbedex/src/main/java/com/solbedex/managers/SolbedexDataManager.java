/*
 * Process-wide singleton through which the services and managers share tracking state: locations,
 * the fetched fences and their views, the latest beacon list and a few flags. Nothing is saved, so
 * a new process starts with every field null or false.
 */
package com.solbedex.managers;

import android.location.Location;

import com.solbedex.classes.Beacon;
import com.solbedex.classes.SolbedexFence;
import com.solbedex.classes.SolbedexFenceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the tracker's state for the whole process: locations, fences and beacons.
 */
public final class SolbedexDataManager {

    /**
     * Created lazily by getInstance.
     */
    private static SolbedexDataManager instance;

    /**
     * volatile makes a value set on one thread visible to the next read on another thread. It does
     * not guard the contents of the arrays or lists.
     */
    private volatile Location initLocation;
    private volatile Location currentLocation;
    private volatile Location previousLocation;
    private volatile SolbedexFence[] fences;
    private volatile List<SolbedexFenceView> fenceViews;
    private volatile ArrayList<Beacon> beacons;
    private volatile boolean scanning;
    private volatile String minDistance;
    private volatile boolean inside;

    private SolbedexDataManager() {
    }

    /**
     * synchronized, so two threads calling it for the first time at once still share one instance.
     */
    public static synchronized SolbedexDataManager getInstance() {
        if (instance == null) {
            instance = new SolbedexDataManager();
        }
        return instance;
    }

    public Location getInitLocation() {
        return initLocation;
    }

    public void setInitLocation(Location initLocation) {
        this.initLocation = initLocation;
    }

    public Location getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(Location currentLocation) {
        this.currentLocation = currentLocation;
    }

    public Location getPreviousLocation() {
        return previousLocation;
    }

    public void setPreviousLocation(Location previousLocation) {
        this.previousLocation = previousLocation;
    }

    /**
     * Returns the stored array itself, so changing a fence in it changes that fence for every
     * reader.
     */
    public SolbedexFence[] getFences() {
        return fences;
    }

    public void setFences(SolbedexFence[] fences) {
        this.fences = fences;
    }

    public List<SolbedexFenceView> getFenceViews() {
        return fenceViews;
    }

    public void setFenceViews(List<SolbedexFenceView> fenceViews) {
        this.fenceViews = fenceViews;
    }

    public ArrayList<Beacon> getBeacons() {
        return beacons;
    }

    /**
     * SolbedexBeaconManager passes a fresh copy on each update, so a list read earlier keeps its
     * old contents.
     */
    public void setBeacons(ArrayList<Beacon> beacons) {
        this.beacons = beacons;
    }

    public void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    public void setMinDistance(String minDistance) {
        this.minDistance = minDistance;
    }

    public void setInside(boolean inside) {
        this.inside = inside;
    }
}
