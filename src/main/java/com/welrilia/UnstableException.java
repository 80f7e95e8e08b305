package com.welrilia;

/**
 * Reported through BrspCallback.onError when Bluetooth behaves in a way that suggests it has
 * become unstable.
 */
public class UnstableException extends Exception {

    public UnstableException(String message) {
        super(message);
    }
}
