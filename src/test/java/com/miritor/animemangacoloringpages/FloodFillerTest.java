/*
 * Tests FloodFiller on a 6 by 5 bitmap, and tests SegmentQueue on its own. The fill compares
 * pixels against the seed in the drawing but stops at dark pixels of a separate map wrapped in a
 * PixelBuffer. A fresh map from createBitmap is fully transparent and blocks nothing.
 */
package com.miritor.animemangacoloringpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloodFillerTest {

    private static final int W = 6, H = 5;

    private static Bitmap white() {
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    private static void fill(Bitmap drawing, Bitmap map, int x, int y) {
        FloodFiller.create(drawing, new Paint(), new PixelBuffer(map), 0L).fill(x, y, Color.RED);
    }

    @Test
    public void fillStopsAtTheMapsDarkPixels() {
        Bitmap map = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < H; y++) {
            map.setPixel(3, y, Color.rgb(40, 40, 40));
        }
        Bitmap drawing = white();
        // Seed (1, 2) is left of the wall at x = 3, so columns 0 to 2 turn red in every row while
        // the wall and the right side stay white.
        fill(drawing, map, 1, 2);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                assertEquals("pixel " + x + "," + y, x < 3 ? Color.RED : Color.WHITE, drawing.getPixel(x, y));
            }
        }
    }

    @Test
    public void fillTakesPixelsSimilarToTheSeedAndReachesTheFirstAndLastRows() {
        Bitmap drawing = white();
        drawing.setPixel(4, 0, Color.rgb(200, 200, 200));
        drawing.setPixel(5, 4, Color.rgb(200, 200, 200));
        drawing.setPixel(0, 4, Color.rgb(100, 100, 100));
        // Seeds on the last row: gray 200 is close enough to white to join the fill, gray 100 is
        // not, and row 0 is reached as well.
        fill(drawing, Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888), 2, H - 1);
        assertEquals(Color.RED, drawing.getPixel(4, 0));
        assertEquals(Color.RED, drawing.getPixel(5, 4));
        assertEquals(Color.RED, drawing.getPixel(0, 0));
        assertEquals(Color.rgb(100, 100, 100), drawing.getPixel(0, 4));
    }

    @Test
    public void onlyLightOrFullyTransparentMapPixelsArePaintable() {
        // A null PixelBuffer is accepted when only isPaintable is called.
        FloodFiller filler = FloodFiller.create(white(), new Paint(), null, 0L);
        assertEquals(true, filler.isPaintable(Color.TRANSPARENT));
        assertEquals(true, filler.isPaintable(Color.rgb(100, 100, 100)));
        // Gray 100 passes but rgb(99,255,255) fails, so one channel below 100 blocks even when the
        // others are bright; alpha 1 already counts as opaque.
        assertEquals(false, filler.isPaintable(Color.rgb(99, 255, 255)));
        assertEquals(false, filler.isPaintable(Color.argb(1, 0, 0, 0)));
    }

    @Test
    public void segmentQueueGrowsAndKeepsOrder() {
        SegmentQueue queue = new SegmentQueue(1);
        for (int row = 0; row < 3; row++) {
            queue.add(new FillSegment(0, 0, row));
        }
        // Capacity 1 must grow to hold three, and polling row 0 before the next three adds checks
        // that first-in, first-out order survives growth after the head has moved.
        assertEquals(0, queue.poll().row);
        for (int row = 3; row < 6; row++) {
            queue.add(new FillSegment(0, 0, row));
        }
        for (int row = 1; row < 6; row++) {
            assertEquals(row, queue.poll().row);
        }
        assertEquals(0, queue.size());
        // An empty queue returns null from poll rather than throwing.
        assertNull(queue.poll());
    }
}
