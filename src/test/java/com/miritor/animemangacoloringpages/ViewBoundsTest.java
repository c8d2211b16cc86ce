/*
 * Checks ViewBounds on a 1000×800 bitmap: unzoomed it covers pixel indices 0..999 and 0..799, and
 * at zoom 2 a 500×400 window around the given point is shifted back inside at each edge.
 */
package com.miritor.animemangacoloringpages;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewBoundsTest {

    @Test
    public void zoomedViewIsShiftedBackInsideTheBitmapAtEachEdge() {
        ViewBounds bounds = new ViewBounds();
        bounds.setBitmap(Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888));
        assertEquals(new Rect(0, 0, 999, 799), bounds.getRect());

        bounds.setView(500, 400, 2);
        assertEquals(new Rect(251, 201, 750, 600), bounds.getRect());

        // Around 990,790 the window would pass 999,799, so it is pinned there.
        bounds.setView(990, 790, 2);
        assertEquals(new Rect(500, 400, 999, 799), bounds.getRect());

        bounds.setView(10, 10, 2);
        assertEquals(new Rect(0, 0, 499, 399), bounds.getRect());
    }
}
