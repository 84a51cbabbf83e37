/*
 * Covers three rules behind the door settings and password screens. The first is how DoorActivity
 * scales a picked picture into a thumbnail file per bond slot. The second is that a rebound
 * UserAdapter tile reports name edits only for its latest user. The third is how
 * CreatePasswordActivity formats a number as hex. The thumbnail test opens DoorActivity with a
 * door whose bond list has an empty slot, then plays the picker's answer through onSelected and
 * onActivityResult and decodes the file written under the app folder. Native graphics mode makes
 * the bitmaps really decode, scale and encode.
 */
package com.nordaren.intlock.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.nordaren.intlock.App;
import com.nordaren.intlock.Phone;
import com.nordaren.intlock.R;
import com.nordaren.intlock.adapter.UserAdapter;
import com.nordaren.intlock.domain.Door;
import com.nordaren.intlock.domain.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the settings and password jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsRulesTest {

    @Test
    public void thumbnailsScaleTheLongerSideTo150KeepingTheAspect() throws IOException {
        Door door = new Door();
        door.device = Phone.bond(Phone.prepare(), "C4:4F:33:00:00:05");
        door.users = 2;
        door.admin = true;
        // The user in slot 1 was deleted: the second tile is slot 2's.
        door.bonds = new ArrayList<>(Arrays.asList("00020050484F01", "", "02020050484F02"));
        App.currentDevice = door.device;
        DoorActivity activity = Robolectric.buildActivity(DoorActivity.class,
                Phone.delivered(new Intent().putExtra("door", door))).create().get();

        // 600 x 400 is landscape, so width becomes 150 and height 400 * 150 / 600 = 100. The
        // portrait 400 x 600 picture mirrors this to 100 x 150.
        assertEquals(Arrays.asList(150, 100), thumbnail(activity, 0, 0, 600, 400));
        // List position 1 maps to slot 2, so the file is expected under _2 and not _1.
        assertEquals(Arrays.asList(100, 150), thumbnail(activity, 1, 2, 400, 600));
        UserAdapter users = (UserAdapter) ((RecyclerView) activity.findViewById(R.id.rv_users)).getAdapter();
        // The tile's picture URI names the same slot file, so position and slot stay paired across
        // the gap.
        assertTrue(users.getItem(1).pictureUri.getPath().endsWith("_2.png"));
    }

    @Test
    public void aRecycledUserTileReportsItsNameOnce() {
        List<String> reported = new ArrayList<>();
        UserAdapter adapter = new UserAdapter(Robolectric.setupActivity(SplashActivity.class), new UserAdapter.OnItemSelectedListener() {
            public void onSelected(int position) { }
            public void onHoverSelected(int position) { }
            public void onNameChanged(String name) { reported.add(name); }
        });
        User ana = new User("Ana", false, null, 0, "00");
        User bea = new User("Bea", false, null, 1, "01");
        ana.isEditing = bea.isEditing = true;
        adapter.setItems(Arrays.asList(ana, bea));
        // One holder is bound to Ana and then to Bea, the way a RecyclerView reuses a tile that
        // scrolled away.
        RecyclerView.ViewHolder tile = adapter.onCreateViewHolder(new FrameLayout(App.context()), 0);
        adapter.onBindViewHolder(tile, 0);
        adapter.onBindViewHolder(tile, 1);
        // Reports made during binding are dropped, so only the edit below is counted.
        reported.clear();
        ((EditText) tile.itemView.findViewById(R.id.et_name)).setText("Eva");
        // Exactly one report: a listener still attached from Ana's binding would add a second
        // entry.
        assertEquals(Arrays.asList("Eva"), reported);
    }

    @Test
    public void decToHexGivesEightUpperCaseDigits() {
        // 1234 is 0x4D2, left-padded with zeros to eight digits.
        assertEquals("000004D2", CreatePasswordActivity.decToHex(1234));
        assertEquals("00000000", CreatePasswordActivity.decToHex(0));
        // -1 comes out as FFFFFFFF, so negative numbers are shown as their 32-bit two's
        // complement, without a minus sign.
        assertEquals("FFFFFFFF", CreatePasswordActivity.decToHex(-1));
    }

    /** Picks a picture of the given size for the user at the position; returns the thumbnail's size. */
    private static List<Integer> thumbnail(DoorActivity activity, int position, int slot, int width, int height)
            throws IOException {
        File picture = Phone.picture(width, height);
        // The user is selected before the result arrives, so the activity can tie the picked image
        // to that user's slot.
        activity.onSelected(position);
        // Request code 1 with RESULT_OK and the file URI as data plays the picker's answer.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The expected name is the address without colons, an underscore and the slot, inside the
        // app base folder.
        File thumbnail = new File(activity.getAppBaseFolder(), "C44F33000005_" + slot + ".png");
        try (FileInputStream in = new FileInputStream(thumbnail)) {
            Bitmap scaled = BitmapFactory.decodeStream(in);
            return Arrays.asList(scaled.getWidth(), scaled.getHeight());
        }
    }
}
