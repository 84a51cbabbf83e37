package com.nordaren.intlock.domain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.nordaren.intlock.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DoorTest {

    @Test
    public void parcellingKeepsEveryFieldAndTheBondsOnlyWithUsers() {
        Door door = new Door();
        door.device = Phone.bond(Phone.prepare(), "C4:4F:33:00:00:03");
        door.name = "Garaje";
        door.admin = true;
        door.battery = 2950;
        door.users = 2;
        door.connected = true;
        door.locked = true;
        door.autoLock = true;
        door.bonds = new ArrayList<>(Arrays.asList("00020050484F01", ""));
        Door copy = parcelled(door);
        assertEquals(door.toString(), copy.toString());
        assertEquals(door.bonds, copy.bonds);

        // Without users the bonds are not restored, and what follows in the parcel still reads right.
        door.users = 0;
        copy = parcelled(door);
        assertNull(copy.bonds);
        assertEquals(door.toString(), copy.toString());
    }

    /** The door as read back from a parcel, where more data follows it as in a Bundle. */
    private static Door parcelled(Door door) {
        Parcel parcel = Parcel.obtain();
        door.writeToParcel(parcel, 0);
        parcel.writeString("next");
        parcel.setDataPosition(0);
        Door copy = Door.CREATOR.createFromParcel(parcel);
        assertEquals("next", parcel.readString());
        return copy;
    }
}
