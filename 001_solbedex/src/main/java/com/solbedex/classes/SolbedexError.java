/*
 * Immutable pair of an error kind and a message, handed to SolbedexServiceCallback.onError.
 */
package com.solbedex.classes;

/**
 * An error passed to the app's callback.
 */
public class SolbedexError {

    /**
     * There are only two kinds: Bluetooth and GPS.
     */
    public enum ErrorType {
        BLE_ERROR,
        GPS_ERROR
    }

    private final ErrorType type;
    private final String message;

    public SolbedexError(ErrorType type, String message) {
        this.type = type;
        this.message = message;
    }

    public ErrorType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
