/*
 * Keeps one app-wide binding to BluetoothDeviceService for a single device, and lets callers write
 * bytes to that device's GATT characteristics. newInstance tears down any earlier binding and
 * stores the new object in a static field. The caller then calls bindService. When Android
 * delivers the binder, onServiceConnected initialises the service, starts a connection to the
 * device address and reports the service, or null on failure, to the ServiceConnectionCallback.
 * The characteristic fields are filled in from outside through the paired setters, and the send
 * methods return false until the service is bound and the matching characteristic is set.
 */
package com.nordaren.intlock.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.nordaren.intlock.callbacks.ServiceConnectionCallback;

public class BluetoothDeviceServiceConnection implements ServiceConnection{

    /**
     * The one shared instance, set only by newInstance; release nulls it whichever object release
     * is called on.
     */
    private static BluetoothDeviceServiceConnection bluetoothDeviceServiceConnection;

    /**
     * These characteristics are never discovered here; they are only assigned through the setters
     * below and stay null until then.
     */
    private BluetoothDevice currentDevice;
    private BluetoothGattCharacteristic commandCharacteristic;
    private BluetoothGattCharacteristic retrieveCharacteristic;
    private BluetoothGattCharacteristic configCharacteristic;
    private BluetoothGattCharacteristic enumCharacteristic;
    private BluetoothGattCharacteristic lockCharacteristic;
    private BluetoothGattCharacteristic batteryLevelCharacteristic;
    private BluetoothGattCharacteristic dfuControlPointCharacteristic;
    private BluetoothGattCharacteristic firmwareVersionCharacteristic;

    /**
     * Changed only through its setter and reset by release; nothing in this class copies the
     * service's state into it.
     */
    private int connectionState = BluetoothDeviceService.STATE_DISCONNECTED;
    private BluetoothDeviceService bluetoothService;
    private ComponentName componentName;
    private ServiceConnectionCallback callback;
    private Context context;

    public void commandCharacteristic(BluetoothGattCharacteristic commandCharacteristic) {
        this.commandCharacteristic = commandCharacteristic;
    }

    public BluetoothGattCharacteristic commandCharacteristic() {
        return commandCharacteristic;
    }

    public void retrieveCharacteristic(BluetoothGattCharacteristic retrieveCharacteristic) {
        this.retrieveCharacteristic = retrieveCharacteristic;
    }

    public BluetoothGattCharacteristic retrieveCharacteristic() {
        return retrieveCharacteristic;
    }

    public void configCharacteristic(BluetoothGattCharacteristic configCharacteristic) {
        this.configCharacteristic = configCharacteristic;
    }

    public BluetoothGattCharacteristic configCharacteristic() {
        return configCharacteristic;
    }

    public void enumCharacteristic(BluetoothGattCharacteristic enumCharacteristic) {
        this.enumCharacteristic = enumCharacteristic;
    }

    public BluetoothGattCharacteristic enumCharacteristic() {
        return enumCharacteristic;
    }

    public void lockCharacteristic(BluetoothGattCharacteristic lockCharacteristic) {
        this.lockCharacteristic = lockCharacteristic;
    }

    public BluetoothGattCharacteristic lockCharacteristic() {
        return lockCharacteristic;
    }

    public void batteryLevelCharacteristic(BluetoothGattCharacteristic batteryLevelCharacteristic) {
        this.batteryLevelCharacteristic = batteryLevelCharacteristic;
    }

    public BluetoothGattCharacteristic batteryLevelCharacteristic() {
        return batteryLevelCharacteristic;
    }

    public void dfuControlPointCharacteristic(BluetoothGattCharacteristic dfuControlPointCharacteristic) {
        this.dfuControlPointCharacteristic = dfuControlPointCharacteristic;
    }

    public BluetoothGattCharacteristic dfuControlPointCharacteristic() {
        return dfuControlPointCharacteristic;
    }

    public void firmwareVersionCharacteristic(BluetoothGattCharacteristic firmwareVersionCharacteristic) {
        this.firmwareVersionCharacteristic = firmwareVersionCharacteristic;
    }

    public BluetoothGattCharacteristic firmwareVersionCharacteristic() {
        return firmwareVersionCharacteristic;
    }

    /**
     * Synchronized on the class so two calls cannot tear down and replace the instance at the same
     * time. The returned object is not bound yet; the caller must call bindService.
     */
    public synchronized static BluetoothDeviceServiceConnection newInstance(Context context, BluetoothDevice device, ServiceConnectionCallback callback) {
        if (bluetoothDeviceServiceConnection != null) {
            // Any exception during teardown is swallowed, so a failed unbind never prevents the
            // replacement from being created.
            try {
                bluetoothDeviceServiceConnection.unbindService();
                bluetoothDeviceServiceConnection.release();
                bluetoothDeviceServiceConnection = null;
            }catch (Exception e){
            }
        }
        BluetoothDeviceServiceConnection newInstance = new BluetoothDeviceServiceConnection(device);
        newInstance.callback = callback;
        // The context is set only here, so objects made with the public constructors throw from
        // bindService and get false from unbindService.
        newInstance.context = context;
        bluetoothDeviceServiceConnection = newInstance;

        return bluetoothDeviceServiceConnection;
    }

