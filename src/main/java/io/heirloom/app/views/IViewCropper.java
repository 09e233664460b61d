package io.heirloom.app.views;

import android.widget.ImageView;

/**
 * A view cropper is responsible for cropping images specified inside an image view
 */
public interface IViewCropper {

    /**
     * Initializes the cropper for the specified image view
     *
     * @param imageView
     */
    void init(ImageView imageView);

    /**
     * Crops the image embedded inside the specified image view
     *
     * @param imageView
     */
    void crop(ImageView imageView);
}
