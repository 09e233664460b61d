/*
 * Callbacks reporting whether decoding the named image produced a bitmap.
 */
package io.heirloom.app.images;

import android.graphics.Bitmap;

public interface IDecodeBitmapObserver {
    void onBitmapDecoded(String imageName, Bitmap image);
    
    void onBitmapDecodeFailed(String imageName);
}
