package com.nordaren.intlock.dfu.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.nordaren.intlock.activities.SplashActivity;

/**
 * Opened by a tap on the DFU progress notification. When the app has no screen open, this
 * activity is the task's root, so the app is started from its launcher; otherwise the app's
 * current screen comes back to the front once this one closes.
 */
public class DfuNotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isTaskRoot()) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(getIntent());
            startActivity(intent);
        }
        finish();
    }
}
