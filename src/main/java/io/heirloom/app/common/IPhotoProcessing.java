/*
 * Callback contract with separate start and end notifications for a Photo and for that photo's
 * image processing.
 */
package io.heirloom.app.common;

import io.heirloom.app.content.Photo;

public interface IPhotoProcessing
{
    public void onPhotoStarted(Photo photo);

    public void onPhotoEnded(Photo photo);

    public void onImageProcessingStarted(Photo photo);

    public void onImageProcessingEnded(Photo photo);
}
