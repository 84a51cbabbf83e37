package com.nordaren.intlock.callbacks;

import android.bluetooth.BluetoothDevice;

/**
 * Receives scan lifecycle events. onDiscovered reports each device with its signal strength and
 * whether it advertises manufacturer data.
 */
public interface BluetoothDiscoveryCallback {
    void onStart();
    void onStop();
    void onDiscovered(BluetoothDevice device, int rssi, boolean hasManufacturerData);
    void onError(String error);
}
