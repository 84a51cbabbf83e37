/*
 * Turns the ViewPager's horizontal swipe into a vertical slide with a cross-fade.
 */
package com.nordaren.intlock.views;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class DefaultTransformer implements ViewPager.PageTransformer {

    public DefaultTransformer() {
    }

    @Override
    public void transformPage(View view, float position) {
        float alpha = 0;
        if (0 <= position && position <= 1) {
            alpha = 1 - position;
        } else if (-1 < position && position < 0) {
            alpha = position + 1;
        }
        view.setAlpha(alpha);

        // Cancelling the pager's horizontal offset keeps the page in place sideways while it moves
        // by position times its height vertically.
        view.setTranslationX(view.getWidth() * -position);
        view.setTranslationY(position * view.getHeight());
    }

}
