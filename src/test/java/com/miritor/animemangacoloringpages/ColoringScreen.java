/*
 * Base class for the screen tests. It resets static state before each test, starts ColoringBook
 * with a picture index, and builds MotionEvents that it dispatches to the canvas view. Helpers
 * either run the main looper or block on background work, so a test's next read sees finished
 * drawing. open sets book and canvas, which every other helper uses, so it must be called first.
 */
package com.miritor.animemangacoloringpages;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Opens the coloring screen the way WelcomeActivity does and touches its canvas as a finger would.
 * Picture 1 is a ring of radius 96 px around (160, 235) on the 320x470 canvas.
 */
abstract class ColoringScreen {
    static final int CENTER_X = 160, CENTER_Y = 235, RING_X = 160 + 96, OUTSIDE_X = 20;
    static final int WHITE = 0xFFFFFFFF, RED = 0xFFFF0000, BLUE = 0xFF0000FF, GOLD = 0xFFFFD700;

    ColoringBook book;
    ColouringBookView canvas;
    /**
     * Time of the last ACTION_DOWN, reused by every later event so they form one gesture.
     */
    private long downTime;

    @Before
    public void resetProcessState() {
        // These static fields outlive a single test; clearing them keeps one test's saved paths or
        // setup step out of the next.
        AppConfig.savedImagePath = "";
        AppConfig.savedBitmapPath = "";
        AppConfig.nextScreen = "";
        ColoringBook.setupStep = 0;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts ColoringBook on a picture and waits for its delayed first load (two seconds). */
    ColoringBook open(int pictureIndex) throws InterruptedException {
        Intent intent = new Intent().putExtra("PictureIndex", pictureIndex);
        book = Robolectric.buildActivity(ColoringBook.class, intent).setup().get();
        // Runs up to 50 rounds of 100 ms each (about 5 s), sleeping in real time and then running
        // the looper, until the loading dialog is gone.
        for (int i = 0; i < 50 && book.loadingDialog != null && book.loadingDialog.isShowing(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(book.loadingDialog == null || !book.loadingDialog.isShowing());
        // The canvas is read from a static view on ColoringBook only after loading has finished.
        canvas = ColoringBook.templateView;
        return book;
    }

    void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = now;
        }
        // Builds a single-pointer event with metaState 0; it is recycled after dispatch because
        // obtain takes events from a pool.
        MotionEvent event = MotionEvent.obtain(downTime, now, action, x, y, 0);
        canvas.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Two fingers at the given points, for pinches. */
    void touch2(int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[][] points = {{x0, y0}, {x1, y1}};
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids 0 and 1 stay fixed across calls so moves track the same fingers;
            // downTime is reused, so touch(ACTION_DOWN) must come first.
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 2, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0);
        canvas.dispatchTouchEvent(event);
        event.recycle();
    }

    void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** A straight stroke in steps of 10 px. */
    void drag(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        // Steps come from the longer axis in integer division: 40 to 140 gives 100 / 10 = 10
        // moves, and under 10 px gives 0, so only down and up are sent.
        int steps = (int) Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0)) / 10;
        for (int i = 1; i <= steps; i++) {
            touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps);
        }
        touch(MotionEvent.ACTION_UP, x1, y1);
        // Runs the looper so work posted by the stroke finishes before pixels are read.
        idle();
    }

    /** A tap with the fill tool, then waits for the fill's AsyncTask. */
    void fill(float x, float y) throws Exception {
        tap(x, y);
        // get blocks until the AsyncTask's background work ends; idle then runs its onPostExecute
        // on the main looper.
        canvas.fillTask.get();
        idle();
    }

    /** What the screen shows. */
    Bitmap screenshot() {
        View screen = book.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing the decor view includes the outline views stacked over the canvas, unlike pixel,
        // which reads only the canvas bitmap.
        screen.draw(new Canvas(bitmap));
        return bitmap;
    }

    int pixel(int x, int y) {
        return canvas.getBitmap().getPixel(x, y);
    }

    /** Opens the pen editor with the tool button. */
    PenEditorDialog penEditor() {
        book.findViewById(R.id.toolBtn).performClick();
        // Assumes the tool button's click has just made the editor the latest dialog.
        return (PenEditorDialog) ShadowDialog.getLatestDialog();
    }

    void chooseTool(int toolImageId) {
        penEditor().findViewById(toolImageId).performClick();
    }

    /** Taps a row of the latest list dialog (the star menu or the menu). */
    static void chooseMenuItem(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.dlg_om_lv_list);
        list.performItemClick(null, position, position);
        idle();
    }
}
