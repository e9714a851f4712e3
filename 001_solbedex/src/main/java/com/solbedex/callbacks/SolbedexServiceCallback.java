/*
 * Listener the app implements; failures arrive as a SolbedexError of kind BLE_ERROR or GPS_ERROR.
 */
package com.solbedex.callbacks;

import com.solbedex.classes.SolbedexError;

/**
 * Handed in by the app to hear when tracking starts, stops or fails.
 */
public interface SolbedexServiceCallback {

    void onStarted();

    void onStopped();

    void onError(SolbedexError error);
}
