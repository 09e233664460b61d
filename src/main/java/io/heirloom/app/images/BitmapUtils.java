/*
 * Static helpers that decode bytes into size-limited bitmaps, encode bitmaps as PNG bytes and
 * scale bitmaps. decodeByteArray reads the image size first and picks a power-of-two sample size
 * so the decoded image fits about within a pixel budget. The thumbnail and image-system helpers
 * compute a target size and pass it to scaleBitmap, which can centre-crop to the target aspect
 * ratio before scaling.
 */
package io.heirloom.app.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.heirloom.app.AppHandles;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {
    private static final boolean DEBUG = false;
    private static final String LOG_TAG = BitmapUtils.class.getSimpleName();
    /**
     * Default pixel budget for decodeByteArray, 2,097,152 pixels.
     */
    private static final int DEFAULT_MAX_PIXELS = 1024 * 1024 * 2;
    /**
     * Default length of the long side for scaleBitmapForImageSystem.
     */
    private static final int HI_PREVIEW_SIZE = 960;

    public enum ResizeMode {
        CROP,
        FIT
    }

    public static byte[] getBytesForBitmap(Bitmap map) {
        if (map == null)
            throw new IllegalArgumentException();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG output, so the returned bytes are a lossless encoding.
        map.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    public static Bitmap decodeByteArray(Context context, byte[] data) {
        return decodeByteArray(context, data, DEFAULT_MAX_PIXELS);
    }

    public static Bitmap decodeByteArray(Context context, byte[] data, int maxPixels) {

        if(context == null) {
            throw new IllegalArgumentException("context");
        }
        if(data == null) {
            throw new IllegalArgumentException("data");
        }

        // This method writes inJustDecodeBounds, inSampleSize and inPreferredConfig on the
        // returned options object before each decode.
        BitmapFactory.Options opts = AppHandles.getBitmapFactoryOptions(context);
        opts.inJustDecodeBounds = true;
        opts.inSampleSize = 1;
        // Bounds-only pass: it fills outWidth and outHeight without allocating pixels.
        BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        int size = opts.outWidth * opts.outHeight;
        // The square root is taken because the sample size shrinks both sides. For example,
        // 4000x3000 = 12,000,000 px against 2,097,152 gives a ratio of 5.72, sqrt 2.39, ceil 3,
        // raised to the power of two 4 that the decoder honours, so 1000x750.
        if(size > maxPixels) {
            double pixelCount = size;
            double maxPixelCount = maxPixels;
            double pixelRatio = pixelCount / maxPixelCount;
            double sideRatio = Math.sqrt(pixelRatio);
            double minSampleSize = Math.ceil(sideRatio);
            int sample = 1;
            // Doubles up to the first power of two at or above minSampleSize; 3 becomes 4 and 2
            // stays 2.
            while (sample < minSampleSize) {
                sample *= 2;
            }
            opts.inSampleSize = sample;
        }
        // Second pass decodes the pixels; an image within the budget keeps sample size 1 and
        // decodes at full size.
        opts.inJustDecodeBounds = false;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }

    public static Bitmap scaleBitmapToThumbnail(Context context, int orientation, Bitmap bitmap) {

        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        if (bitmap == null) {
            throw new IllegalArgumentException("bitmap");
        }

        // Orientation is passed through, but both calculations ignore it; each side is 200 times
        // the density, so density 2 gives a 400x400 centre crop.
        int thumbnailWidth = calculateThumbnailWidth(context, orientation);
        int thumbnailHeight = calculateThumbnailHeight(context, orientation);

        return scaleBitmap(bitmap, thumbnailWidth, thumbnailHeight, ResizeMode.CROP);
    }

    public static Bitmap scaleBitmapForImageSystem(Bitmap bitmap, int resolution) {
        if (bitmap == null) {
            throw new IllegalArgumentException("bitmap");
        }
        int nWidth = bitmap.getWidth();
        int nHeight = bitmap.getHeight();
        // The long side becomes resolution and the other keeps the aspect ratio, rounded;
        // 4000x3000 at 960 gives 960/1.333+0.5, so 960x720. A square image takes the else branch
        // and becomes resolution by resolution.
        float nWh = (float) nWidth / (float) nHeight;

        if (nWidth > nHeight) {
            nWidth = resolution;
            nHeight = (int)(nWidth / nWh + 0.5);
        } else {
            nHeight = resolution;
            nWidth = (int)(nHeight * nWh + 0.5);
        }
        // FIT scales straight to the size with no cropping, and smaller images are scaled up as
        // well.
        return scaleBitmap(bitmap, nWidth, nHeight, ResizeMode.FIT);
    }

    public static Bitmap scaleBitmapForImageSystem(Bitmap bitmap) {
        return scaleBitmapForImageSystem(bitmap, HI_PREVIEW_SIZE);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height, ResizeMode resizeMode) {
        if (bitmap == null) {
            throw new IllegalArgumentException("bitmap");
        }
        if (width <= 0) {
            throw new IllegalArgumentException("width");
        }
        if (height <= 0) {
            throw new IllegalArgumentException("height");
        }

        // CROP cuts a centred strip with the target aspect ratio, then scales. For 1200x800 to
        // 400x400, 1.5 > 1 gives cropWidth 800 and cropX 200, and that 800x800 is scaled to
        // 400x400. Equal ratios skip the crop.
        if (resizeMode == ResizeMode.CROP) {
            int bmWidth = bitmap.getWidth();
            int bmHeight = bitmap.getHeight();
            float bmWh = (float) bmWidth / (float) bmHeight;
            float targetWh = (float) width / (float) height;
            if (bmWh > targetWh) {
                int cropWidth = (int) ((float) bmHeight * targetWh + .5f);
                int cropX = (bmWidth - cropWidth) / 2;
                bitmap = Bitmap.createBitmap(bitmap, cropX, 0, cropWidth, bmHeight);
            } else if (bmWh < targetWh) {
                int cropHeight = (int) ((float) bmWidth / targetWh + .5f);
                int cropY = (bmHeight - cropHeight) / 2;
                bitmap = Bitmap.createBitmap(bitmap, 0, cropY, bmWidth, cropHeight);
            }
        }

        // Passing true asks for filtered (smoothed) scaling.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private static final int THUMBNAIL_WIDTH = 200;
    private static final int THUMBNAIL_HEIGHT = 200;

    private static int calculateThumbnailWidth(Context context, int orientation) {
        // Converts density-independent units to pixels, truncating any fraction.
        return (int) (THUMBNAIL_WIDTH * context.getResources().getDisplayMetrics().density);
    }

    private static int calculateThumbnailHeight(Context context, int orientation) {
        return (int) (THUMBNAIL_HEIGHT * context.getResources().getDisplayMetrics().density);
    }
}
