package com.nordaren.intlock.adapter;

/**
 * Inside DoorAdapter and UserAdapter, their nested interfaces of the same name hide this one.
 */
public interface OnItemSelectedListener {
    /**
     * Callback for selecting an item.
     * @param position
     */
    void onSelected(int position);
}
