/*
 * Lets the user set a numeric password on the current Bluetooth device. The save button checks
 * that both entries match and hold one to eight digits, packs the number into four bytes and
 * passes them to the inherited createPassword. Its callback hides the keyboard and closes the
 * screen. The newActivityStarted flag, set when going back, tells onPause whether to keep the
 * Bluetooth link or drop it and close the app, while onResume rebinds or reconnects to
 * App.currentDevice.
 */
package com.nordaren.intlock.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.nordaren.intlock.App;
import com.nordaren.intlock.R;
import com.nordaren.intlock.interfaces.ReadConfigCallback;
import com.nordaren.intlock.views.OnOneOffClickListener;

import java.nio.ByteBuffer;

public class CreatePasswordActivity extends BluetoothBaseActivity {

    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();
    private EditText mEtPassword ;
    private EditText mEtPassword2 ;

    private static final int halfByte = 0x0F;

    private static final int sizeOfIntInHalfBytes = 8;

    private static final int numberOfBitsInAHalfByte = 4;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_password);

        // Toolbar as title section
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar replaces the action bar with home and up turned off, so only the two custom
        // back buttons navigate away.
        setSupportActionBar ( toolbar ) ;
        ActionBar actionBar = getSupportActionBar ();
        actionBar.setHomeButtonEnabled ( false ) ;
        actionBar.setDisplayHomeAsUpEnabled ( false ) ;
        actionBar.setDisplayShowHomeEnabled ( false ) ;

        toolbar.findViewById ( R.id.tb_ibt_back ).setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {
                onBackPressed();
            }
        } );

        // The larger back button does the same as the first, and both go through onBackPressed so
        // that the flag is set.
        toolbar.findViewById ( R.id.tb_ibt_back_big ).setOnClickListener ( new View.OnClickListener () {
            @Override
            public void onClick ( View v ) {
                onBackPressed();
            }
        } );

        mEtPassword = findViewById ( R.id.et_password ) ;

        mEtPassword2 = findViewById ( R.id.et_password2 ) ;

        findViewById ( R.id.bt_save_password ).setOnClickListener ( new OnOneOffClickListener () {
            @Override
            public void onSingleClick ( View v ) {

                // Equality is checked first. Two empty entries pass this check and are then
                // refused by the digit pattern, which needs at least one digit.
                if ( !mEtPassword.getText ().toString ().equals ( mEtPassword2.getText ().toString () ) ) {
                    new AlertDialog.Builder ( CreatePasswordActivity.this )
                        .setTitle ( "Error" )
                        .setMessage ( "Los passwords no coinciden" )
                        .setPositiveButton ( "Ok" , new DialogInterface.OnClickListener () {
                            @Override
                            public void onClick ( DialogInterface dialog , int which ) {
                                dialog.dismiss () ;
                            }
                        } )
                        .create ()
                        .show () ;
                } else if ( !mEtPassword.getText ().toString ().matches ( "[0-9]{1,8}" ) ) {
                    new AlertDialog.Builder ( CreatePasswordActivity.this )
                            .setTitle ( "Error" )
                            .setMessage ( "S\u00f3lo d\u00edgitos" )
                            .setPositiveButton ( "Ok" , new DialogInterface.OnClickListener () {
                                @Override
                                public void onClick ( DialogInterface dialog , int which ) {
                                    dialog.dismiss () ;
                                }
                            } )
                            .create ()
                            .show () ;
                } else {
                    // At most eight digits gives 99999999, which is below Integer.MAX_VALUE, so
                    // the parse cannot overflow. ByteBuffer writes big-endian, so "1234" (0x4D2)
                    // becomes the bytes 00 00 04 D2. Leading zeros are lost, so "0012" and "12"
                    // give the same bytes.
                    byte[] buffer = ByteBuffer.allocate(4).putInt( Integer.valueOf ( mEtPassword.getText ().toString () ) ).array();
                    createPassword ( buffer , new ReadConfigCallback () {
                        @Override
                        public void onConfigDataAvailable ( int type , byte data ) {
                            // The reported type and data are not inspected, so any reply closes
                            // the screen. These calls are posted to the UI thread because views
                            // must be touched there.
                            runOnUiThread ( new Runnable () {
                                @Override
                                public void run () {
                                    hideKeyboard() ;
                                    onBackPressed () ;
                                }
                            } ) ;
                        }
                    } ) ;
                }
            }
        } );

        ( (TextView) findViewById ( R.id.tv_name ) ).setText ( deviceAlias ( App.currentDevice ) ) ;
    }

    /**
     * Formats an int as exactly eight uppercase hex digits, filling from the right one nibble at a
     * time, so 255 gives "000000FF". Because >>= is an arithmetic shift, negative values keep
     * their sign bits, so -1 gives "FFFFFFFF".
     */
    public static String decToHex(int decimal) {

        StringBuilder hex = new StringBuilder(sizeOfIntInHalfBytes);

        // Fill preset length the Hex-Array with zeros.
        hex.setLength(sizeOfIntInHalfBytes);

        // i decrement is the Index for the hex-Array, because the last Digits are the right most.
        for (int i = sizeOfIntInHalfBytes - 1; i >= 0; i--) {
            // Mask the leading zeros away (0xA = 0000 0000 0000 1010) with halfByte (0x0F) should return the last Digit (in this Example the A).
            int j = decimal & halfByte;
            // Assign the specific Hex-CharSign (here 'A') to the position in the hex CharArray.
            hex.setCharAt(i, hexDigits[j]);
            // Shift input Digits (0xA = 0000 0000 0000 1010) 4 bits to the right to get the next digit.
            // If there are no more digits, the Number = 0 (0000 0000) and just zeros will be filled up until completed the hex Array.
            decimal >>= numberOfBitsInAHalfByte;
        }

        return hex.toString();
    }

    @Override
    public void onBackPressed() {
        // Marking a deliberate exit stops onPause from dropping the Bluetooth link and closing the
        // app.
        newActivityStarted = true ;
        finish() ;
    }

    @Override
    protected void onPause() {
        // Any other pause disconnects the device and closes the app before the superclass pause
        // runs.
        if ( !newActivityStarted ) {
            disconnectBluetoothDevice() ;
            finishCloseApp() ;
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a selected device there is nothing to configure, so the screen closes.
        if ( App.currentDevice == null ) {
            finish() ;
        } else {
            // A live service connection only needs this activity registered as its callback.
            // Otherwise the stale binding is dropped and a new connection to the stored device is
            // started.
            if ( bluetoothServiceConnected() ) {
                serviceConnection.callback ( CreatePasswordActivity.this ) ;
            } else {
                unbindBluetoothService();
                connectBluetoothDevice ( App.currentDevice );
            }
        }
    }
}
