/*
 * Checks the door settings screen and the password and rename screens against a simulated lock,
 * bonded at one address with the alias Portal. openSettings takes the path a user takes: start
 * home, connect to the first door, wait until its settings and user count are stored, tap the
 * settings arrow, then build DoorActivity from the started intent once it has been through a
 * parcel. Native graphics mode makes pictures really decode and scale, which the picture test
 * measures. Lifecycles are driven by hand through the controllers, pausing a screen while another
 * runs over it.
 */
package com.nordaren.intlock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nordaren.intlock.activities.CreatePasswordActivity;
import com.nordaren.intlock.activities.DoorActivity;
import com.nordaren.intlock.activities.DoorsActivity;
import com.nordaren.intlock.activities.EditDoorNameActivity;
import com.nordaren.intlock.stubs.LockStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The door settings, password and rename jobs, from the connected door's settings arrow on the
 * home screen, against the stand-in lock.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsJobsTest {

    private static final String ADDRESS = "C4:4F:33:00:00:04";

    private LockStandIn lock;
    private SharedPreferences preferences;
    /**
     * Kept so that home can be resumed after the settings screen returns its result.
     */
    private ActivityController<DoorsActivity> homeController;
    private DoorsActivity home;
    /**
     * Kept so that the result can be delivered against the same request that started the settings
     * screen.
     */
    private Intent settingsIntent;
    private ActivityController<DoorActivity> settings;
    private DoorActivity door;

    @Before
    public void setUp() {
        lock = new LockStandIn(Phone.prepare(), ADDRESS);
        // Bonded before home starts, so its row exists.
        lock.bond(App.context());
        // The alias, not the device name, is what the settings screen shows as the door's name.
        shadowOf(lock.device()).setAlias("Portal");
        preferences = App.context().getSharedPreferences("intlock", Context.MODE_PRIVATE);
    }

    @Test
    public void settingsShowTheDoorAndTheTogglesWriteToTheLock() {
        // Entry 1 set to 1 makes beep-lock start on; auto-lock and alarm start off.
        lock.config(1, (byte) 1);
        openSettings();
        assertEquals("Portal", text(R.id.tv_name));
        assertToggle(R.id.ibt_beep_lock, R.id.tv_beep_lock_state, true);
        assertToggle(R.id.ibt_auto_lock, R.id.tv_autolock_state, false);
        assertToggle(R.id.ibt_alarm, R.id.tv_alarm_state, false);

        // Each toggle waits for the lock's answer, which the screen applies to the last toggled.
        door.findViewById(R.id.ibt_beep_lock).performClick();
        // The entry's first byte going to 0 shows the write reached the lock; configAnswered shows
        // the screen has taken the answer.
        Phone.waitFor("beep-lock written and answered", () -> lock.config(1)[0] == 0 && configAnswered());
        assertToggle(R.id.ibt_beep_lock, R.id.tv_beep_lock_state, false);
        door.findViewById(R.id.ibt_auto_lock).performClick();
        Phone.waitFor("auto-lock written and answered", () -> lock.config(3) != null && configAnswered());
        // Auto-lock goes to entry 3 as 1, and both toggles are also stored in preferences.
        assertEquals(1, lock.config(3)[0]);
        assertToggle(R.id.ibt_auto_lock, R.id.tv_autolock_state, true);
        assertFalse(preferences.getBoolean(ADDRESS + "_BEEP_LOCK", true));
        assertTrue(preferences.getBoolean(ADDRESS + "_AUTO_LOCK", false));
        // The alarm toggle changes the screen and its stored flag at once, but entry 4 on the lock
        // is never written.
        door.findViewById(R.id.ibt_alarm).performClick();
        assertToggle(R.id.ibt_alarm, R.id.tv_alarm_state, true);
        assertTrue(preferences.getBoolean(ADDRESS + "_ALARM", false));
        assertNull(lock.config(4));
    }

    @Test
    public void anAdminNamesAUserAndGivesItAPicture() throws IOException {
        // Three users: this phone in tile 0, shown as admin below, and two others. Tile 1 is
        // another phone's user.
        openSettingsWithUsers(3);
        // Selecting a user shows the save button.
        tile(1).performClick();
        assertEquals(View.VISIBLE, door.findViewById(R.id.bt_save_user).getVisibility());
        ((EditText) tile(1).findViewById(R.id.et_name)).setText("Ana");

        // A file that is no picture is passed over, and the screen still reconnects.
        File notAPicture = new File(door.getCacheDir(), "notes.png");
        Files.write(notAPicture.toPath(), new byte[] {1, 2, 3});
        pick(notAPicture);
        // Picked second, this 600 by 400 picture is the one that gets saved.
        pick(Phone.picture(600, 400));

        door.findViewById(R.id.bt_save_user).performClick();
        assertEquals("Ana", preferences.getString(ADDRESS + "_USER_NAME_1", null));
        String picture = preferences.getString(ADDRESS + "_USER_PIC_1", null);
        try (FileInputStream in = new FileInputStream(picture)) {
            // The saved picture is scaled down: 600 wide becomes 150, a quarter.
            assertEquals(150, BitmapFactory.decodeStream(in).getWidth());
        }
        // Lets the grid redraw the tile with its new name.
        Phone.idleFor(100);
        assertEquals("Ana", Phone.text(tile(1), R.id.tv_name));
        assertEquals(View.VISIBLE, tile(0).findViewById(R.id.tv_admin).getVisibility());
    }

    @Test
    public void deletingAUserClearsItsBondOnTheLockAndItsTile() {
        // The user in slot 10: the lock is sent the slot number that the bond holds in hex, 0A.
        openSettingsWithUsers(11);
        // Tile 10 is the eleventh user, so deleting it leaves ten on both the lock and the grid.
        tile(10).performClick();
        door.findViewById(R.id.bt_delete_user).performClick();
        Phone.confirmDialog(door);
        Phone.waitFor("the user gone", () -> lock.users() == 10 && users().getAdapter().getItemCount() == 10);
        // After the delete, the screen shows the delete-door button again.
        assertEquals(View.VISIBLE, door.findViewById(R.id.bt_delete_door).getVisibility());
    }

    @Test
    public void renamingTheDoorShowsTheNameHereAndAtHome() {
        openSettings();
        // The edit button swaps the title for an editable field; save applies the name and swaps
        // back.
        door.findViewById(R.id.ibt_edit).performClick();
        assertEquals(View.VISIBLE, door.findViewById(R.id.la_title_edit).getVisibility());
        ((EditText) door.findViewById(R.id.et_name)).setText("Garaje");
        door.findViewById(R.id.ibt_save).performClick();
        assertEquals("Garaje", text(R.id.tv_name));
        assertEquals(View.GONE, door.findViewById(R.id.la_title_edit).getVisibility());

        // Back sets the result. The settings screen is destroyed before home gets the result and
        // resumes, in the order Android uses.
        door.onBackPressed();
        settings.pause().stop().destroy();
        shadowOf(home).receiveResult(settingsIntent, Activity.RESULT_OK, shadowOf(door).getResultIntent());
        homeController.resume();
        // Home shows the new name in the door's row.
        assertEquals("Garaje", Phone.text(Phone.row(home, 0), R.id.tv_name));
    }

    @Test
    public void deletingTheDoorFromItsSettingsClosesThem() {
        openSettings();
        // The same two-step delete as from home: first the lock's bond, then the phone's bond.
        door.findViewById(R.id.bt_delete_door).performClick();
        Phone.confirmDialog(door);
        Phone.waitFor("the lock's bond cleared", () -> lock.users() == 0);
        Phone.waitFor("the phone's bond removed", () -> lock.finishUnbond(door));
        Phone.idleFor(100);
        // The screen closes itself once the door is gone, and every stored key is removed.
        assertTrue(door.isFinishing());
        assertTrue(preferences.getAll().isEmpty());
    }

    @Test
    public void createPasswordChecksTheFieldsThenSendsItToTheLock() {
        openSettings();
        door.findViewById(R.id.bt_create_password).performClick();
        Intent intent = shadowOf(door).getNextStartedActivity();
        // Paused because the password screen now runs over it.
        settings.pause();
        CreatePasswordActivity password = Robolectric.buildActivity(CreatePasswordActivity.class, intent).setup().get();

        // Fields that differ are reported before their content is checked.
        assertEquals("Los passwords no coinciden", submit(password, "1234", "1243"));
        assertEquals("S\u00f3lo d\u00edgitos", submit(password, "12a4", "12a4"));
        // Nine digits get the same digits-only message as letters do.
        assertEquals("S\u00f3lo d\u00edgitos", submit(password, "123456789", "123456789"));
        // No refused entry reaches the lock.
        assertNull(lock.config(5));

        submit(password, "1234", "1234");
        Phone.waitFor("the password on the lock and the screen closed", password::isFinishing);
        // 1234 is 0x04D2, sent as four big-endian bytes: 0, 0, 4, 0xD2.
        assertArrayEquals(new byte[] {0, 0, 4, (byte) 0xD2}, lock.config(5));
    }

    @Test
    public void editDoorNameSavesTheAliasAndGoesBack() {
        // Set before the rename screen is built, since the test passes it no intent.
        App.currentDevice = lock.device();
        EditDoorNameActivity edit = Robolectric.buildActivity(EditDoorNameActivity.class).setup().get();
        ((EditText) edit.findViewById(R.id.et_name)).setText("Trastero");
        edit.findViewById(R.id.ibt_save).performClick();
        assertEquals("Trastero", lock.device().getAlias());
        assertTrue(edit.isFinishing());
    }

    /** Types both fields, saves, and returns the error dialog's message, or null. */
    private static String submit(CreatePasswordActivity activity, String password, String again) {
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        ((EditText) activity.findViewById(R.id.et_password2)).setText(again);
        Phone.idleFor(1000);
        activity.findViewById(R.id.bt_save_password).performClick();
        Phone.idleFor(100);
        // Null when no dialog has opened or the latest one was dismissed by a previous call.
        if (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) return null;
        String message = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // Dismissed so that the next call does not read this same dialog again.
        ShadowDialog.getLatestDialog().dismiss();
        return message;
    }

    private void openSettings() {
        openSettings(0);
    }

    /** Connects to the door from the home screen, lets other phones bond, opens its settings. */
    private void openSettings(int otherUsers) {
        homeController = Phone.startHome();
        home = homeController.get();
        Phone.connect(home);
        // Waits for the settings to be read before other users are added.
        Phone.waitFor("the settings read", () -> preferences.contains(ADDRESS + "_AUTO_LOCK"));
        // Each addUser bonds one more phone on the lock.
        for (int i = 0; i < otherUsers; i++) lock.addUser();
        // Counts this phone plus the others.
        Phone.waitFor("the users counted", () -> preferences.getInt(ADDRESS + "_USERS", 0) == 1 + otherUsers);
        Phone.row(home, 0).findViewById(R.id.ibt_device_settings).performClick();
        // The settings screen is started for a result, which the rename test sends back to home.
        settingsIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        homeController.pause();
        // The intent goes through a parcel first, so the screen sees only what survives that trip.
        settings = Robolectric.buildActivity(DoorActivity.class, Phone.delivered(settingsIntent)).setup();
        door = settings.get();
    }

    private void openSettingsWithUsers(int users) {
        // One fewer, because this phone is already one of the users.
        openSettings(users - 1);
        Phone.waitFor("the users grid filled", () -> users().getAdapter().getItemCount() == users);
    }

    /** Picks the file as the picture of the user being edited, and waits for the reconnect. */
    private void pick(File picture) {
        // Tapping the picture area of tile 1 starts the picker for a result.
        tile(1).findViewById(R.id.iv_user_hover).performClick();
        Intent picker = shadowOf(door).getNextStartedActivityForResult().intent;
        // Paused while the picker runs and resumed once the result is in, as Android would do.
        settings.pause();
        Phone.idleFor(200);
        shadowOf(door).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        settings.resume();
        // Checks the lock's latest connection, so an older closed one does not satisfy the wait.
        Phone.waitFor("reconnected", () -> shadowOf(lock.gatt()).isConnected() && !shadowOf(lock.gatt()).isClosed());
    }

    /** The screen has taken the lock's answer to the last toggle (DoorActivity.config cleared). */
    private boolean configAnswered() {
        // Reads the screen's private field by reflection, since the screen exposes it no other
        // way.
        return ReflectionHelpers.getField(door, "config") == null;
    }

    private String text(int id) {
        return ((TextView) door.findViewById(id)).getText().toString();
    }

    private RecyclerView users() {
        // Laid out so that the view holders for its tiles exist.
        return Phone.laidOut(door.findViewById(R.id.rv_users));
    }

    private View tile(int position) {
        return users().findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Checks both the button's selected state and the matching on or off text.
     */
    private void assertToggle(int button, int state, boolean on) {
        assertEquals(on, door.findViewById(button).isSelected());
        assertEquals(door.getString(on ? R.string.settings_on : R.string.settings_off), text(state));
    }
}
