/*
 * Shows one lock's settings and its user list, and keeps both in step with the connected Bluetooth
 * device and with SharedPreferences. onCreate reads the Door from the intent and fills the toggles
 * and the user grid. If no bonds are known yet, it starts enumerating them one index at a time,
 * and each 0x1238 notification adds a bond and asks for the next one until the set reaches the
 * door's user count. Per-user names and pictures are stored in preferences under the device
 * address plus the bond's slot index, and refreshAdapter rebuilds the User list from the bond
 * slots and those keys. Picking a picture leaves the activity, so fetchingImage, fetchedImage and
 * reconnecting tell the lifecycle and disconnect callbacks not to close the screen, and to
 * reconnect on return.
 */
package com.nordaren.intlock.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nordaren.intlock.App;
import com.nordaren.intlock.R;
import com.nordaren.intlock.adapter.UserAdapter;
import com.nordaren.intlock.decorator.SpacesItemDecoration;
import com.nordaren.intlock.dialogs.ConfirmationDialog;
import com.nordaren.intlock.domain.Door;
import com.nordaren.intlock.domain.User;
import com.nordaren.intlock.interfaces.ReadConfigCallback;
import com.nordaren.intlock.services.BluetoothDeviceService;
import com.nordaren.intlock.services.BluetoothDeviceServiceConnection;
import com.nordaren.intlock.utils.IOUtils;
import com.nordaren.intlock.views.OnOneOffClickListener;
import com.google.android.material.appbar.AppBarLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Registered as the UserAdapter listener in onCreate, so tile selection, name edits and the
 * onHoverSelected call that opens the picture chooser all arrive here.
 */
public class DoorActivity extends BluetoothBaseActivity implements UserAdapter.OnItemSelectedListener {

    /**
     * Target length in pixels of the longer side of a saved user picture; onActivityResult scales
     * to it while keeping the aspect ratio.
     */
    public static final float THUMBNAIL_DIM = 150f;
    private static final long CONNECT_TIMEOUT = 4000;

    RecyclerView mRvUsers;
    ImageButton mIbtAlarm;
    TextView mTvAlarmState;
    ImageButton mIbtBeepLock;
    TextView mTvBeepLockState;
    ImageButton mIbtAutoLock;
    TextView mTvAutoLockState;
    TextView mTvUsers;
    TextView mTvName;

    Button mBtCreatePassword;
    Button mBtDeleteDoor;
    Button mBtDeleteUser;
    Button mBtSaveUser;

    private Door mCurrentDoor;
    private UserAdapter mAdapter;
    /**
     * Tiles shown in the grid, built by refreshAdapter. It holds no entries for blank bond slots,
     * so its positions can differ from slot indexes.
     */
    private List<User> mUsers = new ArrayList<>();
    private boolean mFirstResume = true;
    private ProgressDialog mConnectingProgressDlg;
    private String mCurrentUserImagePath;
    /**
     * Index passed to the next enumerate call while bonds are being read one by one.
     */
    private int mBondIdx;
    /**
     * Hex strings of the bonds received so far. Its size is compared with mCurrentDoor.users to
     * decide whether to ask for another bond.
     */
    private Set<String> bonds;
    /**
     * Position in mUsers of the tile being edited, or -1 when no tile is being edited. A value of
     * 0 or more lets a 0x1236 count change trigger deleteUser.
     */
    private int mCurrentUserIndex;

    BluetoothDevice mDevice;
    /**
     * fetchingImage is set while the picture chooser is open, fetchedImage once its result has
     * been handled, and reconnecting while the link is being reopened afterwards.
     */
    boolean fetchingImage = false;
    boolean reconnecting = false;
    boolean fetchedImage = false;
    /**
     * Set only while refreshAdapter rebuilds mUsers, so onSelected ignores taps on a list being
     * replaced.
     */
    private boolean mRefreshing;

    private enum CONFIG {BEEP_LOCK, AUTO_LOCK}

    /**
     * Records which setting was just written, so the next 0x1239 reply is applied to the matching
     * toggle and then cleared.
     */
    private CONFIG config;
    private ReadConfigCallback cbReadBeepLock;
    private ReadConfigCallback cbReadAutoLock;
    private String newUserName;
    private EditText etName;
    private Intent chooserIntent;
    /**
     * Path the camera is told to write to. It is also used as the result when the picker returns
     * no data URI.
     */
    private String _uriStr;
    User currentUser;

