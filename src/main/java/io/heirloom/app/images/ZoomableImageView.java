package io.heirloom.app.images;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Custom subclass of ImageView to support zooming in/out between a
 * min and max scale factor, and dragging when enabled.
 * @see android.widget.ImageView
 */
public class ZoomableImageView extends ImageView {

    private static final String     LOG_TAG         = "ZoomableImageView";
    private static final boolean    DEBUG           = false;
    /**
     * Number of entries in a 3x3 Matrix, as used by getValues and setValues.
     */
    private static final int        MATRIX_SIZE     = 9;
    private static final int		INVALID_POINTER_ID = -1;
    
    // Matrix values to apply on the next draw, if set.
    private float[] mPendingMatrixValues;

    public interface OnDoubleTapListener {

        /**
         * Callback called when a double tap occurs.
         * @param e motion event
         * @return boolean indicating whether or not the event was handled
         */
        boolean onDoubleTap(MotionEvent e);
    }

    // The actual pan/zoom transformation matrix
    private Matrix mMatrix;

    private OnDoubleTapListener mDoubleTapListener;
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector   mGestureDetector;

    /**
     * Pinch zoom clamps this to [mMinScaleFactor, mMaxScaleFactor], but the initial fit in
     * setImageDrawable assigns it without clamping.
     */
    private float mScaleFactor;
    private float mMinScaleFactor;
    private float mMaxScaleFactor;

    private float mLastTouchX;
    private float mLastTouchY;
    
    private boolean mDragEnabled;
    
    /**
     * Intrinsic drawable size in pixels, set in setImageDrawable. Multiplying by the scale gives
     * the on-screen size.
     */
    private float mImageWidth;
    private float mImageHeight;
    
    private int                     mActivePointerId = INVALID_POINTER_ID;
    
    public ZoomableImageView(Context context) {
        this(context, null);
    }

    public ZoomableImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        mScaleFactor = 1.0f;
        mMinScaleFactor = 0.5f;
        mMaxScaleFactor = 15.0f;
        
        mDragEnabled = false;
        mActivePointerId = INVALID_POINTER_ID;

        // Create new ScaleGestureDetector and GestureDetector to be used in
        // onTouchEvent to scale and translate the matrix
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        mGestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Pending values replace the whole matrix once and are then cleared, so later draws keep
        // any pan or zoom made since.
        if (mPendingMatrixValues != null) { 
        	mMatrix.setValues(mPendingMatrixValues);
        	mPendingMatrixValues = null;
        }
        this.setImageMatrix(mMatrix);
        
        // super.onDraw(canvas) here after setting the matrix
        // so the ImageView can apply the transform to our
        // canvas
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With drag disabled the detectors never see events, so pinch zoom, single-tap and
        // double-tap handling are off too.
        if (!mDragEnabled) {
            return super.onTouchEvent(ev);
        }
        
        // Let the detectors inspect all events.
        mGestureDetector.onTouchEvent(ev);
        
        // Both detectors get every event before the switch below, so a pinch and a drag can run in
        // the same gesture.
        mScaleDetector.onTouchEvent(ev);

        final int action = MotionEventCompat.getActionMasked(ev);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                final float x = MotionEventCompat.getX(ev, pointerIndex);
                final float y = MotionEventCompat.getY(ev, pointerIndex);

                // Remember where we started (for dragging)
                mLastTouchX = x;
                mLastTouchY = y;
                // Save the ID of this pointer (for dragging)
                mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                // mMatrix stays null until a non-null drawable is set, so moves before then are
                // ignored.
                if (mMatrix != null) { 

	                // Find the index of the active pointer and fetch its position
	                final int pointerIndex = MotionEventCompat.findPointerIndex(ev, mActivePointerId);
	                final float x = MotionEventCompat.getX(ev, pointerIndex);
	                final float y = MotionEventCompat.getY(ev, pointerIndex);
	
	                // Calculate the distance moved
	                final float dx = x - mLastTouchX;
	                final float dy = y - mLastTouchY;
	                
	                final float[] values = new float[MATRIX_SIZE];
	                mMatrix.getValues(values);
	        		
	        		final float translateX = values[Matrix.MTRANS_X]; 
	        		final float translateY = values[Matrix.MTRANS_Y]; 
	        		
	            	final float xScale = values[Matrix.MSCALE_X];
	            	
	            	// The X scale is used for both sides because onScale always writes the same
	            	// value to both scale entries.
	            	final float currentImageWidth = xScale * mImageWidth;
	            	final float currentImageHeight = xScale * mImageHeight;

	                // Keep at least this many pixels of the image inside the view.
	                final int MIN_PIXELS_TO_KEEP_VISIBLE = 20;
	                float newTransX = translateX + dx;
	                // Example: view 1000 wide, image shown 800 wide. Translate X is held in [-780,
	                // 980], so at least 20 px of the image stays on screen.
	                final float minTransX = -(currentImageWidth - MIN_PIXELS_TO_KEEP_VISIBLE);
	                final float maxTransX = (this.getWidth() - MIN_PIXELS_TO_KEEP_VISIBLE);
	                if (newTransX < minTransX) {
		        		newTransX = minTransX;
		        	}
	                if (newTransX > maxTransX) { 
		        		newTransX = maxTransX;
		        	}
	                
	                float newTransY = translateY + dy;
	                final float minTransY = -(currentImageHeight - MIN_PIXELS_TO_KEEP_VISIBLE);
	                final float maxTransY = (this.getHeight() - MIN_PIXELS_TO_KEEP_VISIBLE);
	                if (newTransY < minTransY) {
		        		newTransY = minTransY;
		        	}
	                if (newTransY > maxTransY) { 
		        		newTransY = maxTransY;
		        	}

	            	// Apply the bounded translation.
	            	values[Matrix.MTRANS_X] = newTransX;
	            	values[Matrix.MTRANS_Y] = newTransY;
	            	mMatrix.setValues(values);  
	
	                // Invalidate to request a redraw.
	                invalidate();
	
	                // Remember this touch position for the next move event
	                mLastTouchX = x;
	                mLastTouchY = y;
                }
                
