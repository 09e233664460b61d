/*
 * Shows the device's camera-roll images as a grid of thumbnails, newest first, and broadcasts the
 * chosen image's id when a cell is tapped. Rows come from a MediaStore cursor. The single row
 * adapter either binds a cached thumbnail at once or clears the cell and queues a background load.
 * The queue processor merges loads by image id, runs at most five at a time, and starts the next
 * pending load as each one finishes. Each finished load calls back to the adapter, which fills the
 * cell only if the row's view holder still records the same image id, because grid rows are
 * recycled while loads run.
 */
package io.heirloom.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import io.heirloom.app.R;
import io.heirloom.app.activities.CameraRollImagePickerActivity;
import io.heirloom.app.common.AsyncTaskExecutor;
import io.heirloom.app.common.QueryConfig;
import io.heirloom.app.common.ViewHolder;
import io.heirloom.app.common.hetero.AbstractHeterogeneousListObserver;
import io.heirloom.app.common.hetero.HeterogeneousListAdapter;
import io.heirloom.app.common.hetero.IHeterogeneousListObserver;
import io.heirloom.app.common.hetero.IHeterogeneousRowAdapter;
import io.heirloom.app.common.hetero.IHeterogeneousRowUserInput;
import io.heirloom.app.common.model.ILoaderIds;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.images.CacheBitmapUtils;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.PaginationConfig;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CameraRollImagePickerFragment extends HeterogeneousListFragment {

    // Private Static Properties ----------------------------------------------

    static final String LOG_TAG = CameraRollImagePickerFragment.class.getSimpleName();
    static final boolean DEBUG = false;

    // Methods ----------------------------------------------------------------

    @Override
    public QueryConfig getQueryConfig() {
        // Queries the shared external image collection without authentication, sorted on
        // date_added descending so the newest photo comes first.
        return new QueryConfig.Builder()
                .withUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                .withAuthenticationRequired(false)
                .withLoaderId(ILoaderIds.CAMERA_ROLL_IMAGE_PICKER)
                .withSortOrder("date_added DESC")
                .build();
    }

    @Override
    protected Uri[] getUrisForProviderContentObserver() {
        // Observes the same URI that the query reads.
        return new Uri[]{MediaStore.Images.Media.EXTERNAL_CONTENT_URI};
    }

    @Override
    protected boolean isUserAuthenticationRequired() {
        return false;
    }

    @Override
    protected GsonRequest buildFetchRequestForPage(PaginationConfig paginationConfig, ContentFetchedListener listener) {
        // No network request is built; every row comes from the MediaStore query in
        // getQueryConfig.
        return null;
    }

    @Override
    protected int getHeteroAdaptableViewResourceId() {
        return R.id.fragment_camera_roll_image_picker_grid;
    }

    @Override
    protected int getEmptyViewResourceId() {
        return R.id.fragment_camera_roll_image_picker_empty;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_camera_roll_image_picker;
    }

    @Override
    protected boolean supportsOptionsMenu() {
        return false;
    }

    @Override
    protected boolean supportsPullToRefresh() {
        return false;
    }

    @Override
    protected int getPullToRefreshContainerResourceId() {
        return 0;
    }

    @Override
    protected int[] getPullToRefreshChildrenResourceIds() {
        return new int[0];
    }

    @Override
    protected Uri getPullToRefreshDeleteUri() {
        return null;
    }

    @Override
    public int getTitleResourceId() {
        return 0;
    }

    @Override
    protected IHeterogeneousListObserver createHeterogeneousListObserver() {
        return new CameraRollHeterogeneousListObserver();
    }

    // Private Classes --------------------------------------------------------

    private static class CameraRollHeterogeneousListObserver extends AbstractHeterogeneousListObserver {
        /**
         * Registers one row adapter and one input handler, both under view type 0, which is the
         * only type getItemViewType returns.
         */
        public CameraRollHeterogeneousListObserver() {
            addRowAdapter(0, new CameraRollImageViewAdapter());
            addUserInput(0, new CameraRollImageUserInput());
        }

        @Override
        public int getItemViewType(int position, Cursor cursor) {
            return 0;
        }

        @Override
        public boolean supportsContextMenu() {
            return false;
        }

        @Override
        public boolean supportsMultiClick() {
            return false;
        }
    }

    /**
     * Handles only a plain click; the context-menu callbacks do nothing.
     */
    private static class CameraRollImageUserInput implements IHeterogeneousRowUserInput {
        @Override
        public boolean supportsClick() {
            return true;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id, Cursor cursor) {
            Context context = view.getContext();
            // The id supplied by the list is turned into an intent by the activity's builder and
            // sent as a broadcast, not started as a new screen.
            CameraRollImagePickerActivity.CameraRollImagePickerIntentBuilder intentBuilder = new CameraRollImagePickerActivity.CameraRollImagePickerIntentBuilder();
            Intent intent = intentBuilder.buildIntentImagePicked(context, id);
            context.sendBroadcast(intent);
        }

        @Override
        public void onCreateContextMenu(Activity activity, ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo, Cursor cursor) {
            // no-op
        }

        @Override
        public boolean onContextItemSelected(Activity activity, MenuItem menuItem, Cursor cursor) {
            return false;
        }
    }

    /**
     * Binds each grid cell and receives thumbnail results; one processor and one bitmap cache
     * serve every row this adapter binds.
     */
    private static class CameraRollImageViewAdapter implements IHeterogeneousRowAdapter, LoadCameraRollThumbnailImageAsyncTask.IListener {
        private static final int[] VIEW_IDS = new int[]{
                R.id.row_camera_roll_image_view
        };

        /**
         * Shared by every bind, so that loads for the same image are merged across rows.
         */
        private QueuedAsyncTaskProcessor mProcessor = new QueuedAsyncTaskProcessor();
        private CacheBitmapUtils mCacheBitmapUtils = new CacheBitmapUtils();

        @Override
        public View newView(HeterogeneousListAdapter hetero, Context context, Cursor cursor, ViewGroup parent) {
            View retVal = LayoutInflater.from(context).inflate(R.layout.row_camera_roll_image, parent, false);
            // The holder is stored as the view's tag so that bindView and late thumbnail results
            // can recover it from the row view.
            retVal.setTag(new CameraRollImageViewHolder(retVal, VIEW_IDS));
            return retVal;
        }

        @Override
        public void bindView(HeterogeneousListAdapter hetero, View view, Context context, Cursor cursor) {
            CameraRollImageViewHolder viewHolder = (CameraRollImageViewHolder) ViewHolder.from(view);
            bindViewImage(context, view, viewHolder, cursor);
        }

        // Methods: Implements IListener

        @Override
        public void onCameraRollThumbnailLoaded(LoadCameraRollThumbnailImageAsyncTask asyncTask, long imageId, Bitmap bitmap, View rowView) {
            // The row view arrives through a weak reference and is null once it has been
            // collected, leaving nothing to draw into.
            if (rowView == null) {
                return;
            }
            CameraRollImageViewHolder rowViewHolder = (CameraRollImageViewHolder) ViewHolder.from(rowView);
            // Rows are recycled, so a stale result is discarded; for example, a result for id 42
            // that arrives after the row was rebound to id 57 is dropped.
            if (rowViewHolder.isForId(imageId)) {
                bindViewImage(rowViewHolder, bitmap);
            }
        }

        // Private

        private void bindViewImage(Context context, View view, CameraRollImageViewHolder viewHolder, Cursor cursor) {
            // getColumnIndexOrThrow makes a cursor without the _ID column throw rather than bind a
            // wrong id.
            long imageId = cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID));

            // For example, image id 42 gives the key "LoadCameraRollThumbnailImageAsyncTask_42",
            // the same key the background task writes after loading.
            String cacheKey = LoadCameraRollThumbnailImageAsyncTask.createCacheKey(imageId);
            Bitmap bitmap = mCacheBitmapUtils.getBitmap(context, cacheKey);
            if (bitmap != null) {
                // Recording the id even on a cache hit makes a still-running load for the row's
                // previous image fail the isForId check.
                viewHolder.setImageId(imageId);
                bindViewImage(viewHolder, bitmap);
            } else {
                // load in background.
                bindViewImage(viewHolder, null);

                // The task holds the context and row view only weakly, and this adapter is its
                // first listener.
                LoadCameraRollThumbnailImageAsyncTask asyncTask = new LoadCameraRollThumbnailImageAsyncTask(context, imageId, view, this);
                viewHolder.setImageId(imageId);

                // A task for an image already pending or active is dropped. The surviving task
                // then delivers its result to this row view, and it lands in the cache for later
                // binds.
                mProcessor.enqueue(asyncTask);
            }
        }

        /**
         * A null bitmap clears the image view.
         */
        private void bindViewImage(ViewHolder viewHolder, Bitmap bitmap) {
            ImageView imageView = (ImageView) viewHolder.findViewById(R.id.row_camera_roll_image_view);
            imageView.setImageBitmap(bitmap);
        }
    }

    private static class CameraRollImageViewHolder extends ViewHolder {
        /**
         * Stays 0 until the first bind, then is compared against the id of each finished load.
         */
        private long mImageId = 0L;

        public CameraRollImageViewHolder(View view, int[] viewIds) {
            super(view, viewIds);
        }

        public boolean isForId(long imageId) {
            return mImageId == imageId;
        }

        public void setImageId(long imageId) {
            mImageId = imageId;
        }
    }

    /**
     * Limits concurrent thumbnail loads and merges duplicates; all access to both lists is
     * synchronized on the processor.
     */
    private static class QueuedAsyncTaskProcessor implements LoadCameraRollThumbnailImageAsyncTask.IListener {
        /**
         * Once five loads are active, later tasks wait in mPendingTasks in the order they were
         * enqueued.
         */
        public static final int MAX_NUMBER_OF_ACTIVE_TASKS = 5;

        // Private Properties
        private ArrayList<LoadCameraRollThumbnailImageAsyncTask> mPendingTasks = new ArrayList<>();
        private ArrayList<LoadCameraRollThumbnailImageAsyncTask> mActiveTasks = new ArrayList<>();

        private AsyncTaskExecutor mTaskExecutor = new AsyncTaskExecutor();

        /**
         * A task whose image is already pending is not added, and only a newly added task triggers
         * an attempt to start work.
         */
        public synchronized void enqueue(LoadCameraRollThumbnailImageAsyncTask pendingTask) {
            if (addIfNeeded(mPendingTasks, pendingTask)) {
                processTasks();
            }
        }

        // Methods: Implements

        @Override
        public void onCameraRollThumbnailLoaded(LoadCameraRollThumbnailImageAsyncTask asyncTask, long imageId, Bitmap bitmap, View rowView) {
            // Runs after the adapter's callback, because the processor is added as a listener
            // after the one passed to the task's constructor. It frees the slot before trying to
            // start the next pending task.
            removeActiveTask(asyncTask);

            processTasks();
        }

        // Private Methods

        private synchronized LoadCameraRollThumbnailImageAsyncTask getNextPendingTask() {
            // Pops pending tasks from the front. A task whose image is already active is dropped,
            // its row view is passed to the active task, and the loop tries the next one. Returns
            // null when nothing is pending or five tasks are active.
            LoadCameraRollThumbnailImageAsyncTask retVal = null;

            while ((mPendingTasks.size() > 0) && (mActiveTasks.size() < MAX_NUMBER_OF_ACTIVE_TASKS)) {
                LoadCameraRollThumbnailImageAsyncTask xNextPending = mPendingTasks.remove(0);
                if (addIfNeeded(mActiveTasks, xNextPending)) {
                    retVal = xNextPending;
                    break;
                }
            }

            return retVal;
        }

        private synchronized boolean addIfNeeded(ArrayList<LoadCameraRollThumbnailImageAsyncTask> managedTasks, LoadCameraRollThumbnailImageAsyncTask asyncTask) {
            // before adding, make sure this is not a duplicate task.  since the list downstream is by row, not
            // by image, there could be multiples of the same image.  this minimizes duplicated IO operations.
            for (LoadCameraRollThumbnailImageAsyncTask xAsyncTask : managedTasks) {
                // On a match, the existing task takes the newer row view, so its result goes to
                // the row that asked last; the newer task object never runs.
                if (xAsyncTask.getId() == asyncTask.getId()) {
                    xAsyncTask.mViewRef = asyncTask.mViewRef;
                    return false;
                }
            }

            managedTasks.add(asyncTask);
            return true;
        }

        private synchronized void processTasks() {
            LoadCameraRollThumbnailImageAsyncTask xNextTask;

            // Starts as many tasks as there are free slots. For example, with 2 active and 4
            // distinct pending tasks, three start and one waits.
            while ((xNextTask = getNextPendingTask()) != null) {
                // The processor listens to each task it starts so that it learns when the slot
                // frees.
                xNextTask.addListener(this);
                mTaskExecutor.executeTask(xNextTask);
            }
        }

        private synchronized void removeActiveTask(LoadCameraRollThumbnailImageAsyncTask asyncTask) {
            mActiveTasks.remove(asyncTask);
        }
    }

    /**
     * Loads one image's mini thumbnail off the UI thread, rotates it, stores it in the bitmap
     * cache and reports to its listeners on the UI thread.
     */
    public static class LoadCameraRollThumbnailImageAsyncTask extends AsyncTask<Void, Void, Void> {
        /**
         * Weak references keep a pending load from holding the context or a recycled row view
         * alive.
         */
        private WeakReference<Context> mContextRef = null;
        private Bitmap mBitmap = null;
        private long mImageId = 0L;
        private WeakReference<View> mViewRef = null;
        private ArrayList<IListener> mListeners = new ArrayList<>();
        private boolean mCancelled = false;

        private final CacheBitmapUtils mCacheBitmapUtils = new CacheBitmapUtils();

        public LoadCameraRollThumbnailImageAsyncTask(Context context, long imageId, View rowView, IListener listener) {
            mContextRef = new WeakReference<>(context);
            mImageId = imageId;
            mViewRef = new WeakReference<>(rowView);

            addListener(listener);
        }

        public synchronized void addListener(IListener listener) {
            mListeners.add(listener);
        }

        // Methods: Implements AsyncTask<>

        @Override
        protected Void doInBackground(Void... voids) {
            if (!mCancelled) {
                Context context = mContextRef.get();
                if (context != null) {
                    try {
                        String imageCacheKey = createCacheKey(mImageId);
                        // The cache is checked again because another load for the same image may
                        // have stored it after the row was bound.
                        mBitmap = mCacheBitmapUtils.getBitmap(context, imageCacheKey);
                        if (mBitmap == null) {
                            // MINI_KIND asks the media provider for its small thumbnail; a null
                            // result leaves the bitmap null, and nothing is cached.
                            mBitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), mImageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
                            if (mBitmap != null) {
                                int rotationDegrees = getThumbnailRotation();
                                // Rotation is applied before caching, so cached thumbnails are
                                // already rotated when bound.
                                mBitmap = PhotoLibrary.rotateBitmap(mBitmap, rotationDegrees);
                                mCacheBitmapUtils.putBitmap(context, imageCacheKey, mBitmap);
                            }
                        }
                    } catch (Exception e) {
                        // bury
                    }
                }
            }

            return null;
        }

        /**
         * Looks up the image's file path in the DATA column and asks PhotoLibrary for its
         * rotation. Returns 0 if the context is gone, no row matches or any step throws.
         */
        private int getThumbnailRotation() {
            int retVal = 0;
            Context context = mContextRef.get();
            if (context != null) {
                Cursor iCursor = null;

                try {
                    iCursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media.DATA}, "_id=?", new String[]{"" + mImageId}, null);
                    if (iCursor != null && iCursor.getCount() > 0) {
                        iCursor.moveToFirst();
                        String filePath = iCursor.getString(0);
                        retVal = PhotoLibrary.getImageRotationFromFile(filePath);
                    }
                } catch (Exception e) {
                    // bury
                } finally {
                    // Closing in finally releases the cursor whether the query succeeded or threw.
                    if (iCursor != null) {
                        iCursor.close();
                    }
                }
            }
            return retVal;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread. Because addIfNeeded may replace mViewRef, this is the row
            // that most recently asked for this image.
            View rowView = mViewRef.get();
            // If the row view has been collected, listeners are still called with a null row
            // view, so the processor always frees the slot.
            // Iterates over a copy taken under the lock, so a listener added meanwhile cannot
            // disturb the loop.
            ArrayList<IListener> listenersClone = cloneListeners();
            for (IListener xListener : listenersClone) {
                xListener.onCameraRollThumbnailLoaded(this, mImageId, mBitmap, rowView);
            }
        }

        /**
         * Synchronized with addListener so that the copy matches a consistent state of the list.
         */
        private synchronized ArrayList<IListener> cloneListeners() {
            return (ArrayList<IListener>) mListeners.clone();
        }

        /**
         * Keys are per image id, not per row, so every row showing one image shares a cache entry.
         */
        public static final String createCacheKey(long imageId) {
            return LoadCameraRollThumbnailImageAsyncTask.class.getSimpleName() + "_" + imageId;
        }

        public interface IListener {
            void onCameraRollThumbnailLoaded(LoadCameraRollThumbnailImageAsyncTask asyncTask, long imageId, Bitmap bitmap, View rowView);
        }

        /**
         * The processor uses this as the identity for duplicate detection.
         */
        public long getId() {
            return mImageId;
        }
    }
}
