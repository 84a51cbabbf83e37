package com.nordaren.intlock.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.nordaren.intlock.App;
import com.nordaren.intlock.R;
import com.nordaren.intlock.views.OnOneOffClickListener;

/**
 * This activity is responsible for Edit Door Name functionality.
 * The user can edit the name of the current door and save it.
 */
public class EditDoorNameActivity extends BluetoothBaseActivity {
    /**
     * Only the hidden navigation state shows here: the flag tells onPause whether leaving was
     * deliberate, so every in-app exit path must set it before finish().
     */
    EditText etName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_door_name);
        // Setup the toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setTitle("");

        toolbar.findViewById(R.id.tb_ibt_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Set before finish() so the following onPause keeps the Bluetooth connection and
                // the app open.
                newActivityStarted = true;
                finish();
            }
        });
        toolbar.findViewById(R.id.tb_ibt_back_big).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newActivityStarted = true;
                finish();
            }
        });
        // Get the EditText field for the name.
        etName = findViewById(R.id.et_name);
        // Set on click listener to the Save button.
        findViewById(R.id.ibt_save).setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Change the name of the current Door.
                deviceAlias(App.currentDevice, etName.getText().toString());
                // Back press.
                onBackPressed();
            }
        });
        // Set on click listener to the Cancel button.
        findViewById(R.id.ibt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back press
                onBackPressed();
            }
        });
    }

    @Override
    protected void onPause() {
        // Any pause not flagged by newActivityStarted is treated as leaving the app: the device is
        // disconnected and the app is closed.
        if (!newActivityStarted) {
            disconnectBluetoothDevice();
            finishCloseApp();
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden while the activity still has its window, and the flag is set so
        // the following onPause does not disconnect.
        hideKeyboard();
        newActivityStarted = true;
        finish();
    }
}
