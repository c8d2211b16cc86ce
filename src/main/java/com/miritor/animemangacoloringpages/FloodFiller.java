/*
 * Scanline flood fill on a Bitmap. Starting from one pixel, it paints every connected pixel whose
 * ARGB distance to the start color is under 100 and whose pixel in colorSource passes isPaintable.
 * fillSpan paints one horizontal run and queues it as a FillSegment. fill then drains the
 * SegmentQueue, seeding new runs from the rows above and below each segment. Painting happens in
 * the int array mPixels, which is copied into the bitmap once at the end. Instances come only from
 * create, which binds the bitmap and both pixel sources.
 */
package com.miritor.animemangacoloringpages;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;

public class FloodFiller
{
    private int mNewColor;
    private PixelBuffer pixelSource;
    private int mTargetColor;
    private SegmentQueue queue;
    private int[] mPixels;
    private boolean[] mPixelsChecked;
    private Bitmap bitmap;
    private Paint paint;
    private Canvas canvas;
    private PixelBuffer colorSource;
    public static boolean initialized = false;
    public static long startTime;
    /**
     * Measures the Euclidean distance over all four ARGB channels against the start color, with a
     * threshold of 100. Example: target (255,255,255,255) against (255,200,200,255) gives
     * sqrt(55²+55²) ≈ 77.8, so it matches.
     */
    private boolean isSimilarColor(int x1, int y1)
    {
        double delta = 100.0d;
        int clr = mPixels[(y1 * pixelSource.getWidth()) + x1];
        double distanceSquared = Math.pow(Color.red(clr) - Color.red(mTargetColor), 2.0) + Math.pow(Color.green(clr) - Color.green(mTargetColor), 2.0) +
                Math.pow(Color.blue(clr) - Color.blue(mTargetColor), 2.0) +
                Math.pow(Color.alpha(clr) - Color.alpha(mTargetColor), 2.0);
        return Math.sqrt(distanceSquared) < delta;
    }
    // Light or fully transparent pixels of the color source may be painted over
    public boolean isPaintable(int color){
        // && binds tighter than ||. This therefore means red, green and blue are all at least 100,
        // or the value is exactly 0 (Color.TRANSPARENT). The alpha of a non-zero color is not
        // checked.
        if(Color.red(color) >=100 && Color.green(color) >= 100 && Color.blue(color) >= 100 || color == Color.TRANSPARENT){
            return true;
        }
        return false;
    }
    private boolean canFill(int x, int y)
    {
        // The index is computed before the bounds test, but it is read only after the test passes.
        int index = (y * pixelSource.getWidth()) + x;
        // Is this pixel out of scope?
        if (x < 0 || x >= pixelSource.getWidth()
                || y < 0 || y >= pixelSource.getHeight())
        {
            return false;
        }

        //Is this pixel already filled?
        if (mPixelsChecked[index])
        {
            return  false;
        }

        // Does this pixel match what we want to paint over?
        if (!isSimilarColor(x, y)){
            return false;
        };

        return isPaintable(colorSource.getPixel(x,y));
    }

    /**
     * Precondition: (x, y) lies inside the bitmap. The seed is painted without canFill. The first
     * do-while walks left until canFill refuses and ends one past the last painted pixel, hence
     * start = spanX + 1.
     */
    private void fillSpan(int x, int y)
    {
        int spanX = x;
        int spanY = y;
        int start, end;
        int widthY = spanY * pixelSource.getWidth();
        int index = widthY + spanX;
        do
        {
            mPixels[widthY + spanX] = mNewColor;
            mPixelsChecked[index] = true;
            --spanX;
            --index;
        }
        while (canFill(spanX, spanY));
        start = spanX + 1;
        spanX = x;
        index = widthY + spanX;
        do
        {
            mPixels[widthY + spanX] = mNewColor;
            mPixelsChecked[index] = true;
            ++spanX;
            ++index;
        }
        while (canFill(spanX, spanY));
        end = spanX - 1;
        // The segment is inclusive. A seed at x=5 with refusals at 2 and 9 gives start 3 and end
        // 8, which are queued for the rows above and below.
        queue.add(new FillSegment(start, end, y));
    }
    public void fill(int x, int y, int pNewColor){
        mPixels = pixelSource.getPixels();
        mNewColor = pNewColor;
        Log.d("Test", "x0 : " + x);
        Log.d("Test", "y0 : " + y);
        Log.d("Test", "width : " + pixelSource.getWidth());
        Log.d("Test", "Heigth : " + pixelSource.getHeight());
        Log.d("Test", "Pixels : " + pixelSource.getPixels().length);
        Log.d("Test", "cal Pixels : " + ((y * pixelSource.getWidth()) + x));
        // This is read before anything is painted, so it is the color being replaced.
        mTargetColor = pixelSource.getPixel(x,y);
        // A fresh checked array on each call keeps one fill's marks from blocking the next fill.
        mPixelsChecked = new boolean[pixelSource.getWidth() * pixelSource.getHeight()];
        Log.d("Test", "mPixelsChecked : " + mPixelsChecked.length);
        // The starting capacity is width plus height; SegmentQueue grows on demand.
        queue = new SegmentQueue(pixelSource.getWidth() + pixelSource.getHeight());
        fillSpan(x, y);
        while (queue.size() > 0)
        {
            FillSegment segment = queue.poll();
            int upY = segment.row - 1;
            int downY = segment.row + 1;

            int leftX = segment.start;
            int rightX = segment.end;

            for (int i = leftX; i <= rightX; ++i)
            {
                // canFill bounds-checks upY and downY, so rows -1 and height are skipped there.
                if (canFill(i, upY))
                    fillSpan(i, upY);
                if (canFill(i, downY))
                    fillSpan(i, downY);
            }
        }
        // Nothing reaches the bitmap until this single bulk copy of the whole buffer.
        bitmap.setPixels(mPixels,0,bitmap.getWidth(),0,0,bitmap.getWidth(),bitmap.getHeight());
    }
    private FloodFiller(){}
    /**
     * Throws RuntimeException when bmp is null. startTime is static, so each call overwrites it
     * for every instance.
     */
    public static FloodFiller create(Bitmap bmp, Paint paint, PixelBuffer pColorSource, long pStartTime){
        startTime = pStartTime;
        FloodFiller ff = new FloodFiller();
        if(bmp != null){
            ff.bitmap = bmp;
        }else{
            throw new RuntimeException("bitmap is required for fill");
        }

        ff.colorSource = pColorSource;
        ff.canvas = new Canvas(ff.bitmap);
        ff.paint = paint;
        ff.pixelSource = new PixelBuffer(bmp);
        return ff;
    }
}
