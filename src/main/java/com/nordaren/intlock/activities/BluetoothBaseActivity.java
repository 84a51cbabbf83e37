/*
 * Finds, connects to and drives Bluetooth LE lock devices for the activities that extend it, and
 * pushes a bundled firmware image to devices that advertise a DFU name. A scan by exact device
 * name either collects lock devices or hands DFU-named ones to startFirmwareUpdate.
 * connectBluetoothDevice binds a BluetoothDeviceServiceConnection whose GATT broadcasts reach
 * bluetoothGattBroadcastReceiver, which moves the connection state on and, once services are
 * discovered, caches the needed characteristics through discoveredBluetoothServices. Commands and
 * config writes run on worker threads that serialize on the activity's monitor, retry with fixed
 * sleeps and read results back after fixed pauses, while incoming values are stored in
 * SharedPreferences under keys prefixed by the current device's address. Receivers are registered
 * in onResume and removed in onPause, so those calls must stay paired.
 */
package com.nordaren.intlock.activities;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nordaren.intlock.App;
import com.nordaren.intlock.R;
import com.nordaren.intlock.callbacks.BluetoothDiscoveryCallback;
import com.nordaren.intlock.callbacks.ServiceConnectionCallback;
import com.nordaren.intlock.dfu.services.DfuService;
import com.nordaren.intlock.dialogs.ConfirmationDialog;
import com.nordaren.intlock.interfaces.BluetoothGattAction;
import com.nordaren.intlock.interfaces.ReadConfigCallback;
import com.nordaren.intlock.interfaces.ReadEnumsCallback;
import com.nordaren.intlock.services.BluetoothDeviceService;
import com.nordaren.intlock.services.BluetoothDeviceServiceConnection;
import com.nordaren.intlock.utils.FileUtils;
import com.nordaren.intlock.utils.UiUtils;
import com.nordaren.intlock.utils.Utils;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuServiceInitiator;

public abstract class BluetoothBaseActivity extends BaseActivity implements ServiceConnectionCallback, BluetoothGattAction {

    /**
     * Send loops try once, then retry while a counter, bumped once per failed try, is below this
     * value. With 20 that is up to 21 sends and 20 sleeps of WRITE_CONFIG_TIME, about two seconds.
     * Config writes use half of it.
     */
    public static final int MAX_RETRIES = 20;

    /**
     * Pause in ms between issuing a characteristic read and taking its value for a callback;
     * _readBonds doubles it to 200.
     */
    public static final int READ_CHARACTERISTIC_CALLBACK_TIME = 100;

    /**
     * Pause in ms before a characteristic is read back after a command or config was sent.
     */
    public static final int READ_CHARACTERISTIC_TIME = 300;

    /**
     * Pause in ms between failed send attempts, and after a command is sent before any config or
     * read follows.
     */
    public static final int WRITE_CONFIG_TIME = 100;

    /**
     * Scan length in ms used by the three discovery variants; when it elapses the scan stops and
     * the callback's onStop runs.
     */
    public static final int DISCOVERY_TIME = 5000;

    public static final int RETRY_TIME = 100;

    // Lock states
    public static final int LOCK_STATE_UNLOCKING = 5;

    /**
     * Values of byte 0 of the 00001236 data that count as unlocked; any other value stores the
     * device as locked.
     */
    public static final int LOCK_STATE_UNLOCKED = 6;

    // Values for BLE GATT status codes
    public static final int BLE_GATT_ERROR_NONE = 0;

    /**
     * Returned by discoveredBluetoothServices when there is no shared connection or it has no
     * bound service; onBluetoothGattError maps it to onErrorNotConnected.
     */
    public static final int BLE_GATT_ERROR_NOT_CONNECTED = 1;

    /**
     * Returned when a required characteristic is missing; handling it calls onErrorDiscovering,
     * which by default disconnects, and then onErrorNotConnected.
     */
    public static final int BLE_GATT_ERROR_DISCOVERING = 2;

    // The stack's generic GATT error (133), which later SDKs no longer name in BluetoothGatt
    public static final int GATT_ERROR = 0x85;

    // Whether a characteristic is read right after it is discovered
    public static final boolean READ_CHARACTERISTIC = true;

    /**
     * Passed as readCharacteristic to discoverBluetoothServiceCharacteristic; with false the
     * characteristic is only looked up, with no read and no wait.
     */
    public static final boolean NOT_READ_CHARACTERISTIC = false;

    /**
     * Digit table for bytesToHex, indexed by a nibble value from 0 to 15.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Request code of the system enable-Bluetooth prompt; onActivityResult finishes the activity
     * if Bluetooth is still off when this code comes back.
     */
    private static final int REQUEST_ENABLE_BT = 240;

    /**
     * Request code of the permission request; onRequestPermissionsResult handles it itself and
     * does not pass it to super.
     */
    protected static final int LOCATION_ACCESS_REQUEST_CODE = 2;

    // DFU intent extras
    protected static final String DFU_DEVICE_NAME = "dfu_device_name";

    /**
     * Extras that carry the target's name and address from startFirmwareUpdate to
     * bluetoothDeviceFirmwareUpdateBroadcastReceiver.
     */
    protected static final String DFU_DEVICE_ADDRESS = "dfu_device_address";

    /**
     * Adapter, manager and scanner are filled lazily by their synchronized getters; only the
     * scanner is dropped by stopBluetoothDeviceDiscovery, so the next scan fetches a fresh one.
     */
    private BluetoothAdapter bluetoothAdapter;

    private BluetoothManager bluetoothManager;

    private BluetoothLeScanner bluetoothScanner;

    /**
     * Non-null only while a scan started by startBluetoothDeviceDiscovery is running;
     * stopBluetoothDeviceDiscovery treats it as the marker of an active scan and does nothing
     * while it is null.
     */
    private Handler bluetoothDiscoveryTimeoutHandler;

    /**
     * Callback of the running scan, kept so the same object can be passed to stopScan.
     */
    private ScanCallback bluetoothScanCallback;

    private BluetoothAdapter.LeScanCallback bluetoothLeScanCallback;

    /**
     * Often reassigned from BluetoothDeviceServiceConnection.currentInstance(), so it follows the
     * shared connection rather than only one this activity made; it is null after
     * unbindBluetoothService or onServiceDisconnected.
     */
    public BluetoothDeviceServiceConnection serviceConnection;

    /**
     * Service of serviceConnection, refreshed together with it; the command and read helpers use
     * it from worker threads.
     */
    public BluetoothDeviceService bluetoothService;

    public boolean onActivityResultNewActivity;

    /**
     * When true, a disconnect broadcast whose state extra is 19 shows no refused-connection toast.
     */
    protected boolean mRecovery = false;

    /**
     * Posts the single discovery retry after a DFU service-not-found error; built with the
     * activity, so it runs on the main thread.
     */
    protected final Handler dfuDiscoverHandler = new Handler();

    /**
     * Makes that retry one-shot: set when the retry is posted, cleared by connectBluetoothDevice
     * and by any other DFU error.
     */
    protected boolean dfuServiceNotFound = false;

    /**
     * True from the moment a firmware update is requested until the DFU completes, aborts, fails
     * or cannot start. While true the doDiscover methods return without scanning, and a GATT
     * disconnect shows the DFU-in-progress message.
     */
    protected boolean deviceFirmwareUpdateNeeded = false;

    /**
     * Private preferences opened in onCreate; per-device values use keys made of the device
     * address plus a suffix such as _ADMIN, _USERS, _LOCKED, _BATTERY or _ALARM.
     */
    protected SharedPreferences sp;

    /**
     * Strongest RSSI seen by the current nearest-device scan; doDiscoverNearest resets it to
     * Integer.MIN_VALUE so the first accepted result always beats it.
     */
    private int mRssi;

    /**
     * Delete-door dialog, kept so the data handler can dismiss it once the status notification
     * after a bond clear arrives.
     */
    private ConfirmationDialog dialog;

    /**
     * Monitor notified by notifyAllWaitingThreads on service connect, service disconnect and DFU
     * start; the wait calls in this class use the activity itself, not this object.
     */
    private final Object lock = new Object();

    /**
     * Set by dfuUpdateReceiver after the first reported DFU error of the general kind; only errors
     * after that show a toast.
     */
    protected boolean mDfuRetry = false;

    /**
     * Cleared by onServiceDisconnected.
     */
    protected boolean mDiscovered = false;

    /**
     * Lock devices found by the running scan: every matching result in doDiscover(), at most the
     * strongest one in doDiscoverNearest.
     */
    protected List<BluetoothDevice> discoveredDevices = new ArrayList<>();

    /**
     * Set after the delete dialog sends a bond clear; the next 00001236 data broadcast then
     * unpairs the device and dismisses the dialog instead of storing status.
     */
    protected boolean mDeletingDoor = false;

    /**
     * True from the permission request in checkPermission until its result arrives.
     */
    protected boolean checkingPermissions;

    /**
     * Last result of discoveredBluetoothServices, or the not-connected code set by the GATT
     * receiver.
     */
    private int bleGattErrorCode = BLE_GATT_ERROR_NONE;

    /**
     * True between onResume and onPause, while the GATT receiver is registered;
     * disconnectBluetoothDevice unbinds the service only when it is false.
     */
    private boolean bluetoothDiscoverServicesRegistered = false;

    /**
     * Names given to the scan filters, each an exact match. The scan callbacks treat only the
     * first name as a lock and pass a device with any other matching name to startFirmwareUpdate.
     */
    static final String[] matchDeviceNames = {
            "INTLOCK",
            "INTLOCK_DFU",
            "INTLOCK_DFU",
            "DfuTarg",
    };

