package com.nordaren.intlock.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nordaren.intlock.R;

/**
 * Contains references to all door items from item_door.xml.
 * Used in DoorAdapter for setting data.
 */
public class DoorViewHolder extends RecyclerView.ViewHolder {
    // References
    TextView tvName;
    TextView tvBatteryIndicator;
    ImageView ivState;
    ImageView ivBatteryIndicator;
    ViewGroup vgBatteryIndicator;
    TextView tvDeviceState;
    TextView tvUsers;
    Button btAddDoor;
    Button btRetrieveKey;
    ImageButton ibtSettings;

    /**
     * Constructor
     * Initialize references to the views from item_door.xml or item_buttons.xml.
     * Both layouts contains same ViewHolder used in the DoorAdapter
     * @param view
     */
    public DoorViewHolder(View view) {
        // One holder serves both item_door and item_buttons. findViewById returns null for views
        // absent from the inflated layout, so a door row has null buttons and the buttons row has
        // null door views.
        super(view);
        tvName = view.findViewById(R.id.tv_name);
        tvBatteryIndicator = view.findViewById(R.id.tv_battery_indicator);
        ivState = view.findViewById(R.id.iv_device_stete);
        ivBatteryIndicator = view.findViewById(R.id.iv_battery_indicator);
        vgBatteryIndicator = view.findViewById(R.id.la_battery_indicator);
        tvDeviceState = view.findViewById(R.id.tv_state);
        tvUsers = view.findViewById(R.id.tv_granted_users);
        btAddDoor = view.findViewById(R.id.bt_add_door);
        btRetrieveKey = view.findViewById(R.id.bt_retrieve_key);
        ibtSettings = view.findViewById(R.id.ibt_device_settings);
    }
}
