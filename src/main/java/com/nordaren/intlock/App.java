/*
 * Holds process-wide static state, namely the application context and the current Bluetooth
 * device. On creation it installs a default uncaught-exception handler that logs each crash and
 * then passes it to the handler that was installed before it.
 */
package com.nordaren.intlock;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

public class App extends Application {

    public static final boolean DEBUG_MODE = false;

    public static boolean isAppRunning = false;

    public static Context context;

    public static BluetoothDevice currentDevice;

    private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // This assigns the static field, so context() returns the application context to any
        // caller once onCreate has run.
        this.context = getApplicationContext() ;

        try {
            defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler() ;
            // The handler field is initialised when the object is constructed, before onCreate
            // runs, so it is already set when it is installed here.
            Thread.setDefaultUncaughtExceptionHandler( uncaughtExceptionHandler ) ;
        } catch ( Exception e ) {
            Log.e ( "InjusaCar" , e.getMessage () ) ;
        }
    }

    // Logs the uncaught exception, then hands it on to the previous default handler
    private Thread.UncaughtExceptionHandler uncaughtExceptionHandler =
            new Thread.UncaughtExceptionHandler() {

                @Override
                public void uncaughtException( Thread thread , Throwable ex ) {

                    Log.e ( "InjusaCar" , "Uncaught Exception: " , ex ) ;

                    defaultUncaughtExceptionHandler.uncaughtException ( thread , ex ) ;
                }
            } ;

    public static Context context () {
        return context ;
    }

    public static void release () {
        isAppRunning = false ;
    }
}
