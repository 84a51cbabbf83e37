/*
 * Turns a list of DoorAdapterItem rows into RecyclerView rows, where each row is either a door or
 * a row of buttons. An item's AdapterType ordinal serves as its view type, and that choice decides
 * both the layout that is inflated and which branch of onBindViewHolder fills it. Door rows take
 * their icon, texts and colours from the Door flags connected, locked and currentSession. Every
 * click is passed on to OnItemSelectedListener as a bind-time position or a plain callback. clear,
 * add and setItems change mDoorList and then send the matching notify call, and pendingRemoval
 * marks an item and posts a delayed callback through handler.
 */
package com.nordaren.intlock.adapter;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.nordaren.intlock.R;
import com.nordaren.intlock.activities.BaseActivity;
import com.nordaren.intlock.domain.Door;
import com.nordaren.intlock.views.OnOneOffClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The adapter for displaying doors in the Home screen.
 */
public class DoorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // References
    private BaseActivity mContext;
    /**
     * The list is held by reference, so a list passed to the constructor or to setItems is the
     * same object that clear and add change.
     */
    private List<DoorAdapterItem> mDoorList;
    protected OnItemSelectedListener mOnItemSelectedListener;

    /**
     * The adapter only stores and returns this flag and never reads it itself.
     */
    private boolean undoOn;
    /**
     * Membership uses DoorAdapterItem equality, which is object identity because that class does
     * not override equals.
     */
    private List<DoorAdapterItem> itemsPendingRemoval = new ArrayList<>();
    private Handler handler = new Handler();
    /**
     * Holds the runnable posted for each item marked for removal, keyed by the item itself
     * (identity, as above).
     */
    HashMap<DoorAdapterItem, Runnable> pendingRunnables = new HashMap<>();
    private static final int PENDING_REMOVAL_TIMEOUT = 3000; // 3sec to delete an item

    /**
     * Constructor
     * Initialize the DoorAdapter.
     * @param mContext
     * @param mOnItemSelectedListener
     */
    public DoorAdapter(BaseActivity mContext, OnItemSelectedListener mOnItemSelectedListener) {
        this.mContext = mContext;
        mDoorList = new ArrayList<>();
        this.mOnItemSelectedListener = mOnItemSelectedListener;
    }

    /**
     * Constructor
     * Initialize the DoorAdapter .
     * @param mContext
     * @param mDoorList
     * @param mOnItemSelectedListener
     */
    public DoorAdapter(BaseActivity mContext, List<DoorAdapterItem> mDoorList, OnItemSelectedListener mOnItemSelectedListener) {
        this.mContext = mContext;
        this.mDoorList = mDoorList;
        this.mOnItemSelectedListener = mOnItemSelectedListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        // Any view type other than the DOOR ordinal gets the buttons layout, and both layouts
        // share DoorViewHolder, so the fields a layout lacks are null and only the matching bind
        // branch uses them.
        if(viewType == DoorAdapterItem.AdapterType.DOOR.ordinal()) {
            view = mContext.getLayoutInflater().inflate(R.layout.item_door, parent, false);
        } else {
            view = mContext.getLayoutInflater().inflate(R.layout.item_buttons, parent, false);
        }
        return new DoorViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // The ordinal doubles as the view type, so reordering the AdapterType constants changes
        // which layout each row gets.
        return mDoorList.get(position).type.ordinal();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        final DoorViewHolder holder = (DoorViewHolder) viewHolder;
        // Set door info.
        if(mDoorList.get(position).type == DoorAdapterItem.AdapterType.DOOR) {
            // The cast holds because the type check above guarantees that DOOR items wrap a Door.
            final Door item = (Door) (mDoorList.get(position).item);
            // Set door name.
            holder.tvName.setText(item.name);
            // Set state image.
            if(item.connected && item.locked) {
                // A live connection outranks currentSession. For example, connected=false,
                // currentSession=true, locked=true gives the grey closed icon, and a door with
                // neither flag gets the bluetooth icon whatever locked says.
                holder.ivState.setImageResource(R.drawable.home_icon_door_closed_orange);
            } else if(item.connected && !item.locked) {
                holder.ivState.setImageResource(R.drawable.home_icon_door_opened_blue);
            } else if(item.currentSession && item.locked) {
                holder.ivState.setImageResource(R.drawable.home_icon_door_closed_grey);
            } else if(item.currentSession && !item.locked) {
                holder.ivState.setImageResource(R.drawable.home_icon_door_opened_grey);
            } else{
                holder.ivState.setImageResource(R.drawable.home_icon_door_bluetooth);
            }
            // Set settings button.
            holder.ibtSettings.setVisibility(item.connected ? View.VISIBLE : View.GONE);
            // The arrow colour follows locked, matching the orange or blue state icon of a
            // connected door, which is the only case where the button is visible.
            holder.ibtSettings.setBackgroundResource(item.locked ? R.drawable.home_grid_arrow_orange : R.drawable.home_grid_arrow_blue);
            // Set tv users.
            holder.tvUsers.setVisibility(item.currentSession ? View.GONE : View.VISIBLE);
            // Set the battery indicator.
            holder.vgBatteryIndicator.setVisibility(item.currentSession ? View.VISIBLE : View.GONE);
            // The battery group is shown only for current-session doors, and its icon turns grey
            // when that door is not connected.
            holder.ivBatteryIndicator.setImageResource(item.connected ? R.drawable.home_icon_battery : R.drawable.home_icon_battery_grey);
            holder.tvBatteryIndicator.setText(String.format(mContext.getString(R.string.device_battery_indicator), item.battery));
            // Set granted users text.
            holder.tvUsers.setText(String.format(mContext.getString(R.string.home_users_with_access), item.users));
            // Set device state text with state color.
            String deviceStateText = mContext.getString(R.string.home_no_connection);
            // The disconnected text and colour are the defaults, and the branches below replace
            // them when needed.
            holder.tvDeviceState.setTextColor(ContextCompat.getColor(mContext, R.color.state_disconnected));
            if(item.connected) {
                deviceStateText = mContext.getString(item.locked ? R.string.home_closed_door : R.string.home_opened_door);
                holder.tvDeviceState.setTextColor(ContextCompat.getColor(mContext, (item.locked ? R.color.state_closed : R.color.state_opened)));
            } else if(item.currentSession) {
                // A current-session door with no connection shows its last known state inside the
                // last-state template, still in the disconnected colour.
                deviceStateText = String.format(mContext.getString(R.string.home_last_state), mContext.getString((item.locked ? R.string.home_closed_door : R.string.home_opened_door)));
            }
            holder.tvDeviceState.setText(deviceStateText);
            // Set settings action listener.
            holder.ibtSettings.setOnClickListener(new OnOneOffClickListener() {
                @Override
                public void onSingleClick(View view) {
                    mOnItemSelectedListener.onSettingsSelected(position);
                }
            });
            // Set on selected action listener.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnItemSelectedListener.onSelected(position);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    mOnItemSelectedListener.onLongClick(position);
                    // Consumes the long press, so the regular click listener does not also fire
                    // when the finger lifts.
                    return true;
                }
            });
        } else {
            // Add door clicked.
            holder.btAddDoor.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnItemSelectedListener.onAddDoorClick();
                }
            });
            // Retrieve key clicked.
            holder.btRetrieveKey.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnItemSelectedListener.onRetrieveKeyClick();
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The buttons row does nothing onClick.
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // The list can be null only if null was passed to the second constructor or to setItems,
        // and in that case the adapter reports zero rows.
        return mDoorList != null ? mDoorList.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        DoorAdapterItem item = mDoorList.get(position);
        long doorAddressHashCode = 0;
        if(item.type == DoorAdapterItem.AdapterType.DOOR) {
            // The id is the hashCode of the device address widened to long, so a negative int
            // stays negative, and the buttons row always gets 0.
            doorAddressHashCode = ((Door) item.item).device.getAddress().hashCode();
        }
        return doorAddressHashCode;
    }

    /**
     * Check if the list contains a current session door with the given Bluetooth device.
     * @param device
     */
    public boolean containsCurrentSessionDevice(BluetoothDevice device) {
        if(mDoorList != null) {
            // Loop the doors list.
            for (DoorAdapterItem item : mDoorList) {
                // If it's a door item.
                if (item.type == DoorAdapterItem.AdapterType.DOOR) {
                    // Get the current door.
                    Door door = (Door) item.item;
                    // Check if the door has the given device and belongs to the current session.
                    if (door.device.equals(device) && door.currentSession) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Remove all doors.
     */
    public void clear() {
        // The size is read once up front, so removing index 0 that many times empties the list.
        // For example, size 3 means three removals and one notifyItemRangeRemoved(0, 3).
        int size = mDoorList.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                mDoorList.remove(0);
            }
            // A single range notification stands in for one notification per removed row.
            notifyItemRangeRemoved(0, size);
        }
    }

    /**
     * Add a door to the doors list.
     * @param item
     */
    public void add(DoorAdapterItem item) {
        mDoorList.add(item);
        // After the append the new row is the last one, so with two rows already present it lands
        // at index 2.
        notifyItemInserted(mDoorList.size() - 1);
    }

    /**
     * Get the door in the given position.
     * @param position
     */
    public DoorAdapterItem getItem(int position) {
        return mDoorList.get(position);
    }

    /**
     * Set the doors list.
     * @param items
     */
    public void setItems(List<DoorAdapterItem> items) {
        mDoorList = items;
        // Because the whole list object is replaced, no finer-grained change can be reported, so
        // every row is rebound.
        notifyDataSetChanged();
    }

    /**
     * The positions passed here are the positions captured when the row was bound.
     */
    public interface OnItemSelectedListener {
        void onSelected(int position);
        void onSettingsSelected(int position);
        void onAddDoorClick();
        void onRetrieveKeyClick();
        void onLongClick(int position);
    }

    public void setUndoOn(boolean undoOn) {
        this.undoOn = undoOn;
    }

    public boolean isUndoOn() {
        return undoOn;
    }

    public void pendingRemoval(int position) {
        final DoorAdapterItem item = mDoorList.get(position);
        // A second call for an item that is already pending does nothing, so no item ever gets
        // more than one runnable.
        if (!itemsPendingRemoval.contains(item)) {
            itemsPendingRemoval.add(item);
            // Redraw the row
            notifyItemChanged(position);
            // Create, store and post a runnable to remove the item
            Runnable pendingRemovalRunnable = new Runnable() {
                @Override
                public void run() {
                    // The index is looked up again when the runnable runs, because earlier rows
                    // may have moved in the 3000 ms since it was posted.
                    remove(mDoorList.indexOf(item));
                }
            };
            // With no Looper passed, the Handler runs this on the looper of the thread that built
            // the adapter.
            handler.postDelayed(pendingRemovalRunnable, PENDING_REMOVAL_TIMEOUT);
            pendingRunnables.put(item, pendingRemovalRunnable);
        }
    }

    public void remove(int position) {
        mOnItemSelectedListener.onLongClick(position);
    }

    public boolean isPendingRemoval(int position) {
        // True only while the item sits in itemsPendingRemoval, and the check uses the same
        // identity comparison.
        DoorAdapterItem item = mDoorList.get(position);
        return itemsPendingRemoval.contains(item);
    }
}
