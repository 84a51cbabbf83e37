/*
 * Defines the calls made when a BluetoothDeviceService binds or unbinds.
 */
package com.nordaren.intlock.callbacks;

import com.nordaren.intlock.services.BluetoothDeviceService;

public interface ServiceConnectionCallback {
    void onServiceConnected(BluetoothDeviceService bluetoothDeviceService);
    void onServiceDisconnected();
}
