package com.nordaren.intlock.utils;

import android.content.Context;
import android.location.LocationManager;

public class Utils {

    private Utils() { }

    /**
     * BLE scans find nothing on Lollipop and later while location (GPS) is off.
     */
    public static boolean isGPSEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public static boolean isNotEmptyOrNull(String string) {
        return string != null && !string.isEmpty();
    }
}