    /**
     * Cached on the first call; synchronized so concurrent first calls share one instance.
     */
    public synchronized BluetoothManager bluetoothManager() {
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        }
        return bluetoothManager;
    }

    /**
     * getAdapter can return null on hardware without Bluetooth; a null is not cached, so later
     * calls ask again.
     */
    public synchronized BluetoothAdapter bluetoothAdapter() {
        if (bluetoothAdapter == null) {
            bluetoothAdapter = bluetoothManager().getAdapter();
        }
        return bluetoothAdapter;
    }

    /**
     * The platform returns null here while Bluetooth is off; such a null is not cached, and a
     * non-null scanner stays cached until stopBluetoothDeviceDiscovery clears it.
     */
    protected synchronized BluetoothLeScanner bluetoothScanner() {
        if (bluetoothScanner == null) {
            bluetoothScanner = bluetoothAdapter().getBluetoothLeScanner();
        }
        return bluetoothScanner;
    }

    public boolean bluetoothDiscoverServicesRegistered() {
        return bluetoothDiscoverServicesRegistered;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Setter and getter share one name; the receivers also write the field directly.
     */
    public void bleGattErrorCode(int code) {
        bleGattErrorCode = code;
    }

    public int bleGattErrorCode() {
        return bleGattErrorCode;
    }

    /**
     * Hook called after every onBluetoothGattError, whatever the code, BLE_GATT_ERROR_NONE
     * included.
     */
    public void onCarNotFound() {

    }

    /**
     * Default handling of a discovery error is to tear the link down; a subclass that overrides
     * this replaces the disconnect.
     */
    public void onErrorDiscovering() {
        disconnectBluetoothDevice();
    }

    public void onErrorNotConnected() {

    }

    /**
     * Hook for a scan started with a target device; it can run several times in one scan, once per
     * matching scan result.
     */
    public void onDeviceDiscovered(BluetoothDevice bluetoothDevice) {

    }

    /**
     * Called one second after _sendKey finishes its send attempts, whether or not any of them went
     * through.
     */
    public void onKeySent() {
    }

    /**
     * Permissions are requested before the BLE check, and finish() does not end this method, so
     * the flag below is still reset on devices without BLE.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = getSharedPreferences("intlock", Context.MODE_PRIVATE);
        checkPermission();
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(
                    this,
                    R.string.ble_not_supported,
                    Toast.LENGTH_SHORT).show();
            finish();
        }

        bluetoothDiscoverServicesRegistered = false;
    }

    /**
     * Registers both receivers, asks for Bluetooth if it is off, and re-attaches this activity as
     * the callback of a connection that is already fully connected. Each registration has a
     * matching unregister in onPause, and unregistering a receiver that was never registered
     * throws, so the two methods must stay paired.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mBluetoothAdapterReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        enableBleAdapter();
        // Not exported, so only broadcasts sent from inside this app can reach it.
        ContextCompat.registerReceiver(this, bluetoothGattBroadcastReceiver,
                buildGattUpdateIntentFilter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        bluetoothDiscoverServicesRegistered = true;
        if (bluetoothServiceConnected()) {
            serviceConnection.callback(this);
        }

        // newActivityStarted is cleared on every resume unless onActivityResultNewActivity was set.
        // That flag lasts for one resume only.
        if (!onActivityResultNewActivity) {
            newActivityStarted = false;
        }

        onActivityResultNewActivity = false;

        // Register dfu update receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(dfuUpdateReceiver, buildDfuUpdateIntentFilter());
    }

    /**
     * Undoes onResume for the same receivers; from here on GATT and DFU broadcasts are not
     * handled, and disconnectBluetoothDevice will unbind the service itself.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(bluetoothGattBroadcastReceiver);
        unregisterReceiver(mBluetoothAdapterReceiver);
        bluetoothDiscoverServicesRegistered = false;
        // Unregister dfu update receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dfuUpdateReceiver);
    }

    /**
     * Stops any running scan so its timeout and callback do not outlive the activity.
     */
    @Override
    protected void onDestroy() {
        stopBluetoothDeviceDiscovery();
        newActivityStarted = false;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the request to enable Bluetooth returns and Bluetooth is still off
        if (requestCode == REQUEST_ENABLE_BT && !bluetoothAdapter().isEnabled()) {
            finish();
        }
    }

    /**
     * Bluetooth device service methods
     */

    protected void connectBluetoothDevice(BluetoothDevice device) {
        // Each connect clears the DFU flags and error code and makes a new service connection in
        // the connecting state. App.currentDevice is the device whose address keys the stored
        // preferences.
        deviceFirmwareUpdateNeeded = false;
        dfuServiceNotFound = false;
        // -1 as the second id means no detail text; see doShowStatusMessage.
        showStatusMessage(R.string.message_connecting, -1);
        bleGattErrorCode(BLE_GATT_ERROR_NONE);
        App.currentDevice = device;
        // Bind to the device service
        serviceConnection = BluetoothDeviceServiceConnection.newInstance(getApplicationContext(), device, this);
        // Marked as connecting before bindService, so bluetoothServiceConnected reports false
        // until service discovery succeeds.
        serviceConnection.connectionState(BluetoothDeviceService.STATE_CONNECTING);
        // This activity was handed to newInstance as the ServiceConnectionCallback for the
        // binding.
        serviceConnection.bindService();
    }

    /**
     * Works in two steps. First the {0, 2} command is sent on a worker thread; a null connection
     * or characteristic throws inside the try and is ignored, so the disconnect still goes on.
     * Then, 100 ms later on the main thread, the GATT link is closed, but only when the shared
     * connection is in STATE_CONNECTED_TO_INTLOCK; in any other state that step only shows the
     * disconnecting message.
     */
    protected void disconnectBluetoothDevice() {
        try {
            if (serviceConnection.commandCharacteristic() != null) {
                byte[] command = new byte[]{0, 2};
                Log.d("COMMAND", "MANDANDO [0,2] POR " + serviceConnection.commandCharacteristic().getUuid());
                sendMandatoryCommand(command, null, serviceConnection.commandCharacteristic());
            }
        } catch (Exception e) {
            //omitir Exception
        }

        Window window = getWindow();
        View decorView = window.getDecorView();
        // postDelayed on the decor view runs the step on the main thread, 100 ms after the command
        // thread was started.
        decorView.postDelayed(new Runnable() {
            public void run() {
                showStatusMessage(R.string.message_disconnecting, -1);
                bluetoothServiceCurrentInstance();
                if (bluetoothServiceConnected()) {
                    //disconnect from the current gatt device
                    if (bluetoothService != null) {
                        bluetoothService.disconnect();
                    }

                    // While paused the GATT receiver cannot see the disconnect, so the binding is
                    // dropped here; while resumed, onBluetoothGattDisconnected unbinds it when the
                    // disconnect broadcast arrives.
                    if (!bluetoothDiscoverServicesRegistered)
                        unbindBluetoothService();

                    // Reached only while paused, right after the unbind above.
                    if (!bluetoothDiscoverServicesRegistered()) {
                        showStatusMessage(R.string.message_connect, -1);
                    }
                }
            }
        }, 100);
    }

    private void enableBleAdapter() {
        // Try to enable Bluetooth if it's not already,
        // and ask the user if not able to enable it
        if (!bluetoothAdapter().isEnabled() && !bluetoothAdapter().enable()) {
            // The user's answer comes back through onActivityResult with REQUEST_ENABLE_BT.
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    protected void onReadyToConnect() {

    }

    /**
     * Repeated calls do nothing after the first, because it acts only while the timeout handler
     * exists and then clears it. Removing the handler's messages also drops the pending timeout,
     * so a scan stopped here, for instance by a batch result, never reaches onStop.
     */
    public synchronized void stopBluetoothDeviceDiscovery() {
        if ((bluetoothAdapter() != null) && (bluetoothDiscoveryTimeoutHandler != null)) {
            // Cancel any timeout for the scan
            bluetoothDiscoveryTimeoutHandler.removeCallbacksAndMessages(null);

            if ((bluetoothScanner() != null) && (bluetoothScanCallback != null)) {
                bluetoothScanner().stopScan(bluetoothScanCallback);
            }

            bluetoothLeScanCallback = null;
            bluetoothScanCallback = null;

            bluetoothScanner = null;

            bluetoothDiscoveryTimeoutHandler = null;
        }
    }

    /**
     * Scans with one exact-name ScanFilter per entry of matchByNames, and a result that passes any
     * filter is reported. The callback gets onStart right after startScan, onDiscovered per
     * result, onError on a failed scan and onStop when timeOut ms have passed; a failed scan still
     * ends with onStop at the timeout.
     */
    public void startBluetoothDeviceDiscovery(final String[] matchByNames, final BluetoothDiscoveryCallback callback, long timeOut) {
        // An earlier scan still running is stopped with its timeout, which would end this one.
        stopBluetoothDeviceDiscovery();

        // Only the adapter is checked here; the scanner is fetched from it below.
        if (bluetoothAdapter() == null) {
            String message = "Unable to start Bluetooth adapter.";
            callback.onError(message);
            return;
        }

        // Build the Bluetooth device discovery scan callback
        bluetoothScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);

                BluetoothDevice device = result.getDevice();
                int rssi = result.getRssi();
                // True when the advertisement carries any manufacturer-specific data; the
                // nearest-device scan can filter on it.
                boolean hasManufacturerData = result.getScanRecord().getManufacturerSpecificData().size() > 0;
                callback.onDiscovered(device, rssi, hasManufacturerData);

            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);
                // Only the first batched result is reported, and the scan is stopped before
                // reporting it, so no onStop follows.
                if ((results != null) && (results.size() > 0)) {
                    BluetoothDevice device = results.get(0).getDevice();
                    int rssi = results.get(0).getRssi();
                    stopBluetoothDeviceDiscovery();
                    boolean hasManufacturerData = results.get(0).getScanRecord().getManufacturerSpecificData().size() > 0;
                    callback.onDiscovered(device, rssi, hasManufacturerData);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                // The platform code is passed on as text, e.g. 2 becomes SCAN_FAILED_2; the scan
                // and its timeout are left running.
                String errorMessage = "SCAN_FAILED_" + errorCode;
                callback.onError(errorMessage);
            }
        };

        // An empty matchByNames gives an empty filter list, which lets the scan report every
        // device it sees.
        List<ScanFilter> filters = new ArrayList<>();
        for (String matchByName : matchByNames) {
            ScanFilter filter = new ScanFilter.Builder().setDeviceName(matchByName).build();
            filters.add(filter);
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .build();
        bluetoothScanner().startScan(filters, settings, bluetoothScanCallback);

        // Report that discovery has started
        callback.onStart();

        // Stop the discovery after a period of time
        bluetoothDiscoveryTimeoutHandler = new Handler();
        // Handler() binds to the calling thread's Looper, so this method must be called from a
        // thread that has one, such as the main thread.
        bluetoothDiscoveryTimeoutHandler.postDelayed(new Runnable() {
            public void run() {
                stopBluetoothDeviceDiscovery();
                callback.onStop();
            }
        }, timeOut);
    }

    private boolean foundBluetoothDevice(String filterByAddress, BluetoothDevice device,
                                         String[] matchByNames) {
        String filterByName = device == null ? null : device.getName();
        if ((filterByName != null) && !filterByName.equals(filterByAddress)) {
            for (String matchByName : matchByNames) {
                if (filterByName.equals(matchByName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * These must be the same literal strings that bluetoothGattBroadcastReceiver compares; an
     * action added here needs a branch there.
     */
    protected IntentFilter buildGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nordaren.intlock.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.nordaren.intlock.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.nordaren.intlock.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.nordaren.intlock.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Rebinds the fields to the shared connection, walks the GATT services and stores each needed
     * characteristic on the connection. Success needs the command, lock and battery
     * characteristics; on bonded devices it also turns on lock and battery notifications. It runs
     * on the thread that delivers the GATT broadcast, and the fixed waits inside pause that
     * thread.
     */
    public int discoveredBluetoothServices() {
        serviceConnection = BluetoothDeviceServiceConnection.currentInstance();
        if (serviceConnection == null) {
            return BLE_GATT_ERROR_NOT_CONNECTED;
        }
        bluetoothService = serviceConnection.bluetoothService();
        if (bluetoothService == null) {
            return BLE_GATT_ERROR_NOT_CONNECTED;
        }

        // Retrieve, config and enum are not checked at the end, but each missing one breaks out
        // before the rest are looked up, so a missing retrieve or config characteristic also
        // leaves lock null.
        BluetoothGattCharacteristic commandCharacteristic = null;
        BluetoothGattCharacteristic batteryLevelCharacteristic = null;
        BluetoothGattCharacteristic lockCharacteristic = null;
        // Loop through available GATT services; stop at the first missing characteristic
        for (BluetoothGattService gattService : bluetoothService.getGattServices()) {
            Log.d("SERVICE UUID", "" + gattService.getUuid().toString());


            // Look up the characteristics of the device service
            if (BluetoothDeviceService.DEVICE_SERVICE_UUID.equals(gattService.getUuid())) {
                // Lookups go in a fixed order and each success is stored on the connection at
                // once, so a failure keeps what was found before it.
                commandCharacteristic =
                        discoverBluetoothServiceCharacteristic(
                                bluetoothService, gattService,
                                BluetoothDeviceService.COMMAND_CHARACTERISTIC_UUID,
                                NOT_READ_CHARACTERISTIC);

                if (commandCharacteristic == null) {
                    break;
                }
                serviceConnection.commandCharacteristic(commandCharacteristic);

                BluetoothGattCharacteristic retrieveCharacteristic =
                        discoverBluetoothServiceCharacteristic(
                                bluetoothService, gattService,
                                BluetoothDeviceService.RETRIEVE_CHARACTERISTIC_UUID,
                                NOT_READ_CHARACTERISTIC);

                if (retrieveCharacteristic == null) {
                    break;
                }
                serviceConnection.retrieveCharacteristic(retrieveCharacteristic);

                BluetoothGattCharacteristic configCharacteristic =
                        discoverBluetoothServiceCharacteristic(
                                bluetoothService, gattService,
                                BluetoothDeviceService.CONFIG_CHARACTERISTIC_UUID,
                                NOT_READ_CHARACTERISTIC);

                if (configCharacteristic == null) {
                    break;
                }
                serviceConnection.configCharacteristic(configCharacteristic);

                lockCharacteristic =
                        discoverBluetoothServiceCharacteristic(
                                bluetoothService, gattService,
                                BluetoothDeviceService.LOCK_CHARACTERISTIC_UUID,
                                NOT_READ_CHARACTERISTIC);

                if (lockCharacteristic == null) {
                    break;
                }
                serviceConnection.lockCharacteristic(lockCharacteristic);

                BluetoothGattCharacteristic enumCharacteristic =
                        discoverBluetoothServiceCharacteristic(
                                bluetoothService, gattService,
                                BluetoothDeviceService.ENUM_CHARACTERISTIC_UUID,
                                NOT_READ_CHARACTERISTIC);

                if (enumCharacteristic == null) {
                    break;
                }
                serviceConnection.enumCharacteristic(enumCharacteristic);

                // The battery characteristic may come from this service or from the battery-level
                // service, and whichever is met later in the walk wins. Because a break ends the
                // whole walk, a battery characteristic in a service listed after a failure is
                // never seen.
                batteryLevelCharacteristic =
                        discoverBluetoothServiceCharacteristic(
                                bluetoothService, gattService,
                                BluetoothDeviceService.BATTERY_LEVEL_CHARACTERISTIC_UUID,
                                NOT_READ_CHARACTERISTIC);

                if (batteryLevelCharacteristic == null) {
                    break;
                }
                serviceConnection.batteryLevelCharacteristic(batteryLevelCharacteristic);
            }

            // Look up and read the battery level characteristic
            if (BluetoothDeviceService.BATTERY_LEVEL_SERVICE_UUID
                    .equals(gattService.getUuid()))
            {

                // Here it is read once as well as looked up; a read that cannot start counts as
                // missing and ends the walk.
                batteryLevelCharacteristic =
                        discoverBluetoothServiceCharacteristic(
                                bluetoothService, gattService,
                                BluetoothDeviceService.BATTERY_LEVEL_CHARACTERISTIC_UUID,
                                READ_CHARACTERISTIC);

                if (batteryLevelCharacteristic == null) {
                    break;
                }
                serviceConnection.batteryLevelCharacteristic(batteryLevelCharacteristic);
            }

            // Look up the dfu control point characteristic
            if (BluetoothDeviceService.DFU_SERVICE_UUID
                    .equals(gattService.getUuid()))
            {

                BluetoothGattCharacteristic dfuControlPointCharacteristic =
                        discoverBluetoothServiceCharacteristic(
                                bluetoothService, gattService,
                                BluetoothDeviceService.DFU_CONTROL_POINT_CHARACTERISTIC_UUID,
                                NOT_READ_CHARACTERISTIC);

                if (dfuControlPointCharacteristic == null) {
                    break;
                }
                serviceConnection.dfuControlPointCharacteristic(dfuControlPointCharacteristic);
            }

            // Look up and read the firmware version characteristic
            if (BluetoothDeviceService.DEVICE_INFORMATION_SERVICE_UUID
                    .equals(gattService.getUuid()))
            {

                BluetoothGattCharacteristic firmwareVersionCharacteristic =
                        discoverBluetoothServiceCharacteristic(
                                bluetoothService, gattService,
                                BluetoothDeviceService.FIRMWARE_VERSION_VALUE_UUID,
                                READ_CHARACTERISTIC);

                if (firmwareVersionCharacteristic == null) {
                    break;
                }
                serviceConnection.firmwareVersionCharacteristic(firmwareVersionCharacteristic);
            }
        }
        // getBondedDevices keeps only bonded devices named like the first scan name;
        // BluetoothDevice equality is by address, so the current device matches when its address
        // is bonded.
        if (getBondedDevices().contains(App.currentDevice)) {
            try {
                // Any exception here is printed and the battery step below still runs.
                bluetoothService.startCharacteristicNotifications(lockCharacteristic);
                try {
                    // wait needs the monitor of this, hence the synchronized block; it serves as a
                    // 400 ms pause between enabling the two notifications.
                    synchronized (this) {
                        wait(400);
                    }
                } catch (InterruptedException ignored) {}
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                bluetoothService.startCharacteristicNotifications(batteryLevelCharacteristic);
            } catch (Exception ignored) {}
        }

        // Failure shows a toast and returns the discovering code; onBtServicesDiscovered then
        // moves the connection to STATE_ERROR_DISCOVERING.
        if (commandCharacteristic == null || batteryLevelCharacteristic == null || lockCharacteristic == null) {
            showToast("Error descubriendo caracter\u00edsticas");
            return BLE_GATT_ERROR_DISCOVERING;
        }
        return BLE_GATT_ERROR_NONE;
    }

    private BluetoothGattCharacteristic _discoverBluetoothServiceCharacteristic(
            BluetoothDeviceService bluetoothService, BluetoothGattService gattService, UUID uuid,
            boolean readCharacteristic) {
        for (BluetoothGattCharacteristic characteristic : gattService.getCharacteristics()) {
            Log.d("CHAR UUID", "" + characteristic.getUuid().toString());
            if (uuid.equals(characteristic.getUuid())) {
                bluetoothService.setCharacteristicNotification(characteristic, true);
                // Read the value once when requested
                if (readCharacteristic) {
                    if (!bluetoothService.readCharacteristic(characteristic)) {
                        return null;
                    }
                    else {
                        try {
                            synchronized (this) {
                                wait(100);
                            }
                        } catch (InterruptedException ignored) {}
                    }
                }
                return characteristic;
            }
        }
        return null;
    }

    /**
     * Returns the service's characteristic with this UUID, or null when it is absent or a
     * requested read could not be started. A started read is followed by a 400 ms wait on this
     * activity's monitor, so the calling thread pauses once per read.
     */
    private BluetoothGattCharacteristic discoverBluetoothServiceCharacteristic(
            BluetoothDeviceService bluetoothService, BluetoothGattService gattService, UUID uuid,
            boolean readCharacteristic) {
        BluetoothGattCharacteristic gattCharacteristic = gattService.getCharacteristic(uuid);
        if (gattCharacteristic == null)
            return null;

        Log.d("CHAR UUID", "" + gattCharacteristic.getUuid().toString());
        if (uuid.equals(gattCharacteristic.getUuid())) {
            // Read the value once when requested
            if (readCharacteristic) {
                if (!bluetoothService.readCharacteristic(gattCharacteristic)) {
                    return null;
                } else {
                    try {
                        synchronized (this) {
                            wait(400);
                        }
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            return gattCharacteristic;
        }
        return null;
    }

    /**
     * Routes an error code to the hooks: not-connected calls onErrorNotConnected, discovering
     * calls onErrorDiscovering and then onErrorNotConnected, and any other code calls neither;
     * onCarNotFound runs in every case.
     */
    @Override
    public void onBluetoothGattError(int gattError) {
        switch (gattError) {
            case BLE_GATT_ERROR_NOT_CONNECTED:
                onErrorNotConnected();
                break;
            case BLE_GATT_ERROR_DISCOVERING:
                onErrorDiscovering();
                onErrorNotConnected();
                break;
            case BLE_GATT_ERROR_NONE:
            default:
                break;
        }
        onCarNotFound();
    }

    /**
     * Returns at once; the send runs on a new thread, so any callback is invoked off the main
     * thread. The synchronized keyword only covers starting the thread; _sendMandatoryCommand
     * holding this activity's monitor serializes the sends, but not in the order they were
     * started.
     */
    synchronized protected void sendMandatoryCommand(final byte[] command, final byte[] config, final BluetoothGattCharacteristic characteristic) {
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                _sendMandatoryCommand(command, config, characteristic, null);
            }
        });
        thread.start();
    }

    /**
     * Same as the three-argument form, with callback passed through to the worker.
     */
    synchronized protected void sendMandatoryCommand(final byte[] command, final byte[] config, final BluetoothGattCharacteristic characteristic, final ReadConfigCallback callback) {
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                _sendMandatoryCommand(command, config, characteristic, callback);
            }
        });
        thread.start();
    }

    synchronized private void _sendMandatoryCommand(byte[] command, byte[] config, final BluetoothGattCharacteristic characteristic) {
        _sendMandatoryCommand(command, config, characteristic, null);
    }

    /**
     * Retries the command, pauses, writes the config if one is given, then reads the given
     * characteristic back and reports its first byte. Every config-writing helper passes a null
     * characteristic, so per call only one of the two report paths fires. The method goes on after
     * the retries run out, so a command that never went through still gets its config and read.
     */
    synchronized private void _sendMandatoryCommand(byte[] command, byte[] config, final BluetoothGattCharacteristic characteristic, final ReadConfigCallback callback) {
        if (serviceConnection == null) {
            return;
        }
        //first check if we can send the command
        int waitingTimes = 0;
        // Example: if sendCommand keeps returning false, waitingTimes climbs from 0 to 20 across
        // 20 sleeps of 100 ms and the 21st failure ends the loop after about two seconds. A
        // connection set to null meanwhile, as onServiceDisconnected does, ends the loop too.
        while (serviceConnection != null && !serviceConnection.sendCommand(command) && waitingTimes++ < MAX_RETRIES) {
            //if not, wait
            Log.d("COMMAND WAITING", Arrays.toString(command));
            try {
                Thread.sleep(WRITE_CONFIG_TIME);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.d("COMMAND", Arrays.toString(command));

        //wait until successfully write on characteristic
        try {
            Thread.sleep(WRITE_CONFIG_TIME);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //check if a config is present
        if (config != null)
            _sendMandatoryConfig(command, config, callback);

        //callback
        if (characteristic != null) {
            try {
                //wait until config is written, before reading
                Thread.sleep(READ_CHARACTERISTIC_TIME);
                bluetoothService.readCharacteristic(characteristic);
                if (callback != null) {
                    Thread.sleep(READ_CHARACTERISTIC_CALLBACK_TIME);
                    // Reports the command's first byte as selector, e.g. 3 for readAutoLock, with
                    // the first byte the characteristic holds after the pause; an empty or null
                    // value throws and is only printed.
                    callback.onConfigDataAvailable(command[0], characteristic.getValue()[0]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Retries sendKey as commands are retried, then disconnects; both are skipped when there is no
     * connection. The one-second timer runs in either case, so onKeySent always follows.
     * CountDownTimer posts through the calling thread's Looper, so this must be called from a
     * thread that has one.
     */
    synchronized private void _sendKey(byte[] command) {
        if (serviceConnection != null) {
            //first check if we can send the command
            int waitingTimes = 0;
            while (serviceConnection != null && !serviceConnection.sendKey(command) && waitingTimes++ < MAX_RETRIES) {
                //if not, wait
                Log.d("COMMAND WAITING", "key");
                try {
                    Thread.sleep(WRITE_CONFIG_TIME);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            disconnectBluetoothDevice();
        }

        new CountDownTimer(1000, 1000) {

            public void onTick(long millisUntilFinished) {
                // not used
            }

            public void onFinish() {
                onKeySent();
            }
        }.start();

    }

    /**
     * Collects the bond list off the main thread and passes it to callback on the main thread
     * through onPostExecute; the list is null when there is no connection.
     */
    protected void readBonds(final ReadEnumsCallback callback) {
        new AsyncTask<Void, Void, List<String>>() {

            @Override
            protected List<String> doInBackground(Void... voids) {
                return _readBonds();
            }

            @Override
            protected void onPostExecute(List<String> strings) {
                super.onPostExecute(strings);
                callback.onEnumsDataAvailable(strings);
            }
        }.execute();
    }

    /**
     * Sends {index, 5} for index 0, 1, 2 and so on, reading the enum characteristic as hex after
     * each send, and stops when the same value comes back twice in a row or a read gives null. The
     * two seed strings only make the first check pass. Example: reads 0A0B, 0C0D, 0C0D give lb/cb
     * pairs (cb, 0A0B), (0A0B, 0C0D), (0C0D, 0C0D), so three sends return [0A0B, 0C0D].
     */
    synchronized private List<String> _readBonds() {
        byte [] command = { 0, 5 };
        List<String> list = new ArrayList<>();
        String lb = "lb"; //last bond
        String cb = "cb"; //current bond

        //check if connected
        if (serviceConnection == null) {
            return null;
        }

        // There is no index bound: the loop ends only on a repeated or null value, and the byte
        // index wraps from 127 to -128 if it gets that far.
        while (!lb.equals(cb) && cb != null) {
            //first check if we can send the command
            int waitingTimes = 0;
            while (serviceConnection != null && !serviceConnection.sendCommand(command) && waitingTimes++ < MAX_RETRIES) {
                //if not, wait
                Log.d("COMMAND WAITING", Arrays.toString(command));
                try {
                    Thread.sleep(WRITE_CONFIG_TIME);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Log.d("COMMAND", Arrays.toString(command));

            // keeps the current bond when reading fails, which ends the loop
            String next = cb;
            //wait until successfully write on characteristic
            try {
                Thread.sleep(READ_CHARACTERISTIC_TIME);
                BluetoothGattCharacteristic characteristic = serviceConnection.enumCharacteristic();
                bluetoothService.readCharacteristic(characteristic);
                // Twice the usual callback pause, 200 ms, before the characteristic's value is
                // taken.
                Thread.sleep(READ_CHARACTERISTIC_CALLBACK_TIME * 2);
                byte[] bonds = characteristic.getValue();
                next = bonds != null ? bytesToHex(bonds) : null;
                // A value equal to the previous one is not added, and the loop then ends because
                // lb and cb become equal.
                if (next != null && !cb.equals(next)) {
                    list.add(next);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            //next bond index
            command[0]++;
            // lb takes the value read one step earlier and cb the new one, the pair the loop
            // condition compares.
            lb = cb;
            cb = next;
        }
        return list;
    }

    /**
     * Called only from _sendMandatoryCommand, inside its monitor. Makes up to 11 sendConfig
     * attempts, 100 ms apart (MAX_RETRIES / 2 = 10 retries), then after 300 ms reads the config
     * characteristic and after another 100 ms reports command[0] with the value's first byte. A
     * config write that never went through still leads to the read and report; failures there are
     * swallowed or printed.
     */
    synchronized private void _sendMandatoryConfig(byte[] command, byte[] config, ReadConfigCallback callback) {
        if (serviceConnection == null) {
            return;
        }

        //first check if we can send the config
        int waitingTimes = 0;
        while ((serviceConnection == null || !serviceConnection.sendConfig(config)) && waitingTimes++ < (MAX_RETRIES / 2)) {
            //if not, wait
            Log.d("CONFIG WAITING", Arrays.toString(command));
            try {
                Thread.sleep(WRITE_CONFIG_TIME);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d("CONFIG", Arrays.toString(command));

        //must read first as it is not notified
        try {
            Thread.sleep(READ_CHARACTERISTIC_TIME);
            bluetoothService.readCharacteristic(serviceConnection.configCharacteristic());
        } catch (Exception e) {
        }

        if (callback != null) {
            try {
                Thread.sleep(READ_CHARACTERISTIC_CALLBACK_TIME);
                byte[] value = serviceConnection.configCharacteristic().getValue();
                callback.onConfigDataAvailable(command[0], value[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks for three permissions but decides only on the two location ones, so a missing storage
     * grant alone triggers no request; runtime requests apply from API 23 on.
     */
    void checkPermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            String[] permissions = {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };

            if( ContextCompat.checkSelfPermission( this, permissions[0] ) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission( this, permissions[1] ) != PackageManager.PERMISSION_GRANTED ) {
                // Ask for the location permissions when not granted
                checkingPermissions = true;
                ActivityCompat.requestPermissions(this, permissions, LOCATION_ACCESS_REQUEST_CODE);
            }
        }
    }

    /**
     * Drops the binding, releases the connection, then clears both fields, so later calls find
     * nothing until the shared instance is fetched again.
     */
    protected void unbindBluetoothService() {
        if (serviceConnection != null) {
            serviceConnection.unbindService();
            if (serviceConnection != null) {
                serviceConnection.release();
            }
        }
        serviceConnection = null;
        bluetoothService = null;
    }

    /**
     * Refreshes both fields from the shared connection and returns true only when it exists and
     * has a bound service; with no connection, serviceConnection becomes null but bluetoothService
     * keeps its old value.
     */
    protected boolean bluetoothServiceCurrentInstance() {
        serviceConnection = BluetoothDeviceServiceConnection.currentInstance();
        if (serviceConnection != null) {
            bluetoothService = serviceConnection.bluetoothService();
            return bluetoothService != null;
        } else {
            return false;
        }
    }

    /**
     * Connected means STATE_CONNECTED_TO_INTLOCK, which is set only after
     * discoveredBluetoothServices found every required characteristic. GATT connected and services
     * discovered do not count.
     */
    protected boolean bluetoothServiceConnected() {
        try {
            if (bluetoothServiceCurrentInstance()) {
                return serviceConnection.connectionState() == BluetoothDeviceService.STATE_CONNECTED_TO_INTLOCK;
            } else {
                return false;
            }
        } catch (Exception e) {
            // Any exception while reading the state counts as not connected.
            return false;
        }
    }

    /**
     * Hook fed by the discovery callbacks: false on errors and on plain timeouts, and in the
     * nearest scan whether a device was kept.
     */
    protected void updateBluetoothDiscoveredState(boolean discovered) {

    }

    /**
     * Two uppercase hex digits per byte, high nibble first, no separator; & 0xFF undoes sign
     * extension, so (byte) 0xA0, which is -96, gives v = 160 and the digits A and 0. Example:
     * {0x1F, (byte) 0xA0} becomes 1FA0, and an empty array gives an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Inverse of bytesToHex, reading two characters per byte in either case. An odd length throws
     * when the last pair runs past the end. A non-hex character gives digit -1, so G0 becomes (-1
     * << 4) + 0 = -16, the byte 0xF0, with no error.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Expects the three results in request order; a denial of any of them shows a snackbar whose
     * OK button finishes the activity. Other request codes go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        checkingPermissions = false;
        switch(requestCode){
            case LOCATION_ACCESS_REQUEST_CODE:
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED
                        || grantResults[1] != PackageManager.PERMISSION_GRANTED
                        || grantResults[2] != PackageManager.PERMISSION_GRANTED) {
                    UiUtils.showSnackbar(getWindow().getDecorView(), getString(R.string.location_services_not_granted), "OK", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });
                }
                return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Hook run when the delete dialog is cancelled.
     */
    void refreshAdapter() {

    }

    /**
     * Looks for one known device: while no DFU is pending and the GPS check passes, a disconnected
     * state starts a scan that reports that device through onDeviceDiscovered.
     */
    protected void doDiscover(BluetoothDevice device) {
        int iConnected = BluetoothDeviceService.STATE_DISCONNECTED;
        // The state comes from the shared connection; with none it stays STATE_DISCONNECTED.
        bluetoothServiceCurrentInstance();
        if (serviceConnection != null) {
            iConnected = serviceConnection.connectionState();
        }

        if (!deviceFirmwareUpdateNeeded) {
            // Check if GPS is enabled
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!Utils.isGPSEnabled(context())) {
                    showToast(getString(R.string.error_gps_is_not_enabled));
                    return;
                }
            }

            // Only the disconnected state starts a scan. The connected states just disconnect and
            // clear the current device without scanning, and any other state does nothing.
            switch (iConnected) {
                case BluetoothDeviceService.STATE_DISCONNECTED:
                    startBluetoothDeviceDiscovery(device);
                    break;
                case BluetoothDeviceService.STATE_CONNECTED:
                case BluetoothDeviceService.STATE_CONNECTED_TO_INTLOCK:
                    // Close the current connection
                    disconnectBluetoothDevice();

                    App.currentDevice = null;
                    break;
            }
        }
    }

    /**
     * Like doDiscover(device), but clears the found list and scans for all devices. The disconnect
     * starts before the state is read, and its main step is posted 100 ms ahead, so the state read
     * here is the one from before that step.
     */
    protected void doDiscover() {
        discoveredDevices.clear();
        disconnectBluetoothDevice();
        int iConnected = BluetoothDeviceService.STATE_DISCONNECTED;
        bluetoothServiceCurrentInstance();
        if (serviceConnection != null) {
            iConnected = serviceConnection.connectionState();
        }

        if (!deviceFirmwareUpdateNeeded) {
            // Check if GPS is enabled
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!Utils.isGPSEnabled(context())) {
                    showToast(getString(R.string.error_gps_is_not_enabled));
                    return;
                }
            }

            switch (iConnected) {
                case BluetoothDeviceService.STATE_DISCONNECTED:
                    startBluetoothDeviceDiscovery();
                    break;
                case BluetoothDeviceService.STATE_CONNECTED:
                case BluetoothDeviceService.STATE_CONNECTED_TO_INTLOCK:
                    // Close the current connection
                    disconnectBluetoothDevice();

                    App.currentDevice = null;
                    break;
            }
        }
    }

    /**
     * Scans for DISCOVERY_TIME ms and adds each new lock device to discoveredDevices; contains
     * uses BluetoothDevice equality by address, so repeated results of one device add it once.
     */
    protected void startBluetoothDeviceDiscovery() {
        bleGattErrorCode(BLE_GATT_ERROR_NONE);

        // Clear any current dfu device
        deviceFirmwareUpdateNeeded = false;

        // Start the Bluetooth discovery
        startBluetoothDeviceDiscovery(matchDeviceNames,
                new BluetoothDiscoveryCallback() {

                    @Override
                    public void onDiscovered(BluetoothDevice device, int rssi, boolean hasManufacturerData) {
                        // New device found
                        if ("INTLOCK".equals(device.getName())) {
                            if (!discoveredDevices.contains(device))
                                discoveredDevices.add(device);
                        } else {
                            // Each result with a DFU name calls startFirmwareUpdate, which sets
                            // deviceFirmwareUpdateNeeded and starts the DFU service.
                            startFirmwareUpdate(device);
                        }
                    }

                    @Override
                    public void onStart() {
                        showStatusMessage(R.string.message_scanning, -1);
                    }

                    @Override
                    public void onStop() {
                        // Reached only at the timeout; the not-found detail is passed whether or
                        // not devices were collected.
                        showStatusMessage(R.string.message_connect, R.string.message_intlock_not_found);
                        updateBluetoothDiscoveredState(false);
                    }

                    @Override
                    public void onError(String message) {
                        Log.d("ERROR", message);
                        // 0 as the second id shows no detail, like -1.
                        showStatusMessage(R.string.message_connect, 0);
                        updateBluetoothDiscoveredState(false);
                    }

                }, DISCOVERY_TIME);
    }

    /**
     * Like doDiscover() but keeps only the single strongest lock device; onlyEmbedded requires
     * manufacturer data in the advertisement.
     */
    protected void doDiscoverNearest(boolean onlyEmbedded) {
        mRssi = Integer.MIN_VALUE;
        discoveredDevices.clear();
        disconnectBluetoothDevice();
        int iConnected = BluetoothDeviceService.STATE_DISCONNECTED;
        bluetoothServiceCurrentInstance();
        if (serviceConnection != null) {
            iConnected = serviceConnection.connectionState();
        }

        if (!deviceFirmwareUpdateNeeded) {
            // Check if GPS is enabled
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (!Utils.isGPSEnabled(context())) {
                    showToast(getString(R.string.error_gps_is_not_enabled));
                    return;
                }
            }

            switch (iConnected) {
                case BluetoothDeviceService.STATE_DISCONNECTED:
                    startBluetoothDeviceDiscoveryNearest(onlyEmbedded);
                    break;
                case BluetoothDeviceService.STATE_CONNECTED:
                case BluetoothDeviceService.STATE_CONNECTED_TO_INTLOCK:
                    // Close the current connection
                    disconnectBluetoothDevice();

                    App.currentDevice = null;
                    break;
            }
        }
    }

    protected void startBluetoothDeviceDiscoveryNearest(boolean manufacturerFilter) {
        bleGattErrorCode(BLE_GATT_ERROR_NONE);

        // Clear any current dfu device
        deviceFirmwareUpdateNeeded = false;

        // Start the Bluetooth discovery
        startBluetoothDeviceDiscovery(matchDeviceNames,
                new BluetoothDiscoveryCallback() {

                    @Override
                    public void onDiscovered(BluetoothDevice device, int rssi, boolean hasManufacturerData) {
                        // New device found
                        if ("INTLOCK".equals(device.getName())) {

                            // Skipped results: no manufacturer data while filtering, a device
                            // already bonded under the lock name, or an RSSI not above the best so
                            // far. Example: -70 then -60 replaces the kept device, but a later -60
                            // does not, since the test is <=.
                            if (    (manufacturerFilter && !hasManufacturerData) ||
                                    (getBondedDevices().contains(device)) ||
                                    (rssi <= mRssi))
                                return;

                            Log.d("BluetoothDevice", "Address: " + device.getAddress() + " rssi:" + rssi);
                            // The list holds at most the one device with the best RSSI.
                            discoveredDevices.clear();
                            discoveredDevices.add(device);
                            mRssi = rssi;
                        } else {
                            startFirmwareUpdate(device);
                        }
                    }

                    @Override
                    public void onStart() {
                        showStatusMessage(R.string.message_scanning, -1);
                    }

                    @Override
                    public void onStop() {
                        showStatusMessage(R.string.message_connect, R.string.message_intlock_not_found);
                        // Reports whether a device was kept.
                        updateBluetoothDiscoveredState(discoveredDevices != null && discoveredDevices.size() > 0);
                    }

                    @Override
                    public void onError(String message) {
                        Log.d("ERROR", message);
                        showStatusMessage(R.string.message_connect, 0);
                        updateBluetoothDiscoveredState(false);
                    }

                }, DISCOVERY_TIME);
    }

    /**
     * Scans for targetDevice by address; a match does not stop the scan, which runs until the
     * timeout, and onStop leaves the discovered state untouched here.
     */
    protected void startBluetoothDeviceDiscovery(final BluetoothDevice targetDevice) {
        bleGattErrorCode(BLE_GATT_ERROR_NONE);

        // Clear any current dfu device
        deviceFirmwareUpdateNeeded = false;

        // Start the Bluetooth discovery
        startBluetoothDeviceDiscovery(matchDeviceNames,
                new BluetoothDiscoveryCallback() {

                    @Override
                    public void onDiscovered(BluetoothDevice device, int rssi, boolean hasManufacturerData) {
                        // New device found
                        if ("INTLOCK".equals(device.getName())) {
                            // Devices are compared by address string; names were already matched
                            // by the scan filters.
                            if (targetDevice.getAddress().equals(device.getAddress())) {
                                onDeviceDiscovered(device);
                            }
                        } else {
                            startFirmwareUpdate(device);
                        }
                    }

                    @Override
                    public void onStart() {
                        showStatusMessage(R.string.message_scanning, -1);
                    }

                    @Override
                    public void onStop() {
                        showStatusMessage(R.string.message_connect, R.string.message_intlock_not_found);
                    }

                    @Override
                    public void onError(String message) {
                        Log.d("ERROR", message);
                        showStatusMessage(R.string.message_connect, 0);
                        updateBluetoothDiscoveredState(false);
                    }

                }, DISCOVERY_TIME);
    }

    /**
     * The first id names the main status text and the second an optional detail, where -1 or 0
     * mean none. Callable from any thread: off the main thread the update is posted with
     * runOnUiThread, so it happens later, not before this returns.
     */
    protected void showStatusMessage(final int cbRid, final int cmRid) {
        if(Looper.myLooper() == Looper.getMainLooper()) {
            // Update the view on the main thread
            doShowStatusMessage(cbRid, cmRid);
        } else {
            // Update the view on the main thread
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    doShowStatusMessage(cbRid, cmRid);
                }
            });
        }
    }

    /**
     * Base version only logs the detail text for a positive id; the main id is not used here.
     */
    protected void doShowStatusMessage(int cbRid, int cmRid) {
        if (cmRid != -1 && cmRid > 0) {
            Log.d("CONNECT", getString(cmRid));
        }
    }

    /**
     * Amounts to a direct call of bluetoothDeviceFirmwareUpdateBroadcastReceiver with the device's
     * name and address, since the synchronous broadcast runs that receiver before this method
     * returns.
     */
    protected void startFirmwareUpdate(BluetoothDevice bluetoothDevice) {
        // Start the Device Firmware Update
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context());
        //setup this activities receiver
        lbm.registerReceiver(bluetoothDeviceFirmwareUpdateBroadcastReceiver,
                new IntentFilter("com.nordaren.intlock.bluetooth.le.ACTION_DEVICE_FIRMWARE_UPDATE"));
        // Ask the receiver to update the device; synchronously, since the receiver is
        // unregistered right after and LocalBroadcastManager drops pending deliveries to it
        Intent firmwareUpdateIntent = new Intent(
                "com.nordaren.intlock.bluetooth.le.ACTION_DEVICE_FIRMWARE_UPDATE");
        firmwareUpdateIntent.putExtra(DFU_DEVICE_NAME, bluetoothDevice.getName());
        firmwareUpdateIntent.putExtra(DFU_DEVICE_ADDRESS, bluetoothDevice.getAddress());
        lbm.sendBroadcastSync(firmwareUpdateIntent);
        lbm.unregisterReceiver(bluetoothDeviceFirmwareUpdateBroadcastReceiver);
    }

    /**
     * Clears the DFU-pending flag so discovery works again; called on completion, abort, error and
     * a failed start.
     */
    protected void dfuReset() {
        deviceFirmwareUpdateNeeded = false;
    }

    /**
     * Wakes all threads waiting on lock; the synchronized block is required, because notifyAll
     * without holding the monitor throws IllegalMonitorStateException.
     */
    private void notifyAllWaitingThreads() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    //On Service Connected
    @Override
    public void onServiceConnected(BluetoothDeviceService service) {
        // A null service only logs and resets the status text; waiting threads are woken in both
        // cases.
        if (service == null) {
            Log.e("Main", "Unable to initialize Bluetooth");
            showStatusMessage(R.string.message_connect, -1);
        }

        notifyAllWaitingThreads();
    }

    //On Service Disconnected
    @Override
    public void onServiceDisconnected() {
        // Releases and forgets the connection and clears the scan results, so a later scan starts
        // empty.
        showStatusMessage(R.string.message_connect, -1);
        if (serviceConnection != null) {
            serviceConnection.release();
            serviceConnection = null;
        }

        notifyAllWaitingThreads();

        mDiscovered = false;
        discoveredDevices.clear();
    }

    private BroadcastReceiver bluetoothDiscoverServicesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            bleGattErrorCode = discoveredBluetoothServices();
            if (bleGattErrorCode == BLE_GATT_ERROR_NONE) {
                serviceConnection.connectionState(BluetoothDeviceService.STATE_CONNECTED_TO_INTLOCK);
                onBluetoothGattServicesDiscovered();
            } else {
                if (bleGattErrorCode == BLE_GATT_ERROR_DISCOVERING) {
                    serviceConnection.connectionState(BluetoothDeviceService.STATE_ERROR_DISCOVERING);
                } else if (bleGattErrorCode == BLE_GATT_ERROR_NOT_CONNECTED) {
                    serviceConnection.connectionState(BluetoothDeviceService.STATE_ERROR_NOT_CONNECTED);
                }
                onBluetoothGattError(bleGattErrorCode);
            }
        }
    };

    /**
     * Starts a DFU of the bundled image on the device named in the extras. The flag is set first,
     * so discovery is blocked while the copy and start run, and each failure path calls dfuReset
     * to unblock it. Progress and errors come back through dfuUpdateReceiver.
     */
    protected final BroadcastReceiver bluetoothDeviceFirmwareUpdateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            deviceFirmwareUpdateNeeded = true;
            try {
                // Start the transfer
                String deviceAddress = intent.getStringExtra(DFU_DEVICE_ADDRESS);
                String deviceName = intent.getStringExtra(DFU_DEVICE_NAME);
                notifyAllWaitingThreads();

                AssetManager assetManager = getAssets();
                // The asset is copied into the app's files directory on every start, and that
                // copy's URI and path are what the DFU initiator gets.
                String path = getFilesDir().getPath() + "/dfu_inj_12132016.zip";
                File firmware = new File(path);
                boolean successful = FileUtils.copyFile(assetManager.open("firmware/dfu_inj_12132016.zip"), firmware);
                if (!successful) {
                    showToast(getString(R.string.error_starting_dfu_copy_file_error));
                    dfuReset();
                    return;
                }

                path = firmware.getAbsolutePath();
                Uri fileUri = Uri.fromFile(firmware);

                // Bonds are not kept across the update, and the DFU notification stays enabled.
                final DfuServiceInitiator starter =
                        new DfuServiceInitiator(deviceAddress).setDeviceName(deviceName).setKeepBond(false).setDisableNotification(false)
                                .setZip(fileUri, path);

                starter.start(context(), DfuService.class);
                showStatusMessage(R.string.message_dfu_in_progress, R.string.dfu_progress_message_connecting);
            } catch (Exception e) {
                // Log any errors
                e.printStackTrace();
                dfuReset();
            }
        }
    };

    /**
     * Handles the DFU library's local log, progress and error broadcasts; it is registered only
     * between onResume and onPause, so while paused DFU progress changes nothing here.
     */
    protected final BroadcastReceiver dfuUpdateReceiver = new BroadcastReceiver() {

        private Snackbar snackbar;

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG".equals(action)) {
                final String message = intent.getStringExtra("no.nordicsemi.android.dfu.extra.EXTRA_LOG_INFO");
                Log.d("DFU", message);
            } else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS".equals(action)) {
                Log.d("DFU TRANSFER PROGESS", "" + intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0));
                // Update the progress status
                switch (intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", 0)) {
                    case DfuBaseService.PROGRESS_CONNECTING:
                        showStatusMessage(R.string.message_dfu_in_progress, R.string.dfu_progress_message_connecting);

                        break;
                    case DfuBaseService.PROGRESS_STARTING:
                        showStatusMessage(R.string.message_dfu_in_progress, R.string.dfu_progress_message_starting);

                        break;
                    case DfuBaseService.PROGRESS_ENABLING_DFU_MODE:
                        showStatusMessage(R.string.message_dfu_in_progress, R.string.dfu_progress_message_enabling_dfu_mode);

                        break;
                    case DfuBaseService.PROGRESS_VALIDATING:
                        showStatusMessage(R.string.message_dfu_in_progress, R.string.dfu_progress_message_validating);

                        break;
                    case DfuBaseService.PROGRESS_DISCONNECTING:
                        showStatusMessage(R.string.message_dfu_in_progress, R.string.dfu_progress_message_disconnecting);

                        break;
                    case DfuBaseService.PROGRESS_COMPLETED:
                        dfuReset();
                        showStatusMessage(R.string.message_connect,
                                R.string.dfu_progress_message_completed);

                        break;
                    case DfuBaseService.PROGRESS_ABORTED:
                        dfuReset();
                        showStatusMessage(R.string.message_connect,
                                R.string.dfu_progress_message_aborted);
                        showToast(getString(R.string.dfu_progress_message_aborted));
                        break;
                    default:
                        // Do nothing
                }
            } else if ("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR".equals(action) && deviceFirmwareUpdateNeeded) {
                // Toast the error
                int errorType = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_ERROR_TYPE", -1);
                int errorCode = intent.getIntExtra("no.nordicsemi.android.dfu.extra.EXTRA_DATA", -1);
                // Errors count only while a DFU is pending; dfuReset below clears the flag, so
                // further error broadcasts after it are ignored until a new update is requested.
                String errorTypeString = "Missing EXTRA_ERROR_TYPE or Unknown (" + errorCode + ")";
                // An unknown type keeps the default text, which already quotes the error code.
                switch(errorType) {
                    case DfuBaseService.ERROR_TYPE_OTHER:
                        errorTypeString = "OTHER";
                        break;
                    case DfuBaseService.ERROR_TYPE_COMMUNICATION_STATE:
                        errorTypeString = "COMMUNICATION_STATE";
                        break;
                    case DfuBaseService.ERROR_TYPE_COMMUNICATION:
                        errorTypeString = "COMMUNICATION";
                        break;
                    case DfuBaseService.ERROR_TYPE_DFU_REMOTE:
                        errorTypeString = "DFU_REMOTE";
                }
                dfuReset();
                // Example: a first ERROR_SERVICE_NOT_FOUND shows the restart text and posts
                // startBluetoothDeviceDiscovery; if the next error has the same code,
                // dfuServiceNotFound is already true, so the else branch runs and clears it.
                if (!dfuServiceNotFound && errorCode == DfuBaseService.ERROR_SERVICE_NOT_FOUND) {
                    showStatusMessage(R.string.message_connect, R.string.message_restart);
                    dfuServiceNotFound = true;
                    dfuDiscoverHandler.post(new Runnable() {
                        // Try again
                        public void run() {
                            startBluetoothDeviceDiscovery();
                        }
                    });
                } else {
                    showStatusMessage(R.string.message_connect, -1);
                    dfuServiceNotFound = false;
                    // Once mDfuRetry is set the toast reads like ERROR_TYPE_COMMUNICATION (7), or
                    // just the type text when the code is -1.
                    if (mDfuRetry) {
                        String message = errorCode != -1
                                ? "ERROR_TYPE_" + errorTypeString + " (" + errorCode + ")"
                                : errorTypeString;
                        showToast(message);
                    } else {
                        Log.d("DFU", "RETRY");
                        mDfuRetry = true;
                    }
                }
            }
        }
    };

    /**
     * Entry point for the service's GATT broadcasts. Each call rebinds the fields to the shared
     * connection; with no connection the broadcast is dropped, and a connection without a service
     * is reported as not connected. Any exception in the handling is swallowed.
     */
    private final BroadcastReceiver bluetoothGattBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                final String action = intent.getAction();
                serviceConnection = BluetoothDeviceServiceConnection.currentInstance();
                if (serviceConnection == null)
                    return;

                bluetoothService = serviceConnection.bluetoothService();
                if (bluetoothService == null) {
                    // The service is gone: report that we are not connected
                    serviceConnection.connectionState(BluetoothDeviceService.STATE_ERROR_NOT_CONNECTED);
                    bleGattErrorCode = BluetoothBaseActivity.BLE_GATT_ERROR_NOT_CONNECTED;
                    onBluetoothGattError(bleGattErrorCode);
                    return;
                }

                if ("com.nordaren.intlock.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                    // Update UI
                    serviceConnection.connectionState(BluetoothDeviceService.STATE_CONNECTED);
                    onBluetoothGattConnected(serviceConnection, bluetoothService);
                } else if ("com.nordaren.intlock.bluetooth.le.ACTION_GATT_DISCONNECTED"
                        .equals(action)) {

                    // 19 and GATT_ERROR only choose a toast; every disconnect then marks the
                    // connection disconnected and calls onBluetoothGattDisconnected.
                    if (intent.getIntExtra("state", 0) == 19) {
                        if (!mRecovery) {
                            showToast(getString(R.string.connection_refused_by_intlock));
                        }
                    } else if (intent.getIntExtra("state", 0) ==  GATT_ERROR) {
                        showToast(getString(R.string.message_intlock_not_found));
                    }

                    serviceConnection.connectionState(BluetoothDeviceService.STATE_DISCONNECTED);
                    onBluetoothGattDisconnected(serviceConnection, bluetoothService);
                } else if ("com.nordaren.intlock.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
                        .equals(action)) {
                    // Marked as discovering first; onBtServicesDiscovered then moves it to
                    // STATE_CONNECTED_TO_INTLOCK or to an error state.
                    serviceConnection.connectionState(BluetoothDeviceService.STATE_DISCOVERING_SERVICES);
                    onBtServicesDiscovered();
                } else if ("com.nordaren.intlock.bluetooth.le.ACTION_DATA_AVAILABLE"
                        .equals(action) && (intent != null)) {
                    // Handle the action data available
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        String uuid = extras.getString(
                                "com.nordaren.intlock.bluetooth.le.EXTRA_GATT_CHAR_UUID", "");
                        byte[] value = extras.getByteArray("com.nordaren.intlock.bluetooth.le.EXTRA_GATT_CHAR_VALUE");
                        // Notify the listener of the new data
                        if (Utils.isNotEmptyOrNull(uuid) && (value != null)
                                && (value.length > 0)) {
                            // Only non-empty values reach the handler, which reads up to four
                            // bytes depending on the UUID.
                            onBluetoothGattDataAvailable(uuid, value);
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
};

    // Notifies subclasses when the Bluetooth adapter is switched on or off.
    private final BroadcastReceiver mBluetoothAdapterReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);
                // Only the final ON and OFF states are passed on; the turning-on and turning-off
                // states are ignored.
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        onBluetoothAdapterDisabled();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        onBluetoothAdapterEnabled();
                        break;
                }
            }
        }
    };

    /**
     * Hooks reached only while resumed, since the adapter receiver exists only between onResume
     * and onPause.
     */
    protected void onBluetoothAdapterEnabled() {

    }

    protected void onBluetoothAdapterDisabled() {

    }

    /**
     * Repeats the state change made by the receiver and makes this activity the connection's
     * callback.
     */
    @Override
    public void onBluetoothGattConnected(BluetoothDeviceServiceConnection serviceConnection, BluetoothDeviceService bluetoothService) {
        // Update the UI
        serviceConnection.connectionState(BluetoothDeviceService.STATE_CONNECTED);
        showStatusMessage(R.string.message_disconnect, R.string.message_connected);

        serviceConnection.callback(this);
    }

    /**
     * The serviceConnection here is the parameter, which hides the field: onServiceDisconnected
     * clears the field, while unbindService is still called on the parameter. When the first
     * unbind returns false, the disconnect cleanup runs directly.
     */
    @Override
    public void onBluetoothGattDisconnected(BluetoothDeviceServiceConnection serviceConnection, BluetoothDeviceService bluetoothService) {
        boolean unbinded = serviceConnection.unbindService();

        if (!unbinded) {

            onServiceDisconnected();
        }

        serviceConnection.unbindService();

        if (deviceFirmwareUpdateNeeded) {
            showStatusMessage(R.string.message_dfu_in_progress, -1);
        } else {
            showStatusMessage(R.string.message_connect, -1);
        }
    }

    /**
     * Reached from the services-discovered broadcast; a fully discovered connection becomes
     * STATE_CONNECTED_TO_INTLOCK, which bluetoothServiceConnected then reports as connected.
     */
    private void onBtServicesDiscovered() {
        bleGattErrorCode = discoveredBluetoothServices();
        if (bleGattErrorCode == BLE_GATT_ERROR_NONE) {
            // Everything went well
            serviceConnection.connectionState(BluetoothDeviceService.STATE_CONNECTED_TO_INTLOCK);
            onBluetoothGattServicesDiscovered();
        } else {
            if (bleGattErrorCode == BLE_GATT_ERROR_DISCOVERING) {
                serviceConnection.connectionState(BluetoothDeviceService.STATE_ERROR_DISCOVERING);
            } else if (bleGattErrorCode == BLE_GATT_ERROR_NOT_CONNECTED) {
                serviceConnection.connectionState(BluetoothDeviceService.STATE_ERROR_NOT_CONNECTED);
            }
            // We had an error, so let the subclasses handle it
            onBluetoothGattError(bleGattErrorCode);
        }
    }

    @Override
    public void onBluetoothGattServicesDiscovered() {
        showStatusMessage(R.string.message_disconnect, R.string.message_connected_to_intlock);
    }

    /**
     * Dispatches incoming values by UUID string; the status and battery values are stored under
     * the current device's address, so App.currentDevice must be set.
     */
    @Override
    public void onBluetoothGattDataAvailable(String uuid, byte[] value) {
        if ("00002a26-0000-1000-8000-00805f9b34fb".equals(uuid)) {
            // Firmware version: update the device when it is not the expected one
            try {
                // The bytes are decoded as UTF-8 and compared exactly with the expected version
                // text; any other value disconnects and starts a DFU on the connection's current
                // device, which is fetched before the disconnect.
                if (!"DGS017".equals(new String(value, "UTF-8"))) {

                    deviceFirmwareUpdateNeeded = true;
                    BluetoothDevice device = serviceConnection.currentDevice();
                    disconnectBluetoothDevice();
                    startFirmwareUpdate(device);
                }
            } catch (UnsupportedEncodingException ignored) {}
        } else if ("00001236-0000-1000-8000-00805f9b34fb".equals(uuid)) {
            // While a door deletion is pending the value is not stored: the device is unpaired and
            // the dialog closed.
            if (mDeletingDoor) {
                unpairDevice(App.currentDevice);
                ConfirmationDialog dialog = this.dialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                mDeletingDoor = false;
            } else {
                Log.d("CHARACTERISTIC", "UUID " + uuid + " value " + Arrays.toString(value));

                // Byte 1 is stored as the user count, and a 1 also marks admin; _ADMIN is only
                // ever set to true here. Byte 0 is the lock state. Example: {6, 1} stores _ADMIN
                // true, _USERS 1 and _LOCKED false, while {3, 0} stores _USERS 0 and _LOCKED true.
                // Each commit writes synchronously on this thread.
                if (value[1] == 1) {
                    //keep the info that it is admin
                    sp.edit().putBoolean(App.currentDevice.getAddress() + "_ADMIN", true).commit();
                }
                sp.edit().putInt(App.currentDevice.getAddress() + "_USERS", value[1]).commit();
                sp.edit().putBoolean(App.currentDevice.getAddress() + "_LOCKED", value[0] != LOCK_STATE_UNLOCKED && value[0] != LOCK_STATE_UNLOCKING).commit();
            }
        } else if ("00001235-0000-1000-8000-00805f9b34fb".equals(uuid)) {
            Log.d("CHARACTERISTIC", "UUID " + uuid + " value " + Arrays.toString(value));

            //keep the battery level
            int battery = getBattery(value);
            // Needs at least four bytes; see getBattery.
            sp.edit().putInt(App.currentDevice.getAddress() + "_BATTERY", battery).commit();
        } else if ("00001239-0000-1000-8000-00805f9b34fb".equals(uuid)) {
            Log.d("CHARACTERISTIC", "UUID " + uuid + " value " + Arrays.toString(value));
        }
    }

    /**
     * Returns a new set holding only the adapter's bonded devices named like the first scan name;
     * callers can change it without touching the adapter's set.
     */
    Set<BluetoothDevice> getBondedDevices() {
        Set<BluetoothDevice> bondedDevices = bluetoothAdapter().getBondedDevices();
        Set<BluetoothDevice> bonds = new HashSet<>();
        for (BluetoothDevice device : bondedDevices) {
            if ("INTLOCK".equals(device.getName())) {
                bonds.add(device);
            }
        }
        return bonds;
    }

    /**
     * Reads bytes 2 and 3 as one big-endian signed short, the ByteBuffer default. Example: {x, x,
     * 0x0C, 0xE4} gives 0x0CE4 = 3300; a high byte of 0x80 or more gives a negative result, and
     * fewer than four bytes throw.
     */
    protected int getBattery(byte[] data) {
        byte[] bytes = new byte[2];
        bytes[0] = data[2];
        bytes[1] = data[3];
        ShortBuffer shortBuffer = ByteBuffer.wrap(bytes).asShortBuffer();
        short[] shorts = new short[shortBuffer.limit()];
        shortBuffer.get(shorts);
        return shorts[0];
    }

    /**
     * Commands in these helpers are two bytes: the second picks the operation and the first
     * carries its argument, such as a bond index or a config selector. Here the argument is the
     * current device's stored _ALARM flag, 1 when set.
     */
    protected void unlock() {
        boolean alarm = sp.getBoolean(App.currentDevice.getAddress() + "_ALARM", false);
        byte autorelock = (byte) (alarm ? 1 : 0);
        byte [] command = { autorelock, 0 };
        sendMandatoryCommand(command, null, null);
    }

    /**
     * Same as unlock with operation byte 1.
     */
    protected void lock() {
        boolean alarm = sp.getBoolean(App.currentDevice.getAddress() + "_ALARM", false);
        byte autorelock = (byte) (alarm ? 1 : 0);
        byte [] command = { autorelock, 1 };
        sendMandatoryCommand(command, null, null);
    }

    /**
     * Same bytes as the command disconnectBluetoothDevice sends first.
     */
    protected void clearConfig() {
        byte [] command = { 0, 2 };
        sendMandatoryCommand(command, null, null);
    }

    protected void clearBond(byte index) {
        byte [] command = { index, 3 };
        sendMandatoryCommand(command, null, null);
    }

    protected void configure() {
        byte [] command = { 0, 4 };
        sendMandatoryCommand(command, null, null);
    }

    /**
     * The enum characteristic is looked up now, on the calling thread, and read back after the
     * send; with no callback its value just stays on the characteristic.
     */
    protected void enumerate(int index) {
        byte [] command = { (byte) index, 5 };
        sendMandatoryCommand(command, null, serviceConnection.enumCharacteristic());
    }

    /**
     * Config writes put the selector in byte 0, operation 4 in byte 1, and send one config byte.
     * The callback fires once from the config step, with the selector and the config
     * characteristic's first byte.
     */
    protected void beepLock(boolean beep, ReadConfigCallback callback) {
        byte [] command = { 1, 4 };
        byte [] config = { (byte) (beep ? 1 : 0) };
        sendMandatoryCommand(command, config, null, callback);
    }

    /**
     * Same write path with selector 5 and a caller-supplied config of any length.
     */
    protected void createPassword(byte[] config, ReadConfigCallback callback) {
        byte [] command = { 5, 4 };
        sendMandatoryCommand(command, config, null, callback);
    }

    protected void criticalOpen(boolean criticalOpen, ReadConfigCallback callback) {
        byte [] command = { 2, 4 };
        byte [] config = { (byte) (criticalOpen ? 1 : 0) };
        sendMandatoryCommand(command, config, null, callback);
    }

    protected void autoLock(boolean autorelock, ReadConfigCallback callback) {
        byte [] command = { 3, 4 };
        byte [] config = { (byte) (autorelock ? 1 : 0) };
        sendMandatoryCommand(command, config, null, callback);
    }

    protected void alarmThreshold(boolean alarmThreshold, ReadConfigCallback callback) {
        byte [] command = { 4, 4 };
        byte [] config = { (byte) (alarmThreshold ? 1 : 0) };
        sendMandatoryCommand(command, config, null, callback);
    }

    /**
     * Reads use the same selector with no config, so the value comes from reading the config
     * characteristic back; the callback runs on the worker thread.
     */
    protected void readBeepLock(ReadConfigCallback callback) {
        byte [] command = { 1, 4 };
        sendMandatoryCommand(command, null, serviceConnection.configCharacteristic(), callback);
    }

    protected void readCriticalOpen(ReadConfigCallback callback) {
        byte [] command = { 2, 4 };
        sendMandatoryCommand(command, null, serviceConnection.configCharacteristic(), callback);
    }

    protected void readAutoLock(ReadConfigCallback callback) {
        byte [] command = { 3, 4 };
        sendMandatoryCommand(command, null, serviceConnection.configCharacteristic(), callback);
    }

    protected void readAlarm(ReadConfigCallback callback) {
        byte [] command = { 4, 4 };
        sendMandatoryCommand(command, null, serviceConnection.configCharacteristic(), callback);
    }

    /**
     * Calls BluetoothDevice.removeBond through reflection, as it is not public API; any failure is
     * only printed.
     */
    void unpairDevice(BluetoothDevice device) {
        try {
            java.lang.reflect.Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //sends the key and then disconnects
    void retrieveKey(byte[] command) {
        // Runs on the calling thread, unlike the command helpers, so it blocks for up to about two
        // seconds of retries.
        _sendKey(command);
    }

    /**
     * Returns null when the getAlias method (Android 11 and later) is missing or fails.
     */
    String deviceAlias(BluetoothDevice device) {
        try {
            java.lang.reflect.Method m = device.getClass()
                    .getMethod("getAlias");
            return(String) m.invoke(device);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets the alias through reflection; failures are ignored.
     */
    void deviceAlias(BluetoothDevice device, String alias) {
        try {
            java.lang.reflect.Method m = device.getClass()
                    .getMethod("setAlias", String.class);
            m.invoke(device, alias);
        } catch (Exception e) {
        }
    }

    /**
     * Asks for confirmation, then forgets the device: first all its stored values, then its bond.
     * newActivityStarted is set while the dialog is open and cleared by either button.
     */
    protected void showDeleteDoorDialog() {
        newActivityStarted = true;

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        dialog = ConfirmationDialog.newInstance(
                new ConfirmationDialog.ConfirmationDialogListener() {

                    @Override
                    public void onOkClick(ConfirmationDialog dialog) {
                        // Read before the removal below, because that removal deletes the _ADMIN
                        // key itself.
                        boolean admin = sp.getBoolean(App.currentDevice.getAddress() + "_ADMIN", false);

                        //remove all values
                        Set<String> keys = sp.getAll().keySet();
                        // Removes any key that contains the address, one commit per key.
                        for (String key : keys) {
                            if (key.contains(App.currentDevice.getAddress())) {
                                sp.edit().remove(key).commit();
                            }
                        }

                        //prevent to unbind before accepting successful operation
                        if (bluetoothServiceCurrentInstance() && admin) {
                            //use clear bond
                            clearBond((byte) 0);
                            // An admin with a bound service clears bond 0 on the device first;
                            // unpairing and closing the dialog then wait for the next status
                            // notification.
                            mDeletingDoor = true;
                        } else {
                            //remove the bond with the device
                            unpairDevice(App.currentDevice);
                            dialog.dismiss();
                        }

                        newActivityStarted = false;
                    }

                    @Override
                    public void onCancelClick(ConfirmationDialog dialog) {
                        dialog.dismiss();
                        refreshAdapter();
                        newActivityStarted = false;
                    }
                }, R.string.settings_delete_door,
                R.string.settings_delete_door_message, R.string.delete);
        dialog.show(ft, "dialog");
    }

    void finishCloseApp() {
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startActivity(startMain);
    }

    /**
     * These actions must match the strings dfuUpdateReceiver compares.
     */
    private static IntentFilter buildDfuUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_PROGRESS");
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_ERROR");
        intentFilter.addAction("no.nordicsemi.android.dfu.broadcast.BROADCAST_LOG");
        return intentFilter;
    }

    /**
     * Any restore from saved state sends the user to SplashActivity and finishes this one, so the
     * activity never rebuilds a session from a bundle.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Gives code inside anonymous classes this activity as an Activity, where a plain this would
     * be the inner object.
     */
    Activity context() {
        return this;
    }
}
