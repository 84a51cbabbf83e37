package com.nordaren.intlock.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

/**
 * The service that manages all the Bluetooth communications to the IntLock device. You can connect, disconnect,
 * set characteristic notifications, and perform other GATT functions through this service.
 */

public class BluetoothDeviceService extends Service {
    /**
     * Static variables for the BluetoothDeviceService (for use in other classes).
     */
    // DFU Service UUID
    public static final UUID DFU_SERVICE_UUID = UUID.fromString("00001530-1212-EFDE-1523-785FEABCD123");
    // DFU Control Point UUID (to discover DFU Service)
    public static final UUID DFU_CONTROL_POINT_CHARACTERISTIC_UUID = UUID.fromString("00001531-1212-EFDE-1523-785FEABCD123");
    // DFU Name to connect to
    public static final String DFU_1_DEVICE_NAME = "INTLOCK_DFU";
    public static final String DFU_2_DEVICE_NAME = "INTLOCK_DFU";
    public static final String DFU_3_DEVICE_NAME = "DfuTarg";
    // Target Device Name
    public static final String DEVICE_NAME = "INTLOCK";
    // Target Version
    public static final String CURRENT_BOARD_VERSION = "DGS017";
    // Bluetooth state codes
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_DISCOVERING_SERVICES = 3;
    public static final int STATE_CONNECTED_TO_INTLOCK = 4;
    /**
     * Negative codes are error states. Non-negative codes run 0 to 4 as the connection progresses,
     * ending at STATE_CONNECTED_TO_INTLOCK.
     */
    public static final int STATE_ERROR_DISCOVERING = -1;
    public static final int STATE_ERROR_NOT_CONNECTED = -2;
    // Intent registration codes
    public final static String ACTION_GATT_CONNECTED = "com.nordaren.intlock.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.nordaren.intlock.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.nordaren.intlock.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.nordaren.intlock.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String ACTION_DEVICE_FIRMWARE_UPDATE = "com.nordaren.intlock.bluetooth.le.ACTION_DEVICE_FIRMWARE_UPDATE";
    // Intent extras GATT codes
    public final static String EXTRA_GATT_CHARACTERISTIC_VALUE = "com.nordaren.intlock.bluetooth.le.EXTRA_GATT_CHAR_VALUE";
    public final static String EXTRA_GATT_CHARACTERISTIC_UUID = "com.nordaren.intlock.bluetooth.le.EXTRA_GATT_CHAR_UUID";
    // Device service and characteristic UUIDs
    public static final UUID DEVICE_SERVICE_UUID = UUID.fromString("00001234-0000-1000-8000-00805f9b34fb");
    public static final UUID COMMAND_CHARACTERISTIC_UUID = UUID.fromString("00001237-0000-1000-8000-00805f9b34fb");
    public static final UUID LOCK_CHARACTERISTIC_UUID = UUID.fromString("00001236-0000-1000-8000-00805f9b34fb");
    public static final UUID ENUM_CHARACTERISTIC_UUID = UUID.fromString("00001238-0000-1000-8000-00805f9b34fb");
    public static final UUID RETRIEVE_CHARACTERISTIC_UUID = UUID.fromString("0000123A-0000-1000-8000-00805f9b34fb");
    public static final UUID CONFIG_CHARACTERISTIC_UUID = UUID.fromString("00001239-0000-1000-8000-00805f9b34fb");
    /**
     * The battery service and its characteristic share one UUID, so look the characteristic up
     * inside the service rather than by UUID alone.
     */
    public static final UUID BATTERY_LEVEL_SERVICE_UUID = UUID.fromString("00001235-0000-1000-8000-00805f9b34fb");
    public static final UUID BATTERY_LEVEL_CHARACTERISTIC_UUID = UUID.fromString("00001235-0000-1000-8000-00805f9b34fb");
    // Device Information Service
    public static final UUID DEVICE_INFORMATION_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_VERSION_VALUE_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    /**
     * Other static strings (values and UUIDs) for GATT communication.
     */

    public static final String DEVICE_SERVICE = "00001234-0000-1000-8000-00805f9b34fb";

    public static final String COMMAND_CHARACTERISTIC = "00001237-0000-1000-8000-00805f9b34fb";

    public static final String LOCK_CHARACTERISTIC = "00001236-0000-1000-8000-00805f9b34fb";

    public static final String ENUM_CHARACTERISTIC = "00001238-0000-1000-8000-00805f9b34fb";

    public static final String RETRIEVE_CHARACTERISTIC = "0000123A-0000-1000-8000-00805f9b34fb";

    public static final String CONFIG_CHARACTERISTIC = "00001239-0000-1000-8000-00805f9b34fb";

    public static final String BATTERY_LEVEL_CHARACTERISTIC = "00001235-0000-1000-8000-00805f9b34fb";
    public static final String BATTERY_LEVEL_SERVICE = "00001235-0000-1000-8000-00805f9b34fb";

    public static final String DEVICE_INFORMATION_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";
    public static final String FIRMWARE_VERSION_VALUE = "00002a26-0000-1000-8000-00805f9b34fb";

