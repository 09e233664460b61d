/*
 * Frees local storage for photos whose files already exist remotely. It queries the provider's URI
 * for photos with local files to delete, re-checks each row with shouldDeleteLocalFilesForPhoto,
 * then deletes each photo's local files through PhotoLibrary and saves the photo with its local
 * URIs cleared. deleteFilesForPhotosThatHaveBeenUploaded runs the query first and the deletions
 * second. The cursor is closed before any file is touched.
 */
package io.heirloom.app.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import io.heirloom.app.common.model.ContentProviderModelUtils;

import java.util.ArrayList;
import java.util.Collection;

public class PhotosLocalFilesReaper {
    private static final boolean DEBUG = false;
    private static final String LOG_TAG = PhotosLocalFilesReaper.class.getSimpleName();

    public void deleteFilesForPhotosThatHaveBeenUploaded(Context context) {
        Collection<Photo> photosToDelete = getPhotosWithLocalFilesThatHaveBeenUploaded(context);

        deleteLocalFilesForUploadedPhotos(context, photosToDelete);
    }

    /**
     * A photo qualifies only when it has a non-zero mPhotoId and has both local and remote URIs,
     * either for the original, or for the thumbnail when the original has no local URI.
     */
    public boolean shouldDeleteLocalFilesForPhoto(Photo photo) {
        boolean shouldDelete = false;

        if (photo == null) {
            throw new IllegalArgumentException("photo");
        }

        if (photo.mPhotoId != 0) {
            // Example: a photo with id 7, no local original, and both thumbnail URIs set
            // qualifies. A photo with a local original but no remote original does not qualify,
            // even if both thumbnail URIs are set.
            if (haveLocalAndRemoteUrisOriginal(photo)) {
                shouldDelete = true;
            } else if (haveLocalAndRemoteUrisThumbnail(photo)
                    && TextUtils.isEmpty(photo.mUriOriginalLocal)) {
                shouldDelete = true;
            }
        }

        return shouldDelete;
    }

    private boolean haveLocalAndRemoteUrisOriginal(Photo photo) {
        return haveUris(photo.mUriOriginalLocal, photo.mUriOriginalRemote);
    }

    private boolean haveLocalAndRemoteUrisThumbnail(Photo photo) {
        return haveUris(photo.mUriThumbnailLocal, photo.mUriThumbnailRemote);
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so a pair counts only when both strings have
     * content.
     */
    private boolean haveUris(String local, String remote) {
        return !TextUtils.isEmpty(local) && !TextUtils.isEmpty(remote);
    }

    public Collection<Photo> getPhotosWithLocalFilesThatHaveBeenUploaded(Context context) {
        ArrayList<Photo> retVal = new ArrayList<Photo>();
        ContentResolver cr = context.getContentResolver();

        Cursor cursor = null;

        try {
            // The provider decides which rows this URI returns. Each row is still filtered again
            // below before being kept.
            cursor = cr.query(PhotosContentProvider.buildContentUriPhotosWithLocalFilesToDelete(),
                    null, null, null, null);

            // A null cursor or an empty result yields an empty list.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Photo photo = ContentProviderModelUtils.fromCursor(cursor, Photo.class);

                        if (shouldDeleteLocalFilesForPhoto(photo)) {
                            retVal.add(photo);
                        }
                    } while (cursor.moveToNext());
                }
            }

        } finally {
            // Runs even when fromCursor or the check throws, so the cursor is always closed.
            if (cursor != null) {
                cursor.close();
            }
        }

        return retVal;
    }

    private void deleteLocalFilesForUploadedPhotos(Context context, Collection<Photo> photos) {
        for (Photo photo : photos) {
            Log.d(LOG_TAG, "Deleting local files for photo = " + photo.mPhotoId);
            PhotoLibrary.deleteLocalFilesForPhoto(context, photo);

            // set local URIs to null
            photo.mUriOriginalLocal = null;
            photo.mUriThumbnailLocal = null;

            // With both local URIs cleared, shouldDeleteLocalFilesForPhoto now returns false for
            // this photo, so a later pass that reads back the saved row will not select it.
            PhotoLibrary.updatePhoto(context, photo);
        }
    }
}
