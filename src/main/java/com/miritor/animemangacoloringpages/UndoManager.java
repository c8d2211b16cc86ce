/*
 * Keeps up to five undo steps on a stack, each a bitmap plus the paths drawn after it. addPath
 * adds to the top step, addBitmap starts a new one, and draw paints only the top step. undo
 * removes the newest path, or the top step itself when that step has no paths.
 */
package com.miritor.animemangacoloringpages;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Log;
import android.util.Pair;

import java.util.Stack;

public class UndoManager {

    private static final String TAG = null;
    private Stack<UndoStep> elements = new Stack<>();
    private final int maxSize = 5;

    /**
     * Seeds an empty step so that addPath and draw have a target before any bitmap is added.
     */
    public UndoManager() {
        elements.add(new UndoStep());
    }

    public void addBitmap(Bitmap bitmap) {
        // At five steps the oldest, at index 0, is dropped first, so the count stays at five; this
        // can drop the seeded empty step too.
        if (elements.size() >= maxSize) {
            elements.remove(0);
        }

        UndoStep undoElement = new UndoStep();
        undoElement.bitmap = bitmap;
        elements.add(undoElement);
        Log.d(TAG,"addBitmap()--undoElements.size()--"+elements.size());
        System.gc();
    }

    public void addPath(Path path, Paint paint) {
        if (elements.empty()) {
            elements.add(new UndoStep());
        }

        // The paint is copied so later changes to the caller's paint do not alter this path; the
        // path itself is kept as given.
        elements.peek().paths.add(new Pair<>(path, new Paint(paint)));
        Log.d(TAG,"addPath()--undoElements.size()--"+elements.size());
    }

    public void clear() {
        elements.clear();
        UndoStep undoElement = new UndoStep();
        elements.add(undoElement);
    }

    public void draw(Canvas canvas, int x, int y, Paint paint) {
        if (!elements.empty()) {
            UndoStep undoElement = elements.peek();
            undoElement.draw(canvas, x, y, paint);
        }
    }

    public void undo() {
        Log.d(TAG,"undoElements.empty()--"+elements.empty());
        if (elements.empty()) {
            return;
        }

        Log.d(TAG,"undoElements.size()--"+elements.size());
        if (elements.peek().popPath()) {
            // The bottom step is never popped, so its bitmap survives any number of undos.
            if (1 == elements.size()) {
                return;
            } else {
                elements.pop();
            }
        }
        System.gc();
    }
}
