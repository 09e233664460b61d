/*
 * Shows an image from either a remote URL, fetched through Volley's ImageLoader, or a local file,
 * decoded by a background task that goes through the app's bitmap caches. The view's tag holds an
 * ImageRequestWrapper for the request in flight, and each callback compares its key or container
 * with that tag so late results for an earlier URL are ignored. setImageUrl cancels the old
 * request before starting a new one, a timing post opened per request is closed in setImageBitmap,
 * and images that were not already cached fade in. An optional cropper chosen from layout
 * attributes is reapplied on frame changes and layout.
 */
package io.heirloom.app.images;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.perf.TimeLine;
import io.heirloom.app.views.IViewCropper;
import io.heirloom.app.views.TopImageViewCropper;

import java.io.File;

public class NetworkOrLocalImageView extends ForegroundImageView
    implements IDecodeBitmapObserver, ImageLoader.ImageListener
{

    //region Constants - Private
    private static final int ANIMATION_DURATION = 250;
    /**
     * Value of the scale_crop_type attribute that selects TopImageViewCropper; the attribute
     * defaults to 0, meaning no cropper.
     */
    private static final int SCALE_CROP_TOP = 1;
    private static final String LOCAL_CATEGORY
        = NetworkOrLocalImageView.class.getSimpleName() + "_LOCAL";
    private static final String REMOTE_CATEGORY
        = NetworkOrLocalImageView.class.getSimpleName() + "_REMOTE";
    //endregion


    //region Static - Nested
    private static class DecodeBitmapFromFileAndCacheAsyncTask
        extends DecodeBitmapFromFileAsyncTask
    {
        /**
         * Used by the decode task below, which checks the big-bitmap cache, then the default
         * cache, and decodes the file only when both miss; this tag prefixes its timing posts.
         */
        private static final String LOG_TAG
            = DecodeBitmapFromFileAndCacheAsyncTask.class.getSimpleName();

        private ImageLoader.ImageCache mDefaultImageCache = null;
        private ImageLoader.ImageCache mBigBitmapImageCache = null;
        private CacheBitmapUtils mCacheUtils = new CacheBitmapUtils();

        public DecodeBitmapFromFileAndCacheAsyncTask(
            Context context,
            IDecodeBitmapObserver observer,
            String key,
            ImageLoader.ImageCache defaultImageCache,
            ImageLoader.ImageCache bigBitmapImageCache,
            BitmapFactory.Options options)
        {
            super(context, observer, key, options);

            if (defaultImageCache == null) {
                throw new IllegalArgumentException("defaultImageCache");
            }

            if (bigBitmapImageCache == null) {
                throw new IllegalArgumentException("bigBitmapImageCache");
            }

            mDefaultImageCache = defaultImageCache;
            mBigBitmapImageCache = bigBitmapImageCache;
        }


        //region Overrides - Protected - DecodeBitmapFromFileAsyncTask
        @Override
        protected Bitmap doInBackground(Void... args) {

            // A hit in either cache skips file decoding entirely; a fresh decode is stored only in
            // the default cache, never in the big-bitmap cache.
            Bitmap retVal = getBitmapFromBigBitmapImageCache();

            if (retVal == null) {
                retVal = getBitmapFromDefaultImageCache();

                if (retVal == null) {
                    retVal = decodeBitmapFromFile(args);
                    // putBitmap ignores a null result, so a failed decode leaves both caches
                    // untouched.
                    putBitmap(retVal);
                }
            }

            return retVal;
        }
        //endregion


        //region Private API

        private Bitmap getBitmapFromBigBitmapImageCache() {
            long id = getTimeLine().startPost(LOG_TAG + "getBitmapFromBigBitmapImageCache");
            Bitmap retVal = mBigBitmapImageCache.getBitmap(mKey);
            getTimeLine().endPost(id);
            return retVal;
        }

        private Bitmap getBitmapFromDefaultImageCache() {
            long id = getTimeLine().startPost(LOG_TAG + "getBitmapFromDefaultImageCache");
            Bitmap retVal = mDefaultImageCache.getBitmap(mKey);
            getTimeLine().endPost(id);
            return retVal;
        }

        private Bitmap decodeBitmapFromFile(Void... args) {
            long id = getTimeLine().startPost(LOG_TAG + "decodeBitmapFromFile");
            Bitmap retVal = super.doInBackground(args);
            getTimeLine().endPost(id);
            return retVal;
        }

        private void putBitmap(Bitmap bitmap) {

            if (bitmap != null) {
                long id = getTimeLine().startPost(LOG_TAG + "putBitmap");
                // Uses sizes 0, 0, the same sizes setImageUrl passes to isCached.
                mCacheUtils.putBitmap(mDefaultImageCache, mKey, bitmap, 0, 0);
                getTimeLine().endPost(id);
            }
        }

        //endregion


    }
    //endregion


    //region Static - Nested
    private static class ImageRequestWrapper {

        //region Members
        private String mKey = null;
        /**
         * Assigned only by executeRemote; used by cancel and by isForContainer to match Volley
         * responses.
         */
        private ImageLoader.ImageContainer mContainer = null;
        /**
         * Assigned only by executeLocal.
         */
        private DecodeBitmapFromFileAndCacheAsyncTask mDecodeBitmapAsyncTask = null;
        /**
         * Once set, neither execute method starts work, so a wrapper cancelled before running
         * stays idle.
         */
        private boolean mCancelled = false;
        private long mTimeLinePostId = 0;
        //endregion


        //region Constructors
        public ImageRequestWrapper(String key) {
            mKey = key;
        }
        //endregion


        //region Public API
        public void setTimeLinePostId(long postId) {
            mTimeLinePostId = postId;
        }

        public long getTimeLinePostId() {
            return mTimeLinePostId;
        }

        public String getKey() {
            return mKey;
        }

        /**
         * Does nothing once cancelled; otherwise builds the decode task from the app's two caches
         * and decode options.
         */
        public void executeLocal(Context context, IDecodeBitmapObserver observer) {
            if (!mCancelled) {
                ImageLoader.ImageCache defaultImageCache = AppHandles.getImageCache(context);
                ImageLoader.ImageCache bigBitmapImageCache = AppHandles.getBigBitmapImageCache(context);
                BitmapFactory.Options options = AppHandles.getBitmapFactoryOptions(context);
                mDecodeBitmapAsyncTask = new DecodeBitmapFromFileAndCacheAsyncTask(
                    context,
                    observer,
                    mKey,
                    defaultImageCache,
                    bigBitmapImageCache,
                    options
                );

                // From Honeycomb on, AsyncTask.execute runs tasks one at a time on a serial
                // executor, so the thread pool is used to decode several images in parallel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    mDecodeBitmapAsyncTask
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else {
                    mDecodeBitmapAsyncTask.execute();
                }
            }
        }

        public void executeRemote(
            ImageLoader imageLoader,
            int defaultId,
            int errorId,
            ImageLoader.ImageListener listener)
        {
            if (!mCancelled) {
                // Volley's get can call the listener synchronously, with isImmediate true, before
                // it returns, so mContainer is not yet assigned during that first callback.
                mContainer = imageLoader.get(
                    mKey,
                    listener,
                    defaultId,
                    errorId
                );
            }
        }

        /**
         * cancel(true) interrupts a running decode; the references are cleared so a repeated
         * cancel does nothing more.
         */
        public void cancel() {
            mCancelled = true;

            if (mContainer != null) {
                mContainer.cancelRequest();
                mContainer = null;
            }

            if (mDecodeBitmapAsyncTask != null) {
                mDecodeBitmapAsyncTask.cancel(true);
                mDecodeBitmapAsyncTask = null;
            }
        }

        public boolean isForKey(String key) {
            // An empty key never matches, so a null or empty key cannot pass for the current
            // request.
            return TextUtils.isEmpty(mKey) ? false : mKey.equals(key);
        }

        public boolean isForContainer(ImageLoader.ImageContainer container) {
            return mContainer == container;
        }
        //endregion
    }
    //endregion


    //region Members
    private int mDefaultImageId = 0;
    private int mErrorImageId = 0;
    /**
     * True only when the current URL was not cached when requested; drives the fade-in in
     * setImageBitmap.
     */
    private boolean mShouldAnimate = false;
    private IViewCropper mViewCropper = null;
    //endregion


    //region Constructors
    public NetworkOrLocalImageView(Context context) {
        this(context, null, 0);
    }

    public NetworkOrLocalImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkOrLocalImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Without attributes no cropper is configured.
        if (attrs != null) {
            initScaleCropperFromAttributes(context, attrs);
        }
    }
    //endregion


    //region Public API

    public void setDefaultImageId(int defaultImageId) {
        mDefaultImageId = defaultImageId;
    }

    public void setErrorImageId(int errorImageId) {
        mErrorImageId = errorImageId;
    }

    //endregion


    //region Overrides - ImageView

    @Override
    public void onDetachedFromWindow() {
        // Cancelling on detach keeps pending results from updating a detached view and clears its
        // bitmap and tag.
        cancelExistingRequest();
        super.onDetachedFromWindow();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {

        // The cropper is applied here and again after layout, so the crop follows each size
        // change.
        if (mViewCropper != null) {
            mViewCropper.crop(this);
        }

        return super.setFrame(l, t, r, b);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (mViewCropper != null) {
            mViewCropper.crop(this);
        }
    }

    //endregion


    //region Public API

    public void setImageUrl(String url) {
        ImageLoader imageLoader = AppHandles.getImageLoader(getContext());
        setImageUrl(url, imageLoader);
    }

    public void setImageUrl(String url, ImageLoader imageLoader) {

        // An empty URL clears the view: the pending request is cancelled and the tag and bitmap
        // are reset.
        if (TextUtils.isEmpty(url)) {
            cancelExistingRequest();
            setTag(null);
            setImageBitmap(null);
        }
        else {

            //
            // If its not a url then its probably a path, make it valid file url
            //
            if (isPath(url)) {
                url = Uri.fromFile(new File(url)).toString();
            }

            // The same URL as the request in flight is a no-op, so repeated calls neither restart
            // the load nor clear the image.
            if (!isForKey(url)) {

                //
                // Cancel any existing requests that we might have
                //
                cancelExistingRequest();

                //
                // If its not cached we use fade in
                //
                mShouldAnimate = false;
                // Probed with sizes 0, 0; a miss turns on the fade-in and shows the default image
                // while loading.
                boolean isCached = imageLoader.isCached(url, 0, 0);

                if (!isCached) {
                    mShouldAnimate = true;

                    if (mDefaultImageId > 0) {
                        // Only a positive resource id is shown as a placeholder.
                        setImageResource(mDefaultImageId);
                    }
                }

                //
                // perform the request, local urls are decoded from file
                // instead of going through the image loader
                //
                ImageRequestWrapper newTag = new ImageRequestWrapper(url);
                // The tag is set before the request starts so callbacks fired during the start can
                // already match it.
                setTag(newTag);

                if (isLocalUrl(url)) {
                    executeLocal(newTag);
                }
                else {
                    executeRemote(imageLoader, newTag);
                }
            }
        }
    }

    private void executeLocal(ImageRequestWrapper wrapper) {
        TimeLine tl = AppHandles.getTimeLine(getContext());
        // The post id is kept on the wrapper so setImageBitmap can close it when the result
        // arrives.
        long id = tl.startPost(LOCAL_CATEGORY, wrapper.getKey());

        wrapper.setTimeLinePostId(id);
        wrapper.executeLocal(getContext(), this);
    }

    private void executeRemote(ImageLoader imageLoader, ImageRequestWrapper wrapper) {
        TimeLine tl = AppHandles.getTimeLine(getContext());
        long id = tl.startPost(REMOTE_CATEGORY, wrapper.getKey());

        wrapper.setTimeLinePostId(id);
        wrapper.executeRemote(imageLoader, mDefaultImageId, mErrorImageId, this);
    }

    //endregion


    //region Private API

    private void initScaleCropperFromAttributes(Context context, AttributeSet attrs) {
        TypedArray styledAttributes = context.obtainStyledAttributes(
            attrs,
            R.styleable.NetworkOrLocalImageView
        );

        if (styledAttributes != null) {

            //
            // Configure the view scale cropper
            //
            int scaleCropType = styledAttributes.getInt(
                R.styleable.NetworkOrLocalImageView_scale_crop_type,
                0
            );

            //
            // TODO : update this if we have new types of scale crops
            //
            switch (scaleCropType) {
            // Any other value, including the default 0, leaves the view without a cropper.
            case SCALE_CROP_TOP:
                mViewCropper = new TopImageViewCropper();
                break;

            default:
                mViewCropper = null;
                break;
            }

            if (mViewCropper != null) {
                mViewCropper.init(this);
            }
        }
    }

    //endregion


    //region Implementation - IDecodeBitmapObserver

    @Override
    public void onBitmapDecoded(String key, Bitmap bitmap) {
        // A decoded result must carry a bitmap; failures arrive through onBitmapDecodeFailed
        // instead.
        if (bitmap == null) {
            throw new IllegalArgumentException("bitmap");
        }

        // Results for a key that is no longer the tag's are dropped, which covers a URL changed
        // while decoding.
        if (isForKey(key)) {
            setImageBitmap(bitmap);
        }
    }

    @Override
    public void onBitmapDecodeFailed(String key) {
        if (key == null) {
            throw new IllegalArgumentException("key");
        }

        if (isForKey(key)) {
            // Clearing first also ends the timing post; the error image then replaces it when one
            // is set.
            setImageBitmap(null);

            if (mErrorImageId > 0) {
                setImageResource(mErrorImageId);
            }
        }
    }

    //endregion


    //region Overrides - ImageView
    @Override
    public void setImageBitmap(Bitmap bitmap) {

        //
        // Mark the end time line post
        //
        ImageRequestWrapper tag = (ImageRequestWrapper)getTag();
        // Any call while a request is tagged closes its post, including the clearing call in
        // cancelExistingRequest, which runs before the tag is removed.
        if (tag != null) {
            TimeLine tl = AppHandles.getTimeLine(getContext());
            tl.endPost(tag.getTimeLinePostId());
        }

        super.setImageBitmap(bitmap);

        // Example: an uncached URL fades from alpha 0 to 1 over 250 ms when its bitmap arrives; a
        // null bitmap or a cached URL gets no animation.
        if (mShouldAnimate && (bitmap != null)) {

            // fade in from alpha 0 to 1
            ObjectAnimator.ofFloat(
                this,
                "alpha",
                new float[] { 0f, 1f }
            ).setDuration(ANIMATION_DURATION)
                .start();
        }
    }
    //endregion


    //region Implementation - ImageLoader.ImageListener

    @Override
    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
        // The immediate callback from inside get arrives before mContainer is assigned, so it is
        // accepted only with a cached bitmap; a null immediate bitmap is skipped and the
        // placeholder stays. Later callbacks must match the stored container.
        if ((isImmediate && response.getBitmap() != null) || isForContainer(response)) {
            setImageBitmap(response.getBitmap());
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // No key check here: any error clears the image and the tag, so later callbacks no longer
        // match. setImageBitmap runs before setTag(null) so the timing post is closed.
        setImageBitmap(null);
        setTag(null);

        // Set default on error
        if (mErrorImageId != 0) {
            setImageResource(mErrorImageId);
        } else {
            setImageBitmap(null);
        }
    }

    //endregion


    //region Private API

    private boolean isLocalUrl(String url) {
        return url.toLowerCase().startsWith("file://");
    }

    private boolean isPath(String url) {
        return
            (!url.contains(":") && url.contains(File.separator)) ||
                url.startsWith("/");
    }

    private void cancelExistingRequest() {
        ImageRequestWrapper oldTag = (ImageRequestWrapper)getTag();
        if (oldTag != null) {
            oldTag.cancel();
        }

        // Clearing the bitmap while the old tag is still set ends that request's timing post.
        setImageBitmap(null);
        setTag(null);
    }

    private boolean isForKey(String key) {
        ImageRequestWrapper tag = (ImageRequestWrapper)getTag();
        // No tag means no request in flight, so nothing matches.
        return (tag != null) ? tag.isForKey(key) : false;
    }

    private boolean isForContainer(ImageLoader.ImageContainer imageContainer) {
        ImageRequestWrapper tag = (ImageRequestWrapper)getTag();
        return (tag != null) ? tag.isForContainer(imageContainer) : false;
    }

    //endregion
}
