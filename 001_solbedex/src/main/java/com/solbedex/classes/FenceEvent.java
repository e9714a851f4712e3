/*
 * Holds one fence event's timing state. SolbedexFence drives it by calling tick() on each update
 * and by reading and setting the active and dwelled flags.
 */
package com.solbedex.classes;

/**
 * One event of a fence. The event is active while cooldownCurrent is negative; deactivating it
 * starts its cooldown, and when the cooldown reaches cooldownPeriod it is active again.
 */
public class FenceEvent {

    private final long id;
    private final String type;
    private final int dwellWindow;
    private final int cooldownPeriod;
    private int cooldownCurrent;
    private boolean active;
    private boolean dwelled;

    /**
     * active and cooldownCurrent are taken as given. tick() goes by cooldownCurrent alone, so a
     * value of 0 or more starts a cooldown whatever active says.
     */
    public FenceEvent(long id, String type, int dwellWindow, int cooldownPeriod, int cooldownCurrent, boolean active, boolean dwelled) {
        this.id = id;
        this.type = type;
        this.dwellWindow = dwellWindow;
        this.cooldownPeriod = cooldownPeriod;
        this.cooldownCurrent = cooldownCurrent;
        this.active = active;
        this.dwelled = dwelled;
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public int getDwellWindow() {
        return dwellWindow;
    }

    public int getCooldownPeriod() {
        return cooldownPeriod;
    }

    public int getCooldownCurrent() {
        return cooldownCurrent;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
        // An inactive event counts its cooldown up from 0; an active one has none running.
        cooldownCurrent = active ? -1 : 0;
    }

    public boolean isDwelled() {
        return dwelled;
    }

    public void setDwelled(boolean dwelled) {
        this.dwelled = dwelled;
    }

    /**
     * Called once a second: runs the cooldown and activates the event when it has passed.
     */
    void tick() {
        // Example with cooldownPeriod 3: setActive(false) sets 0, the ticks make it 1, 2 and 3,
        // and the third tick activates the event and sets -1. A period of 0 or less activates it
        // on the first tick.
        if (cooldownCurrent >= 0 && ++cooldownCurrent >= cooldownPeriod) {
            setActive(true);
        }
    }
}