    // DFU Service UUID
    public static final String DFU_SERVICE = "00001530-1212-EFDE-1523-785FEABCD123";
    // DFU Control Point UUID (to discover DFU Service)
    public static final String DFU_CONTROL_POINT_CHARACTERISTIC = "00001531-1212-EFDE-1523-785FEABCD123";

    private static final String TAG = BluetoothDeviceService.class.getSimpleName();

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Null until connect() runs and again after close().
     */
    public BluetoothGatt bluetoothGatt;

    /**
     * Broadcast given action with additional connection state variable
     *
     * @param action
     * @param state
     */
    private void broadcastUpdate(final String action, final int state) {
        // For ACTION_GATT_DISCONNECTED this "state" extra carries the GATT status code from the
        // callback, not a STATE_* value.
        final Intent intent = new Intent(action);
        intent.putExtra("state", state);
        sendBroadcast(intent);
    }

    /**
     * Broadcast given action
     *
     * @param action
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    /**
     * Broadcast given BluetoothGattCharacteristic
     *
     * @param action
     * @param characteristic
     */
    private void broadcastUpdate(final String action,
                                 final BluetoothGattCharacteristic characteristic) {
        // The intent is always sent, even when the characteristic has no value.
        final Intent intent = new Intent(action);

        final byte[] data = characteristic.getValue();
        if (data != null && data.length > 0) {
            intent.putExtra(EXTRA_GATT_CHARACTERISTIC_UUID, characteristic.getUuid().toString());
            intent.putExtra(EXTRA_GATT_CHARACTERISTIC_VALUE, data);
        }
        sendBroadcast(intent);
    }

    /**
     * Hands bound clients the service instance itself, so it works only for callers in the same
     * process.
     */
    public class LocalBinder extends Binder {
        public BluetoothDeviceService getService() {
            return BluetoothDeviceService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return localBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly. Here close() is
        // invoked when the UI is disconnected from the Service.
        close();
        return super.onUnbind(intent);
    }

    /**
     * Binder returned to clients from onBind(), giving them access to this service.
     */
    private final IBinder localBinder = new LocalBinder();

