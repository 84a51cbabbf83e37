/*
 * Runs the launcher path end to end under Robolectric with native graphics. One device is bonded
 * first, then SplashActivity is started, and the intent it fires is fed into DoorsActivity, so the
 * home screen is built from the same extras a real launch would carry. The door list is checked
 * for a door row followed by a button row. Every visible non-empty text is then gathered depth
 * first and printed, and the decor view is drawn into a PNG.
 */
package com.nordaren.intlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nordaren.intlock.activities.DoorsActivity;
import com.nordaren.intlock.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app from its launcher as Android would, prints the texts of the home screen and
 * writes its picture to target/home.png (the README's start command).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startShowsTheBondedDoorAndTheButtons() throws Exception {
        // The adapter is prepared and the address bonded before any activity exists, so the home
        // screen finds exactly one bonded device when it builds its list.
        BluetoothAdapter adapter = Phone.prepare();
        Phone.bond(adapter, "C4:4F:33:12:34:56");

        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // The splash screen does not show the home screen itself, so the intent it started is
        // taken from its shadow and used to build DoorsActivity.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(DoorsActivity.class.getName(), next.getComponent().getClassName());
        // setup() runs create, start, resume and visible, which lays out the RecyclerView; only
        // after that can getChildAt below find rows.
        DoorsActivity home = Robolectric.buildActivity(DoorsActivity.class, next).setup().get();

        RecyclerView doors = home.findViewById(R.id.rv_doors);
        // Two items for one bonded door: the door row at position 0, then the row holding the add
        // and retrieve buttons at position 1.
        assertEquals(2, doors.getAdapter().getItemCount());
        View door = doors.getChildAt(0);
        assertEquals("INTLOCK", ((TextView) door.findViewById(R.id.tv_name)).getText().toString());
        // The test never opens a GATT connection, so the state line shows the no-connection
        // string.
        assertEquals(home.getString(R.string.home_no_connection),
                ((TextView) door.findViewById(R.id.tv_state)).getText().toString());
        View buttons = doors.getChildAt(1);
        assertNotNull(buttons.findViewById(R.id.bt_add_door));
        assertNotNull(buttons.findViewById(R.id.bt_retrieve_key));

        List<String> texts = new ArrayList<>();
        collectTexts(home.getWindow().getDecorView(), texts);
        System.out.println("Home screen: " + texts);
        View root = home.getWindow().getDecorView();
        // The decor view's size comes from the layout done in setup(); createBitmap throws on a
        // zero width or height.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // FileOutputStream does not create folders, so a target folder must already exist in the
        // working directory.
        try (FileOutputStream out = new FileOutputStream(new File("target", "home.png"))) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Walks the tree parent first, then children in order. A view that is not VISIBLE is skipped
     * with its whole subtree, so both GONE and INVISIBLE parts are left out. A TextView with empty
     * text, which includes an empty button, adds nothing.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
