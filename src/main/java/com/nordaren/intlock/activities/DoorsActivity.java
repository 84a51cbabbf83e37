/*
 * Lists the phone's bonded Bluetooth door locks in a RecyclerView and drives connecting, lock
 * toggling, pairing new doors and key retrieval for them. refreshAdapter rebuilds the rows from
 * the bonded devices, using live characteristic values for the connected door and
 * SharedPreferences values keyed by device address for the others. Selecting a row either toggles
 * the connected door's lock or starts a connection, guarded by a progress dialog and a delayed
 * dismissal. Incoming GATT data on one characteristic starts a chained beep-lock read and then an
 * auto-lock read, and the config field records which of the two the next reply answers. Discovery
 * results either pair the first found device or, in recovery mode, connect to it so that
 * sendRetrieveKey can run once services are discovered.
 */
package com.nordaren.intlock.activities;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nordaren.intlock.App;
import com.nordaren.intlock.R;
import com.nordaren.intlock.adapter.DoorAdapter;
import com.nordaren.intlock.adapter.DoorAdapterItem;
import com.nordaren.intlock.decorator.DividerItemDecoration;
import com.nordaren.intlock.dialogs.RetrieveKeyDialog;
import com.nordaren.intlock.domain.Door;
import com.nordaren.intlock.utils.Utils;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.Set;

@SuppressWarnings({"deprecation", "JavaDoc"})
public class DoorsActivity extends BluetoothBaseActivity implements DoorAdapter.OnItemSelectedListener{

    // Milliseconds before ConnectBluetoothTimeoutHandler dismisses the connecting dialog, whether
    // or not the connection has finished by then.
    private static final long CONNECT_TIMEOUT = 4000;
    private DoorAdapter mAdapter;


    private ProgressDialog mConnectingProgressDlg;
    private ProgressDialog mDiscoverProgressDlg;


    private RecyclerView mRvDoors;

    // Digits typed into RetrieveKeyDialog; sendRetrieveKey left-pads them to eight characters and
    // packs them into four bytes.
    private String mRetrieveKey;

    int numRetries = 0;
    boolean connecting = false;

    // Row of the device that equals App.currentDevice while the service is connected.
    // refreshAdapter resets it to null on each rebuild, and onActivityResult replaces it with the
    // Door returned by DoorActivity.
    private Door currentDoor = null;

    // mReadBeepLock and mReadAutoLock stop the beep-lock and auto-lock reads from being requested
    // again after the first pass; onResume clears them so each resume reads both settings once
    // more.
    private boolean mReadLock = false;
    private boolean mReadBeepLock = false;
    private boolean mReadAutoLock= false;

