package com.nordaren.intlock;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.nordaren.intlock.activities.DoorsActivity;
import com.nordaren.intlock.activities.SplashActivity;
import com.nordaren.intlock.services.BluetoothDeviceService;
import com.nordaren.intlock.services.BluetoothDeviceServiceConnection;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The phone as the app expects to find it: BLE present, Bluetooth on, permissions granted, GPS on,
 * and binding reaching a real BluetoothDeviceService.
 */
public final class Phone {

    private Phone() { }

    public static BluetoothAdapter prepare() {
        Application app = RuntimeEnvironment.getApplication();
        // A new process: the app's static state starts empty.
        if (BluetoothDeviceServiceConnection.currentInstance() != null) {
            BluetoothDeviceServiceConnection.currentInstance().release();
        }
        App.currentDevice = null;
        // As on Android, a deliberate unbind does not call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        Intent intent = new Intent(app, BluetoothDeviceService.class);
        BluetoothDeviceService service = Robolectric.setupService(BluetoothDeviceService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, BluetoothDeviceService.class), service.onBind(intent));
        return adapter;
    }

    /** Bonds a device named INTLOCK at the given address. */
    public static BluetoothDevice bond(BluetoothAdapter adapter, String address) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("INTLOCK");
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    /** Starts the launcher and the home screen it opens, as Android would. */
    public static ActivityController<DoorsActivity> startHome() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(DoorsActivity.class, next).setup();
    }

    /**
     * Lets the app's worker threads and main looper run, the looper's clock following real time,
     * until the condition holds; fails after ten seconds.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper's tasks due within the given time (scan time-outs, delayed posts). */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The intent as the started activity receives it: Android parcels it on the way. */
    public static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /** Presses OK on the confirmation dialog the screen shows. */
    public static void confirmDialog(FragmentActivity activity) {
        idleFor(200);
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).requireView()
                .findViewById(R.id.bt_ok).performClick();
    }

    /** Taps the first door's row and waits until the row shows it connected. */
    public static void connect(DoorsActivity home) {
        row(home, 0).performClick();
        waitFor("the door connected", () -> row(home, 0).findViewById(R.id.ibt_device_settings).getVisibility() == View.VISIBLE);
    }

    public static int rows(DoorsActivity home) {
        return ((RecyclerView) home.findViewById(R.id.rv_doors)).getAdapter().getItemCount();
    }

    /** The row at the position of the home screen's list, laid out as shown. */
    public static View row(DoorsActivity home, int position) {
        return laidOut(home.findViewById(R.id.rv_doors)).findViewHolderForAdapterPosition(position).itemView;
    }

    public static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A PNG picture of the given size in the app's cache, as a gallery would hand over. */
    public static File picture(int width, int height) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), width + "x" + height + ".png");
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF29B6F6);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
