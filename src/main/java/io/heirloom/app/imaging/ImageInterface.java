/*
 * Front end to the native image engine: setInputImage scales a Bitmap, copies its ARGB_8888 pixels
 * into an ImageData and hands it to ImageJNI, and evaluate reads the rendered ImageData back into
 * a new Bitmap. Between those, rotation, crop, enhancement, filter and revert calls are forwarded
 * to the one ImageJNI instance created in the constructor. The expected order is input, then
 * initFilterStack, then evaluate, as process() shows. mEnhance mirrors the enhancement value last
 * sent to the engine.
 */
package io.heirloom.app.imaging;

import android.graphics.Bitmap;
import android.text.TextUtils;

import io.heirloom.app.images.BitmapUtils;
import io.heirloom.app.images.CropData;

import java.nio.ByteBuffer;

public class ImageInterface
{
    private static final String LOG_TAG = ImageInterface.class.getSimpleName();
    
    private static final boolean DEBUG = false;
    
    public static final int
          VerbosityNone = 0
        , VerbosityError = 1
        , VerbosityWarning = 2
        , VerbosityInfo = 3
        , VerbosityDebug = 4
        , VerbosityDebugExtra = 5
    ;
    
    //----------------------------------------------------------------------
    //
    // ctor, core functions
    //
    //----------------------------------------------------------------------
    
    public ImageInterface()
    {
        mImageJNI = new ImageJNI();
        mBitmapUtils = new BitmapUtils();
    }
    
    public void setInputImage(Bitmap inputBitmap)
    {
        setInputImage(inputBitmap, -1);
    }
    
    public void setInputImage(Bitmap inputBitmap, int resolution)
    {
        // always scale and always copy into the image data struct for the native engine
        final Bitmap finalBitmap;
        // Only positive resolutions are passed on; zero or negative values use BitmapUtils'
        // default scaling.
        if (resolution > 0) {
            finalBitmap = mBitmapUtils.scaleBitmapForImageSystem(inputBitmap, resolution);
        } else {
            finalBitmap = mBitmapUtils.scaleBitmapForImageSystem(inputBitmap);
        }
        
        final Bitmap.Config bitmapConfig = finalBitmap.getConfig();
        final int width = finalBitmap.getWidth();
        final int height = finalBitmap.getHeight();

        // Only ARGB_8888 is handled: at 4 bytes per pixel the width*height*4 array exactly fits
        // what copyPixelsToBuffer writes. Any other config returns without calling the engine or
        // changing mEnhance.
        if (bitmapConfig == Bitmap.Config.ARGB_8888) {
            final int nChannels = 4;
            final ImageData imageData = new ImageData(width, height, nChannels);
            // wrap shares the ImageData's array, so the pixel copy fills the same bytes the engine
            // receives.
            final ByteBuffer buffer = ByteBuffer.wrap(imageData.getBuffer());
            finalBitmap.copyPixelsToBuffer(buffer);

            // reset enhancement state
            mEnhance = 1.0f; // on by default
            mImageJNI.setEnhancement(mEnhance);
            
            // set pixel data in native render engine
            mImageJNI.setInput(imageData);
        }
    }

    public void initFilterStack(boolean keepSynchronous)
    {
        mImageJNI.initFilterStack(keepSynchronous);
    }
    
    public void clearFilterStack()
    {
        mImageJNI.clearFilterStack();
    }
    
    public Bitmap evaluate()
    {
        final ImageData imageData = mImageJNI.evaluate(-1);
        final ByteBuffer buffer = ByteBuffer.wrap(imageData.getBuffer());
        
        final int width = imageData.getWidth();
        final int height = imageData.getHeight();
        
        final Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
        final Bitmap outputBitmap = Bitmap.createBitmap(width, height, bitmapConfig);
        // The returned buffer must hold at least width*height*4 bytes, since copyPixelsFromBuffer
        // reads that many for an ARGB_8888 bitmap of this size.
        outputBitmap.copyPixelsFromBuffer(buffer);

        return outputBitmap;
    }
    
    //----------------------------------------------------------------------
    //
    // image settings
    //
    //----------------------------------------------------------------------
    
