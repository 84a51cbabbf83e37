/*
 * Checks how BluetoothBaseActivity turns GATT values into stored door state, and how it converts
 * between bytes and hex. Each Robolectric test sets App.currentDevice to a bonded address before
 * building EditDoorNameActivity, which serves as the BluetoothBaseActivity under test. The stored
 * keys carry that address as their prefix. Values are passed straight into
 * onBluetoothGattDataAvailable, keyed by characteristic UUID, and read back from the activity's
 * SharedPreferences.
 */
package com.nordaren.intlock.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.nordaren.intlock.App;
import com.nordaren.intlock.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the home screen's jobs rest on: what the lock's values mean and how bytes are shown.
 */
@RunWith(RobolectricTestRunner.class)
public class LockRulesTest {

    private static final String ADDRESS = "C4:4F:33:00:00:02";
    private static final String LOCK = "00001236-0000-1000-8000-00805f9b34fb";
    private static final String BATTERY = "00001235-0000-1000-8000-00805f9b34fb";

    @Test
    public void lockValuesLandInThePreferences() {
        App.currentDevice = Phone.bond(Phone.prepare(), ADDRESS);
        BluetoothBaseActivity activity = Robolectric.buildActivity(EditDoorNameActivity.class).create().get();
        SharedPreferences sp = activity.sp;

        // A lock value is two bytes, state then user count: state 6 stores unlocked and admin
        // true, and the count stores 1 user.
        activity.onBluetoothGattDataAvailable(LOCK, new byte[] {6, 1});
        assertTrue(sp.getBoolean(ADDRESS + "_ADMIN", false));
        assertEquals(1, sp.getInt(ADDRESS + "_USERS", 0));
        assertFalse(sp.getBoolean(ADDRESS + "_LOCKED", true));

        // Unlocking (5) counts as open; admin, once set, stays.
        activity.onBluetoothGattDataAvailable(LOCK, new byte[] {5, 3});
        assertFalse(sp.getBoolean(ADDRESS + "_LOCKED", true));
        assertEquals(3, sp.getInt(ADDRESS + "_USERS", 0));
        assertTrue(sp.getBoolean(ADDRESS + "_ADMIN", false));

        // Any other state is locked; the user count is a signed byte.
        activity.onBluetoothGattDataAvailable(LOCK, new byte[] {2, (byte) 0xFF});
        assertTrue(sp.getBoolean(ADDRESS + "_LOCKED", false));
        assertEquals(-1, sp.getInt(ADDRESS + "_USERS", 0));

        // Battery skips the first two bytes: 0x0B and 0xB8 read big-endian give 11 * 256 + 184 =
        // 3000.
        activity.onBluetoothGattDataAvailable(BATTERY, new byte[] {9, 9, 0x0B, (byte) 0xB8});
        assertEquals(3000, sp.getInt(ADDRESS + "_BATTERY", 0));
    }

    @Test
    public void batteryIsBytesTwoAndThreeAsASignedBigEndianShort() {
        App.currentDevice = Phone.bond(Phone.prepare(), ADDRESS);
        BluetoothBaseActivity activity = Robolectric.buildActivity(EditDoorNameActivity.class).create().get();
        assertEquals(3000, activity.getBattery(new byte[] {1, 2, 0x0B, (byte) 0xB8}));
        // 0xFF 0xFF read as a signed short is -1, not 65535, so the sign reaches the caller.
        assertEquals(-1, activity.getBattery(new byte[] {0, 0, (byte) 0xFF, (byte) 0xFF}));
    }

    @Test
    public void hexConversionsAreUpperCaseTwoDigitsAByteAndInvert() {
        assertEquals("0AF3", BluetoothBaseActivity.bytesToHex(new byte[] {0x0A, (byte) 0xF3}));
        // An empty array gives an empty string rather than failing.
        assertEquals("", BluetoothBaseActivity.bytesToHex(new byte[0]));
        // Lower-case input parses as well, so case matters only for output.
        assertArrayEquals(new byte[] {0x0A, (byte) 0xF3}, BluetoothBaseActivity.hexStringToByteArray("0af3"));
        byte[] record = {3, 0x02, 0x00, 0x50, (byte) 0x80, (byte) 0xFF};
        // A round trip through hex gives back the same record, including bytes with the high bit
        // set such as 0x80 and 0xFF.
        assertArrayEquals(record, BluetoothBaseActivity.hexStringToByteArray(BluetoothBaseActivity.bytesToHex(record)));
    }
}
