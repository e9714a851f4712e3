/*
 * Keeps one fence's server data together with its live state: whether the device is inside, how
 * long the current stay has lasted, and its events. A once-a-second update() grows the dwell time
 * and ticks each event's cooldown, while setEntered, isDwellActive, markDwelled and isHandled read
 * and change that state. The events list is the one passed in, shared with whoever built it.
 */
package com.solbedex.classes;

import com.vividsolutions.jts.geom.Geometry;

import java.util.List;
import java.util.Map;

/**
 * A fence fetched from the server: a point with a radius, a polygon or a line.
 */
public class SolbedexFence {

    private final long id;
    private final String name;
    private final String type;
    private final Geometry location;
    private final int radius;
    private final Map<String, String> attributes;
    private final List<FenceEvent> events;
    private boolean entered;
    /**
     * Counts update() calls while entered, so it measures seconds only if update() runs once a
     * second.
     */
    private int dwellTime;

    public SolbedexFence(long id, String name, String type, Geometry location, int radius, Map<String, String> attributes, List<FenceEvent> events, boolean entered, int dwellTime) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.location = location;
        this.radius = radius;
        this.attributes = attributes;
        this.events = events;
        this.entered = entered;
        this.dwellTime = dwellTime;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * @return the fence's geometry, null when the server gave none or it could not be read
     */
    public Geometry getLocation() {
        return location;
    }

    public int getRadius() {
        return radius;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public List<FenceEvent> getEvents() {
        return events;
    }

    public boolean isEntered() {
        return entered;
    }

    /**
     * Leaving the fence ends the stay: its dwell time and dwell flags start again on the next entry.
     */
    public void setEntered(boolean entered) {
        // Only a change from inside to outside resets the count; entering again, or leaving twice,
        // keeps it as it is.
        if (this.entered && !entered) {
            dwellTime = 0;
            for (FenceEvent event : events) event.setDwelled(false);
        }
        this.entered = entered;
    }

    /**
     * @return seconds spent inside during the current stay
     */
    public int getDwellTime() {
        return dwellTime;
    }

    /**
     * @return true when the fence is entered and an active dwell event not yet dwelled has seen its
     * window pass
     */
    public boolean isDwellActive() {
        if (!entered) return false;
        for (FenceEvent event : events) {
            // Example: a dwell event with window 60, entered and updated 60 times, sees dwellTime
            // 60 and fires. Entry and exit events never count here.
            if (event.getType().equals("dwell") && event.isActive() && !event.isDwelled() && dwellTime >= event.getDwellWindow())
                return true;
        }
        return false;
    }

    /**
     * @return true when none of the fence's events is still active
     */
    public boolean isHandled() {
        // A fence with no events counts as handled.
        for (FenceEvent event : events) {
            if (event.isActive()) return false;
        }
        return true;
    }

    public void markDwelled() {
        for (FenceEvent event : events) {
            // Marks every dwell event, including ones whose window has not passed yet, so none of
            // them fires again until the fence is left.
            if (event.getType().equals("dwell")) event.setDwelled(true);
        }
    }

    /**
     * Called once a second: counts the dwell time while entered and runs each event's cooldown.
     */
    public void update() {
        if (entered) dwellTime++;
        for (FenceEvent event : events) event.tick();
    }
}