                break;
            }

            case MotionEvent.ACTION_UP: {
                mActivePointerId = INVALID_POINTER_ID;
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                mActivePointerId = INVALID_POINTER_ID;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

                if (pointerId == mActivePointerId) {
                    // This was our active pointer going up. Choose a new
                    // active pointer and adjust accordingly.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    mLastTouchX = MotionEventCompat.getX(ev, newPointerIndex);
                    mLastTouchY = MotionEventCompat.getY(ev, newPointerIndex);
                    mActivePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
                }
                break;
            }
        }       
        // Consumes every event while drag is enabled, so this view keeps receiving the rest of the
        // gesture.
        return true;
    }

    private boolean doubleTapped(MotionEvent e) {
        if (mDoubleTapListener != null) {
            return mDoubleTapListener.onDoubleTap(e);
        }
        return false;
    }

    private class ScaleListener
        extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (mMatrix == null) {
                return true;
            }
            float scaleFactorBeforeApplyingScale = mScaleFactor;
            // getScaleFactor is relative to the previous scale event, so it is multiplied in.
            mScaleFactor *= detector.getScaleFactor();

            // Don't let the object get too small or too large.
            mScaleFactor = Math.max(Math.min(mMinScaleFactor, scaleFactorBeforeApplyingScale),
                Math.min(mScaleFactor, mMaxScaleFactor));
            
            // Get the current transforms
            final float[] values = new float[MATRIX_SIZE];
            mMatrix.getValues(values);

            float transX = values[Matrix.MTRANS_X];
            float transY = values[Matrix.MTRANS_Y];

            // Shifts by half the growth in displayed size to keep the image centre fixed. Example:
            // width 1000, scale 1.0 to 1.2 moves transX left by 100.
            transX -= (mImageWidth * (mScaleFactor - scaleFactorBeforeApplyingScale)) / 2;
            transY -= (mImageHeight * (mScaleFactor - scaleFactorBeforeApplyingScale)) / 2;

            values[Matrix.MTRANS_X] = transX;
            values[Matrix.MTRANS_Y] = transY;
            
            // Apply the scale
            values[Matrix.MSCALE_X] = mScaleFactor;
            values[Matrix.MSCALE_Y] = mScaleFactor;

            // Apply our pan/zoom transform matrix.
            mMatrix.setValues(values);
            invalidate();	

            return true;
        }
    }

    private class GestureListener 
        extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return performClick();
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return doubleTapped(e);
        }
    }

    /**
     * Set the double tap listener to activate when the user does
     * a double tap action on an image.
     * @param listener OnDoubleTapListener
     */
    public void setDoubleTapListener(OnDoubleTapListener listener) {
        mDoubleTapListener = listener;
    }
    
    public void setDragEnabled(boolean enabled) {
    	mDragEnabled = enabled;
    }

    @Override
    public void setImageDrawable(final Drawable drawable) {
        super.setImageDrawable(drawable);

        if (drawable != null) {
            Runnable action = new Runnable() {

                @Override
                public void run() {
                    if (getWidth() == 0) {
                        postDelayed(this, 100);
                        return;
                    }
                    
                    // setImageMatrix only takes effect with the MATRIX scale type.
                    setScaleType(ScaleType.MATRIX);

                    // remember this, just using for some math later
        			mImageWidth = drawable.getIntrinsicWidth();
        			mImageHeight = drawable.getIntrinsicHeight();

                    mMatrix = new Matrix();

                    int initialTranslateX = 0;
                    int initialTranslateY = 0;

                    // Fit the shorter side to the view and center along the longer one.
                    if (mImageWidth > mImageHeight) {
                    	mScaleFactor = (float)getHeight() / mImageHeight;
                    	initialTranslateX = (int) (((float)getWidth() - (mImageWidth * mScaleFactor)) * 0.5f);
        			} else {
        				mScaleFactor =  (float)getWidth() / mImageWidth;
        				initialTranslateY = (int) (((float)getHeight() - (mImageHeight * mScaleFactor)) * 0.5f);
        			}
                    
                    mMatrix.setScale(mScaleFactor, mScaleFactor);
                    
                    mMatrix.postTranslate((int) (initialTranslateX + 0.5f), (int) (initialTranslateY + 0.5f));

                    setImageMatrix(mMatrix);
                }
            };

            action.run();
        }
    }
    
    @SuppressLint("WrongCall")
	public Bitmap getCroppedBitmap() { 
    	// The drawable must be a BitmapDrawable or this cast throws. With no drawable the method
    	// returns null.
    	BitmapDrawable d = (BitmapDrawable) this.getDrawable();
    	
    	Bitmap bmp = null;
    	if (d == null) { 
    		bmp = null;
    	} else {  
    		int w = this.getWidth();
    		int h = this.getHeight();
    		
    		// The output is the view's size, not the image's, so it holds exactly what is visible.
    		// Uncovered areas stay transparent.
    		bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    		
    		// Render the view's current matrix-transformed image into the bitmap.
    		Canvas canvas = new Canvas(bmp);
    		// Calling onDraw rather than draw renders only the matrix-transformed image without
    		// the background, which is why WrongCall is suppressed. It also applies any pending
    		// matrix values.
    		this.onDraw(canvas);
    	}
    	return bmp;
    }
  
}
