/*
 * Checks DefaultTransformer and ZoomOutTransformer against tables of expected alpha, scale and
 * translation at chosen page positions. Each row uses a fresh view laid out at 200 x 1000, so
 * translations read as multiples of the page size. Small tolerances absorb float rounding.
 */
package com.nordaren.intlock.views;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransformersTest {

    /** Each row: position, then alpha, scale, translation X and Y of a 200 x 1000 page. */
    @Test
    public void pagesFadeAndSlideVerticallyAndZoomOutShrinksThoseLeftOfCentre() {
        // Alpha is 1 - |position|, but not below 0. X is -position * width and Y is position *
        // height. At -0.5 that gives alpha 0.5, X 100 and Y -500, so the sideways slide is
        // cancelled and the page moves vertically.
        float[][] defaults = {
                {-1.5f, 0, 1, 300, -1500},
                {-0.5f, 0.5f, 1, 100, -500},
                {0, 1, 1, 0, 0},
                {0.5f, 0.5f, 1, -100, 500},
                {1, 0, 1, -200, 1000},
        };
        // Only pages left of centre shrink. Between -1 and 0 the scale is 1 + position, but not
        // below 0.9: -0.05 gives 0.95 and -0.5 gives 0.9. At -1.5 the page is back to scale 1.
        float[][] zoomOut = {
                {-1.5f, 0, 1, 300, -1500},
                {-0.5f, 0.5f, 0.9f, 100, -500},
                {-0.05f, 0.95f, 0.95f, 10, -50},
                {0.5f, 0.5f, 1, -100, 500},
        };
        check(new DefaultTransformer(), defaults);
        check(new ZoomOutTransformer(), zoomOut);

        // A page shrunk left of centre is back to full size once centred.
        View page = new View(RuntimeEnvironment.getApplication());
        ZoomOutTransformer zoom = new ZoomOutTransformer();
        zoom.transformPage(page, -0.5f);
        zoom.transformPage(page, 0);
        assertEquals(1, page.getScaleX(), 0.001f);
        assertEquals(1, page.getScaleY(), 0.001f);
    }

    private static void check(ViewPager.PageTransformer transformer, float[][] rows) {
        for (float[] row : rows) {
            View page = new View(RuntimeEnvironment.getApplication());
            // Layout gives the page the width and height that the translations are built from; an
            // unlaid view reports 0 for both.
            page.layout(0, 0, 200, 1000);
            transformer.transformPage(page, row[0]);
            String at = transformer.getClass().getSimpleName() + " at " + row[0];
            assertEquals(at, row[1], page.getAlpha(), 0.001f);
            assertEquals(at, row[2], page.getScaleX(), 0.001f);
            assertEquals(at, row[2], page.getScaleY(), 0.001f);
            assertEquals(at, row[3], page.getTranslationX(), 0.01f);
            assertEquals(at, row[4], page.getTranslationY(), 0.01f);
        }
    }
}
