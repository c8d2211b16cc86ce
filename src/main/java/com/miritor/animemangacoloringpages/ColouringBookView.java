/*
 * Lets the user colour a page: it keeps an off-screen ARGB bitmap (drawingBitmap) drawn through
 * drawCanvas, and shows it in onDraw either whole or cropped to the zoom rectangle. onTouch routes
 * each gesture by controlType to one of four handlers: smoothed path strokes, textured brush
 * stamps, single dots, or a background flood fill; with two fingers it pinch-zooms, and with one
 * finger in a zoomed view it pans. Path tools build two paths at once, one in screen coordinates
 * for the live preview and one in image coordinates that is painted into the bitmap on finger up.
 * Before most committed changes the current bitmap goes to UndoManager and a fresh copy becomes
 * the drawing target. initialize, reached through onSizeChanged, must run before touches.
 * setColoringBook must run before the first touch or recreateCanvas, because both read the outline
 * and upper bitmaps from it and update ColoringBook's static image views.
 */
package com.miritor.animemangacoloringpages;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.EmbossMaskFilter;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ColouringBookView extends ZoomableImageView implements View.OnTouchListener
{

    /**
     * Opacity chosen per tool by setPenColor and applied to markerPaint, and to whiteboardPaint
     * for the whiteboard marker.
     */
    int alpha = 255;
    /**
     * Passed unchanged to FloodFiller.create for every fill started by startFill.
     */
    public long fillTolerance = 0L;
    public static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
    private double lastPinchX = 0.0;
    private double lastPinchY = 0.0;
    private int pendingCount = 0;
    private int moveCount = 0;
    private int touchState = 0;
    /**
     * Last accepted touch point in screen pixels; continueStroke uses it as the control point of
     * the next quadratic segment and as the reference for panning.
     */
    private int prevX, prevY;
    /**
     * Same point as prevX/prevY but in image coordinates, feeding scaledPath.
     */
    private int prevScaledX, prevScaledY;
    private int lastTouchX;
    private int lastTouchY;

    //The following are used for the shader effect

    private Bitmap airbrushBitmap;
    /**
     * Source rectangle covering the whole airbrush bitmap, built in initialize; each *Rect field
     * pairs with the brush bitmap above it.
     */
    private Rect airbrushRect;
    private Bitmap airbrushBitmap2;
    private Rect airbrushRect2;
    private Bitmap fountainPenBitmap;
    private Rect fountainPenRect;
    private Bitmap fountainPenBitmap2;
    private Rect fountainPenRect2;
    /**
     * End point of the last stamped segment, in the coordinates passed to drawStrokeTo;
     * resetStroke zeroes it.
     */
    private float lastStrokeX = 0, lastStrokeY = 0;
    private float strokeLength = 0;
    /**
     * A negative value means no previous point. drawStrokeTo uses it as the start width of the
     * next segment.
     */
    private float lastStrokeWidth = -1;
    /**
     * Reused for every drawStrokeTo call, so the rectangle it returns is overwritten by the next
     * call.
     */
    private final RectF dirtyRect = new RectF();
    /**
     * Colour last given to setColor; reapplied on touch down and used as the flood-fill colour.
     */
    private int penColor;
    /**
     * Screen position of ACTION_DOWN; moves must get at least 15 px (dx plus dy) away from it
     * before they draw.
     */
    private float downX;
    private float downY;
    /**
     * Captured from each event in onTouch so continueStroke can replay the batched historical
     * samples.
     */
    private int pointerCount;
    private int historySize;
    /**
     * Size of the drawing bitmap, recorded in initialize and used for every fresh copy of it.
     */
    private int canvasHeight;
    private int canvasWidth;
    /**
     * Guards the one-time setBitmaps call made lazily from onTouch or recreateCanvas.
     */
    public boolean dataLoaded = false;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    /**
     * Emboss mask filter, applied only to whiteboardPaint in setPenColor.
     */
    private MaskFilter embossFilter;
    private Paint whiteboardPaint = new Paint();
    private Handler handler = new Handler();
    /**
     * The image being coloured; reassigned to a fresh copy on most finger-up events, so never hold
     * a reference to it across a gesture.
     */
    private Bitmap drawingBitmap;
    /**
     * Outline and upper layers from the coloring book; previewState wraps the first, maskState the
     * second.
     */
    Bitmap previewBitmap;
    Bitmap maskBitmap;
    private final Paint bitmapPaint = new Paint();
    private Canvas drawCanvas;
    /**
     * Stroke in screen coordinates, drawn over the bitmap in onDraw as a preview only.
     */
    private Path drawPath;
    private final Paint erasePaint = new Paint();
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint strokePaint = new Paint(); // paint for the stroke - for optionally customising the pencil, marker, eraser
    private Paint previewStrokePaint = new Paint(); // paint for the stroke - for previewing the stroke as user draws
    /**
     * Holds bitmap snapshots and committed paths; redraw asks it to undo and repaint.
     */
    private UndoManager undoHistory = new UndoManager();
    /**
     * Paint widths are twice this value, while dots and fill-free stamps use it directly as a
     * radius or width.
     */
    private float penSize = 10;
    /**
     * Destination rectangle for the zoomed crop in onDraw, from (0,0) to (w-1,h-1).
     */
    private final Rect viewBounds = new Rect();
    /**
     * Visible region of drawingBitmap; scale 1.0 means unzoomed, and pinch zoom keeps it between 1
     * and 5.
     */
    public ViewBounds zoomState = new ViewBounds();
    /**
     * Mirrors zoomState's centre and scale but is bound to maskBitmap, so its rect crops the upper
     * layer.
     */
    private ViewBounds fillZoomState = new ViewBounds();
    private double pinchStartZoom;
    private float pinchStartDistance;
    private PointF pinchCenter = new PointF();
    /**
     * Gesture flags: touchPhase becomes 1 on a fresh single-finger down, pinchPhase becomes 1 when
     * a second finger joins that touch; both return to 0 on pointer up or finger up.
     */
    private int pinchPhase = 0;
    private int touchPhase = 0;
    /**
     * True once a gesture has drawn or zoomed, so finger up can tell a tap (dot or fill) from a
     * drag.
     */
    private boolean strokeMoved = false;
    private PressureScaler pressureScaler;
    /**
     * Applied as a power to the scaled pressure, so 0.5 becomes 0.25.
     */
    private float pressureExponent = 2.0f;
    /**
     * The stroke in image coordinates; on finger up it is painted into drawingBitmap and recorded
     * in undoHistory.
     */
    private Path scaledPath;
    /**
     * Reused destination square for brush stamps in drawStrokePoint.
     */
    final RectF strokeRect = new RectF();
    public AsyncTask<String, String, String> fillTask;
    /**
     * Pixel wrappers of previewBitmap and maskBitmap, rebuilt by setBitmaps; previewState is
     * handed to every flood fill.
     */
    PixelBuffer previewState, maskState;
    /**
     * Lets onSizeChanged call initialize only for the first size.
     */
    boolean needsSetup = true;
    ControlType controlType;
    double lastMoveX, lastMoveY;
    int initialized = 0;
    private static final String TAG = ColouringBookView.class.getSimpleName();

    private ColoringBook coloringBook;

    /**
     * Tools group as follows in the touch code: DRAW, ERASE, WHITEBOARD_MARKER and FELTTIP_MARKER
     * build paths; the four AIRBRUSH and FOUNTAINPEN types stamp brush bitmaps; DOTDRAW places
     * circles; FILL flood-fills on tap; FILL and ZOOM1X pan when the view is zoomed.
     */
    public enum ControlType {DRAW, ERASE, FILL, ZOOM1X, DOTDRAW, WHITEBOARD_MARKER, FELTTIP_MARKER, AIRBRUSH_MARKER, FOUNTAINPEN_MARKER, AIRBRUSH_MARKER_2, FOUNTAINPEN_MARKER_2}

    public ColouringBookView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // The view listens to its own touches; a fill detaches and later restores this listener.
        this.setOnTouchListener(this);
    }

    /**
     * Paints the whole drawCanvas white, ignoring any clip or zoom; does nothing after
     * releaseBitmaps nulls the canvas.
     */
    private void fillCanvasWhite()
    {
        try
        {
            if (drawCanvas != null)
            {
                Paint paint = new Paint(Paint.DITHER_FLAG);
                paint.setColor(Color.WHITE);
                paint.setAntiAlias(true);
                drawCanvas.drawPaint(paint);
            }

        } catch (Exception e)
        {

        }
    }

    /**
     * For path tools it appends a smoothed segment only when the finger has moved at least 5 px on
     * either axis since the last accepted point, which keeps the path from filling with tiny
     * jitter. For stamp tools it replays every batched sample, then the current ones, for each
     * pointer. For any other tool it pans the zoomed view.
     */
    private void continueStroke(float x, float y, MotionEvent event)
    {
        try
        {
            ControlType currentControl = controlType;
            if (currentControl == ControlType.DRAW || currentControl == ControlType.ERASE || currentControl == ControlType.WHITEBOARD_MARKER || currentControl == ControlType.FELTTIP_MARKER)
            {
                float dx = Math.abs(x - prevX);
                float dy = Math.abs(y - prevY);
                if (dx >= 5 || dy >= 5)
                {
                    //get the value as per the scaling
                    drawPath.quadTo(prevX, prevY, (x + prevX) / 2, (y + prevY) / 2);
                    // Each segment uses the previous point as control and the midpoint as end:
                    // prev (100,100) and finger (110,104) give quadTo(100,100,105,102); the
                    // image-space path does the same with converted coordinates.
                    scaledPath.quadTo(prevScaledX, prevScaledY, (float) ((toImageX(x) + prevScaledX) / 2), (float) ((toImageY(y) + prevScaledY) / 2));
                    prevX = (int) x;
                    prevY = (int) y;
                    prevScaledX = (int) toImageX(x);
                    prevScaledY = (int) toImageY(y);
                }
            }
            else if (currentControl == ControlType.AIRBRUSH_MARKER || currentControl == ControlType.FOUNTAINPEN_MARKER || currentControl == ControlType.AIRBRUSH_MARKER_2 || currentControl == ControlType.FOUNTAINPEN_MARKER_2)

            {
                //get all the historical points
                for (int h = 0; h < historySize; h++)
                {
                    // Pressure and touch size are summed as the input to pressureScaler;
                    // historical samples come first, so the stamps follow the finger's path in
                    // time order.
                    for (int p = 0; p < pointerCount; p++)
                    {
                        drawPressurePoint(event.getHistoricalX(p, h), event.getHistoricalY(p, h), event.getHistoricalPressure(p, h) + event.getHistoricalSize(p, h));
                    }
                }
                for (int p = 0; p < pointerCount; p++)
                {
                    drawPressurePoint(event.getX(p), event.getY(p), event.getPressure(p) + event.getSize(p));
                }
            }
            else if (zoomState.getScale() != 1.0)
            {
                // The finger shift is divided by scale to give image pixels: at scale 2 a 40 px
                // drag right moves the centre 20 px left, so the content follows the finger.
                float shiftX = (float) ((x - prevX) / zoomState.getScale());
                float shiftY = (float) ((y - prevY) / zoomState.getScale());
                int centerX = (zoomState.getRect().left + zoomState.getRect().right) / 2;
                int centerY = (zoomState.getRect().top + zoomState.getRect().bottom) / 2;
                zoomState.setView((int) (centerX - shiftX), (int) (centerY - shiftY), zoomState.getScale());
                // The upper-layer preview view is refreshed with a crop of maskBitmap at the new
                // view rectangle.
                setPreviewImage(ColoringBook.outlineUpperView, Bitmap.createBitmap(maskBitmap, zoomState.getRect().left, zoomState.getRect().top, zoomState.getRect().width(), zoomState.getRect().height()));
                prevX = (int) x;
                prevY = (int) y;
            }
        }

        catch (OutOfMemoryError e1)
        {
            FloodFiller.initialized = false;
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }

    }

    /**
     * Stores the midpoint of pointers 0 and 1 in image coordinates; the event must carry at least
     * two pointers.
     */
    private void updatePinchCenter(PointF pinchCenter, MotionEvent event)
    {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        pinchCenter.set((float) toImageX(x / 2), (float) toImageY(y / 2));
    }

    /**
     * Maps a screen x into drawingBitmap pixels; with left 200 and scale 2, screen x 100 gives
     * 250.
     */
    private double toImageX(double screenX)
    {
        return zoomState.getLeft() + screenX / zoomState.getScale();
    }


    private double toImageY(double screenY)
    {
        return zoomState.getTop() + screenY / zoomState.getScale();
    }

    /**
     * Stamps a brush point whose width comes from pressure: pressureScaler maps the pressure, the
     * result is raised to pressureExponent, and lerp then picks the width. Coordinates are
     * converted to image pixels when zoomed, because drawCanvas covers the full bitmap.
     */
    private void drawPressurePoint(float x, float y, float pressure)
    {
        try
        {
            float growth = pressureScaler.scale(pressure);
            growth = (float) Math.pow(growth, pressureExponent);
            float penWidth = penSize;
            // With both ends equal to penSize, the interpolation yields penSize for any growth
            // value.
            float nextStrokeWidth = lerp(penWidth, penWidth, growth); // new width
            if (zoomState.getScale() != 1.0)
            {
                drawStrokeTo(drawCanvas, (float) toImageX(x), (float) toImageY(y), nextStrokeWidth);
            }
            else
                drawStrokeTo(drawCanvas, x, y, nextStrokeWidth);
        }

        catch (OutOfMemoryError e1)
        {
            FloodFiller.initialized = false;
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }
    }

    /**
     * Euclidean distance between the first two pointers; for (0,0) and (30,40) it returns 50.
     */
    private float pinchDistance(MotionEvent event)
    {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }


    /**
     * Scales the zoom by the ratio of the current finger spread to the spread at pointer down, so
     * a start zoom of 2 with a spread going from 100 to 150 gives 3. The result is clamped to the
     * range 1 to 5. Both zoom states are centred on the pinch centre captured at pointer down.
     */
    private void applyPinchZoom(MotionEvent event)
    {
        try
        {
            float fingerDis = pinchDistance(event);
            double zoomDelta = fingerDis / pinchStartDistance;
            double pz = pinchStartZoom * zoomDelta;

            // limit zoom factor
            if (pz <= 1.0)
                pz = 1.0;
            else if (pz >= 5.0)
                pz = 5.0;

            zoomState.setView(pinchCenter.x, pinchCenter.y, pz);
            fillZoomState.setView(pinchCenter.x, pinchCenter.y, pz);
            Rect imageRect = fillZoomState.getRect();

            // Done only while setupStep is 0: records the fill rectangle's size and a snapshot of
            // the upper layer, leaving setupStep at 2 so later pinches skip it.
            if (ColoringBook.setupStep == 0)
            {
                ColoringBook.setupStep += 1;
                ColoringBook.savedHeight = imageRect.height();
                ColoringBook.savedWidth = imageRect.width();
                ColoringBook.setupStep += 1;
                ColoringBook.savedBitmap = null;
                ColoringBook.savedBitmap = coloringBook.captureUpperBitmap();
            }
            // While zoomed, the outline view is hidden and the upper view shows only the cropped
            // part of maskBitmap.
            ColoringBook.outlineView.setVisibility(ImageView.INVISIBLE);
            setPreviewImage(ColoringBook.outlineUpperView, Bitmap.createBitmap(maskBitmap, imageRect.left, imageRect.top, imageRect.width(), imageRect.height()));

        }

        catch (OutOfMemoryError e1)
        {
            FloodFiller.initialized = false;
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
        }


    }

    /**
     * Steps undo history back once, then repaints from it: clears to white, draws the restored
     * state at the origin and invalidates. Any exception is swallowed, so a failed undo leaves the
     * view as it was.
     */
    public void redraw()
    {
        try
        {
            undoHistory.undo();

            try
            {
                fillCanvasWhite();
                undoHistory.draw(drawCanvas, 0, 0, bitmapPaint);
                invalidate();
            }
            catch(Exception e)
            {

            }

        }
        catch(Exception e)
        {

        }
    }

    /**
     * Runs FloodFiller on a background thread against drawingBitmap at image point (x,y) with
     * penColor. onTouch removes the touch listener before calling this, so touches are ignored
     * until onPostExecute restores the listener on the UI thread.
     */
    public void startFill(final View view, final int x, final int y)
    {
        fillTask = new AsyncTask<String, String, String>()
        {
            @Override
            protected String doInBackground(String... params)
            {
                try
                {
                    FloodFiller.create(drawingBitmap, bitmapPaint, previewState, fillTolerance).fill(x, y, penColor);
                }

                catch (OutOfMemoryError e1)
                {
                    FloodFiller.initialized = false;
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String result)
            {
                super.onPostExecute(result);

                try
                {
                    // The filled bitmap is pushed to undo before the listener is restored; if this
                    // throws, the listener is still restored below.
                    undoHistory.addBitmap(drawingBitmap);
                    invalidate();
                    setOnTouchListener(ColouringBookView.this);
                    FloodFiller.initialized = true;
                    return;
                }

                catch (OutOfMemoryError e1)
                {
                    FloodFiller.initialized = false;
                }
                catch (Exception e1)
                {
                    e1.printStackTrace();
                }
                setOnTouchListener(ColouringBookView.this);

            }

            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
            }
        };
        fillTask.execute();
    }


    /**
     * Drops references to all working bitmaps and pixel buffers; undo history is cleared only when
     * a drawing bitmap existed. Afterwards drawCanvas is null, so initialize or recreateCanvas
     * must run before drawing again.
     */
    public void releaseBitmaps()
    {
        try
        {
            if (drawingBitmap != null)
            {
                drawingBitmap = null;
                undoHistory.clear();
            }
            drawCanvas = null;
            if (previewBitmap != null)
            {
                previewBitmap = null;
            }
            if (previewState != null)
            {
                previewState = null;
            }
            if (maskBitmap != null)
            {
                maskBitmap = null;
            }
            if (maskState != null)
            {
                maskState = null;
            }
        }

        catch(Exception e)
        {

        }
    }


    /**
     * Straight-line distance between two points, used as the length of a stamp segment.
     */
    final float distance(float x1, float y1, float x2, float y2)
    {
        float dx = x2 - x1;
        float dy = y2 - y1;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * For the four brush tools it scales that tool's brush bitmap into a square of side
     * 2×strokeWidth centred on (x,y), throwing when initialize has not loaded the brush. Other
     * tools draw nothing here. In every case the square is added to the stroke's dirty rectangle.
     */
    final void drawStrokePoint(Canvas canvas, float x, float y, float strokeWidth, RectF stroke)
    {
        switch (getControlType())
        {
            case FOUNTAINPEN_MARKER:
                strokeRect.set(x - strokeWidth, y - strokeWidth, x + strokeWidth, y + strokeWidth);
                if (fountainPenBitmap != null && fountainPenRect != null)
                {
                    canvas.drawBitmap(fountainPenBitmap, fountainPenRect, strokeRect, strokePaint);
                }
                else
                {
                    throw new RuntimeException("Slate.drawStrokePoint: no fountainpen bitmap - frame=" + fountainPenRect);
                }
                break;
            case AIRBRUSH_MARKER:
                strokeRect.set(x - strokeWidth, y - strokeWidth, x + strokeWidth, y + strokeWidth);
                if (airbrushBitmap != null && airbrushRect != null)
                {
                    canvas.drawBitmap(airbrushBitmap, airbrushRect, strokeRect, strokePaint);
                }
                else
                {
                    throw new RuntimeException("Slate.drawStrokePoint: no airbrush bitmap - frame=" + airbrushRect);
                }
                break;
            case FOUNTAINPEN_MARKER_2:
                strokeRect.set(x - strokeWidth, y - strokeWidth, x + strokeWidth, y + strokeWidth);
                if (fountainPenBitmap2 != null && fountainPenRect2 != null)
                {
                    canvas.drawBitmap(fountainPenBitmap2, fountainPenRect2, strokeRect, strokePaint);
                }
                else
                {
                    throw new RuntimeException("Slate.drawStrokePoint: no fountainpen bitmap - frame=" + fountainPenRect2);
                }
                break;
            case AIRBRUSH_MARKER_2:
                strokeRect.set(x - strokeWidth, y - strokeWidth, x + strokeWidth, y + strokeWidth);
                if (airbrushBitmap2 != null && airbrushRect2 != null)
                {
                    canvas.drawBitmap(airbrushBitmap2, airbrushRect2, strokeRect, strokePaint);
                }
                else
                {
                    throw new RuntimeException("Slate.drawStrokePoint: no airbrush bitmap - frame=" + airbrushRect);
                }
                break;
        }
        stroke.union(x - strokeWidth, y - strokeWidth, x + strokeWidth, y + strokeWidth);
    }


    /**
     * Records the view size and loads the four brush bitmaps. It creates the drawing bitmap only
     * if none exists, then clears undo and paints white. It reads the pen size from preferences,
     * writing the default 10 when the stored value is missing or 0, and configures all stroke
     * paints. It also binds zoomState to the drawing bitmap.
     */
    public void initialize(int w, int h)
    {

        canvasWidth = w;
        canvasHeight = h;
        viewBounds.left = 0;
        viewBounds.top = 0;
        viewBounds.right = w - 1;
        viewBounds.bottom = h - 1;
        pressureScaler = new PressureScaler(getContext());
        // preload shader bitmaps
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = BITMAP_CONFIG;
        //airbrush_light
        airbrushBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.airbrush_light, options);
        // The source rect spans the whole decoded brush so drawBitmap scales all of it into each
        // stamp.
        airbrushRect = new Rect(0, 0, airbrushBitmap.getWidth(), airbrushBitmap.getHeight());
        //airbrush_light2
        airbrushBitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.airbrush_light2, options);
        airbrushRect2 = new Rect(0, 0, airbrushBitmap2.getWidth(), airbrushBitmap2.getHeight());
        //fountainpen
        fountainPenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fountainpen, options);
        fountainPenRect = new Rect(0, 0, fountainPenBitmap.getWidth(), fountainPenBitmap.getHeight());
        //fountainpen2
        fountainPenBitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.fountainpen2, options);
        fountainPenRect2 = new Rect(0, 0, fountainPenBitmap2.getWidth(), fountainPenBitmap2.getHeight());

        if (drawingBitmap == null)
        {
            drawingBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, BITMAP_CONFIG);
            drawCanvas = new Canvas(drawingBitmap);
        }
        else
        {
            // When a drawing bitmap already exists, drawCanvas becomes a Canvas with no bitmap
            // attached.
            drawCanvas = new Canvas();
        }
        undoHistory.clear();
        fillCanvasWhite();

        prefs = getContext().getSharedPreferences("PenEditorDialogSharePref", PenEditorDialog.prefsMode);
        prefsEditor = prefs.edit();
        if (prefs.getFloat("PenSize", 0F) == 0F)
        {
            penSize = 10F;
            prefsEditor.putFloat("PenSize", 10F);
            prefsEditor.commit();
        }
        else
        {
            penSize = prefs.getFloat("PenSize", 0F);
        }

        // Light direction (1,1,1), ambient 0.4, specular 6, blur radius 3.5.
        embossFilter = new EmbossMaskFilter(new float[]{1, 1, 1}, 0.4f, 6, 3.5f);
        whiteboardPaint.setAntiAlias(true);
        whiteboardPaint.setDither(true);
        whiteboardPaint.setStyle(Paint.Style.STROKE);
        whiteboardPaint.setStrokeJoin(Paint.Join.ROUND);
        whiteboardPaint.setStrokeCap(Paint.Cap.ROUND);
        // Stroke widths are twice penSize: a pen size of 10 draws 20 px wide lines.
        whiteboardPaint.setStrokeWidth(penSize * 2);

        erasePaint.setColor(Color.WHITE);
        erasePaint.setAntiAlias(true);
        erasePaint.setDither(true);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeWidth(penSize * 2);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);

        markerPaint.setAntiAlias(true);
        markerPaint.setDither(true);
        markerPaint.setStrokeJoin(Paint.Join.ROUND);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(penSize * 2);
        markerPaint.setStrokeCap(Paint.Cap.ROUND);

        // strokePaint and previewStrokePaint start as copies of markerPaint; touch down replaces
        // them with the current tool's paint.
        strokePaint.set(markerPaint);
        previewStrokePaint.set(markerPaint);

        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);

        drawPath = new Path();
        scaledPath = new Path();
        // zoomState measures its view rectangle against the drawing bitmap.
        zoomState.setBitmap(drawingBitmap);

    }

    /**
     * Linear interpolation: t=0 gives a, t=1 gives b, and a=10, b=20, t=0.25 gives 12.5.
     */
    public float lerp(double a, double b, float t)
    {
        return (float) (a + t * (b - a));
    }

    /**
     * The next drawStrokeTo stamps a single point instead of joining to the old position.
     */
    public void resetStroke()
    {
        lastStrokeX = lastStrokeY = 0;
        lastStrokeWidth = -1;
    }


    /**
     * Replaces the drawing with a new white bitmap of the initialized size, clears undo and resets
     * both zoom states to scale 1. It loads the book's layers once, then shows crops of them in
     * the two preview views. It does nothing before initialize has set a non-zero size.
     */
    public void recreateCanvas()
    {
        try
        {
            if (drawingBitmap != null)
            {
                drawingBitmap = null;
            }
            if (canvasWidth != 0 && canvasHeight != 0)
            {
                drawingBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, BITMAP_CONFIG);
                drawCanvas = new Canvas(drawingBitmap);
                undoHistory.clear();
                Paint paint = new Paint(Paint.DITHER_FLAG);
                paint.setColor(Color.WHITE);
                paint.setAntiAlias(true);
                drawCanvas.drawPaint(paint);
                zoomState.setView(1.0, 1.0, 1.0);
                fillZoomState.setView(1.0, 1.0, 1.0);
                if (!dataLoaded)
                {
                    dataLoaded = true;
                    setBitmaps(coloringBook.captureOutlineBitmap(), coloringBook.captureUpperBitmap(), true);
                }

                Rect imageRect = zoomState.getRect();
                try
                {
                    setPreviewImage(ColoringBook.outlineView, Bitmap.createBitmap(previewBitmap, imageRect.left, imageRect.top, imageRect.width(), imageRect.height()));
                    setPreviewImage(ColoringBook.outlineUpperView, Bitmap.createBitmap(maskBitmap, imageRect.left, imageRect.top, imageRect.width(), imageRect.height()));
                }
                catch (Exception e)
                {

                }
                invalidate();
            }
        }
        catch(Exception e)
        {

        }
    }

    /**
     * Clears the image view first, then shows the given bitmap.
     */
    public void setPreviewImage(ImageView currentImageView, Bitmap currentBitmap)
    {
        currentImageView.setImageBitmap(null);
        currentImageView.setImageBitmap(currentBitmap);
    }

    /**
     * Replaces the outline and upper layers and rebuilds their pixel buffers. On a first run it
     * also binds fillZoomState to the upper layer and copies zoomState's height into it.
     */
    public void setBitmaps(Bitmap preview, Bitmap mask, boolean firstRun)
    {
        if (previewBitmap != null)
        {
            previewBitmap = null;
            previewState = null;
        }
        if (maskBitmap != null)
        {
            maskBitmap = null;
            maskState = null;
        }

        previewBitmap = preview;

        maskBitmap = mask;

        previewState = new PixelBuffer(previewBitmap);
        maskState = new PixelBuffer(maskBitmap);
        if (firstRun)
        {
            if(initialized == 0)
            {
                initialized++;
            }
            fillZoomState.setBitmap(maskBitmap);
            fillZoomState.setHeight(zoomState.getHeight());
        }
    }


    /**
     * Stamps a brush trail from the previous point to (x,y). The first point after resetStroke is
     * a single stamp. Later calls interpolate both position and width along the segment, then
     * store the endpoint and width for the next call. The returned rectangle covers every stamp.
     */
    public RectF drawStrokeTo(Canvas canvas, float x, float y, float strokeWidth)
    {
        RectF stroke = dirtyRect;
        stroke.setEmpty();
        if (lastStrokeWidth < 0)
        {
            drawStrokePoint(canvas, x, y, strokeWidth, stroke);
        }
        else
        {
            strokeLength = distance(lastStrokeX, lastStrokeY, x, y);
            // The step is 1 px for widths up to 16, and sqrt(0.1×(w−16)²+1) above that; width 26
            // steps about 3.32 px. With a zero-length segment the loop still stamps once at delta
            // 0.
            for (float distance = 0; distance <= strokeLength; )
            {
                float delta = distance == 0 ? 0 : distance / strokeLength; // first point is special
                float strokeProgress = lerp(lastStrokeWidth, strokeWidth, delta); // new width
                drawStrokePoint(canvas, lerp(lastStrokeX, x, delta), lerp(lastStrokeY, y, delta),
                        strokeProgress, stroke);
                // adapt step size according to pen width: larger pen means bigger gap
                distance += strokeProgress <= 16 ? 1f : Math.sqrt(Math.pow(strokeProgress - 16, 2) * 0.1f + 1);
            }
        }
        lastStrokeX = x;
        lastStrokeY = y;
        lastStrokeWidth = strokeWidth;
        return stroke;
    }

    public Bitmap getBitmap()
    {
        return drawingBitmap;
    }

    public ControlType getControlType()
    {
        return controlType;
    }

    /**
     * At scale 1 the bitmap is drawn unscaled at the origin; otherwise the zoom rectangle is
     * stretched over viewBounds. Path tools then overlay the screen-space preview path, while
     * brush tools have already drawn into the bitmap.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        try
        {
            if (zoomState.getScale() == 1.0)
            {
                canvas.drawBitmap(drawingBitmap, 0, 0, bitmapPaint);
            }
            else
            {
                canvas.drawBitmap(drawingBitmap, zoomState.getRect(), viewBounds, bitmapPaint);
            }
            ControlType currentControl = controlType;
            if (currentControl == ControlType.DRAW || currentControl == ControlType.ERASE || currentControl == ControlType.WHITEBOARD_MARKER || currentControl == ControlType.FELTTIP_MARKER)
            {
                canvas.drawPath(drawPath, previewStrokePaint);
            }
        }
        catch (Exception e)
        {

        }

    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Only the first reported size initializes the canvas; later resizes keep the existing
        // bitmap.
        if (needsSetup)
        {
            initialize(width, height);
            needsSetup = false;
        }

    }

    @Override
    public boolean onTouch(final View v, MotionEvent event)
    {
        try
        {
            // The book's layers are loaded on the first touch if recreateCanvas has not already
            // done so.
            if (!dataLoaded)
            {
                dataLoaded = true;
                setBitmaps(coloringBook.captureOutlineBitmap(), coloringBook.captureUpperBitmap(), true);
            }

            lastTouchX = (int) event.getX();
            lastTouchY = (int) event.getY();
            int _x = lastTouchX;
            int _y = lastTouchY;
            historySize = event.getHistorySize();
            pointerCount = event.getPointerCount();

            // _x/_y are the touch point in bitmap pixels, used for the image-space path, dots and
            // fills.
            if (zoomState.getScale() != 1.0)
            {
                _x = (int) toImageX(lastTouchX);
                _y = (int) toImageY(lastTouchY);
            }
            int action = event.getAction();
            // Masking strips the pointer index, so secondary-finger down and up events match the
            // POINTER cases.
            switch (action & MotionEvent.ACTION_MASK)
            {
                // A pinch starts only when a single-finger touch is active and no pinch is
                // running; its start distance, centre and zoom are captured here for
                // applyPinchZoom.
                case MotionEvent.ACTION_POINTER_DOWN:
                    //when the user presses with a second finger, we want to do zoom, not draw
                    pinchStartDistance = pinchDistance(event);
                    updatePinchCenter(pinchCenter, event);
                    pinchStartZoom = zoomState.getScale();
                    if (touchPhase == 1 && pinchPhase == 0)
                    {
                        touchPhase = 1;
                        pinchPhase = 1;
                    }
                    break;

                // Lifting any finger of a multi-touch ends the whole gesture, so the remaining
                // finger neither draws nor zooms until a new down.
                case MotionEvent.ACTION_POINTER_UP:

                    touchState = 0;
                    pinchPhase = 0;
                    touchPhase = 0;

                    break;

                case MotionEvent.ACTION_DOWN:

                    // downX/downY are the reference point for the 15 px move threshold.
                    downX = event.getX();
                    downY = event.getY();

                    prevX = lastTouchX;
                    prevY = lastTouchY;
                    ControlType currentControl = controlType;
                    if (currentControl == ControlType.DRAW || currentControl == ControlType.ERASE || currentControl == ControlType.WHITEBOARD_MARKER || currentControl == ControlType.FELTTIP_MARKER || currentControl == ControlType.AIRBRUSH_MARKER || currentControl == ControlType.FOUNTAINPEN_MARKER || currentControl == ControlType.AIRBRUSH_MARKER_2 || currentControl == ControlType.FOUNTAINPEN_MARKER_2)
                    {
                        // On API 23 and later the tool's paint is refreshed from penColor before
                        // each stroke, and the paths start at the touch point.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            setPenColor(penColor);
                            currentControl = controlType;
                            if (currentControl == ControlType.AIRBRUSH_MARKER || currentControl == ControlType.FOUNTAINPEN_MARKER || currentControl == ControlType.AIRBRUSH_MARKER_2 || currentControl == ControlType.FOUNTAINPEN_MARKER_2)
                            {
                                drawPath.moveTo(lastTouchX, lastTouchY);
                                drawPath.lineTo(lastTouchX, lastTouchY);
                                scaledPath.moveTo(_x, _y);
                                scaledPath.lineTo(_x, _y);
                                prevScaledX = _x;
                                prevScaledY = _y;
                                prevX = lastTouchX;
                                prevY = lastTouchY;
                            }
                            else if (currentControl == ControlType.DRAW || currentControl == ControlType.ERASE || currentControl == ControlType.WHITEBOARD_MARKER || currentControl == ControlType.FELTTIP_MARKER)
                            {
                                prevScaledX = _x;
                                prevScaledY = _y;
                                prevX = lastTouchX;
                                prevY = lastTouchY;
                                drawPath.moveTo(prevX, prevY);
                                scaledPath.moveTo(_x, _y);
                            }
                            else
                            {
                                drawPath.moveTo(lastTouchX, lastTouchY);
                                drawPath.lineTo(lastTouchX, lastTouchY);
                                scaledPath.moveTo(_x, _y);
                                scaledPath.lineTo(_x, _y);
                                prevScaledX = _x;
                                prevScaledY = _y;
                                prevX = lastTouchX;
                                prevY = lastTouchY;
                            }
                        }
                        else
                        {
                            // Before API 23, prevX/prevY already equal the touch point here, so
                            // this adds a zero-length line at it.
                            drawPath.moveTo(prevX, prevY);
                            drawPath.lineTo(lastTouchX, lastTouchY);
                            scaledPath.moveTo(_x, _y);
                            scaledPath.lineTo(_x, _y);
                            prevScaledX = _x;
                            prevScaledY = _y;
                            prevX = lastTouchX;
                            prevY = lastTouchY;
                        }

                        // Each tool's paint becomes the committed stroke paint. The preview width
                        // is multiplied by the zoom so the screen preview matches the committed
                        // stroke: pen 10 gives 20 image px, which is 40 screen px at zoom 2.
                        switch (controlType)
                        {
                            case DRAW:
                                strokePaint.set(markerPaint);
                                previewStrokePaint.set(strokePaint);
                                previewStrokePaint.setStrokeWidth(strokePaint.getStrokeWidth() * (float) zoomState.getScale());
                                break;
                            case ERASE:
                                strokePaint.set(erasePaint);
                                previewStrokePaint.set(strokePaint);
                                previewStrokePaint.setStrokeWidth(strokePaint.getStrokeWidth() * (float) zoomState.getScale());
                                break;
                            case WHITEBOARD_MARKER:
                                strokePaint.set(whiteboardPaint);
                                previewStrokePaint.set(strokePaint);
                                previewStrokePaint.setStrokeWidth(strokePaint.getStrokeWidth() * (float) zoomState.getScale());
                                break;
                            case FELTTIP_MARKER:
                                strokePaint.set(markerPaint);
                                previewStrokePaint.set(strokePaint);
                                previewStrokePaint.setStrokeWidth(strokePaint.getStrokeWidth() * (float) zoomState.getScale());
                                break;
                            case AIRBRUSH_MARKER:
                            case AIRBRUSH_MARKER_2:
                                strokePaint.set(markerPaint);
                                previewStrokePaint.set(strokePaint);
                                previewStrokePaint.setStrokeWidth(strokePaint.getStrokeWidth() * (float) zoomState.getScale());
                                break;
                            case FOUNTAINPEN_MARKER:
                            case FOUNTAINPEN_MARKER_2:
                                strokePaint.set(markerPaint);
                                previewStrokePaint.set(strokePaint);
                                previewStrokePaint.setStrokeWidth(strokePaint.getStrokeWidth() * (float) zoomState.getScale());
                                break;
                        }
                    }

                    // A new single touch starts only when no gesture is active; strokeMoved resets
                    // so a tap can be detected.
                    if (touchPhase == 0 && pinchPhase == 0)
                    {
                        touchPhase = 1;
                        pinchPhase = 0;
                        strokeMoved = false;
                    }
                    invalidate();
                    break;

                case MotionEvent.ACTION_MOVE:
                    lastMoveX = event.getX();
                    lastMoveY = event.getY();
                    // Movement is measured as dx plus dy from the down point, so (5,9) totals 14
                    // and is still treated as a tap.
                    double dx2 = Math.abs(lastMoveX - downX);
                    double dy2 = Math.abs(lastMoveY - downY);
                    double moveDistance = dx2 + dy2;
                    if (touchPhase == 1 && pinchPhase == 0 && moveDistance >= 15.0)
                    {
                        // DOTDRAW stamps a circle of radius penSize at the image point with
                        // bitmapPaint, whose colour comes from setColor.
                        if (controlType == ControlType.DOTDRAW)
                        {
                            drawCanvas.drawCircle(_x, _y, penSize, bitmapPaint);
                        }
                        else
                        {
                            continueStroke(lastTouchX, lastTouchY, event);
                        }
                        strokeMoved = true;
                    }
                    else if (touchPhase == 1 && pinchPhase == 1 && event.getPointerCount() == 2)
                    {
                        // Pinch zoom applies only when the ZoomFlag preference is true, but the
                        // gesture is still marked as moved, so lifting the finger is not taken as
                        // a tap.
                        if(prefs.getBoolean("ZoomFlag", false))
                        {
                            applyPinchZoom(event);
                        }
                        strokeMoved = true;
                    }
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    // ignore event if this follows a pinch
                    if (touchPhase == 1 && pinchPhase == 0 && !strokeMoved)
                    {
                        // A tap: DOTDRAW and FILL snapshot the current bitmap to undo and continue
                        // on a fresh copy.
                        touchState = 3;
                        touchPhase = 0;
                        pinchPhase = 0;
                        currentControl = controlType;
                        if (currentControl == ControlType.DOTDRAW)
                        {
                            undoHistory.addBitmap(drawingBitmap);
                            Bitmap previousBitmap = drawingBitmap;
                            drawingBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, BITMAP_CONFIG);
                            drawCanvas = new Canvas(drawingBitmap);
                            drawCanvas.drawBitmap(previousBitmap, 0, 0, bitmapPaint);
                            try
                            {
                                drawCanvas.drawCircle(_x, _y, penSize, bitmapPaint);
                            }
                            catch (Exception e1)
                            {

                            }
                        }
                        else if (controlType == ControlType.FILL)
                        {
                            undoHistory.addBitmap(drawingBitmap);

                            Bitmap previousBitmap = drawingBitmap;
                            drawingBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, BITMAP_CONFIG);
                            drawCanvas = new Canvas(drawingBitmap);
                            drawCanvas.drawBitmap(previousBitmap, 0, 0, bitmapPaint);

                            FloodFiller.initialized = true;

                            // Fills start only when the image point is strictly positive on both
                            // axes; the touch listener stays detached until the fill finishes.
                            if (_x > 0 && _y > 0)
                            {
                                setOnTouchListener(null);
                                startFill(v, _x, _y);
                            }
                        }

                    }
                    else
                    {
                        touchState = 0;
                        pinchPhase = 0;
                        touchPhase = 0;
                    }
                    // After any finger up, path tools commit: the old bitmap goes to undo,
                    // scaledPath is painted onto a fresh copy and recorded as a path, and both
                    // paths restart. FILL is handled above, and every other tool just snapshots
                    // and copies.
                    currentControl = controlType;
                    if (currentControl == ControlType.DRAW || currentControl == ControlType.ERASE || currentControl == ControlType.WHITEBOARD_MARKER || currentControl == ControlType.FELTTIP_MARKER || currentControl == ControlType.FILL)
                    {
                        if (currentControl != ControlType.FILL)
                        {
                            undoHistory.addBitmap(drawingBitmap);
                            Bitmap previousBitmap = drawingBitmap;
                            drawingBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, BITMAP_CONFIG);
                            drawCanvas = new Canvas(drawingBitmap);
                            drawCanvas.drawBitmap(previousBitmap, 0, 0, bitmapPaint);
                            drawCanvas.drawPath(scaledPath, strokePaint);
                            undoHistory.addPath(scaledPath, strokePaint);

                            drawPath = new Path();
                            scaledPath = new Path();

                        }
                    }
                    else
                    {
                        try
                        {
                            undoHistory.addBitmap(drawingBitmap);
                            Bitmap previousBitmap = drawingBitmap;
                            drawingBitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, BITMAP_CONFIG);
                            drawCanvas = new Canvas(drawingBitmap);
                            drawCanvas.drawBitmap(previousBitmap, 0, 0, bitmapPaint);
                            drawPath = new Path();
                            scaledPath = new Path();
                        }
                        catch (OutOfMemoryError e1)
                        {
                            FloodFiller.initialized = false;
                        }
                        catch (Exception e1)
                        {
                            e1.printStackTrace();
                        }
                    }
                    // Clearing the stroke state keeps the next brush stroke from joining to where
                    // this one ended.
                    invalidate();
                    resetStroke();
                    break;
            }
            invalidate();
        }

        catch (Exception e1)
        {

        }
        // Consuming every event ensures later moves and pointer events of the gesture keep
        // arriving.
        return true;
    }

    /**
     * Swaps the bitmap shown by onDraw; drawCanvas is left as it is.
     */
    public void setBitmap(Bitmap image)
    {
        drawingBitmap = image;
        invalidate();
    }

    public void setColor(int color)
    {
        // setPenColor reads the current tool, so the tool-specific alpha depends on setControlType
        // having run first.
        setPenColor(color);
        bitmapPaint.setColor(color);
        penColor = color;
    }

    public void setColoringBook(ColoringBook book)
    {
        coloringBook = book;
    }

    public void setControlType(ControlType controlType)
    {
        this.controlType = controlType;
    }

    /**
     * Chooses opacity by tool: whiteboard 255 with the emboss filter, felt tip 80, airbrush 128,
     * and 255 for the rest. A transparent colour turns markerPaint into an eraser with DST_OUT.
     * Any other colour paints black tinted by an SRC_ATOP colour filter, so a felt-tip red draws
     * at about 31% opacity.
     */
    public void setPenColor(int color)
    {
        switch (getControlType())
        {
            case WHITEBOARD_MARKER:
                alpha = 255;
                whiteboardPaint.setMaskFilter(embossFilter);
                whiteboardPaint.setColor(color);
                whiteboardPaint.setAlpha(alpha);
                break;
            case FELTTIP_MARKER:
                alpha = 80;
                break;
            case AIRBRUSH_MARKER_2:
            case AIRBRUSH_MARKER:
                alpha = 128;
                break;
            default:
                alpha = 255;
                break;
        }
        if (color == Color.TRANSPARENT)
        {
            markerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            markerPaint.setColor(Color.BLACK);
        }
        else
        {
            markerPaint.setXfermode(null);
            markerPaint.setColor(Color.BLACK);
            markerPaint.setAlpha(alpha);
            markerPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
        }
    }

    /**
     * Sets widths to twice the size on the three source paints; the change reaches strokePaint on
     * the next touch down and is not written to preferences.
     */
    public void setPencilSize(float size)
    {
        penSize = size;
        markerPaint.setStrokeWidth(penSize * 2);
        erasePaint.setStrokeWidth(penSize * 2);
        whiteboardPaint.setStrokeWidth(penSize * 2);
    }

}