    @Override
    public void onSelected(int position) {
        // Editing only starts once every user the door reports is in mUsers. This keeps position
        // and mCurrentUserIndex in step with a complete list.
        if(mCurrentDoor.users == mUsers.size()){
            if(!mRefreshing) {
                currentUser = mUsers.get(position);
                mCurrentUserIndex = position;
                NestedScrollView nsv = findViewById(R.id.nsv);
                // Lets the name field inside the scroll view take focus again; onCreate blocks
                // descendant focus by default.
                nsv.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                findViewById(R.id.v_dialog_mask).setVisibility(View.VISIBLE);
                findViewById(R.id.la_users).setBackgroundColor(ContextCompat.getColor(this, R.color.default_background_gray_mask));
                mBtDeleteDoor.setVisibility(View.GONE);
                mBtSaveUser.setVisibility(View.VISIBLE);
                mBtDeleteUser.setVisibility(View.VISIBLE);
                mTvUsers.setVisibility(View.GONE);
                // Rebuilding with the chosen bond marks that tile as editing and every other tile
                // as disabled.
                refreshAdapter(currentUser.bond);
                // Seeds the edit with the current name, so saving without typing keeps it.
                newUserName = currentUser.name;
            }
        }
    }

    @Override
    public void onHoverSelected(int position) {
        openImageIntent();
    }

