/*
 * Transforms ViewPager pages so that the page leaving to the left shrinks and fades, while the
 * page coming in from the right only fades. Both move vertically instead of horizontally.
 */
package com.nordaren.intlock.views;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class ZoomOutTransformer implements ViewPager.PageTransformer{

    private static final float MIN_SCALE = 0.9f;

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();
        int pageHeight = view.getHeight();

        // Pages at position -1 or below, or above 1, keep alpha 0 and are invisible.
        float alpha = 0;

        // Pages at or right of centre only fade, at full size.
        if (0 <= position && position <= 1) {
            // The scale is reset because a reused page view keeps whatever scale it was given
            // while it was on the left.
            view.setScaleX(1);
            view.setScaleY(1);
            alpha = 1 - position;
        } else if (-1 < position && position < 0) {
            // Scale the page down (between MIN_SCALE and 1)
            float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
            // For example, at position -0.05 the scale is max(0.9, 0.95) = 0.95, and at -0.5 it is
            // max(0.9, 0.5) = 0.9, so the page never shrinks below 90%.
            float vertMargin = pageHeight * (1 - scaleFactor) / 2;
            float horzMargin = pageWidth * (1 - scaleFactor) / 2;
            if (position < 0) {
                view.setTranslationX(horzMargin - vertMargin / 2);
            } else {
                view.setTranslationX(-horzMargin + vertMargin / 2);
            }

            // Scale the page down (between MIN_SCALE and 1)
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);

            // Alpha falls linearly, so position -0.5 gives 0.5.
            alpha = position + 1;
        }
        view.setAlpha(alpha);

        // Applied to every page, so each page holds still horizontally and shifts down by position
        // times its height.
        view.setTranslationX(view.getWidth() * -position);
        view.setTranslationY(position * view.getHeight());

    }

}
