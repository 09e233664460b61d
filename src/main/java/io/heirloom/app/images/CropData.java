package io.heirloom.app.images;

/**
 * A crop rectangle given as fractions of the bitmap shown: 0 is the left or top edge and 1 the
 * right or bottom edge.
 */
public class CropData {

    private float mMinX = 0.0f;
    private float mMinY = 0.0f;
    private float mMaxX = 0.0f;
    private float mMaxY = 0.0f;

    public CropData(float left, float top, float right, float bottom) {
        mMinX = left;
        mMinY = top;
        mMaxX = right;
        mMaxY = bottom;
    }

    public float getMinX() {
        return mMinX;
    }

    public float getMinY() {
        return mMinY;
    }

    public float getMaxX() {
        return mMaxX;
    }

    public float getMaxY() {
        return mMaxY;
    }
}
