/*
 * Custom view that draws one bitmap through a matrix and supports pinch zoom, double-tap zoom,
 * dragging and flinging. Two matrices make up the transform: baseMatrix fits the bitmap into the
 * view and is recomputed in onLayout, and suppMatrix holds the user's zoom and pan.
 * getImageViewMatrix joins them in displayMatrix, and setImageMatrix copies the result into
 * imageMatrix, which onDraw uses. Touches go to the scale detector first, and to the gesture
 * detector only when no pinch is in progress. Zoom and pan changes end in centerImage, which
 * clamps the translation. Animated zoom and fling scrolling are Runnables that repost themselves
 * to the view's queue until their duration passes.
 */
package com.miritor.animemangacoloringpages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class ZoomableImageView extends View {

	private static final String TAG = "ZoomableImageView";
	
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	/**
	 * Fit-to-view transform written by setBaseMatrix.
	 */
	private Matrix baseMatrix = new Matrix();
	/**
	 * The user's zoom and pan, changed only by postScale and postTranslate. Its X scale is the
	 * value getScale reports.
	 */
	private Matrix suppMatrix = new Matrix();
	/**
	 * Scratch result, overwritten on every getImageViewMatrix call.
	 */
	private Matrix displayMatrix = new Matrix();
	/**
	 * The matrix onDraw uses. It is changed only through setImageMatrix, which invalidates when
	 * the matrix differs.
	 */
	private Matrix imageMatrix = new Matrix();

	/**
	 * Reused buffer for getMatrixValue, so reading a value allocates nothing.
	 */
	private float[] matrixValues = new float[9];

	/**
	 * -1 until the first onLayout stores the real size.
	 */
	private int viewWidth = -1, viewHeight = -1;
	/**
	 * Upper bound enforced by zoomToPoint, refreshed from getMaxZoom on each layout.
	 */
	private float zoomLimit;

	private Bitmap bitmap;
	private Paint paint;

	/**
	 * One-shot task run at the next onLayout and then cleared.
	 */
	private Runnable pendingLayoutTask = null;
	private Runnable invalidateRunnable = null;
	private Runnable scrollRunnable = null;

	/**
	 * Time in milliseconds of the last filtered software draw.
	 */
	private double lastRedrawTime = 0;

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	

	private float easeOut(float elapsedTime, float start, float end, float duration) {
		// Cubic ease-out. With u = elapsed/duration - 1 it returns end*(u^3+1)+start, so end acts
		// as the total change. For duration 300 and elapsed 150, u = -0.5 and the result is
		// 0.875*end + start.
		return end * ((elapsedTime = elapsedTime / duration - 1) * elapsedTime * elapsedTime + 1) + start;
	}

	private void init(Context context) {
		
        paint = new Paint();
        paint.setDither(true);
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);
		
		invalidateRunnable = new Runnable() {
			
			public void run() {
				
				// postInvalidate lets this runnable ask for a redraw when it runs from the queue.
				postInvalidate();
				
			}
			
		};

		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		
		gestureDetector = new GestureDetector(context, new GestureListener());
		
		// With a hardware layer, drawImage takes its plain drawBitmap branch.
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
	}
	

    private void setBaseMatrix(Bitmap bitmap, Matrix matrix) {
        Log.d(TAG, "setBaseMatrix==");
    	
        float viewWidth = ZoomableImageView.this.getWidth();
        float viewHeight = ZoomableImageView.this.getHeight();
        matrix.reset();
        
        // Each ratio is capped at 1, so small bitmaps are not enlarged, and the smaller ratio fits
        // the whole image. A 2160x2160 bitmap in a 1080x1920 view gives 0.5, so it draws at
        // 1080x1080.
        float widthScale = Math.min(viewWidth / bitmap.getWidth(), 1.0f);
        float heightScale = Math.min(viewHeight / bitmap.getHeight(), 1.0f);
        float scale = Math.min(widthScale, heightScale);
        
        matrix.setScale(scale, scale);
        // Centers the scaled image. In the example above the offset is (0, 420).
        matrix.postTranslate(
                (viewWidth - (bitmap.getWidth() * scale)) / 2F,
                (viewHeight - (bitmap.getHeight() * scale)) / 2F);
    }

	private static void translatePoint(Matrix matrix, float xy[]) {
		Log.d(TAG, "translatePoint==");
		matrix.mapPoints(xy);
	}
	
	public float getDefaultZoom() {
		Log.d(TAG, "zoomDefault==");
	    if (bitmap == null) return 1.0f;
		// Uses the size stored in onLayout and never returns less than 1. A 540-px-wide bitmap in
		// a 1080x1920 view gives 2.
		float widthScale = (float) viewWidth / (float) bitmap.getWidth();
		float heightScale = (float) viewHeight / (float) bitmap.getHeight();
		
		return Math.max(Math.min(widthScale, heightScale), 1.0f);
	}

	/**
	 * Zooms to the specified scale. The operation takes place in the middle of
	 * the view.
	 * 
	 * @param scale
	 *            the scale to zoom to
	 */
	public void zoomToScale(float scale) {
		Log.d(TAG, "zoomTo=scale=");
		zoomToPoint(scale, getWidth() / 2F, getHeight() / 2F);
	}

	protected void zoomToPoint(float scale, float pointX, float pointY) {
		Log.d(TAG, "zoomTo=4parameter=");
		// Limit zoom level
		if (scale > zoomLimit) {
			scale = zoomLimit;
		}
		// suppMatrix is scaled by the ratio of target to current scale around the point. Going
		// from 1.5 to 3 posts a factor of 2.
		float sc = scale / getScale();
		suppMatrix.postScale(sc, sc, pointX, pointY);
		setImageMatrix(getImageViewMatrix());
		// Panning is clamped again because scaling about a point moves the image edges.
		centerImage(true, true, false);
	}

	protected void animateZoom(final float scale, final float pointX, final float pointY, final float duration) {
		// The change is linear, not eased. Going from 1 to 3 over 200 ms adds 0.01 per
		// millisecond.
		float deltaScale = (scale - getScale()) / duration;
		final float startScale = getScale();
		final long startTime = System.currentTimeMillis();

		Log.d(TAG, "zoomTo==");
		
		post(new Runnable() {
			public void run() {
				long curTime = System.currentTimeMillis();
				// Elapsed time is capped at the duration, so the last frame lands exactly on the
				// target and stops reposting.
				float elapsedTime = Math.min(duration, curTime - startTime);

				float finalScale = startScale + (deltaScale * elapsedTime);
				zoomToPoint(finalScale, pointX, pointY);
				if (elapsedTime < duration) {
					post(this);
				}
			}
		});
	}

	public Bitmap getImageBitmap() {
	    return bitmap;
	}
	
	protected Matrix getImageViewMatrix() {
		Log.d(TAG, "getImageViewMatrix==");
        // Base first, then the user transform, so zoom and pan act in view coordinates on the
        // fitted image.
        displayMatrix.set(baseMatrix);
        displayMatrix.postConcat(suppMatrix);
        
		return displayMatrix;
		
	}

	public float getScale() {
		Log.d(TAG, "getScale==");
		// Only the user's zoom; the base fit scale is not included.
		return getScaleFromMatrix(suppMatrix);
	}

	public void drawImage(Canvas canvas) {

		// With a hardware layer the bitmap is drawn without the filtering paint.
		if(getLayerType() == View.LAYER_TYPE_HARDWARE) {
			
			canvas.drawBitmap(bitmap, imageMatrix, null);
			
		} else {
			
			// Redraw bitmap with anti-aliasing if animation is not running
			if (System.currentTimeMillis() - lastRedrawTime > 250) { // Last screen refresh was more than 250ms ago
		
				canvas.drawBitmap(bitmap, imageMatrix, paint);
				
				lastRedrawTime = System.currentTimeMillis();
			} else { // Less than 250ms ago
				
				canvas.drawBitmap(bitmap, imageMatrix, null);
				
				removeCallbacks(invalidateRunnable);
				
				postDelayed(invalidateRunnable, 250);
			}
					
		}
		
		
	}
	
   @Override protected void onDraw(Canvas canvas) {
	   
    	Log.d(TAG, "onDraw==");
    	
    	if (bitmap != null) {
			try {
				drawImage(canvas);
			} catch (Exception e) {
				try {
					drawImage(canvas);
				} catch (Exception e2) { }
			}
    	}
        
    }
    
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    	
		super.onLayout(changed, left, top, right, bottom);

		Log.d(TAG, "onLayout==");
		
		// Stored for getDefaultZoom and getMaxZoom, which read these fields rather than getWidth
		// and getHeight.
		viewWidth = right - left;
		viewHeight = bottom - top;
		zoomLimit = getMaxZoom();
		
		// Cleared before running, so the task runs once even if it causes another layout.
		Runnable r = pendingLayoutTask;
		
		if (r != null) {
			pendingLayoutTask = null;
			r.run();
		}
		
		// Calculate minimum ratio for image to fit inside the container
		if (bitmap != null) {
		    
		    // Recomputed on each layout so a size change refits the image. The user's suppMatrix
		    // is kept.
		    setBaseMatrix(bitmap, baseMatrix);
			setImageMatrix(getImageViewMatrix());
	    }
	}
    
	@Override public boolean onTouchEvent(MotionEvent event) {
		
			Log.d(TAG, "onTouchEvent==");
			
			if (bitmap != null) {
				// The scale detector sees every event. The gesture detector is skipped during a
				// pinch, so scrolls and double taps do not fire mid-pinch.
				scaleDetector.onTouchEvent(event);
				if (!scaleDetector.isInProgress()) {
					gestureDetector.onTouchEvent(event);
				}	
			}
			
		
		// Returning true keeps the rest of the gesture's events coming to this view.
		return true;
	}
	
	class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		    
	        public boolean onScale (ScaleGestureDetector detector) {

				Log.d(TAG, "onScale==");
				
				if (detector == null) {
					
					return false;
					
				} else {
					
					if (detector.isInProgress()) {
						try {
							float scale = getScale() * detector.getScaleFactor();
							// Clamped between 1 and getMaxZoom before zoomToPoint also applies
							// zoomLimit.
							scale = Math.min(getMaxZoom(), Math.max(scale, 1.0f));
							zoomToPoint(scale, detector.getFocusX(), detector.getFocusY());
							invalidate();
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
							return false;
						}
						
						
					} else {

						return false;
					}

					return true;
				}
			
			
		}
	};

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override public boolean onSingleTapConfirmed(MotionEvent event) {
			Log.d(TAG, "onSingleTapConfirmed==");
			
			return super.onSingleTapConfirmed(event);
				
		}

		@Override public boolean onDoubleTap(MotionEvent event) {
			Log.d(TAG, "onDoubleTap==");
		    float scale = getScale();
		    // Above the default zoom, the image snaps straight back to it. Otherwise it animates
		    // to three times the default around the tap point over 200 ms.
		    if (scale > getDefaultZoom()) { // Deep zoom
		        zoomToScale(getDefaultZoom()); // Zoom out to default level
		    } else { // Default zoom or shallower
		        animateZoom(getDefaultZoom() * 3, event.getX(), event.getY(), 200); 
		    }
			return true;
		}

		@Override public boolean onFling (MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			Log.d(TAG, "onFling==");
			// Multi-touch flings are ignored.
			if ((e1 != null && e1.getPointerCount() > 1) || (e2 != null && e2.getPointerCount() > 1)) {
	            return false;
	        }
	        if (scaleDetector.isInProgress()) {
	            return false;
	        } else {
	            try {
	                float diffX = e2.getX() - e1.getX();
	                float diffY = e2.getY() - e1.getY();
	    			
	                // Only flings faster than 800 px/s on either axis scroll, by half the finger's
	                // travel over 300 ms. A 400 px swipe to the right scrolls 200 px.
	                if (Math.abs(velocityX) > 800 || Math.abs(velocityY) > 800) {
	                	
	        			animateScrollBy(diffX / 2, diffY / 2, 300);
	        			
	        			invalidate();
	        		}
	    			
	            } catch (NullPointerException e) {
	            }
	        }
			
			
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		@Override public boolean onScroll (MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			Log.d(TAG, "onScroll==");
			
			if ((e1 != null && e1.getPointerCount() > 1) || (e2 != null && e2.getPointerCount() > 1) || (scaleDetector != null && scaleDetector.isInProgress())) {
	            return false;
	        }
	        // Dragging pans only when zoomed past the default. Any running fling scroll is stopped
	        // so the finger takes over. The distances are the reverse of the finger's motion,
	        // hence the negation.
	        if (getScale() > getDefaultZoom()) {
	            removeCallbacks(scrollRunnable);
	            postTranslate(-distanceX, -distanceY);
	            centerImage(true, true, false);
	        }
	        return true;
		}
		
	}

	/**
	 * Centers the image in the view. Limits the bounds of the translation to
	 * prevent the image from being translated to the point where it leaves an
	 * empty area within the view.
	 * 
	 * @param vertical
	 *            True to center the image vertically, false otherwise.
	 * @param horizontal
	 *            True to center the image horizontally, false otherwise.
	 * @param animate
	 *            True to animate the centering action, false to center
	 *            immediately.
	 */
	protected void centerImage(boolean vertical, boolean horizontal, boolean animate) {
		Log.d(TAG, "center==");
		
		if (bitmap == null) {
			return;
		}

		// Maps the bitmap's corners into view coordinates to measure its drawn bounds.
		Matrix m = getImageViewMatrix();
		
		float[] topLeft = new float[] { 0, 0 };
		float[] bottomRight = new float[] { bitmap.getWidth(), bitmap.getHeight() };

		translatePoint(m, topLeft);
		translatePoint(m, bottomRight);

		float height = bottomRight[1] - topLeft[1];
		float width = bottomRight[0] - topLeft[0];

		float deltaX = 0, deltaY = 0;

		if (vertical) {
			int viewHeight = getHeight();
			// An image shorter than the view is centered. A taller one has any gap at an edge
			// closed. In a 1920-px view, an image spanning y=100 to 2500 gets deltaY = -100.
			if (height < viewHeight) {
				deltaY = ((viewHeight - height) / 2) - topLeft[1];
			} else if (topLeft[1] > 0) {
				deltaY = -topLeft[1];
			} else if (bottomRight[1] < viewHeight) {
				deltaY = getHeight() - bottomRight[1];
			}
		}

		if (horizontal) {
			int viewWidth = getWidth();
			if (width < viewWidth) {
				deltaX = ((viewWidth - width) / 2) - topLeft[0];
			} else if (topLeft[0] > 0) {
				deltaX = -topLeft[0];
			} else if (bottomRight[0] < viewWidth) {
				deltaX = viewWidth - bottomRight[0];
			}
		}

		postTranslate(deltaX, deltaY);
		
		if (animate) {
			// Starts offset by the negated delta, so the view slides from its old place into the
			// new one over 250 ms.
			Animation slideDown = new TranslateAnimation(-deltaX, 0, -deltaY, 0);
			slideDown.setStartTime(SystemClock.elapsedRealtime());
			slideDown.setDuration(250);
			
			this.setAnimation(slideDown);
		}
		
		setImageMatrix(getImageViewMatrix());
	}

	protected float getScaleFromMatrix(Matrix matrix) {
		Log.d(TAG, "getScale=(Matrix)=");
		
		if (bitmap != null) {
			// Reads MSCALE_X only. Every scale applied here is uniform, so X equals Y.
			return getMatrixValue(matrix, Matrix.MSCALE_X);
		} else {
			return 1.0f;
		}
	}

	public void setImageMatrix(Matrix imageMatrix) {
		
		Log.d(TAG, "setImageMatrix==");
		
		// Null and identity both mean "no transform". The field is reset to identity, and
		// invalidate runs only when the value changes.
		if(imageMatrix == null || imageMatrix.isIdentity()) {
        	imageMatrix = null;
        }
		
        if(imageMatrix == null && !this.imageMatrix.isIdentity() || imageMatrix != null && !this.imageMatrix.equals(imageMatrix)) {
        	this.imageMatrix.set(imageMatrix);
        	invalidate();
        }
        
	}

	/**
	 * Accepts a listener but stores nothing.
	 */
	public void setOnImageTouchedListener(Marker listener) {
	}

	protected float getMatrixValue(Matrix matrix, int whichValue) {
		matrix.getValues(matrixValues);
		return matrixValues[whichValue];
	}

	protected float getMaxZoom() {
		Log.d(TAG, "maxZoom==");
	    if (bitmap == null) return 1.0f;
		
	    float widthScale = (float) bitmap.getWidth() / (float) viewWidth;
		float heightScale = (float) bitmap.getHeight() / (float) viewHeight;
		// Maximum zoom is 16 times the larger bitmap-to-view ratio. A 2160-px bitmap in a 1080-px
		// view allows 32, compared against the suppMatrix scale.
		return Math.max(widthScale, heightScale) * 16;
	}
	
	protected void postTranslate(float deltaX, float deltaY) {
		Log.d(TAG, "postTranslate()==");
		suppMatrix.postTranslate(deltaX, deltaY);
	}

	protected void animateScrollBy(float diffX, float diffY, final float duration) {
		
		Log.d(TAG, "scrollBy==");
		
		final long startTime = System.currentTimeMillis();
		
		scrollRunnable = new Runnable() {
			
			float oldX = 0.0f;
			float oldY = 0.0f;

			public void run() {
				
				Log.d(TAG, "scrollBy -- in run()==");
				
				long currentMs = System.currentTimeMillis();
				// Elapsed time is capped so the final frame reaches the full distance and stops
				// reposting.
				float elapsed = Math.min(duration, currentMs - startTime);
				float dx = easeOut(elapsed, 0, diffX, duration);
				float dy = easeOut(elapsed, 0, diffY, duration);
				
				// postTranslate accumulates into suppMatrix, so each frame applies only the change
				// since the last frame. oldX and oldY track what has already been applied.
				postTranslate(dx - oldX, dy - oldY);
				
				// Clamping each step stops the scroll at the image edges, even before the full
				// distance is applied.
				centerImage(true, true, false);
				
				oldX = dx;
				oldY = dy;
				
				if (elapsed < duration) {
				
					post(this);
					
				}
				
			}
		};
		
		post(scrollRunnable);
	}
}
