/*
 * Holds one undo level: an optional base bitmap and the stack of paths drawn over it, which draw
 * replays in the order they were added.
 */
package com.miritor.animemangacoloringpages;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Pair;

import java.util.Stack;

public class UndoStep {
    Bitmap bitmap;
    public Stack<Pair<Path, Paint>> paths = new Stack<>();

    public UndoStep() {
    }
    /**
     * Only the bitmap is offset by x and y; paths are drawn at their own coordinates with their
     * own paints.
     */
    public void draw(Canvas canvas, int x, int y, Paint paint) {
        if (null != bitmap) {
            canvas.drawBitmap(bitmap, x, y, paint);
        }

        if (!paths.empty()) {
            for (Pair<Path, Paint> pair : paths) {
                canvas.drawPath(pair.first, pair.second);
            }
        }
    }

    /**
     * Returns true when there was no path to remove, which tells UndoManager to pop the whole step
     * instead.
     */
    public boolean popPath() {
        if (!paths.empty()) {
            paths.pop();
            return false;
        } else {
            return true;
        }
    }
}
