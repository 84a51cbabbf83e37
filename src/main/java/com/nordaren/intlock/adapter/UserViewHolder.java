package com.nordaren.intlock.adapter;

import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nordaren.intlock.R;

/**
 * Views are looked up once, at creation. The holder is reused across binds, so UserAdapter sets
 * every field's state on each bind.
 */
public class UserViewHolder extends RecyclerView.ViewHolder {
    // References
    TextView tvName;
    TextView tvAdmin;
    ImageView ivUser;
    ImageView ivHover;
    EditText etName;
    View vMask;
    // The name watcher of the last bind, removed on the next.
    TextWatcher nameWatcher;

    /**
     * <p> Constructs a new UserViewHolder instance. This view holder represents the item_user layout. </p>
     * <p> Initializes the references from the view. </p>
     * @param view the root view of the item_user layout.
     */
    public UserViewHolder(View view) {
        super(view);

        tvName = view.findViewById(R.id.tv_name);
        tvAdmin = view.findViewById(R.id.tv_admin);
        ivUser = view.findViewById(R.id.iv_user);
        ivHover = view.findViewById(R.id.iv_user_hover);
        etName = view.findViewById(R.id.et_name);
        vMask = view.findViewById(R.id.v_user_mask);
    }
}
