/*
 * Small UI helpers: one shows a Snackbar that stays until it is dismissed, with yellow action
 * text; the other resolves the theme's accent colour, with fallbacks that depend on the API level.
 */
package com.nordaren.intlock.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.nordaren.intlock.R;
import com.google.android.material.snackbar.Snackbar;

public class UiUtils {

    /**
     * Passes no listener, so the action button only dismisses the Snackbar.
     */
    public static void showSnackbar(View view, String message, String snackbarAction){
        showSnackbar(view, message, snackbarAction, null);
    }

    public static void showSnackbar(View view, String message, String snackbarAction, View.OnClickListener onClickListener){
        View.OnClickListener listener = onClickListener;
        // Snackbar hides the action button when the listener is null, so a no-op listener keeps
        // the button visible; tapping it still dismisses the Snackbar.
        if (listener == null) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //Do nothing.
                }
            };
        }
        // Create the Snackbar
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE);
        // Configure the view
        snackbar .setAction(snackbarAction, listener);
        snackbar .setActionTextColor(Color.YELLOW);
        // Show the Snackbar
        snackbar.show();
    }

    /**
     * On API 21 and above it reads the platform colorAccent attribute. Below that it looks up an
     * app-defined colorAccent attribute by name and falls back to the R.color.colorAccent
     * resource.
     */
    public static int getAccentColorFromThemeIfAvailable(Context context) {
        // Default color
        int color = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Get color accent defined for the app or activity
            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = context.getTheme();
            theme.resolveAttribute(android.R.attr.colorAccent, typedValue, true);
            // The boolean from resolveAttribute is not used here, so an attribute that does not
            // resolve leaves the TypedValue default of 0.
            color = typedValue.data;
        } else {
            Resources resources = context.getResources();
            // getIdentifier returns 0 when the app package defines no attribute of that name.
            int colorAccentId = resources.getIdentifier("colorAccent", "attr", context.getPackageName());
            if (colorAccentId != 0) {
                TypedValue typedValue = new TypedValue();
                Resources.Theme theme = context.getTheme();
                // With resolveRefs true, references are followed, so data holds the final colour
                // rather than a resource id.
                if (theme.resolveAttribute(colorAccentId, typedValue, true)) {
                    color = typedValue.data;
                } else {
                    //Color accent unavailable in theme.
                    color = ContextCompat.getColor(context, R.color.colorAccent);
                }
            } else{
                //Color accent unavailable in theme.
                color = ContextCompat.getColor(context, R.color.colorAccent);
            }
        }

        return color;
    }

}
