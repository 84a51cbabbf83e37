package com.nordaren.intlock.activities;

import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher: opens the doors list and closes itself.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, DoorsActivity.class));
        finish();
    }
}