    private int mBondIdx = 0;
    private ArrayList<BluetoothDevice> mDeviceList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doors);
        
        Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Scroll flags of 0 keep the toolbar pinned instead of collapsing while the list scrolls.
		AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams)findViewById(R.id.toolbar).getLayoutParams();
		params.setScrollFlags(0);
		toolbar.setLayoutParams(params);
		
		ActionBar actionBar = getSupportActionBar();
		// Home and up navigation are turned off, the title is blanked and both custom back buttons
		// are hidden, so this screen shows no back control.
		actionBar.setHomeButtonEnabled(false);
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowHomeEnabled(false);

		actionBar.setTitle("");	
        
		toolbar.findViewById(R.id.tb_ibt_back).setVisibility(View.GONE);
		toolbar.findViewById(R.id.tb_ibt_back_big).setVisibility(View.GONE);

        mRvDoors = findViewById(R.id.rv_doors);

        // Must run in onCreate because onResume calls refreshAdapter, which dereferences mAdapter.
        setupRecyclerView();

        prepareDialogs();
    }

    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRvDoors.setLayoutManager(layoutManager);
        mRvDoors.setItemAnimator(new DefaultItemAnimator());
        mRvDoors.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL, R.drawable.divider));

        // Created with no items; rows arrive through setItems in refreshAdapter, and the activity
        // receives row clicks, long clicks and button callbacks as the listener.
        mAdapter = new DoorAdapter(this, null, this);

        mRvDoors.setAdapter(mAdapter);
        mRvDoors.setHasFixedSize(true);
    }

    // Paints a white band over the gap a removed row leaves while the item animator runs. Example:
    // last view coming down has bottom 300 and translationY -100, first view coming up has top 400
    // and translationY 50, so the band spans y 200 to 450 across the full width.
    private void setUpAnimationDecoratorHelper() {
        mRvDoors.addItemDecoration(new RecyclerView.ItemDecoration() {
            //we want to cache this and not allocate anything repeatedly in the onDraw method
            Drawable background;
            boolean initiated;

            private void init() {
                background = new ColorDrawable(Color.WHITE);
                initiated = true;
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                if (!initiated) {
                    init();
                }

                //draw the background view
                if (parent.getItemAnimator().isRunning()) {
                    //some items might be animating down and some items might be animating up to close the gap left by the removed item
                    //find first child with translationY > 0
                    //and last one with translationY < 0
                    View lastViewComingDown = null;
                    View firstViewComingUp = null;

                    //this is fixed
                    int left = 0;
                    int right = parent.getWidth();

                    //this we need to find out
                    int top = 0;
                    int bottom = 0;
                    // Keeps the last child with negative translation and only the first child with
                    // positive translation, which bound the gap from above and below.
                    for (int i = 0, count = parent.getLayoutManager().getChildCount(); i < count; i++) {
                        View child = parent.getLayoutManager().getChildAt(i);
                        if (child.getTranslationY() < 0) {
                            //view is coming down
                            lastViewComingDown = child;
                        } else if (child.getTranslationY() > 0 && firstViewComingUp == null) {
                            //view is coming up
                            firstViewComingUp = child;
                        }
                    }

                    // With only one side moving, the band reaches from that view's drawn edge to
                    // its final edge.
                    if (lastViewComingDown != null && firstViewComingUp != null) {
                        // views are coming down AND going up to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    } else if (lastViewComingDown != null) {
                        // views are going down to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = lastViewComingDown.getBottom();
                    } else if (firstViewComingUp != null) {
                        // views are coming up to fill the void
                        top = firstViewComingUp.getTop();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    }

                    background.setBounds(left, top, right, bottom);
                    background.draw(c);

                }
                super.onDraw(c, parent, state);
            }

        });
    }

    // Enables swipe-left on rows with no drag and drop; a swipe either marks the row pending
    // removal or removes it, depending on the adapter's undo setting.
    private void setUpItemTouchHelper() {
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            //we want to cache these and not allocate anything repeatedly in the onChildDraw method
            Drawable background;
            Drawable xMark;
            int xMarkMargin;
            boolean initiated;

            private void init() {
                background = new ColorDrawable(Color.WHITE);
                xMark = ContextCompat.getDrawable(DoorsActivity.this, R.drawable.ic_clear_24dp);
                xMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                xMarkMargin = (int) DoorsActivity.this.getResources().getDimension(R.dimen.ic_clear_margin);
                initiated = true;
            }

            // not important, we don't want drag & drop
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // A row already pending removal returns 0 so it cannot be swiped a second time
                // before the undo window ends.
                int position = viewHolder.getAdapterPosition();
                if (mAdapter.isUndoOn() && mAdapter.isPendingRemoval(position)) {
                    return 0;
                }
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                int swipedPosition = viewHolder.getAdapterPosition();
                // With undo on, the row is only marked; otherwise it is removed at once.
                if (mAdapter.isUndoOn()) {
                    mAdapter.pendingRemoval(swipedPosition);
                } else {
                    mAdapter.remove(swipedPosition);
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                View itemView = viewHolder.itemView;
                // Position -1 means the holder no longer maps to an adapter item, so nothing is
                // drawn for it.
                if (viewHolder.getAdapterPosition() == -1) {
                    //not interested in those
                    return;
                }

                if (!initiated) {
                    init();
                }

                // draw the swipe background
                background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                background.draw(c);

                // draw the x mark
                int itemHeight = itemView.getBottom() - itemView.getTop();
                int intrinsicWidth = xMark.getIntrinsicWidth();
                int intrinsicHeight = xMark.getIntrinsicWidth();

                // The x mark is right-aligned inside the margin and centred vertically; with item
                // height 120 and icon size 48 its top sits 36 below the item top.
                int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
                int xMarkRight = itemView.getRight() - xMarkMargin;
                int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                int xMarkBottom = xMarkTop + intrinsicHeight;
                xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

                xMark.draw(c);

                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        mItemTouchHelper.attachToRecyclerView(mRvDoors);
    }


    // Rebuilds every row from getBondedDevices plus one trailing buttons row. Only the connected
    // door reads live values from the lock characteristic; other fields come from preferences
    // stored under the device address with a suffix.
    @Override
    void refreshAdapter() {
        final ArrayList<DoorAdapterItem> discoveredDoors = new ArrayList<>();

        currentDoor = null;

        Door door = null;
		for (BluetoothDevice device : getBondedDevices()) {
			door = new Door();
			door.device = device;
            // A saved alias wins over the Bluetooth name; the name is used when deviceAlias
            // returns null.
            String name = deviceAlias(door.device);
            if (name == null) {
                name = device.getName();
            }
            door.name = name;

            // A door counts as connected only when the service is connected and its device equals
            // App.currentDevice.
            boolean isConnectedDoor = (bluetoothServiceConnected() && App.currentDevice.equals(door.device));
            if (isConnectedDoor) currentDoor = door;
			door.battery = sp.getInt(device.getAddress()+"_BATTERY", 0);
            // containsCurrentSessionDevice is asked of the previous item list, because setItems
            // runs only after this loop.
            door.currentSession = isConnectedDoor || mAdapter.containsCurrentSessionDevice(App.currentDevice);
            door.connected = isConnectedDoor;
            door.admin = sp.getBoolean(device.getAddress()+"_ADMIN", false);
            // Byte 1 of the lock characteristic value holds the user count and byte 0 the lock
            // state; when the value is null the user count falls back to the saved one and the
            // lock byte to 0.
            door.users = isConnectedDoor && (serviceConnection.lockCharacteristic().getValue() != null) ? Integer.valueOf(serviceConnection.lockCharacteristic().getValue()[1]) : sp.getInt(device.getAddress()+"_USERS", 0);
            byte lockByte = isConnectedDoor && ( serviceConnection.lockCharacteristic().getValue()!=null) ? serviceConnection.lockCharacteristic().getValue()[0]:(byte) 0x00;

            // A connected door is locked for any lock byte other than LOCK_STATE_UNLOCKED and
            // LOCK_STATE_UNLOCKING; other doors use the saved _LOCKED flag.
            door.locked = isConnectedDoor ? !(lockByte == LOCK_STATE_UNLOCKED || lockByte == LOCK_STATE_UNLOCKING) : sp.getBoolean(device.getAddress()+"_LOCKED", false);
            door.autoLock = sp.getBoolean(device.getAddress()+"_AUTO_LOCK", false);
            door.beepLock = sp.getBoolean(device.getAddress()+"_BEEP_LOCK", false);

            Log.d("DEVICE",door.toString());

            DoorAdapterItem doorAdapterItem = new DoorAdapterItem(DoorAdapterItem.AdapterType.DOOR, door);
            discoveredDoors.add (doorAdapterItem);
        }

        // The buttons row is always appended, so the list never empties and a size above 1 means
        // at least one door.
        discoveredDoors.add (new DoorAdapterItem(DoorAdapterItem.AdapterType.BUTTONS, null));

        mAdapter.setItems(discoveredDoors);
	
        // Any row besides the buttons row is a door.
        if(discoveredDoors.size()>1) {
	        View v = findViewById(R.id.tv_no_door);
	        v.setVisibility(View.GONE);
        }
    }

    // Both dialogs ignore back presses and close only through their negative button; cancelling
    // the scan dialog also stops discovery on the Bluetooth adapter.
    void prepareDialogs() {
        mConnectingProgressDlg = new ProgressDialog(this);
        mConnectingProgressDlg.setMessage(getString(R.string.connecting));
        mConnectingProgressDlg.setCancelable(false);
        mConnectingProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.settings_camera_option_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                    }
                });
        mDiscoverProgressDlg = new ProgressDialog(this);
        mDiscoverProgressDlg.setMessage(getString(R.string.message_scanning));
        mDiscoverProgressDlg.setCancelable(false);
        mDiscoverProgressDlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.settings_camera_option_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        bluetoothAdapter().cancelDiscovery();
                    }
                });
	}

    @Override
    public void onSelected(int position) {
        // From Lollipop on, location must be on before connecting; the same test as gpsEnabled is
        // made here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!Utils.isGPSEnabled(context())) {
                showToast(getString(R.string.error_gps_is_not_enabled));
                return;
            }
        }

        BluetoothDevice device = ((Door)mAdapter.getItem(position).item).device;
        // The same door, still connected, toggles the lock according to the state refreshAdapter
        // derived; any other door starts a connection.
        if (App.currentDevice != null && device.getAddress().equals(App.currentDevice.getAddress()) && bluetoothServiceConnected()) {
            //if connected to the same door, toggle the lock
            if(currentDoor!=null){
                if(currentDoor.locked) unlock();
                else lock();
            }
            
        } else{
            //otherwise connect
            mConnectingProgressDlg.show();
            connectBluetoothDevice(device);
            //time out handler
            new ConnectBluetoothTimeoutHandler(mConnectingProgressDlg).sendMessageDelayed(new Message(), CONNECT_TIMEOUT);
        }
    }

    // Static so a pending message keeps only the dialog alive, not the activity; the default
    // Handler constructor binds it to the looper of the creating thread, here the main thread.
    static class ConnectBluetoothTimeoutHandler extends Handler {
        ProgressDialog mProgressDialog;
        public ConnectBluetoothTimeoutHandler(ProgressDialog progressDialog) {
            mProgressDialog = progressDialog;
        }

        @Override
        public void handleMessage(Message msg) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onSettingsSelected(int position) {
    	
    	// newActivityStarted tells onPause not to disconnect and close the app while DoorActivity
    	// is open.
    	newActivityStarted = true;
		Intent intent = new Intent(this, DoorActivity.class);
		// The position argument is not used; the extra is whatever currentDoor holds, which is
		// null when no door is connected.
		intent.putExtra("door", currentDoor);
		intent.setExtrasClassLoader(Door.class.getClassLoader());
		startActivityForResult(intent, 0);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	// DoorActivity may return an edited Door, which replaces currentDoor until the next
    	// refreshAdapter.
    	if(data != null && data.hasExtra("door")){
    		currentDoor = data.getParcelableExtra("door");
    	}
    }

    @Override
    public void onAddDoorClick() {

        // Posting defers showing the scan dialog until after doDiscoverNearest returns and the
        // dismissal below has run.
        getWindow().getDecorView().findViewById(android.R.id.content).post(new Runnable() {
            @Override
            public void run() {
                // Checked here too: the dismiss below runs before this post.
                if (gpsEnabled()) mDiscoverProgressDlg.show();
            }
        });
        doDiscoverNearest(true);
        if(!gpsEnabled()) mDiscoverProgressDlg.dismiss();
    }

    @Override
    public void onRetrieveKeyClick() {
        // Any connection is dropped before asking for the key; the recovery flow reconnects
        // through discovery once the key is entered.
        disconnectBluetoothDevice();
        showRetrieveKeyDialog();
    }

    @Override
    public void onLongClick(int position) {
        // Disconnects unless the pressed door is the one already connected, then makes it
        // App.currentDevice so the delete dialog acts on that door.
        final BluetoothDevice device = ((Door)mAdapter.getItem(position).item).device;
        if (App.currentDevice == null || !device.getAddress().equals(App.currentDevice.getAddress()) || !bluetoothServiceConnected()) {
            disconnectBluetoothDevice();
        }
        App.currentDevice = ((Door)mAdapter.getItem(position).item).device;
		showDeleteDoorDialog();
    }

    @Override
    public void onBluetoothGattServicesDiscovered() {
        super.onBluetoothGattServicesDiscovered();
        // In recovery mode the discovered services are used only to send the retrieve key;
        // otherwise a background thread requests the lock characteristic.
        if (mRecovery) {
            if(mDiscoverProgressDlg.isShowing()) mDiscoverProgressDlg.dismiss();
            Log.d(BluetoothDevice.class.getSimpleName(), "Vinculado a "+App.currentDevice.getAddress());
            sendRetrieveKey();
        } else {
        	//read the lock state, retrying up to 5 times
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (this) {
                            try {
                                int attempt = 0;
                                // readCharacteristic returning false means the read was not
                                // started; the loop retries every 100 ms for at most 5 extra
                                // tries, about 500 ms, and stops early if the service disconnects
                                // or the characteristic is null. wait needs the Runnable's
                                // monitor, hence the synchronized block.
                                while (bluetoothServiceConnected() && serviceConnection.lockCharacteristic() != null && !bluetoothService.readCharacteristic(serviceConnection.lockCharacteristic()) && attempt < 5) {
                                    wait(100);
                                    attempt++;
                                }
                            } catch (Exception ie) {
                                ie.printStackTrace();
                            }
                        }
                    }
                }).start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered on every resume; onPause unregisters it in both of its branches.
        registerReceiver(mPairReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

        mReadLock = false;
        mReadBeepLock = false;
        mReadAutoLock = false;

        // A new read of the lock characteristic feeds onBluetoothGattDataAvailable, while
        // refreshAdapter below shows the values already held.
        if(bluetoothServiceConnected()){
        	bluetoothService.readCharacteristic(serviceConnection.lockCharacteristic());
        }
    	refreshAdapter();
    }
    
    @Override
    protected void onDestroy() {
        disconnectBluetoothDevice();
        super.onDestroy();
    }

    @Override
    public void onBluetoothGattDataAvailable(String uuid, byte[] data) {
        super.onBluetoothGattDataAvailable(uuid, data);

        // Data on this first UUID rebuilds the rows and, unless the beep-lock reply has already
        // been handled, starts the config chain with config set to BEEP_LOCK.
        if("00001236-0000-1000-8000-00805f9b34fb".equals(uuid)){
        	refreshAdapter();
            if(!mReadBeepLock){
                config = CONFIG.BEEP_LOCK;
                readBeepLock(null);
            }
        } else if ("00001235-0000-1000-8000-00805f9b34fb".equals(uuid)) {
            // Rebuilds only when there is no current door or its stored battery differs from the
            // unsigned byte at offset 3 of the battery characteristic; the data argument is not
            // used in this branch.
            if(currentDoor==null || currentDoor.battery.intValue() != serviceConnection.batteryLevelCharacteristic().getIntValue(android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8, 3).intValue())
            refreshAdapter();
        } else if ("00001239-0000-1000-8000-00805f9b34fb".equals(uuid)) {
            // Replies on this UUID answer the pending config read. A BEEP_LOCK reply stores the
            // beep flag, switches config to AUTO_LOCK and requests auto-lock; the AUTO_LOCK reply
            // stores that flag and ends the chain.
            if(config == CONFIG.BEEP_LOCK){
                // A nonzero first byte means enabled. currentDoor must be non-null here, so
                // refreshAdapter must already have matched the connected device; the value is
                // saved under the address so later rebuilds pick it up.
                currentDoor.beepLock = data[0]!=0;
                sp.edit().putBoolean(App.currentDevice.getAddress()+"_BEEP_LOCK", currentDoor.beepLock).commit();
                config = CONFIG.AUTO_LOCK;
                if(!mReadAutoLock){
                    mReadBeepLock = true;
                    readAutoLock(null);
                }
            }else if (config == CONFIG.AUTO_LOCK){
                mReadAutoLock= true;
                currentDoor.autoLock = data[0]!=0;
                sp.edit().putBoolean(App.currentDevice.getAddress()+"_AUTO_LOCK", currentDoor.autoLock).commit();
            }
        }
        // Any incoming data closes both progress dialogs, which is how a finished connection
        // clears them before the timeout.
        if(mDiscoverProgressDlg.isShowing()) mDiscoverProgressDlg.dismiss();
        if(mConnectingProgressDlg.isShowing()) mConnectingProgressDlg.dismiss();
    }

    @Override
    protected void onPause() {
        // Leaving the screen without opening another activity or a permission request disconnects
        // and closes the app; otherwise only the receiver is dropped, and the exception thrown
        // when it is not registered is swallowed.
        if (!newActivityStarted && !checkingPermissions) {
            disconnectBluetoothDevice();
            unregisterReceiver(mPairReceiver);
            finishCloseApp();
        } else {
            try {
                unregisterReceiver(mPairReceiver);
            } catch (Exception e) {}
        }

        super.onPause();
    }

    @Override
    protected void updateBluetoothDiscoveredState(boolean discovered) {
        // In recovery mode the first discovered device is connected with a timeout; otherwise a
        // finished discovery pairs the first device, and an unfinished one only closes the scan
        // dialog. The connecting dialog is dismissed in every case.
        if(mRecovery){
            if(discoveredDevices.size()>0){
                connectBluetoothDevice(discoveredDevices.get(0));
                new ConnectBluetoothTimeoutHandler(mConnectingProgressDlg).sendMessageDelayed(new Message(), CONNECT_TIMEOUT);
            }
        } else {
            if (discovered) {
                if(discoveredDevices.size()>0){
                    pairDevice(discoveredDevices.get(0));
                }
            } else {
                mDiscoverProgressDlg.dismiss();
            }
        }

        if (mConnectingProgressDlg !=null){
            mConnectingProgressDlg.dismiss();
        }
    }

    @Override
    public void onServiceDisconnected() {
        super.onServiceDisconnected();
        refreshAdapter();
    }

    @Override
    public void onDeviceDiscovered(BluetoothDevice device) {
        super.onDeviceDiscovered(device);
        // Every discovered device is connected at once.
        connectBluetoothDevice(device);
    }

    @Override
    protected void onBluetoothAdapterEnabled() {
        super.onBluetoothAdapterEnabled();
        refreshAdapter();
    }

    // Each step is tried separately: a failing pairing confirmation, or a failing reflective call
    // to cancelPairingUserInput, is printed and createBond is still attempted.
    private void pairDevice(BluetoothDevice device) {
        try {
            try {
                device.setPairingConfirmation(true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                device.getClass().getMethod("cancelPairingUserInput").invoke(device);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Log.d("BluetoothActivity", "PAIRING DEVICE "+device.getAddress());
            device.createBond();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private final BroadcastReceiver mPairReceiver= new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                final int state        = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                final int prevState    = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                final BluetoothDevice device   = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // Bonding to bonded connects the new door; bonded to none removes its saved
                // settings and rebuilds; any other move to none outside recovery reports a
                // rejection.
                if (state == BluetoothDevice.BOND_BONDED && prevState == BluetoothDevice.BOND_BONDING) {
                    showToast(getString(R.string.paired));
                    connectBluetoothDevice(device);
                } else if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDED){
                	
                    showToast(getString(R.string.unpaired));
                    
                    mDiscoverProgressDlg.dismiss();
                    if(mConnectingProgressDlg.isShowing()) mConnectingProgressDlg.dismiss();
                    
                    Set<String> keys = sp.getAll().keySet();
                    for (String s : keys){
                    	// Removes every preference whose key contains the address, such as the
                    	// _BATTERY, _ADMIN and _LOCKED entries.
                    	if(s.contains(device.getAddress())) sp.edit().remove(s).commit();
                    }
                    refreshAdapter();
                } else if(state == BluetoothDevice.BOND_NONE && !mRecovery){
                	
                    showToast(getString(R.string.rejected));
                    mDiscoverProgressDlg.dismiss();
                }
            }
        }
    };

    private void showRetrieveKeyDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        DialogFragment dialog = RetrieveKeyDialog.newInstance(new RetrieveKeyDialog.RetrieveKeyDialogListener() {
            @Override
            public void onOkClick(RetrieveKeyDialog dialog, String key) {
                // The key is kept and recovery mode set before discovery starts, so discovery and
                // service callbacks take the recovery branches.
                mRetrieveKey = key;
                mRecovery = true;
                dialog.dismiss();
                mDiscoverProgressDlg.show();
                doDiscoverNearest(false);
                if(!gpsEnabled()) mDiscoverProgressDlg.dismiss();
            }

            @Override
            public void onCancelClick(RetrieveKeyDialog dialog) {
                // Cancelling leaves recovery mode so later discovery pairs instead of sending a
                // key.
                mRecovery = false;
                dialog.dismiss();
                disconnectBluetoothDevice();
            }
        });
        dialog.show(ft, "dialog");
    }

    protected boolean gpsEnabled(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!Utils.isGPSEnabled(context())) {
                return false;
            }
        }
        return true;
    }

    // Packs eight decimal digits into four bytes, two digits per byte with the first in the high
    // nibble. Example: "1234" pads to "00001234" and becomes 0x00, 0x00, 0x12, 0x34. A non-digit
    // character makes Byte.valueOf throw NumberFormatException.
    protected void sendRetrieveKey(){
        byte[] byteKey = {0,0,0,0};

        int intLength= mRetrieveKey.length();
        for(int i=intLength; i<8; i++){
            mRetrieveKey = "0"+mRetrieveKey;
        }

        // Byte arithmetic wraps, so "99" gives 0x90 plus 9, the bit pattern 0x99 (-103 when read
        // as signed).
        byteKey [0] = (byte)((0xFF & Byte.valueOf(mRetrieveKey.substring(0,1)))<<4);
        byteKey [0] +=  (byte)(0xFF & Byte.valueOf(mRetrieveKey.substring(1,2)));

        byteKey [1] = (byte)((0xFF & Byte.valueOf(mRetrieveKey.substring(2,3)))<<4);
        byteKey [1] +=  (byte)(0xFF & Byte.valueOf(mRetrieveKey.substring(3,4)));

        byteKey [2] = (byte)((0xFF & Byte.valueOf(mRetrieveKey.substring(4,5)))<<4);
        byteKey [2] +=  (byte)(0xFF & Byte.valueOf(mRetrieveKey.substring(5,6)));

        byteKey [3] = (byte)((0xFF & Byte.valueOf(mRetrieveKey.substring(6,7)))<<4);
        byteKey [3] +=  (byte)(0xFF & Byte.valueOf(mRetrieveKey.substring(7)));

        // The key is sent only while the service is connected.
        if(bluetoothServiceConnected() ) retrieveKey(byteKey);
    }

    @Override
    public void onKeySent() {
        // Once the key is sent, recovery mode ends and later discoveries pair normally.
        mRecovery = false;
    }

    @Override
    protected void connectBluetoothDevice(BluetoothDevice device) {
        // Every connection attempt, including ones from discovery and pairing, schedules its own
        // dismissal of the connecting dialog.
        new ConnectBluetoothTimeoutHandler(mConnectingProgressDlg)
                .sendMessageDelayed(new Message(), CONNECT_TIMEOUT);

        super.connectBluetoothDevice(device);

    }
    
    // Which setting the next reply on the config UUID belongs to.
    private enum CONFIG{
        BEEP_LOCK,
        AUTO_LOCK
    }

    // Starts at BEEP_LOCK; the first-UUID branch sets it back to BEEP_LOCK whenever it starts a
    // new chain.
    private CONFIG config = CONFIG.BEEP_LOCK;
}
