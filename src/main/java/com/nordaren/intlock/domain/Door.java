/*
 * Holds one door's Bluetooth device, name, status flags and counts plus a list of bond strings,
 * and carries them across a Parcel. writeToParcel writes the fields in a fixed order and the
 * Parcel constructor reads them back in that same order, so a field added to one must go in the
 * same place in the other. Booleans travel as 1 or 0.
 */
package com.nordaren.intlock.domain;

import android.bluetooth.BluetoothDevice;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class Door implements Parcelable {
    public BluetoothDevice device;
    public String name;
    public Boolean admin = false;
    public Integer battery = 0;
    public Integer users = 0;
    public Boolean connected = false;
    public Boolean locked = false;
    public Boolean currentSession = false;
    public Boolean beepLock = false;
    public Boolean autoLock = false;
    /**
     * Stays null unless it is set, or a parcel read finds users above zero.
     */
    public ArrayList<String> bonds = null;

    public Door() {
    }

    protected Door(Parcel in) {
        device = in.readParcelable(BluetoothDevice.class.getClassLoader());
        name = in.readString();
        // Any nonzero int reads back as true.
        admin = in.readInt() != 0;
        battery = in.readInt();
        users = in.readInt();
        connected = in.readInt() != 0;
        locked = in.readInt() != 0;
        currentSession = in.readInt() != 0;
        beepLock = in.readInt() != 0;
        autoLock = in.readInt() != 0;
        // The count and the strings are always read, as written, so data after them lines up.
        int bondsLength = in.readInt();
        // Bonds are kept only when users is above zero; for example, users 0 with a written count
        // of 2 reads both strings and leaves bonds null.
        if (users > 0) {
            bonds = new ArrayList<>();
            for (int i = 0; i < bondsLength; i++) bonds.add(in.readString());
        } else {
            for (int i = 0; i < bondsLength; i++) in.readString();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Every boxed field must be non-null here, since unboxing null throws NullPointerException.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.device, flags);
        dest.writeString(this.name);
        dest.writeInt(this.admin ? 1 : 0);
        dest.writeInt(this.battery);
        dest.writeInt(this.users);
        dest.writeInt(this.connected ? 1 : 0);
        dest.writeInt(this.locked ? 1 : 0);
        dest.writeInt(this.currentSession ? 1 : 0);
        dest.writeInt(this.beepLock ? 1 : 0);
        dest.writeInt(this.autoLock ? 1 : 0);
        // A null list is written as count 0, so with users above zero it reads back as an empty
        // list rather than null.
        dest.writeInt(this.bonds == null ? 0 : this.bonds.size());
        if(this.bonds != null) {
            for(String bond : this.bonds) {
                dest.writeString(bond);
            }
        }
    }

    @Override
    public String toString() {
        // The bonds list is left out of this text.
        return "Door{" +
                "device=" + device +
                ", name='" + name + '\'' +
                ", admin=" + admin +
                ", battery=" + battery +
                ", users=" + users +
                ", connected=" + connected +
                ", locked=" + locked +
                ", currentSession=" + currentSession +
                ", beepLock=" + beepLock +
                ", autoLock=" + autoLock +
                '}';
    }

    public static final Parcelable.Creator<Door> CREATOR
            = new Parcelable.Creator<Door>() {
        public Door createFromParcel(Parcel in) {
            return new Door(in);
        }

        public Door[] newArray(int size) {
            return new Door[size];
        }
    };
}
