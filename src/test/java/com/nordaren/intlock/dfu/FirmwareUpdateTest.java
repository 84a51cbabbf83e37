/*
 * Drives firmware updates from the home screen and checks what the app hands to DfuService. Each
 * test builds a LockStandIn for one address. An update is triggered either by tapping a bonded
 * lock that reports firmware DGS016, or by adding a door whose advertised name is DfuTarg. Service
 * starts are drained from the application shadow, skipping other services. Each DfuService start
 * is checked for the address, the name and a file equal to the bundled firmware asset. Progress
 * and error broadcasts are then sent through LocalBroadcastManager, and the looper is idled so the
 * app's receivers run before each assertion. A last test checks how DfuNotificationActivity hands
 * off to the app.
 */
package com.nordaren.intlock.dfu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nordaren.intlock.App;
import com.nordaren.intlock.Phone;
import com.nordaren.intlock.R;
import com.nordaren.intlock.activities.DoorsActivity;
import com.nordaren.intlock.activities.SplashActivity;
import com.nordaren.intlock.dfu.activities.DfuNotificationActivity;
import com.nordaren.intlock.dfu.services.DfuService;
import com.nordaren.intlock.stubs.LockStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Firmware updates over Nordic's DFU library. The DFU device is not rebuilt: the test plays the
 * library's broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    private static final String ADDRESS = "C4:4F:33:00:00:06";

    private LockStandIn lock;
    private DoorsActivity home;
    /**
     * Holds a DfuService start found ahead of time, so assertUpdateStarted checks it instead of
     * draining again; that method clears it after each check.
     */
    private Intent service;

    @Before
    public void setUp() {
        lock = new LockStandIn(Phone.prepare(), ADDRESS);
    }

    @Test
    public void aLockWithOtherFirmwareIsUpdated() throws Exception {
        // DGS016 differs from the DGS017 the lock reports by default, so tapping the row has to
        // lead to an update.
        lock.firmware("DGS016");
        lock.bond(App.context());
        home = Phone.startHome().get();
        Phone.row(home, 0).performClick();
        // The condition both polls and stores the start it finds, which assertUpdateStarted then
        // reuses.
        Phone.waitFor("the update started", () -> (service = nextDfuStart()) != null);
        assertUpdateStarted("INTLOCK");
        // The check runs on the shadow of the gatt the lock last saw connect, which is the app's
        // own link.
        Phone.waitFor("the lock disconnected", () -> shadowOf(lock.gatt()).isClosed());
    }

    @Test
    public void aDeviceAdvertisingADfuNameIsUpdatedAndTheLibrarysBroadcastsAreShown() throws Exception {
        // The name is set before advertise, which copies the device name into the scan record.
        shadowOf(lock.device()).setName("DfuTarg");
        lock.advertise(-70);
        home = Phone.startHome().get();
        addDoor();
        assertUpdateStarted("DfuTarg");

        // Progress -1 is the library's connecting value; the app logs its connecting message under
        // the tag CONNECT.
        dfu(new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, -1));
        assertTrue(ShadowLog.getLogsForTag("CONNECT").stream().anyMatch(
                log -> log.msg.equals(home.getString(R.string.dfu_progress_message_connecting))));

        // Error 4102 (service discovery not started) rescans once, which finds the device again.
        dfu(error(0, 4102));
        // Idling runs the work the error queued, so the rescan and the new start have happened
        // before the check.
        Phone.idleFor(0);
        assertUpdateStarted("DfuTarg");

        // The first error of any other kind is only logged; later ones are shown.
        dfu(error(2, 5));
        assertNull(ShadowToast.getTextOfLatestToast());
        // A fresh add-door restarts the update, so the next error of the same kind is no longer
        // the first.
        addDoor();
        assertUpdateStarted("DfuTarg");
        dfu(error(2, 5));
        // The toast shows the error type's name followed by the code in parentheses.
        assertEquals("ERROR_TYPE_COMMUNICATION (5)", ShadowToast.getTextOfLatestToast());

        // -7 is the library's aborted progress value, which the app shows as a toast.
        dfu(new Intent(DfuBaseService.BROADCAST_PROGRESS).putExtra(DfuBaseService.EXTRA_DATA, -7));
        assertEquals(home.getString(R.string.dfu_progress_message_aborted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDfuNotificationBringsTheAppUp() {
        DfuNotificationActivity alone = Robolectric.setupActivity(DfuNotificationActivity.class);
        Intent started = shadowOf(alone).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        // Started alone, the activity is the task root, so it opens SplashActivity in a new task
        // and finishes.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(alone.isFinishing());

        // With the app's screen open, closing this one shows it again.
        ActivityController<DfuNotificationActivity> controller = Robolectric.buildActivity(DfuNotificationActivity.class);
        // Set before create(), so the activity already sees another screen under it when it
        // decides what to do.
        shadowOf(controller.get()).setIsTaskRoot(false);
        controller.create();
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        assertTrue(controller.get().isFinishing());
    }

    private void addDoor() {
        // The add-door button sits in the last row; idling 100 ms lets delayed work queued by the
        // click run.
        Phone.row(home, Phone.rows(home) - 1).findViewById(R.id.bt_add_door).performClick();
        Phone.idleFor(100);
    }

    private static Intent error(int type, int code) {
        return new Intent(DfuBaseService.BROADCAST_ERROR).putExtra(DfuBaseService.EXTRA_ERROR_TYPE, type)
                .putExtra(DfuBaseService.EXTRA_DATA, code);
    }

    private void dfu(Intent broadcast) {
        LocalBroadcastManager.getInstance(home).sendBroadcast(broadcast);
        // Idling the main looper delivers the broadcast to the app's receivers before the caller
        // asserts.
        Phone.idleFor(0);
    }

    /** The next start of DfuService, passing over the binds of BluetoothDeviceService. */
    private Intent nextDfuStart() {
        Intent next;
        do {
            next = shadowOf(home.getApplication()).getNextStartedService();
        } while (next != null && !DfuService.class.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    /** DfuService was started for the lock's address and the given name with the bundled firmware. */
    private void assertUpdateStarted(String name) throws Exception {
        // A start already captured by waitFor is used first; otherwise the queue is drained now.
        if (service == null) service = nextDfuStart();
        assertTrue("DfuService started", service != null);
        assertEquals(ADDRESS, service.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals(name, service.getStringExtra(DfuBaseService.EXTRA_DEVICE_NAME));
        File firmware = new File(service.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        try (InputStream bundled = home.getAssets().open(DfuService.DFU_FIRMWARE_FILE_PATH)) {
            // Byte-for-byte equality shows the path given to the library holds exactly the bundled
            // asset.
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(firmware.toPath()));
        }
        // Cleared so the next check drains a new start rather than checking this one again.
        service = null;
    }
}
