package com.nordaren.intlock.callbacks;

import android.bluetooth.BluetoothDevice;

/**
 * Receives scan lifecycle events. onDiscovered reports each device with its signal strength and
 * lock state.
 */
public interface BluetoothDiscoveryCallback {
    void onStart();
    void onStop();
    void onDiscovered(BluetoothDevice device, int rssi, boolean locked);
    void onError(String error);
}
