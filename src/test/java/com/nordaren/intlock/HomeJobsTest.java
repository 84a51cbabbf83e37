/*
 * Drives the home screen through Robolectric as a user would, against a simulated lock. It checks
 * rows, toasts, stored preferences and the lock's own state. setUp prepares the phone first, so
 * each test starts with released static connection state and a bindable service, then creates the
 * lock at one fixed address. Each test bonds or advertises the lock before starting home.
 * Bluetooth work that finishes on other threads is awaited with Phone.waitFor; timed work such as
 * scan time-outs and delayed posts is advanced with Phone.idleFor. The last row holds the add-door
 * and retrieve-key buttons, so an empty list has one row.
 */
package com.nordaren.intlock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.nordaren.intlock.activities.DoorsActivity;
import com.nordaren.intlock.services.BluetoothDeviceServiceConnection;
import com.nordaren.intlock.stubs.LockStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The home screen's jobs, as a user does them, against the stand-in lock.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /**
     * Every per-door preference key is this address plus a suffix such as _ADMIN, _LOCKED or
     * _USERS.
     */
    private static final String ADDRESS = "C4:4F:33:00:00:01";

    private BluetoothAdapter adapter;
    private LockStandIn lock;
    private DoorsActivity home;
    /**
     * The app's intlock preferences file. The delete tests expect it to hold no keys at all
     * afterwards.
     */
    private SharedPreferences preferences;

    @Before
    public void setUp() {
        // Must come first: it releases any connection left in static state by an earlier test and
        // resets the current device.
        adapter = Phone.prepare();
        lock = new LockStandIn(adapter, ADDRESS);
        preferences = App.context().getSharedPreferences("intlock", Context.MODE_PRIVATE);
    }

    @Test
    public void addDoorScansBondsAndConnectsToTheNearestLock() {
        // The lock is only advertised, not bonded, so the add-door scan must find it over the air.
        lock.advertise(-60);
        home = Phone.startHome().get();
        row(0).findViewById(R.id.bt_add_door).performClick();
        // Five seconds of looper time let the scan end and the app ask to pair, which the test
        // sees as a confirmed pairing on the device.
        Phone.idleFor(5000);
        assertEquals(Boolean.TRUE, shadowOf(lock.device()).getPairingConfirmation());

        // The bond completes only now, so the row count changes from one to two only after this
        // call.
        lock.bond(home);
        Phone.waitFor("the new door connected", () -> rows() == 2
                && text(row(0), R.id.tv_state).equals(home.getString(R.string.home_closed_door)));
        assertEquals("INTLOCK", text(row(0), R.id.tv_name));
        assertEquals("3000 mV", text(row(0), R.id.tv_battery_indicator));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.ibt_device_settings).getVisibility());
        // The phone that added the lock is stored as its admin.
        assertTrue(preferences.getBoolean(ADDRESS + "_ADMIN", false));
    }

    @Test
    public void tappingADoorConnectsThenLocksAndUnlocksIt() {
        lock.bond(App.context());
        // Config entry 1 set to 1 is read back below as beep-lock on. Auto-lock, which is not set,
        // reads as off.
        lock.config(1, (byte) 1);
        home = Phone.startHome().get();
        connect();
        assertTrue(preferences.getBoolean(ADDRESS + "_LOCKED", false));
        assertEquals(1, preferences.getInt(ADDRESS + "_USERS", 0));
        // The 3000 stored here is the value the add test shows as 3000 mV.
        assertEquals(3000, preferences.getInt(ADDRESS + "_BATTERY", 0));
        // These two settings arrive after the row already shows the door connected, so the test
        // waits for the auto-lock key before checking both.
        Phone.waitFor("beep-lock and auto-lock read", () -> preferences.contains(ADDRESS + "_AUTO_LOCK"));
        assertTrue(preferences.getBoolean(ADDRESS + "_BEEP_LOCK", false));
        assertFalse(preferences.getBoolean(ADDRESS + "_AUTO_LOCK", true));

        // Each tap on a connected door flips it. The first tap opens it and the second closes it,
        // and both the lock and the row text are checked.
        row(0).performClick();
        Phone.waitFor("the door open", () -> !lock.locked()
                && text(row(0), R.id.tv_state).equals(home.getString(R.string.home_opened_door)));
        assertFalse(preferences.getBoolean(ADDRESS + "_LOCKED", true));

        row(0).performClick();
        Phone.waitFor("the door closed", () -> lock.locked()
                && text(row(0), R.id.tv_state).equals(home.getString(R.string.home_closed_door)));
    }

    @Test
    public void deletingTheConnectedDoorAsAdminClearsItsBondOnTheLock() {
        lock.bond(App.context());
        home = Phone.startHome().get();
        connect();
        Phone.waitFor("admin stored", () -> preferences.getBoolean(ADDRESS + "_ADMIN", false));

        // The door is connected and this phone is admin, so deleting it first clears the user bond
        // on the lock (its users drop to 0). Only then are the phone's bond, the row and every
        // stored key removed.
        row(0).performLongClick();
        Phone.confirmDialog(home);
        Phone.waitFor("the lock's bond cleared", () -> lock.users() == 0);
        Phone.waitFor("the phone's bond removed", () -> lock.finishUnbond(home));
        Phone.waitFor("the row gone", () -> rows() == 1);
        assertTrue(preferences.getAll().isEmpty());
    }

    @Test
    public void deletingADoorThatIsNotConnectedRemovesTheBondAtOnce() {
        lock.bond(App.context());
        // A stored user count is seeded so the test can show that deleting a disconnected door
        // removes it.
        preferences.edit().putInt(ADDRESS + "_USERS", 1).commit();
        home = Phone.startHome().get();

        // The long press is consumed: lifting the finger does not also tap (connect) the door.
        assertTrue(row(0).performLongClick());
        Phone.confirmDialog(home);
        // With no connection the phone's bond is dropped straight away, so finishUnbond succeeds
        // without polling, and the lock keeps its one user.
        assertTrue(lock.finishUnbond(home));
        Phone.waitFor("the row gone", () -> rows() == 1);
        assertEquals(1, lock.users());
        assertFalse(preferences.contains(ADDRESS + "_USERS"));
    }

    @Test
    public void rotatingWithTheDeleteDialogOpenRestartsTheAppWithoutACrash() {
        lock.bond(App.context());
        ActivityController<DoorsActivity> controller = Phone.startHome();
        home = controller.get();
        // The confirmation dialog is a fragment, so recreating the screen makes the fragment
        // manager restore it without the listener the screen gave it.
        row(0).performLongClick();
        Phone.idleFor(200);
        controller.recreate();
        Phone.idleFor(200);
        // The dialog comes back without its listener and closes itself; the screen restarts the app.
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("dialog"));
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void tappingASecondDoorBeforeTheFirstAnswersDropsTheFirstBind() {
        lock.bond(App.context());
        // A second bonded door makes a second door row, at position 1.
        Phone.bond(adapter, "C4:4F:33:00:00:07");
        home = Phone.startHome().get();
        row(0).performClick();
        // Captured after the first tap and before the second, which replaces it.
        ServiceConnection first = BluetoothDeviceServiceConnection.currentInstance();
        row(1).performClick();
        // Android calls an unbound connection no more, so the first door does not connect later.
        assertTrue(shadowOf(home.getApplication()).getUnboundServiceConnections().contains(first));
    }

    @Test
    public void aScanStartedAgainRunsItsFullTime() {
        home = Phone.startHome().get();
        // Taken before any scan, so its callback list counts every scan the app starts.
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        row(0).findViewById(R.id.bt_add_door).performClick();
        Phone.idleFor(3000);
        // Cancelling the scan dialog leaves the scan running; adding a door again starts another.
        ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        row(0).findViewById(R.id.bt_add_door).performClick();
        // Still one callback: starting again replaced the running scan instead of adding a second
        // one.
        assertEquals(1, shadowOf(scanner).getScanCallbacks().size());
        Phone.idleFor(3000);
        // The first scan started at 0 ms; the second started at 3000 ms. At 6000 ms the second is
        // still running, so its time is counted from its own start.
        assertEquals(1, shadowOf(scanner).getScanCallbacks().size());
        Phone.idleFor(2000);
        // By 8000 ms, five seconds after the restart, the scan has ended.
        assertEquals(0, shadowOf(scanner).getScanCallbacks().size());
    }

    @Test
    public void retrieveKeySendsTheTypedKeyToTheNearestLockThenDisconnects() {
        lock.advertise(-50);
        home = Phone.startHome().get();
        retrieveKey("1234");
        // The four typed digits go out as two bytes, 0x12 and 0x34, after two zero bytes.
        assertArrayEquals(new byte[] {0, 0, 0x12, 0x34}, lock.lastKey());

        retrieveKey("");
        // An empty key is sent as all zeros; it is not refused.
        assertArrayEquals(new byte[] {0, 0, 0, 0}, lock.lastKey());
    }

    @Test
    public void bluetoothSwitchedOnRefreshesTheList() {
        home = Phone.startHome().get();
        // Nothing is bonded yet, so only the button row is shown.
        assertEquals(1, rows());
        Phone.bond(adapter, ADDRESS);
        // Only the broadcast reloads the list; the bond made just before stays unseen until it
        // arrives.
        home.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        Phone.idleFor(0);
        assertEquals(2, rows());
    }

    @Test
    public void lostConnectionsShowWhyAndResetTheDoor() {
        lock.bond(App.context());
        home = Phone.startHome().get();
        connect();
        // Link status 19 is shown as the lock refusing the connection, and the row falls back to
        // disconnected.
        lock.dropConnection(19);
        Phone.waitFor("the door disconnected", () -> row(0).findViewById(R.id.ibt_device_settings).getVisibility() == View.GONE);
        assertEquals(home.getString(R.string.connection_refused_by_intlock), ShadowToast.getTextOfLatestToast());

        connect();
        // Status 133 gets the not-found message instead.
        lock.dropConnection(133);
        Phone.waitFor("the door disconnected", () -> row(0).findViewById(R.id.ibt_device_settings).getVisibility() == View.GONE);
        assertEquals(home.getString(R.string.message_intlock_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startTurnsBluetoothOnAndClosesWithoutBle() {
        shadowOf(adapter).setEnabled(false);
        home = Phone.startHome().get();
        // Starting the screen with Bluetooth off turns it on, and the screen stays open.
        assertTrue(adapter.isEnabled());
        assertFalse(home.isFinishing());

        // Without BLE the screen closes itself and says why.
        shadowOf(home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        DoorsActivity withoutBle = Phone.startHome().get();
        assertTrue(withoutBle.isFinishing());
        assertEquals(home.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusingLocationShowsASnackbarWhoseOkClosesTheScreen() {
        String[] asked = {Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(asked);
        home = Phone.startHome().get();
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // All three permissions are asked for together, in this order.
        assertArrayEquals(asked, request.requestedPermissions);

        // Only the first permission is refused; that one refusal is enough to bring up the
        // snackbar.
        home.onRequestPermissionsResult(request.requestCode, asked, new int[] {PackageManager.PERMISSION_DENIED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Phone.idleFor(1000);
        TextView action = home.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals("OK", action.getText().toString());
        action.performClick();
        assertTrue(home.isFinishing());
    }

    private void retrieveKey(String key) {
        // The current connection is remembered so that the wait below can tell a new connection
        // from it.
        BluetoothGatt previous = lock.gatt();
        // The retrieve-key button sits in the last row, after any doors.
        row(rows() - 1).findViewById(R.id.bt_retrieve_key).performClick();
        Phone.idleFor(200);
        View dialog = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog")).requireView();
        ((EditText) dialog.findViewById(R.id.et_key)).setText(key);
        dialog.findViewById(R.id.bt_ok).performClick();
        // Lets the scan find the advertising lock before the key is written.
        Phone.idleFor(5000);
        Phone.waitFor("the key sent and the lock disconnected",
                () -> lock.gatt() != previous && shadowOf(lock.gatt()).isClosed());
        Phone.idleFor(1000);
    }

    /**
     * These helpers only pass the home screen to Phone, so the tests read in terms of that screen.
     */
    private void connect() {
        Phone.connect(home);
    }

    private int rows() {
        return Phone.rows(home);
    }

    private View row(int position) {
        return Phone.row(home, position);
    }

    private static String text(View row, int id) {
        return Phone.text(row, id);
    }
}
