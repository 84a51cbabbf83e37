/*
 * Stand-in for an INTLOCK door lock, a Bluetooth LE device these machines lack. It is not the
 * lock's firmware: it holds the state the app reads and writes (lock state, bond records, battery,
 * config values, firmware version) and answers the app's GATT traffic, which Robolectric's
 * Bluetooth shadows carry, by changing that state. Test class path only.
 */
package com.nordaren.intlock.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class LockStandIn {

    public static final byte LOCKED = 1;
    public static final byte UNLOCKED = 6;

    private static final UUID LOCK_SERVICE = uuid("1234");
    private static final UUID BATTERY = uuid("1235");
    private static final UUID LOCK = uuid("1236");
    private static final UUID COMMAND = uuid("1237");
    private static final UUID ENUM = uuid("1238");
    private static final UUID CONFIG = uuid("1239");
    private static final UUID RETRIEVE = uuid("123a");
    private static final UUID DEVICE_INFORMATION = uuid("180a");
    private static final UUID FIRMWARE = uuid("2a26");
    private static final UUID CLIENT_CONFIG = uuid("2902");

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;

    private byte state = LOCKED;
    private int battery = 3000;
    private String firmware = "DGS017";
    /** Bond records by slot; each starts with its slot number. */
    private final TreeMap<Integer, byte[]> bonds = new TreeMap<>();
    private final Map<Integer, byte[]> configs = new HashMap<>();
    private int selectedConfig;
    private byte[] lastKey;
    private int phonesBonded;

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    private BluetoothGattCharacteristic batteryServiceLevel;

    public LockStandIn(BluetoothAdapter adapter, String address) {
        this.adapter = adapter;
        this.device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("INTLOCK");
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    public BluetoothDevice device() {
        return device;
    }

    public BluetoothGatt gatt() {
        return gatt;
    }

    /** Makes the lock visible to the phone's next scans, its state in the manufacturer data. */
    public synchronized void advertise(int rssi) {
        byte[] name = device.getName().getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[3 + 2 + name.length + 6];
        int i = 0;
        record[i++] = 2; record[i++] = 0x01; record[i++] = 0x06;
        record[i++] = (byte) (name.length + 1); record[i++] = 0x09;
        System.arraycopy(name, 0, record, i, name.length);
        i += name.length;
        record[i++] = 5; record[i++] = (byte) 0xFF; record[i++] = (byte) 0xFF; record[i++] = (byte) 0xFF;
        record[i++] = state; record[i] = (byte) bonds.size();
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0));
    }

    /**
     * This phone bonds with the lock: the lock keeps a bond record in its first free slot, the
     * phone adds the lock to its bonded devices and reports BONDING to BONDED.
     */
    public void bond(Context context) {
        addBond();
        shadowOf(device).setCreatedBond(true);
        bondStateChanged(context, BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
    }

    /** Another phone bonds with the lock. */
    public void addUser() {
        addBond();
        notifyLock();
    }

    /**
     * Once the app has removed the bond (ShadowBluetoothDevice.removeBond clears the flag that
     * its createBond reports), the phone drops the lock from its bonded devices and reports
     * BONDED to NONE. Returns whether the app had removed it.
     */
    public boolean finishUnbond(Context context) {
        if (device.createBond()) {
            return false;
        }
        bondStateChanged(context, BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDED);
        return true;
    }

    /** The link drops with the given GATT status, as when the lock refuses or goes away. */
    public void dropConnection(int status) {
        app.onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
    }

    public synchronized void firmware(String version) {
        firmware = version;
    }

    public synchronized boolean locked() {
        return state != UNLOCKED;
    }

    public synchronized int users() {
        return bonds.size();
    }

    public synchronized byte[] config(int type) {
        return configs.get(type);
    }

    public synchronized void config(int type, byte... value) {
        configs.put(type, value);
    }

    public synchronized byte[] lastKey() {
        return lastKey;
    }

    private synchronized void addBond() {
        int slot = 0;
        while (bonds.containsKey(slot)) slot++;
        phonesBonded++;
        bonds.put(slot, new byte[] {(byte) slot, 0x02, 0x00, 0x50, 0x48, 0x4F, (byte) phonesBonded});
    }

    /** The phone's bonded devices and the lock's bond state follow, and the change is reported. */
    private void bondStateChanged(Context context, int state, int previous) {
        shadowOf(device).setBondState(state);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        if (state == BluetoothDevice.BOND_BONDED) bonded.add(device); else bonded.remove(device);
        shadowOf(adapter).setBondedDevices(bonded);
        Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
        intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous);
        context.sendBroadcast(intent);
    }

    /** The phone opened a GATT connection: the lock offers its services and accepts the link. */
    private synchronized void connected(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        app = shadow.getGattCallback();
        characteristics.clear();
        BluetoothGattService lockService = new BluetoothGattService(LOCK_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(lockService, COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE);
        add(lockService, RETRIEVE, BluetoothGattCharacteristic.PROPERTY_WRITE);
        add(lockService, CONFIG, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ);
        add(lockService, LOCK, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        add(lockService, ENUM, BluetoothGattCharacteristic.PROPERTY_READ);
        add(lockService, BATTERY, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattService batteryService = new BluetoothGattService(BATTERY, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        batteryServiceLevel = add(batteryService, BATTERY, BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        BluetoothGattService information = new BluetoothGattService(DEVICE_INFORMATION, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        add(information, FIRMWARE, BluetoothGattCharacteristic.PROPERTY_READ);
        for (BluetoothGattService service : new BluetoothGattService[] {lockService, batteryService, information}) {
            shadow.addDiscoverableService(service);
        }
        shadow.allowCharacteristicNotification(characteristics.get(LOCK));
        shadow.allowCharacteristicNotification(characteristics.get(BATTERY));
        shadow.allowCharacteristicNotification(batteryServiceLevel);
        characteristics.get(FIRMWARE).setValue(firmware.getBytes(StandardCharsets.UTF_8));
        refreshValues();
        shadow.setGattCallback(new Link());
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(device.getAddress()));
    }

    private BluetoothGattCharacteristic add(BluetoothGattService service, UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties, 0);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        characteristics.put(uuid, characteristic);
        return characteristic;
    }

    private void refreshValues() {
        characteristics.get(LOCK).setValue(new byte[] {state, (byte) bonds.size()});
        byte[] level = {0, 0, (byte) (battery >> 8), (byte) battery};
        characteristics.get(BATTERY).setValue(level);
        batteryServiceLevel.setValue(level);
    }

    private void notifyLock() {
        BluetoothGattCharacteristic lock;
        synchronized (this) {
            if (gatt == null) return;
            refreshValues();
            lock = characteristics.get(LOCK);
        }
        app.onCharacteristicChanged(gatt, lock);
    }

    /** Answers a write of the app. */
    private void written(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        boolean lockChanged = false;
        synchronized (this) {
            if (COMMAND.equals(characteristic.getUuid())) {
                byte arg = value[0];
                switch (value[1]) {
                    case 0: state = UNLOCKED; lockChanged = true; break;
                    case 1: state = LOCKED; lockChanged = true; break;
                    case 2: selectedConfig = 0; break;
                    case 3: lockChanged = bonds.remove((int) arg) != null; break;
                    case 4:
                        selectedConfig = arg;
                        byte[] config = configs.get((int) arg);
                        characteristics.get(CONFIG).setValue(config != null ? config : new byte[] {0});
                        break;
                    case 5:
                        // An empty slot leaves the last record in place.
                        byte[] bond = bonds.get((int) arg);
                        if (bond != null) characteristics.get(ENUM).setValue(bond);
                        break;
                    default:
                }
            } else if (CONFIG.equals(characteristic.getUuid()) && selectedConfig != 0) {
                configs.put(selectedConfig, value.clone());
            } else if (RETRIEVE.equals(characteristic.getUuid())) {
                lastKey = value.clone();
            }
        }
        if (lockChanged) notifyLock();
    }

    /** The radio link between the phone's GATT client and the lock. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        /** A read's answer comes back later over the air, as a main-thread callback. */
        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            new Handler(Looper.getMainLooper()).post(() -> app.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            written(c);
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }
    }

    private static UUID uuid(String shortUuid) {
        return UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb");
    }
}
