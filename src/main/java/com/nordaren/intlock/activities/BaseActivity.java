package com.nordaren.intlock.activities;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of every screen; the adapters use it as their context.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Set while the app moves to another of its own screens (or a dialog or picker it opened), so
     * that onPause keeps the Bluetooth connection and the app open.
     */
    protected boolean newActivityStarted = false;

    /**
     * Shows a short toast; safe to call from worker threads.
     */
    public void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Hides the soft keyboard of the focused view, if any.
     */
    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
