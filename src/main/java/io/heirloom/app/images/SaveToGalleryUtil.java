package io.heirloom.app.images;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.OutputStream;

/**
 * Adds a bitmap to the device's gallery as a JPEG, dated now so it shows among the newest
 * pictures.
 */
public class SaveToGalleryUtil {
    private static final String LOG_TAG = SaveToGalleryUtil.class.getSimpleName();

    private static final int JPEG_QUALITY = 90;

    /**
     * Returns the new image's content URI as a string, or null when it could not be stored; a
     * half-written entry is removed again.
     */
    public static String insertImage(ContentResolver cr, Bitmap bitmap, String title,
            String description) {
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_ADDED, now / 1000);
        values.put(MediaStore.Images.Media.DATE_TAKEN, now);

        Uri uri = null;
        try {
            uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                OutputStream out = cr.openOutputStream(uri);
                try {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
                } finally {
                    out.close();
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "insertImage failed", e);
            if (uri != null) {
                cr.delete(uri, null, null);
                uri = null;
            }
        }

        return (uri != null) ? uri.toString() : null;
    }
}
