package com.nordaren.intlock.interfaces;

import java.util.List;

/**
 * Receives the device's enum list in one call, after it has been read as strings.
 */
public interface ReadEnumsCallback {
    /**
     * Called when the list of enums is read from the IntLock device.
     * @param enums A list of the enums in String form.
     */
    public void onEnumsDataAvailable(List<String> enums);
}