    public static BluetoothDeviceServiceConnection currentInstance(){
        return bluetoothDeviceServiceConnection;
    }

    public void callback(ServiceConnectionCallback callback) {
        this.callback = callback;
    }

    public BluetoothDevice currentDevice() {
        return currentDevice;
    }

    public void currentDevice(BluetoothDevice currentDevice) {
        this.currentDevice = currentDevice;
    }

    public BluetoothDeviceServiceConnection(){ }

    public BluetoothDeviceServiceConnection(BluetoothDevice bluetoothDevice){
        this.currentDevice = bluetoothDevice;
    }


    public int connectionState() {
        return connectionState;
    }

    public void connectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    public BluetoothDeviceService bluetoothService() {
        return bluetoothService;
    }

    public ComponentName componentName(){
        return componentName;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The cast expects the binder of the in-process BluetoothDeviceService. The field is
        // assigned before the checks, so it stays set even when initialisation fails, and
        // unbindService then takes its bound branch.
        bluetoothService = ((BluetoothDeviceService.LocalBinder) iBinder).getService();
        // On any of the three failures the callback receives null, componentName stays unset and
        // no connection is attempted.
        if (bluetoothService == null || currentDevice == null || !bluetoothService.initialize()) {
            if (callback != null) {
                callback.onServiceConnected(null);
            }
        } else {
            this.componentName = componentName;
            // Starts the connection by device address; the callback is notified whatever connect
            // returns.
            bluetoothService.connect(currentDevice.getAddress());
            if (callback != null) {
                callback.onServiceConnected(bluetoothService);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (callback != null) callback.onServiceDisconnected();
    }

    public void bindService(){
        // BIND_AUTO_CREATE starts the service if it is not running; the outcome arrives later in
        // onServiceConnected, not as a return value here.
        Intent gattServiceIntent = new Intent(context, BluetoothDeviceService.class);
        context.bindService(gattServiceIntent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Returns false when not yet connected, when context was released, or when unbinding throws.
     * A bind still waiting for onServiceConnected is undone, so it never connects.
     */
    public boolean unbindService(){
        try {
            if (bluetoothService != null && context != null) {
                context.unbindService(this);
                // Android does not call onServiceDisconnected after an explicit unbind, so it is
                // called here to let the callback hear about it.
                onServiceDisconnected(componentName);
                return true;
            } else if (context != null) {
                context.unbindService(this);
            }
        } catch (Exception e){ }
        return false;
    }

    public boolean connect(){
        // Returns false when not bound or when there is no device; otherwise it returns whatever
        // the service's connect returns.
        if (bluetoothService != null && currentDevice != null) {
            return bluetoothService.connect(currentDevice.getAddress());
        }
        return false;
    }

    public boolean sendCommand(byte[] command){
        // The bytes are stored on the characteristic object, then the service is asked to write
        // it. False means not bound, no command characteristic assigned yet, or the service
        // refused the write.
        if (bluetoothService != null && commandCharacteristic != null) {
            commandCharacteristic.setValue(command);
            return bluetoothService.writeCharacteristic(commandCharacteristic);
        }
        return false;
    }

    public boolean sendKey(byte[] key){
        // Same pattern as sendCommand, but the key bytes go to the retrieve characteristic.
        if (bluetoothService != null && retrieveCharacteristic != null) {
            retrieveCharacteristic.setValue(key);
            return bluetoothService.writeCharacteristic(retrieveCharacteristic);
        }
        return false;
    }

    public boolean sendConfig(byte[] config){
        // Same pattern, aimed at the config characteristic.
        if (bluetoothService != null && configCharacteristic != null) {
            configCharacteristic.setValue(config);
            return bluetoothService.writeCharacteristic(configCharacteristic);
        }
        return false;
    }

    public void release(){
        // Does not unbind; newInstance calls unbindService before this. Only the command,
        // battery-level and firmware-version characteristics are cleared, while the retrieve,
        // config, enum, lock and DFU fields keep their references.
        connectionState = BluetoothDeviceService.STATE_DISCONNECTED;
        bluetoothService = null;
        componentName = null;
        callback = null;
        context = null;
        bluetoothDeviceServiceConnection = null;
        commandCharacteristic = null;
        batteryLevelCharacteristic = null;
        firmwareVersionCharacteristic = null;
    }

}
