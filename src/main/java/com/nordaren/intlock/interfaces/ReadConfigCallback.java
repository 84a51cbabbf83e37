package com.nordaren.intlock.interfaces;

/**
 * Receives one configuration value at a time, already reduced to a single byte.
 */
public interface ReadConfigCallback {
    /**
     * Called when new data is available
     * @param type Type of config to parse data into
     * @param byteValue Value for the configuration parameter (in one byte form)
     */
    public void onConfigDataAvailable(int type, byte byteValue);
}
