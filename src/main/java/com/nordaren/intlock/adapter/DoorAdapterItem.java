package com.nordaren.intlock.adapter;

/**
 * Holds the object for every door item.
 * Allows to be used in different scenarios.
 * Used in DoorAdapter.
 */
public class DoorAdapterItem {
    public AdapterType type;
    /**
     * Holds a Door when type is DOOR; DoorAdapter casts it without a check.
     */
    public Object item;

    /**
     * Enumeration of the door item types: BUTTONS and DOOR.
     * DOOR is used for all Door instances.
     * BUTTONS is used for the Add Door, Retrieve Key buttons.
     */
    public enum AdapterType {
        BUTTONS,
        DOOR
    }

    /**
     * Constructor.
     * Initialize DoorAdapterItem.
     * @param type
     * @param item
     */
    public DoorAdapterItem(AdapterType type, Object item) {
        this.type = type;
        this.item = item;
    }
}
