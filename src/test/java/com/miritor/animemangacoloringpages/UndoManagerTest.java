/*
 * Tests UndoManager without any screen: solid 4×4 bitmaps serve as steps, and shown() draws the
 * history over white and reads one pixel, so each assertion names what is on top.
 */
package com.miritor.animemangacoloringpages;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UndoManagerTest {

    private static Bitmap solid(int color) {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** What the history draws now, read at one pixel. */
    private static int shown(UndoManager history) {
        Bitmap out = solid(Color.WHITE);
        history.draw(new Canvas(out), 0, 0, null);
        return out.getPixel(1, 1);
    }

    @Test
    public void keepsFiveStepsAndNeverPopsTheLast() {
        UndoManager history = new UndoManager();
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA};
        for (int color : colors) {
            history.addBitmap(solid(color));
        }
        assertEquals(Color.MAGENTA, shown(history));
        for (int i = 0; i < 4; i++) {
            history.undo();
        }
        // Six steps in, four undos back gives GREEN, not RED: only five steps are kept (GREEN
        // through MAGENTA), so the first was dropped.
        assertEquals(Color.GREEN, shown(history));
        history.undo();
        history.undo();
        // Two more undos change nothing; the last kept step is never popped.
        assertEquals(Color.GREEN, shown(history));
    }

    @Test
    public void undoRemovesTheNewestStrokeBeforeItsStep() {
        UndoManager history = new UndoManager();
        history.addBitmap(solid(Color.RED));
        history.addBitmap(solid(Color.GREEN));
        Path stroke = new Path();
        stroke.addRect(0, 0, 4, 4, Path.Direction.CW);
        Paint paint = new Paint();
        paint.setColor(Color.BLUE);
        history.addPath(stroke, paint);
        paint.setColor(Color.BLACK);
        // Still BLUE after the paint turned BLACK: the stroke keeps the color it was added with.
        assertEquals(Color.BLUE, shown(history));
        history.undo();
        // One undo takes away the stroke, the next the GREEN step.
        assertEquals(Color.GREEN, shown(history));
        history.undo();
        assertEquals(Color.RED, shown(history));
    }
}
