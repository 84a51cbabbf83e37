/*
 * Lays out a three-column grid of five 100 x 100 cells and asks SpacesItemDecoration(3, 7, 11) for
 * each cell's offsets. It expects 7 on the left of every cell outside the first column and 11
 * above every cell outside the first row, and zero elsewhere.
 */
package com.nordaren.intlock.decorator;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nordaren.intlock.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpacesItemDecorationTest {

    @Test
    public void spacesAllButTheFirstColumnAndTheFirstRow() {
        RecyclerView grid = new RecyclerView(RuntimeEnvironment.getApplication());
        grid.setLayoutManager(new GridLayoutManager(RuntimeEnvironment.getApplication(), 3));
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View cell = new View(parent.getContext());
                cell.setLayoutParams(new RecyclerView.LayoutParams(100, 100));
                return new RecyclerView.ViewHolder(cell) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }

            @Override
            public int getItemCount() {
                return 5;
            }
        });
        // The grid must be laid out first; before that, findViewHolderForAdapterPosition finds no
        // holders.
        Phone.laidOut(grid);
        SpacesItemDecoration spaces = new SpacesItemDecoration(3, 7, 11);
        // With three columns, positions 0 to 2 form row 0 and positions 3 and 4 form row 1. The
        // column is position % 3, so positions 0 and 3 get no left space.
        int[][] expected = {{0, 0}, {7, 0}, {7, 0}, {0, 11}, {7, 11}};
        for (int position = 0; position < 5; position++) {
            Rect offsets = new Rect();
            spaces.getItemOffsets(offsets, grid.findViewHolderForAdapterPosition(position).itemView, grid, null);
            assertEquals("left of " + position, expected[position][0], offsets.left);
            assertEquals("top of " + position, expected[position][1], offsets.top);
        }
    }
}
