/*
 * Subclasses the DFU library's DfuBaseService so its progress notification opens
 * DfuNotificationActivity, and holds the firmware archive's file name and its path relative to the
 * app assets.
 */
package com.nordaren.intlock.dfu.services;

import android.app.Activity;

import com.nordaren.intlock.dfu.activities.DfuNotificationActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

public class DfuService extends DfuBaseService {

    public static final String DFU_FIRMWARE_FILENAME = "dfu_inj_12132016.zip";
    public static final String DFU_FIRMWARE_FILE_PATH = "firmware/dfu_inj_12132016.zip";


    public static final boolean SHOW_BROADCAST_LOG = true;

	/**
	 * Tapping the service's notification opens DfuNotificationActivity.
	 */
	@Override
	protected Class<? extends Activity> getNotificationTarget() {
		return DfuNotificationActivity.class;
	}

}
