/*
 * Fixed-size interleaved pixel buffer: the constructor allocates width*height*channels bytes and
 * derives the strides, so the byte for channel ch at pixel (x, y) sits at y*yStride + x*xStride +
 * ch.
 */
package io.heirloom.app.imaging;

public class ImageData
{
    //----------------------------------------------------------------------
    //
    // ctor, accessors
    //
    //----------------------------------------------------------------------
    
    public ImageData(int w, int h, int c)
    {
        width = w;
        height = h;
        nChannels = c;
        // Example: 4x3 pixels with 4 channels gives 48 bytes, xStride 4 and yStride 16; the
        // product must fit in an int.
        buffer = new byte[width * height * nChannels];
        xStride = nChannels;
        yStride = width * xStride;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public int getNumChannels()
    {
        return nChannels;
    }

    public byte[] getBuffer()
    {
        // Returns the live array, so writes through it change this image.
        return buffer;
    }

    public int getXStride()
    {
        return xStride;
    }

    public int getYStride()
    {
        return yStride;
    }
    
    //----------------------------------------------------------------------
    //
    // data
    //
    //----------------------------------------------------------------------
    
    private int width;
    private int height;
    private int nChannels;
    private int xStride;
    private int yStride;
    private byte[] buffer;
}