    @Override
    public void onNameChanged(String name) {
        newUserName = name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_door);
        mDevice = App.currentDevice;
        mConnectingProgressDlg = new ProgressDialog(this);
        mConnectingProgressDlg.setMessage("Leyendo estado...");
        mConnectingProgressDlg.setCancelable(false);
        mConnectingProgressDlg.setButton(Dialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The class loader must be set on the extras before getParcelableExtra, or the Door parcel
        // cannot be rebuilt from the intent bundle.
        getIntent().getExtras().setClassLoader(Door.class.getClassLoader());
        mCurrentDoor = getIntent().getParcelableExtra("door");
        // Copies the bond list into a set, which is later grown by 0x1238 notifications.
        bonds = new HashSet<>(mCurrentDoor.bonds);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        toolbar.findViewById(R.id.tb_ibt_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        toolbar.findViewById(R.id.tb_ibt_back_big).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) findViewById(R.id.toolbar).getLayoutParams();
        // Clearing the scroll flags keeps the toolbar fixed instead of collapsing with the
        // content.
        params.setScrollFlags(0);
        toolbar.setLayoutParams(params);

        mTvName = findViewById(R.id.tv_name);
        mIbtAlarm = findViewById(R.id.ibt_alarm);
        mIbtBeepLock = findViewById(R.id.ibt_beep_lock);
        mIbtAutoLock = findViewById(R.id.ibt_auto_lock);
        mTvAlarmState = findViewById(R.id.tv_alarm_state);
        mTvBeepLockState = findViewById(R.id.tv_beep_lock_state);
        mTvAutoLockState = findViewById(R.id.tv_autolock_state);
        mRvUsers = findViewById(R.id.rv_users);
        mTvUsers = findViewById(R.id.tv_users); mTvUsers.setText("");
        // The users label, grid and create-password button are shown only when the door marks this
        // phone as admin.
        mTvUsers.setVisibility(mCurrentDoor.admin ? View.VISIBLE : View.GONE);
        mRvUsers.setVisibility(mCurrentDoor.admin ? View.VISIBLE : View.GONE);
        mRvUsers.setHasFixedSize(true);
        mRvUsers.setItemAnimator(new DefaultItemAnimator());
        mRvUsers.addItemDecoration(new SpacesItemDecoration(3, 0, getResources().getDimensionPixelSize(R.dimen.user_vertical_space)));
        GridLayoutManager manager = new GridLayoutManager(DoorActivity.this, 3);
        mRvUsers.setLayoutManager(manager);
        mAdapter = new UserAdapter(DoorActivity.this, null, this);
        mRvUsers.setAdapter(mAdapter);
        mBtCreatePassword = findViewById(R.id.bt_create_password);
        mBtCreatePassword.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Marks the move to another screen as intended, so onPause keeps the Bluetooth
                // link and does not close the app.
                newActivityStarted = true;
                Intent intent = new Intent(DoorActivity.this, CreatePasswordActivity.class);
                startActivity(intent);
            }
        });
        mBtCreatePassword.setVisibility(mCurrentDoor.admin ? View.VISIBLE : View.GONE);

        // Both config callbacks arrive off the UI thread, so they post the byte to the matching
        // update method with runOnUiThread.
        cbReadBeepLock = new ReadConfigCallback() {
            @Override
            public void onConfigDataAvailable(int type, final byte value) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUIBeepLock(value);
                    }
                });
            }
        };

        cbReadAutoLock = new ReadConfigCallback() {
            @Override
            public void onConfigDataAvailable(int type, final byte value) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUIAutoLock(value);
                    }
                });
            }
        };

        mIbtAlarm.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Alarm only flips the local toggle and its stored flag; no device write happens
                // on this path.
                updateUIAlarm(!mIbtAlarm.isSelected());
            }
        });
        mIbtAutoLock.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Sets config before writing, so the 0x1239 reply is routed to the auto-lock
                // toggle. The UI is flipped straight away and corrected when the reply arrives.
                config = CONFIG.AUTO_LOCK;
                autoLock(!mIbtAutoLock.isSelected(), null);
                updateUIAutoLock((byte) (!mIbtAutoLock.isSelected() ? 1:0));
            }
        });
        Log.d("DEVICE",mCurrentDoor.toString());
        mIbtBeepLock.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Same pattern as auto-lock: mark the pending config, write the inverted state,
                // then show it without waiting for the reply.
                config = CONFIG.BEEP_LOCK;
                beepLock(!mIbtBeepLock.isSelected(), null);
                updateUIBeepLock((byte) (!mIbtBeepLock.isSelected() ? 1:0));
            }
        });
        mBtDeleteDoor = findViewById(R.id.bt_delete_door);
        mBtDeleteDoor.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onSingleClick(View v) {
                showDeleteDoorDialog();
            }
        });

        mBtDeleteUser = findViewById(R.id.bt_delete_user);
        mBtSaveUser = findViewById(R.id.bt_save_user);
        mBtSaveUser.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onSingleClick(View v) {
                findViewById(R.id.la_users).setBackgroundColor(ContextCompat.getColor(DoorActivity.this, R.color.default_background_gray));
                findViewById(R.id.v_dialog_mask).setVisibility(View.GONE);
                // The picture and name keys use the bond's index in the door's slot list, the same
                // index refreshAdapter reads them back with.
                int bondIdx = mCurrentDoor.bonds.indexOf(currentUser.bond);
                // Only values changed during this edit are written. A null path or name leaves the
                // stored one unchanged.
                if(mCurrentUserImagePath != null){
                    sp.edit().putString(App.currentDevice.getAddress() + "_USER_PIC_" + bondIdx, mCurrentUserImagePath).commit();
                }
                if(newUserName != null){
                    sp.edit().putString(App.currentDevice.getAddress() + "_USER_NAME_" + bondIdx, newUserName).commit();
                }
                mBtDeleteDoor.setVisibility(View.VISIBLE);
                mBtSaveUser.setVisibility(View.GONE);
                mBtDeleteUser.setVisibility(View.GONE);
                mTvUsers.setVisibility(View.VISIBLE);
                // The no-argument refresh clears the edit state and rebuilds all tiles in normal
                // mode.
                refreshAdapter();
                hideKeyboard();
            }
        });
        mBtDeleteUser.setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onSingleClick(View v) {
                showDeleteUserDialog();
            }
        });

        findViewById(R.id.ibt_edit).setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onSingleClick(View v) {
                NestedScrollView nsv = findViewById(R.id.nsv);
                nsv.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
                findViewById(R.id.la_title_edit).setVisibility(View.VISIBLE);
                findViewById(R.id.la_title).setVisibility(View.GONE);
            }
        });

        findViewById(R.id.v_dialog_mask).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // void onclick for prevent clicks
            }
        });

        etName = findViewById(R.id.et_name);
        findViewById(R.id.ibt_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores the typed alias, then reads it back for the title. It falls back to the
                // device's own name when no alias is returned.
                deviceAlias(App.currentDevice, etName.getText().toString());
                hideKeyboard();
                findViewById(R.id.la_title).setVisibility(View.VISIBLE);
                findViewById(R.id.la_title_edit).setVisibility(View.GONE);
                String deviceAlias = deviceAlias(App.currentDevice);
                mTvName.setText(deviceAlias != null ? deviceAlias:App.currentDevice.getName());
            }
        });

        findViewById(R.id.ibt_cancel).setOnClickListener(new OnOneOffClickListener() {
            @Override
            public void onSingleClick(View v) {
                hideKeyboard();
                findViewById(R.id.la_title).setVisibility(View.VISIBLE);
                findViewById(R.id.la_title_edit).setVisibility(View.GONE);
                // Cancel discards the typed text, so the next edit starts empty.
                etName.setText("");
            }
        });
        if (App.currentDevice != null) {
            // Initial toggle states come from the Door passed in, turned into the byte form the
            // update methods take, where 1 means on.
            updateUIBeepLock((byte)(mCurrentDoor.beepLock ? 1:0));
            updateUIAutoLock((byte)(mCurrentDoor.autoLock ? 1:0));
            // Alarm state has no field on Door, so it is read back from preferences under the
            // device address with _ALARM.
            updateUIAlarm(sp.getBoolean(App.currentDevice.getAddress() + "_ALARM", false));
            mTvUsers.setText(String.format(getString(R.string.home_users_with_access), mCurrentDoor.users));
            if(mCurrentDoor.bonds != null){
                refreshAdapter();
            }
        }
        NestedScrollView nsv = findViewById(R.id.nsv);
        // Blocks focus for children by default, so no field inside the scroll view takes focus or
        // scrolls into view until an edit mode unblocks it.
        nsv.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        // With a live service and no known bonds, enumeration starts at slot 0; each 0x1238 reply
        // asks for the next slot.
        if (bluetoothServiceConnected() && (bonds == null || bonds.size() == 0)) {
            mBondIdx = 0;
            enumerate(mBondIdx);
        }
    }

    /**
     * Stores the toggle's selected state under address_ALARM, the key onCreate restores it from.
     */
    protected void updateUIAlarm(boolean isAlarmOn) {
        mIbtAlarm.setSelected(isAlarmOn);
        mTvAlarmState.setText(isAlarmOn ? R.string.settings_on:R.string.settings_off);
        mTvAlarmState.setSelected(isAlarmOn);
        sp.edit().putBoolean(App.currentDevice.getAddress() + "_ALARM", mIbtAlarm.isSelected()).commit();
    }

    protected void deleteUser() {
        // Finds the slot by the bond string and blanks it with "" instead of removing it. Later
        // slots keep their indexes, which the preference keys depend on.
        int bondIdx = mCurrentDoor.bonds.indexOf(currentUser.bond);
        mCurrentDoor.bonds.set(bondIdx, "");
        findViewById(R.id.v_dialog_mask).setVisibility(View.GONE);
        findViewById(R.id.la_users).setBackgroundColor(ContextCompat.getColor(DoorActivity.this, R.color.default_background_gray));
        mBtDeleteDoor.setVisibility(View.VISIBLE);
        mBtSaveUser.setVisibility(View.GONE);
        mBtDeleteUser.setVisibility(View.GONE);
        mTvUsers.setVisibility(View.VISIBLE);

        // The bond, name and picture keys for this slot are removed, so a bond later enumerated
        // into the same slot starts with the defaults.
        sp.edit().remove(App.currentDevice.getAddress() + "_BOND_" + bondIdx).commit();
        sp.edit().remove(App.currentDevice.getAddress() + "_USER_NAME_" + bondIdx).commit();
        sp.edit().remove(App.currentDevice.getAddress() + "_USER_PIC_" + bondIdx).commit();
        // Lowers the local count to match the one the device just reported, which keeps the
        // onSelected size check consistent.
        mCurrentDoor.users = mCurrentDoor.users - 1;
        mCurrentUserIndex = -1;
        currentUser = null;
        refreshAdapter();
    }

    protected void updateUIBeepLock(byte beepLock) {
        // Only a byte of 1 counts as on; any other value shows off. The result is persisted and
        // copied into the Door returned by onBackPressed.
        mIbtBeepLock.setSelected(beepLock == 1);
        mTvBeepLockState.setSelected(beepLock == 1);
        mTvBeepLockState.setText(beepLock == 1 ? R.string.settings_on : R.string.settings_off);
        sp.edit().putBoolean(App.currentDevice.getAddress() + "_BEEP_LOCK", mIbtBeepLock.isSelected()).commit();
        mCurrentDoor.beepLock = mIbtBeepLock.isSelected();
    }

    /**
     * Refresh method
     */
    @Override
    void refreshAdapter() {
        // Clears every piece of edit state before rebuilding. The empty editing bond then leaves
        // all tiles neither editing nor disabled.
        newUserName = null;
        mCurrentUserIndex = -1;
        currentUser = null;
        mCurrentUserImagePath = null;
        refreshAdapter("");
    }

    private void refreshAdapter(String editingBond) {
        // Slot i of the door's bond list is matched against the stored address_BOND_i. If they
        // match, the saved name and picture are reused. If not, that slot's name and picture are
        // dropped and the new bond is stored, so a reused slot does not show the previous user.
        // Blank slots are skipped. For example, with bonds ["A1..", "", "C3.."], tiles are made
        // for slots 0 and 2.
        mRefreshing = true;
        if (mCurrentDoor != null) {
            mUsers = new ArrayList<>();
            for (int i = 0; i < mCurrentDoor.bonds.size(); i++) {
                String str_i = String.valueOf(i);
                String bondStored = sp.getString(App.currentDevice.getAddress() + "_BOND_" + str_i, "");
                String bondFetched = mCurrentDoor.bonds.get(i);
                if (!TextUtils.isEmpty(bondFetched)) {
                    String userImagePath;
                    String userName;
                    if (bondFetched.equals(bondStored)) {
                        userImagePath = sp.getString(App.currentDevice.getAddress() + "_USER_PIC_" + str_i, null);
                        userName = sp.getString(App.currentDevice.getAddress() + "_USER_NAME_" + str_i, null);
                    } else {
                        sp.edit().remove(App.currentDevice.getAddress() + "_USER_PIC_" + str_i).commit();
                        sp.edit().remove(App.currentDevice.getAddress() + "_USER_NAME_" + str_i).commit();
                        sp.edit().putString(App.currentDevice.getAddress() + "_BOND_" + str_i, bondFetched).commit();
                        bondStored = bondFetched;
                        userImagePath = null;
                        userName = null;
                    }
                    // A missing name becomes "Usuario". Slot 0 is passed true for the second
                    // argument, and the slot index is kept on the User.
                    User currentUser = new User(userName != null ? userName : "Usuario", i == 0, userImagePath != null ? Uri.fromFile(new File(userImagePath)) : null, i, bondStored);
                    // With editingBond "A1..", the A1 tile is editing and every other tile is
                    // disabled. With "", none is either.
                    currentUser.isEditing = editingBond.equals(currentUser.bond);
                    currentUser.isDisabled = editingBond.length() > 0 && !editingBond.equals(currentUser.bond);
                    if (mCurrentDoor.bonds.contains(bondStored)) {
                        mUsers.add(currentUser);
                    }
                    // The list is handed to the adapter again after each added tile; the adapter
                    // ends up with the full list.
                    mAdapter.setItems(mUsers);
                }
            }
        }
        mRefreshing = false;
    }

    private void showDeleteUserDialog() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ConfirmationDialog.newInstance(new ConfirmationDialog.ConfirmationDialogListener() {
            @Override
            public void onOkClick(ConfirmationDialog dialog) {
                dialog.dismiss();
                // Passes the bond's first byte, its slot number in hex, to clearBond. Local
                // cleanup happens later in deleteUser, once 0x1236 reports a changed count.
                clearBond((byte) Integer.parseInt(currentUser.bond.substring(0,2), 16));
            }

            @Override
            public void onCancelClick(ConfirmationDialog dialog) {
                dialog.dismiss();
            }
        }, R.string.settings_edit_user_delete_user, R.string.delete_user_message, R.string.delete).show(ft, "dialog");
    }

    @Override
    protected void onPause() {
        // Leaving for any other reason than an own screen, back or image pick drops the Bluetooth
        // link. Unless an image is being picked, the app is also closed.
        if(!newActivityStarted) {
            if (bluetoothServiceConnected())
                disconnectBluetoothDevice();
            if (!fetchingImage)
                finishCloseApp();
        }
        // The receiver may not be registered when pause runs, and unregisterReceiver throws in
        // that case, so the error is swallowed.
        try {
            unregisterReceiver(mPairReceiver);
        } catch (Exception e) {}
        super.onPause();
    }

    @Override
    public void onBluetoothGattDataAvailable(String char_uuid, byte[] data) {
        super.onBluetoothGattDataAvailable(char_uuid, data);
        // 0x1238 returns one bond per enumerate call. A bond already in the list is recorded as a
        // blank slot, so the list still gains one entry per reply.
        if ("00001238-0000-1000-8000-00805f9b34fb".equals(char_uuid)) {
            if (bonds == null) bonds = new HashSet<>();
            if (mCurrentDoor.bonds == null) mCurrentDoor.bonds = new ArrayList<>();
            String bond_s = bytesToHex(data);
            if (!mCurrentDoor.bonds.contains(bond_s)) {
                mCurrentDoor.bonds.add(bond_s);
            } else {
                mCurrentDoor.bonds.add("");
            }
            bonds.add(bond_s);
            // While fewer distinct bonds are known than the door reports users, the next index is
            // requested. Each reply refreshes the grid, so tiles appear as they arrive.
            if(bonds.size() < mCurrentDoor.users){
                enumerate(++mBondIdx);
                refreshAdapter();
            } else {
                refreshAdapter();
            }
        } else if ("00001236-0000-1000-8000-00805f9b34fb".equals(char_uuid)) {
            // 0x1236 carries the user count in its second byte, which updates the label.
            mTvUsers.setText(String.format(getString(R.string.home_users_with_access), data[1]));
            // A count change while a tile is selected is taken as the device confirming a clear,
            // so the local slot and keys are removed then.
            if(mCurrentUserIndex >= 0 && data[1] != mCurrentDoor.users){
                deleteUser();
            }
        } else if ("00001239-0000-1000-8000-00805f9b34fb".equals(char_uuid)) {
            // 0x1239 carries a setting value in its first byte. It is applied only when a toggle
            // write is pending, and config is reset so later replies are ignored.
            if(config == CONFIG.AUTO_LOCK){
                updateUIAutoLock(data[0]);
                config = null;
            } else if (config == CONFIG.BEEP_LOCK) {
                updateUIBeepLock(data[0]);
                config = null;
            }
        }
        // After any notification, an empty bond set restarts enumeration from slot 0.
        if (bonds == null || bonds.size() == 0) {
            mBondIdx = 0;
            enumerate(mBondIdx);
        }
    }

    protected void updateUIAutoLock(byte isAutoLockOn) {
        // Mirrors updateUIBeepLock: a byte of 1 is on, the state is persisted under
        // address_AUTO_LOCK and copied into the Door.
        mIbtAutoLock.setSelected(isAutoLockOn == 1);
        mTvAutoLockState.setSelected(isAutoLockOn == 1);
        mTvAutoLockState.setText(isAutoLockOn == 1 ? R.string.settings_on : R.string.settings_off);
        sp.edit().putBoolean(App.currentDevice.getAddress() + "_AUTO_LOCK", mIbtAutoLock.isSelected()).commit();
        mCurrentDoor.autoLock = mIbtAutoLock.isSelected();
    }


    private final BroadcastReceiver mPairReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Watches bond-state broadcasts. Only a change from bonded to none clears every
            // preference key that contains this door's address and closes the screen. Every other
            // bond-state change just redraws the grid.
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                final int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                final int prevState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDED) { // delete bond
                    Set<String> keys = sp.getAll().keySet();
                    for (String k : keys) {
                        if (k.contains(mCurrentDoor.device.getAddress())) {
                            sp.edit().remove(k).commit();
                        }
                    }
                    finish();
                }
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on each resume to pair with the unregister in onPause.
        registerReceiver(mPairReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        // Without a current device the screen cannot work and ends as cancelled. The exception is
        // returning from the picker, where the device can come back through reconnecting.
        if (fetchingImage == false && App.currentDevice == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (bluetoothServiceConnected()) {
            // Re-attaches this activity as the connection callback so notifications resume after a
            // pause.
            serviceConnection.callback(this);
            mFirstResume = false;
            mTvName.setText(deviceAlias(App.currentDevice));
        } else if (fetchingImage && fetchedImage) {
            fetchingImage = false;
            reconnecting = true;
            connectBluetoothDevice(mDevice);
        } else if (!fetchingImage && !reconnecting) {
            unbindBluetoothService();
            finishCloseApp();
        }
    }

    private void openImageIntent() {
        // Camera output goes to a fixed img.png in the app's pictures folder, which
        // onActivityResult reads when the picker returns no URI.
        _uriStr = String.format("%s/img.png", getAppBaseFolder());
        List<Intent> cameraIntents = new ArrayList<>();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(_uriStr))); // this will set the pic path
        cameraIntents.add(captureIntent);

        Intent galIntent = new Intent();
        // Before KitKat, GET_CONTENT is used for the gallery; from KitKat on, OPEN_DOCUMENT with
        // the openable category.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            galIntent.setType("image/*");
            galIntent.setAction(Intent.ACTION_GET_CONTENT);
        } else {
            galIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            galIntent.addCategory(Intent.CATEGORY_OPENABLE);
            galIntent.setType("image/*");
        }

        // Choooser of filesystem options.
        chooserIntent = Intent.createChooser(galIntent, "");

        // Add the camera options.
        chooserIntent.putExtra(
                Intent.EXTRA_INITIAL_INTENTS,
                cameraIntents.toArray(new Parcelable[]{}));

        // Flagged before the chooser starts, so the onPause that follows keeps the screen alive
        // and does not finish the app.
        fetchingImage = true;
        startActivityForResult(chooserIntent, 1);
    }

    public String getAppBaseFolder() {
        String appFolder = "";
        boolean pathOK = false;
        try {
            // Returns the app's external pictures folder, creating it if needed. It returns ""
            // when the folder is unavailable, cannot be created, or the lookup throws.
            appFolder = getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
            File baseFolder = new File(appFolder);
            pathOK = baseFolder.exists();
            if (!pathOK) {
                pathOK = baseFolder.mkdirs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pathOK ? appFolder : "";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Tells the base class a result came back. The handling below runs only for request code 1
        // with RESULT_OK, and every branch sets fetchedImage so onResume can reconnect.
        onActivityResultNewActivity = true;
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Uri selectedImageUri;
            // A gallery pick supplies a data URI. A camera capture may supply none, and then the
            // known output path is used.
            if (data != null && data.getData() != null) {
                selectedImageUri = data.getData();
            } else {
                selectedImageUri = Uri.parse(_uriStr);
            }
            int rotation = 0;
            try {
                String exifOrientation = new ExifInterface(selectedImageUri.toString().replace("file://", "")).getAttribute(ExifInterface.TAG_ORIENTATION);
                int orientation = exifOrientation != null ? Integer.parseInt(exifOrientation) : ExifInterface.ORIENTATION_NORMAL;
                rotation = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : 0;
                rotation = orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : rotation;
                rotation = orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : rotation;
            } catch (Exception e) {
            }
            InputStream stream = null;
            try {
                // Plain paths in the app folder or under /data are opened as files; anything else,
                // such as a content URI, goes through the content resolver.
                if (selectedImageUri.toString().startsWith(getAppBaseFolder())
                        || selectedImageUri.toString().startsWith("/data")) {
                    stream = new FileInputStream(new File(selectedImageUri.toString()));
                } else {
                    stream = getContentResolver().openInputStream(selectedImageUri);
                }
                // A rotated image is decoded, turned and re-encoded as PNG into memory, so the
                // scaling step below reads an upright stream either way.
                if (rotation != 0) {
                    Bitmap bitmap = BitmapFactory.decodeStream(stream);
                    stream.close();
                    Matrix matrix = new Matrix();
                    matrix.setRotate(rotation, bitmap.getWidth(), bitmap.getHeight());
                    Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                    rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                    stream = new ByteArrayInputStream(outStream.toByteArray());
                }
                Bitmap bitmap = BitmapFactory.decodeStream(stream);
                stream.close();
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                float newWidth;
                float newHeight;
                // Scales the longer side to 150 and keeps the ratio. For 600x400: width 150,
                // height 150/600*400 = 100. For 400x600: width 100, height 150.
                if (w > h) {
                    newWidth = THUMBNAIL_DIM;
                    newHeight = THUMBNAIL_DIM / bitmap.getWidth() * bitmap.getHeight();
                } else
                {
                    newWidth = THUMBNAIL_DIM / bitmap.getHeight() * bitmap.getWidth();
                    newHeight = THUMBNAIL_DIM;
                }
                Bitmap scaledbm = Bitmap.createScaledBitmap(bitmap, (int) newWidth, (int) newHeight, true);
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                scaledbm.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                stream = new ByteArrayInputStream(outStream.toByteArray());
                // The file name combines the device address without colons and the bond's slot
                // index, so each slot has its own picture file.
                int bondIdx = mCurrentDoor.bonds.indexOf(currentUser.bond);
                mCurrentUserImagePath = String.format("%s/%s_%d.png",
                        getAppBaseFolder(),
                        App.currentDevice.getAddress().replace(":",""),
                        bondIdx);
                IOUtils.copy(stream, new FileOutputStream(mCurrentUserImagePath));
                // The picture path is only saved to preferences when the user presses save. The
                // tile is taken by its position in mUsers, which has no blank slots.
                currentUser = mUsers.get(mCurrentUserIndex);
                // Keeps any name typed during this edit on the refreshed tile, marked as editing
                // with a picture chosen.
                currentUser.name = newUserName;
                currentUser.pictureUri = Uri.fromFile(new File(mCurrentUserImagePath));
                currentUser.isImageSelected = true;
                currentUser.isEditing = true;
                mAdapter.setItems(mUsers);
                fetchedImage = true;
            } catch (Exception e) {
                e.printStackTrace();
                fetchedImage = true;
            }
        } else {
            fetchedImage = true;
        }
    }

    private void performCrop() {
        try {
            Intent cropIntent = new Intent("com.android.camera.action.CROP");
            cropIntent.setDataAndType(Uri.fromFile(new File(mCurrentUserImagePath)), "image/*");
            cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCurrentUserImagePath)));
            cropIntent.putExtra("crop", "true");
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            cropIntent.putExtra("outputX", 360);
            cropIntent.putExtra("outputY", 360);
            cropIntent.putExtra("return-data", true);
            startActivityForResult(cropIntent, 2);
        }
        catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        newActivityStarted = true;
        // Returns the Door with any changed settings and users as the result. newActivityStarted
        // keeps onPause from dropping the link.
        Intent rdoIntent = new Intent(this, this.getClass());
        rdoIntent.putExtra("door", mCurrentDoor);
        setResult(RESULT_OK, rdoIntent);
        Log.d("DEVICE",mCurrentDoor.toString());
        finish();
    }

    @Override
    public void onBluetoothGattError(int error) {
        // A discovery error also disconnects first. Every error closes the screen.
        if(error == BLE_GATT_ERROR_DISCOVERING){
            disconnectBluetoothDevice();
        }
        finishCloseApp();
    }

    @Override
    public void onBluetoothGattDisconnected(BluetoothDeviceServiceConnection deviceConnection, BluetoothDeviceService service) {
        // A disconnect is ignored while the picker is open or the link is being reopened;
        // otherwise the app closes.
        if(!fetchingImage && !reconnecting){
            finishCloseApp();
        }
    }

    @Override
    public void onBluetoothGattConnected(BluetoothDeviceServiceConnection deviceConnection, BluetoothDeviceService service) {
        // The new connection must be given this activity as its callback before notifications
        // reach onBluetoothGattDataAvailable.
        deviceConnection.callback(this);
        reconnecting = false;
    }

    @Override
    public void onServiceDisconnected() {
        // Same guard as a GATT disconnect, but a lost service ends only this screen, as cancelled.
        if(!fetchingImage && !reconnecting){
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