    /**
     * Initializes an instance of the service by initializing the Bluetooth Adapter.
     *
     * @return true if the Bluetooth adapter was obtained
     */
    public boolean initialize() {
        // get a reference to BluetoothAdapter through BluetoothManager
        if (bluetoothManager == null) {
            // The manager is fetched once and cached. The adapter is fetched again on every call.
            bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }
        // get the Bluetooth adapter obtained from BluetoothManager
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result
     * must be notified asynchronously with the {@code bluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public boolean connect(final String address) {
        // initialize() must succeed first, or every connect attempt returns false here.
        if (bluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // close the existing connection, to this device or another
        close();

        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        bluetoothGatt = device.connectGatt(this, false, bluetoothGattCallback);
        // The identity hash tells apart the client instances created across reconnects.
        Log.d("BluetoothGatt id", "" + System.identityHashCode(bluetoothGatt));
        Log.d(TAG, "Trying to create a new connection.");
        // A true return means the attempt started, not that the link is up.
        return true;
    }

    /**
     * Closes the current GATT connection and reports the disconnected state to the
     * current service connection, if any.
     */
    public synchronized void disconnect() {
        // close() unregisters the GATT callback, so no disconnect callback follows. The
        // disconnected state is therefore pushed straight to the current connection object.
        if (!isBluetoothAdapterInitialized()) {
            return;
        }
        close();
        if (BluetoothDeviceServiceConnection.currentInstance() != null) {
            BluetoothDeviceServiceConnection.currentInstance().connectionState(BluetoothDeviceService.STATE_DISCONNECTED);
        }
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * Returns false on any failure, including a null bluetoothGatt, because the resulting
     * exception is caught below.
     */
    public boolean refreshDeviceCache() {
        try {
            BluetoothGatt localBluetoothGatt = bluetoothGatt;
            // BluetoothGatt.refresh() is hidden, so it is called through reflection
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                // The hidden method returns a boxed Boolean, which is unboxed here as the method's
                // result.
                boolean bool = ((Boolean) localMethod.invoke(localBluetoothGatt)).booleanValue();
                if (bool) {
                    Log.d(TAG, "Bluetooth refresh cache");
                }
                return bool;
            }
        } catch (Exception localException) {
            Log.e(TAG, "An exception occurred while refreshing device");
        }
        return false;
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    public boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
        if (!isBluetoothAdapterInitialized()) {
            return false;
        }
        return bluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * Writes a given characteristic and its values to the associated remote device.
     *
     * @param characteristic
     */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (!isBluetoothAdapterInitialized()) {
            return false;
        }
        return bluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Enables or disables the characteristic notification.
     *
     * @param characteristic
     * @param enabled
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (!isBluetoothAdapterInitialized()) {
            return false;
        }
        return bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }

    /**
     * Enables notifications or indications on a given characteristic.
     *
     * @param characteristic
     * @throws Exception
     */
    public boolean startCharacteristicNotifications(BluetoothGattCharacteristic characteristic) throws Exception {
        // Order matters: notifications are enabled locally before the CCCD (0x2902) is written. On
        // any later failure, the local enable is undone before throwing. If both NOTIFY and
        // INDICATE are set, NOTIFY wins. Returns true only when the descriptor write was started;
        // every other outcome throws.
        BluetoothGatt localBluetoothGatt = bluetoothGatt;
        boolean success = false;
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        if (localBluetoothGatt.setCharacteristicNotification(characteristic, true)) {

            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                success = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                success = descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            } else {
                throw new Exception("The device does not support notifications/indications on the given characteristic.");
            }

            if (success) {
                if ((descriptor != null) && !(localBluetoothGatt.writeDescriptor(descriptor))) {
                    localBluetoothGatt.setCharacteristicNotification(characteristic, false);
                    throw new Exception("Could not initiate writing the notification/indication value on the characteristic's configuration descriptor");
                }
            } else {
                success = localBluetoothGatt.setCharacteristicNotification(characteristic, false);
                throw new Exception("Could not store notification/indication value on the characteristic's configuration descriptor");
            }
        } else {
            throw new Exception("Could not set enable notifications/indications");
        }
        return success;
    }

    /**
     * Register an interest in receiving future notifications on a given characteristic.
     *
     * @param enableNotification whether notifications should be enabled or disabled
     * @param gatt               GATT connection to the remote BLE device
     * @param characteristic     The characteristic to be notified
     */

    private boolean enableNotificationForService(final boolean enableNotification, BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        // Returns only the local setCharacteristicNotification result. The descriptor write result
        // is not checked, and a characteristic without a CCCD gets no write at all.
        final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";    // Descriptor UUID
        byte[] value;

        boolean result = gatt.setCharacteristicNotification(characteristic, enableNotification);

        final BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        if (clientConfig != null) {
            // Disabling writes DISABLE_NOTIFICATION_VALUE, which clears indications as well as
            // notifications.
            value = enableNotification ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
            clientConfig.setValue(value);
            gatt.writeDescriptor(clientConfig);
        }
        return result;
    }

    /**
     * Retrieves a specific service associated with the given UUID
     *
     * @param uuId
     */
    public BluetoothGattService getService(UUID uuId) {
        if (!isBluetoothAdapterInitialized()) {
            return null;
        }
        return bluetoothGatt.getService(uuId);
    }

    /**
     * Writes the given descriptor and value to the associated remote device.
     *
     * @param descriptor The descriptor to write.
     */
    public boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (!isBluetoothAdapterInitialized()) {
            return false;
        }
        return bluetoothGatt.writeDescriptor(descriptor);
    }

    /**
     * Checks to see if a bluetooth adapter exists and if a connection is active.
     */
    private boolean isBluetoothAdapterInitialized() {
        // True only needs an adapter and a GATT client object, not a live connection.
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return false;
        }
        return true;
    }

    //Implements callback methods for GATT events that the app cares about. For example,
    //connection change and services discovered.
    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String intentAction;
            // On connect the status is not checked. Service discovery starts at once, and
            // ACTION_GATT_SERVICES_DISCOVERED follows later from onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                intentAction = ACTION_GATT_CONNECTED;
                broadcastUpdate(intentAction);
                Log.i(TAG, "Connected to GATT server.");
                // Attempts to discover services after successful connection.
                if (gatt != null) {
                    gatt.discoverServices();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The client is closed before the broadcast, so receivers must not reuse it. They
                // must call connect() again instead.
                intentAction = ACTION_GATT_DISCONNECTED;
                gatt.close();
                Log.i(TAG, "Disconnected from GATT server.");
                broadcastUpdate(intentAction, status);
            }
        }

        /**
         * Callback invoked when a group of GATT services has been found on the remote device.
         *
         * @param gatt
         * @param status
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // On failure nothing is broadcast, so listeners waiting for discovery get no signal.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        /**
         * Callback invoked when attempting to read the value of a given characteristic.
         *
         * @param gatt
         * @param characteristic
         * @param status
         */
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed read is only logged, and no intent is sent for it.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
            } else {
                Log.w(TAG, "onCharacteristicRead received: " + status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications use the same action as reads, so receivers tell them apart only by the
            // UUID extra.
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic);
        }

    };

    /**
     * Retrieves the GATT services associated with the Bluetooth Device.
     */
    @SuppressWarnings("unused")
    public List<BluetoothGattService> getGattServices() {
        // Returns an empty list until service discovery has completed.
        if (bluetoothGatt == null) return null;
        return bluetoothGatt.getServices();
    }

    /**
     * Discovers the GATT services associated with the connected Bluetooth Device.
     */
    public boolean discoverGattServices() {
        if (bluetoothGatt == null) return false;
        return bluetoothGatt.discoverServices();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Stops the service when the app's task is removed from recents, so it does not outlive
        // the UI.
        super.onTaskRemoved(rootIntent);
        stopSelf();
    }
}
