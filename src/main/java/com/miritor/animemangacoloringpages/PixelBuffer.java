/*
 * Copies a bitmap's pixels into one int array of packed ARGB values, row by row, so they can be
 * read by coordinate without going back to the bitmap.
 */
package com.miritor.animemangacoloringpages;

import android.graphics.Bitmap;
import android.util.Log;

public class PixelBuffer {
    private static final String TAG = "t";
    private int width;
    private int height;
    private int[] pixels;

    public PixelBuffer(final Bitmap bitmap) {
        try {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        }catch(OutOfMemoryError mem){
            FloodFiller.initialized = false;
            Log.d(TAG,"Exception In DrawableBitmapContainer() OutOfMemoryError : "+mem.getMessage());
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getHeight() {
        return height;
    }

    /**
     * Row-major index: with width 100, (3, 2) maps to 203. x must stay below width, or the read
     * lands in the next row.
     */
    public int getPixel(final int x, final int y) {
        return pixels[x + y * width];
    }

    public int[] getPixels() {
        return pixels;
    }

    public int getWidth() {
        return width;
    }
}
