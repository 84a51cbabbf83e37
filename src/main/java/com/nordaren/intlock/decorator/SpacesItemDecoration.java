package com.nordaren.intlock.decorator;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Spaces grid items by column and row. With cells = 3, position 4 is column 1, row 1, so it gets
 * both colSpace on the left and rowSpace on top.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private int colSpace;
    private int rowSpace;
    private int cells;

    /**
     * cells must be non-zero because it is used as a divisor and modulus.
     */
    public SpacesItemDecoration(int cells, int colSpace, int rowSpace) {
        this.colSpace = colSpace;
        this.rowSpace = rowSpace;
        this.cells = cells;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        //Add left margin to every item except those in the first column
        outRect.left = parent.getChildLayoutPosition(view) % cells != 0 ? colSpace : 0;

        //Items in first row has no top margin, the rest of them has margin
        if (parent.getChildLayoutPosition(view) / cells != 0)
            outRect.top = rowSpace;
        else
            outRect.top = 0;
    }

}
