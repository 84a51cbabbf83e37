package com.nordaren.intlock.adapter;

import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.nordaren.intlock.R;
import com.nordaren.intlock.activities.BaseActivity;
import com.nordaren.intlock.domain.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * <p> UserAdapter.java. </p>
 *
 * <p> The adapter for displaying users. </p>
 */
public class UserAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private BaseActivity mContext;
    private List<User> mUserList;
    protected OnItemSelectedListener mOnItemSelectedListener;

    /**
     * <p> Constructs a new UserAdapter instance. </p>
     * @param context the base activity.
     * @param userList the users list.
     * @param onItemSelectedListener the item selected listener.
     */
    public UserAdapter(BaseActivity context, List<User> userList, OnItemSelectedListener onItemSelectedListener) {
        this.mContext = context;
        this.mUserList = userList;
        this.mOnItemSelectedListener = onItemSelectedListener;
    }

    /**
     * <p> Constructs a new UserAdapter instance. </p>
     * @param context the base activity.
     * @param onItemSelectedListener the item selected listener.
     */
    public UserAdapter(BaseActivity context, OnItemSelectedListener onItemSelectedListener) {
        this.mContext = context;
        this.mUserList = new ArrayList<>();
        this.mOnItemSelectedListener = onItemSelectedListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mContext.getLayoutInflater().inflate(R.layout.item_user, parent, false);
        return new UserViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        final UserViewHolder holder = (UserViewHolder) viewHolder;

        final User user = mUserList.get(position);
        holder.tvName.setText(user.name);
        // Set the user name visibility.
        holder.tvName.setVisibility(user.isEditing ? View.GONE : View.VISIBLE);
        holder.etName.setVisibility(user.isEditing ? View.VISIBLE : View.GONE);
        // The previous bind's watcher goes first, so setText and typing report for this user only.
        holder.etName.removeTextChangedListener(holder.nameWatcher);
        // Set text in the editable TextView.
        holder.etName.setText(user.name);
        // Set on focus changed listener - clear the default name in the editable TextView.
        holder.etName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b) {
                    holder.etName.setText("", TextView.BufferType.EDITABLE);
                }
            }
        });
        // Set the editable TextView color -> if it's editable and not disabled -> hint color.
        holder.etName.setTextColor(ContextCompat.getColor(mContext, (user.isEditing && !user.isDisabled) ? R.color.hint_text_color : R.color.white));
        // Set admin policy.
        holder.tvAdmin.setVisibility(user.admin? View.VISIBLE : View.INVISIBLE);
        // Set user mask
        holder.vMask.setVisibility(user.isDisabled ? View.VISIBLE : View.GONE);
        // The mask covers disabled users; its empty listener consumes taps so they never reach the
        // views underneath.
        holder.vMask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Do nothing, the user mask consumes the click event.
            }
        });
        // Set on text changed listener - the current name in the displayed TextView will change automatically.
        holder.nameWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Check if the editable TextView is visible, and the user is in editing mode.
                if(holder.etName.getVisibility() == View.VISIBLE && user.isEditing && !user.isDisabled) {
                    // Change the visible name.
                    holder.tvName.setText(editable);
                    // Notify the listener about the new name.
                    mOnItemSelectedListener.onNameChanged(editable.toString());
                }
            }
        };
        holder.etName.addTextChangedListener(holder.nameWatcher);
        // Set the image picker icon -> visible if the user is in editing mode and the image isn't already picked.
        holder.ivHover.setVisibility((user.isEditing && !user.isImageSelected) ? View.VISIBLE : View.GONE);
        // Set the alpha property -> 0.25 for a disabled user.
        holder.itemView.setAlpha(user.isDisabled ? 0.25f : 1.0f);
        // Set the default image.
        holder.ivUser.setImageResource(R.drawable.settings_add_photo);
        // If the user chose an image from the device, change the image.
        if(user.pictureUri != null) {
            try {
                // The bitmap is decoded on the calling thread during bind. On IOException the
                // default image stays.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), user.pictureUri);
                holder.ivUser.setImageBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Set on hover selected listener.
        holder.ivHover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mOnItemSelectedListener.onHoverSelected(position);
            }
        });
        // Set the user image listener.
        holder.ivUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Editing user, call the hover selected listener.
                if(user.isEditing) {
                    mOnItemSelectedListener.onHoverSelected(position);
                } else if(!user.isDisabled) {
                    // Launch onSelected listener if the user isn't disabled.
                    mOnItemSelectedListener.onSelected(position);
                }
            }
        });
        // Set on select listener.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Call onSelected method if the user is not in edit mode and not disabled.
                if(!user.isEditing && !user.isDisabled) {
                    mOnItemSelectedListener.onSelected(position);
                }
            }
        });
   }

    @Override
    public int getItemCount() {
        // A null list shows no rows, but clear and add dereference mUserList directly.
        return mUserList != null ? mUserList.size() : 0;
    }

    /**
     * <p> Clears the users list. </p>
     */
    public void clear() {
        // Removes from the front of the caller's list, which the adapter holds, then sends one
        // range notification.
        int size = mUserList.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                mUserList.remove(0);
            }
            notifyItemRangeRemoved(0, size);
        }
    }

    /**
     * <p> Adds a new user to the users list. </p>
     * @param item the new user.
     */
    public void add(User item) {
        mUserList.add(item);
        // call the adapter to update the list UI.
        notifyItemInserted(mUserList.size() - 1);
    }

    /**
     * <p> Returns the user. </p>
     * @param position the user position.
     * @return the user.
     */
    public User getItem(int position) {
        return mUserList.get(position);
    }

    /**
     * <p> Sets the users list. </p>
     * @param items the users.
     */
    public void setItems(List<User> items) {
        // Keeps a reference to the given list rather than a copy.
        mUserList = items;
        // call the adapter to update the list UI.
        notifyDataSetChanged();
    }

    public interface OnItemSelectedListener {
        void onSelected(int position);
        void onHoverSelected(int position);
        void onNameChanged(String name);
    }
}
