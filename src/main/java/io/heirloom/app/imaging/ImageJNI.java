/*
 * Thin JNI binding to the native image library: apart from the constructor and dispose, every
 * method is native. The Java side only loads the library, calls create() on construction and
 * destroy() from dispose(), so the native object's release depends on an explicit dispose() call
 * rather than on garbage collection.
 */
package io.heirloom.app.imaging;

public class ImageJNI
{
    // static initializer to pre-load the library
    static
    {
        // Runs once when the class is first loaded, so the library is present before create() or
        // any other native method runs; if loading fails, the class fails to initialize.
        System.loadLibrary("ImageJNI");
    }
    
    //----------------------------------------------------------------------
    //
    // ctor, dtor
    //
    //----------------------------------------------------------------------

    public ImageJNI()
    {
        // Each construction calls create(); pair it with dispose() to reach destroy().
        create();
    }
    
    public void dispose()
    {
        // The only path to destroy(); ImageInterface.releaseAllMemory calls the native
        // releaseAllMemory, not this.
        destroy();
    }
    
    //----------------------------------------------------------------------
    //
    // core functions
    //
    //----------------------------------------------------------------------
    
    public native void setInput(ImageData imageData);
    public native void setInputPixelFormat(String name);
    public native void setOutputPixelFormat(String name);
    public native void initFilterStack(boolean keepSynchronous);
    public native void clearFilterStack();
    public native ImageData evaluate(int nodeId);
    public native ImageFilter[] getAvailableFilters();
    public native void applyFilter(ImageFilter filter);

    //----------------------------------------------------------------------
    
    public native void setEnhancement(float value);

    //----------------------------------------------------------------------
    
    public native void applyRotation(int degreesAntiClockwise);
    public native void setCrop(float minX, float minY, float maxX, float maxY);

    // undo
    public native void revert();
    
    //----------------------------------------------------------------------
    
    public native void reformatOutput(int width, int height, String interpolator);
    
    public native void findCorners(final double[] corners);
    public native void getCorners(final double[] corners);

    public native ImageNode[] getNodesInFactory();

    public native ImageNode[] getNodesInFilterStack();
    public native ImageNodeAttr[] getNodeAttrs(int nodeId);

    // utility
    public native void loadFilters(String filtersConfig);
    
    //----------------------------------------------------------------------
    //
    // debugging/QA support
    //
    //----------------------------------------------------------------------
    
    public native void saveGraph(String filename);
    public native void loadGraph(String filename);
    public native int createNode(String nodeType);

    /**
     * Attribute values are passed as strings, for example "0.4 0.4" for a reformat node's size in
     * ImageInterface.applyBlur.
     */
    public native void setNodeAttr(int node, String attrName, String value);

    public native String getRecipe();
    
    public native int verbosity();
    public native void setVerbosity(int verbosity);
    
    //----------------------------------------------------------------------

    public native void releaseAllMemory();
    
    //----------------------------------------------------------------------
    //
    // private data, JNI stuff
    //
    //----------------------------------------------------------------------
    
    long hiImageHandle;
    
    // native lifecycle of the underlying image engine
    private native void create();
    private native void destroy();
}
