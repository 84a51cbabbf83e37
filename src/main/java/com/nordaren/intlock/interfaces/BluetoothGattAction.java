/*
 * Callbacks that a listener implements to learn of GATT connects and disconnects, finished service
 * discovery, characteristic bytes keyed by a UUID string, and integer error codes.
 */
package com.nordaren.intlock.interfaces;

import com.nordaren.intlock.services.BluetoothDeviceService;
import com.nordaren.intlock.services.BluetoothDeviceServiceConnection;

public interface BluetoothGattAction {
    void onBluetoothGattConnected(BluetoothDeviceServiceConnection serviceConnection, BluetoothDeviceService deviceService);
    void onBluetoothGattDisconnected(BluetoothDeviceServiceConnection serviceConnection, BluetoothDeviceService deviceService);
    void onBluetoothGattServicesDiscovered();
    void onBluetoothGattDataAvailable(String charUUID, byte[] data);
    void onBluetoothGattError(int errorCode);
}