    public void applyRotation(int degreesClockwise)
    {
        // The modulo binds before the subtraction. Examples: 90 gives 270, 450 gives 270, 0 gives
        // 360, and -90 gives 450, because Java keeps the sign of the left operand.
        int degreesAntiClockwise = degreesInCircle - degreesClockwise % degreesInCircle;
        mImageJNI.applyRotation(degreesAntiClockwise);
    }
    
    public void toggleEnhance()
    {
        // Any positive value counts as on; the toggle then sets exactly 0 or 1 and pushes it to
        // the engine.
        final boolean isOn = mEnhance > 0.0f;
        mEnhance = isOn ? 0.0f : 1.0f;
        mImageJNI.setEnhancement(mEnhance);
    }
    
    public float getEnhance()
    {
        return mEnhance;
    }
    
    public String getRecipe() {
        String recipe = mImageJNI.getRecipe();
        return recipe;
    }
    
    //----------------------------------------------------------------------
    //
    // filters
    //
    //----------------------------------------------------------------------
    
    public ImageFilter[] getAvailableFilters()
    {
        final ImageFilter[] availableFilters = mImageJNI.getAvailableFilters();
        return availableFilters;
    }
    
    public ImageFilter getDefaultFilter()
    {
        // Asks the engine for a fresh array on each call and returns the first filter whose URI is
        // "filter.None", or null when none matches.
        final ImageFilter[] availableFilters = mImageJNI.getAvailableFilters();
        for (final ImageFilter filter : availableFilters) {
            if (DEFAULT_FILTER_URI.equals(filter.getUri())) {
                return filter;
            }
        }
        
        return null;
    }
    
    public void applyFilter(ImageFilter filter)
    {
        mImageJNI.applyFilter(filter);
    }
    
    //--------------------------------------------------------------------------------

    public void applyCrop(CropData cropData)
    {
        mImageJNI.setCrop(
              cropData.getMinX(), cropData.getMinY()
            , cropData.getMaxX(), cropData.getMaxY()
        );
    }

    //----------------------------------------------------------------------

    public void applyBlur(float blur)
    {
        // Discards the existing filter stack first; the node ids from createNode are used only to
        // set each node's attributes.
        mImageJNI.clearFilterStack();

        // downsample the image
        final int node1 = mImageJNI.createNode("reformat");
        mImageJNI.setNodeAttr(node1, "size", "0.4 0.4");
        mImageJNI.setNodeAttr(node1, "interpolation", "auto");
        
        // upsample the image
        final int node2 = mImageJNI.createNode("reformat");
        mImageJNI.setNodeAttr(node2, "size", "2.0 2.0");
        mImageJNI.setNodeAttr(node2, "interpolation", "auto");
    }

    public void applyRevert()
    {
        mImageJNI.revert();
    }

    //----------------------------------------------------------------------
    //
    // shutdown
    //
    //----------------------------------------------------------------------
    
    public void releaseAllMemory()
    {
        mImageJNI.releaseAllMemory();
    }

    //----------------------------------------------------------------------
    //
    // shortcut to image processing, works on the same thread
    //
    //----------------------------------------------------------------------
    
    public Bitmap process(Bitmap inputBitmap)
    {
        // Runs the whole pipeline in one call: setInputImage resets enhancement, the stack is
        // built with keepSynchronous false, and rendering happens on the caller's thread.
        setInputImage(inputBitmap);
        initFilterStack(false);
        return evaluate();
    }
    
    //----------------------------------------------------------------------
    //
    // debugging/QA support
    //
    //----------------------------------------------------------------------

    public void initFilters(String filtersConfig)
    {
        // Null and empty strings are both rejected before reaching the native loader.
        if (TextUtils.isEmpty(filtersConfig)) {
            throw new IllegalArgumentException("filtersConfig");
        }
        mImageJNI.loadFilters(filtersConfig);
    }
    
    public int verbosity()
    {
        return mImageJNI.verbosity();
    }
    
    public void setVerbosity(int verbosity)
    {
        mImageJNI.setVerbosity(verbosity);
    }
    
    //----------------------------------------------------------------------
    //
    // data
    //
    //----------------------------------------------------------------------
    
    private ImageJNI mImageJNI;
    private BitmapUtils mBitmapUtils;
    /**
     * Package-private and starts at 1.0, the same value setInputImage re-sends for each new input.
     */
    float mEnhance = 1.0f;
    
    private static final String DEFAULT_FILTER_URI = "filter.None";
    
    private static final int degreesInCircle = 360;
}
