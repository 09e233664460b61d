/*
 * Lists the signed-in user's photos, newest first, in a pull-to-refresh grid that picks a portrait
 * or landscape row for each photo. The user can multi-select photos to delete, share, add to a
 * conversation or album, or make a new album. A loader over the local user-photos URI drives the
 * grid, and buildFetchRequestForPage requests server pages. After each load finishes,
 * checkForRefreshNeeded looks for photos still processing whose modified_date falls within the
 * last three minutes. If any exist, it posts RefreshRunnable on refreshHandler to force a refresh
 * five seconds later, counting each firing in refreshRetries. onResume resets that count; onPause
 * and onDestroyView cancel the pending runnable.
 */
package io.heirloom.app.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.Loader;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.activities.CaptureActivity;
import io.heirloom.app.adapters.PhotoRowAdapter;
import io.heirloom.app.adapters.PhotoUserInput;
import io.heirloom.app.analytics.AnalyticsEvent;
import io.heirloom.app.authentication.User;
import io.heirloom.app.authentication.UserNotAuthenticatedException;
import io.heirloom.app.common.IQueryConfigProvider;
import io.heirloom.app.common.QueryConfig;
import io.heirloom.app.common.hetero.AbstractHeterogeneousListObserver;
import io.heirloom.app.common.hetero.HeterogeneousListAdapter;
import io.heirloom.app.common.hetero.IHeterogeneousListObserver;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.common.model.ILoaderIds;
import io.heirloom.app.content.Photo;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.error.HeirloomError;
import io.heirloom.app.menus.MenuAdapter;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.PaginationConfig;
import io.heirloom.app.net.RequestBuilder;
import io.heirloom.app.net.response.PhotosListResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Photos for user
 */
public class PhotosFragment extends HeterogeneousListFragment
{
    private static final boolean DEBUG = false;
    private static final String LOG_TAG = PhotosFragment.class.getSimpleName();

    /**
     * Counts timer-driven forced refreshes. It is reset to 0 in onResume and whenever a check
     * finds no photo still processing.
     */
    private long refreshRetries = 0;
    /**
     * Used only for getTableName(), to qualify modified_date in the processing query's selection.
     */
    private final Photo mPhotoLW = new Photo();
    private final Handler refreshHandler = new Handler();
    /**
     * Replaced on every onCreateView and set to null in onDestroyView, so each view lifetime
     * schedules its own runnable.
     */
    private RefreshRunnable refreshRunnable = null;
    /**
     * Answers the delete dialog, which holds it only weakly, so it must live as long as the
     * fragment.
     */
    private final PhotoUserInput mDeleteUserInput = new PhotoUserInput();
    /**
     * Opens the conversation and album pickers, so a picker opened again replaces the receiver
     * that the last one registered.
     */
    private final PhotoUserInput mPickerUserInput = new PhotoUserInput();

    /**
     * Delay between processing checks, 5 000 ms.
     */
    private static final long    kRefreshTime    = (5 * DateUtils.SECOND_IN_MILLIS);
    /**
     * At 5 s per retry, 36 retries cap polling at about 180 s, the same span as
     * kMaxProcesssingTime.
     */
    private static final long    kMaxRefreshRetries  = 36;
    /**
     * A processing photo last modified more than 180 000 ms ago no longer counts. A photo that
     * stays in processing therefore stops keeping the poll alive after three minutes.
     */
    private static final long    kMaxProcesssingTime = (3 * DateUtils.MINUTE_IN_MILLIS);

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        super.onLoadFinished(loader, cursor);
        // Each finished load decides again whether to schedule the next processing check.
        checkForRefreshNeeded();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater,container,savedInstanceState);
        refreshRunnable = new RefreshRunnable(this);
        return v;
    }

    @Override
    public void onDestroyView()
    {
        // Cancels any pending check before the reference is dropped, so no posted runnable
        // outlives the view.
        if (refreshRunnable != null)
        {
            refreshHandler.removeCallbacks(refreshRunnable);
            refreshRunnable = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stops polling while paused. onResume does not reschedule, so polling only restarts when
        // the next load finishes.
        refreshHandler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Each resume gets a fresh budget of 36 timer-driven retries.
        refreshRetries = 0;
    }

    @Override
    protected Uri[] getUrisForProviderContentObserver()
    {
        // Watches both the all-photos URI and this user's photos URI. Returns null when there is
        // no authenticated user.
        User user = queryAuthenticatedUserOrThrow();
        return (user == null)
            ? null
            : new Uri[]{
            PhotosContentProvider.buildContentUriPhotos(),
            PhotosContentProvider.buildContentUriUserPhotos(user.mUserId)
        };
    }

    @Override
    public QueryConfig getQueryConfig()
    {
        // created_date DESC puts the newest photos first. As above, there is no config without an
        // authenticated user.
        User user = queryAuthenticatedUserOrThrow();
        return (user == null)
            ? null
            : new QueryConfig.Builder()
            .withLoaderId(ILoaderIds.PHOTOS)
            .withUri(PhotosContentProvider.buildContentUriUserPhotos(user.mUserId))
            .withSortOrder("created_date DESC")
            .withTitleId(getTitleResourceId())
            .build();
    }

    @Override
    protected GsonRequest buildFetchRequestForPage(final PaginationConfig page, final ContentFetchedListener listener)
    {
        Context context = getActivity();
        RequestBuilder builder = AppHandles.getRequestBuilder(context);

        // Stays null if building the request throws UserNotAuthenticatedException, after
        // showException has handled it.
        GsonRequest retVal = null;
        try
        {
            retVal = builder.buildRequestQueryPhotos(
                context,
                page,
                new Response.Listener<Photo[]>()
                {
                    @Override
                    public void onResponse(Photo[] photos)
                    {
                        // The photos array is ignored, and a null error tells the listener this
                        // page succeeded.
                        listener.onContentFetchedForPage(page, null);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        HeirloomError heirloomError = new HeirloomError.Builder()
                            .withVolleyError(error)
                            .build();
                        listener.onContentFetchedForPage(page, heirloomError);
                    }
                },
                new ContentProviderOperationsListener(context)
                );
        }
        catch (UserNotAuthenticatedException e)
        {
            showException(e);
        }

        return retVal;
    }

    protected
    @Override
    int getHeteroAdaptableViewResourceId()
    {
        return R.id.fragment_photos_grid;
    }

    protected
    @Override
    int getEmptyViewResourceId()
    {
        return R.id.fragment_photos_empty;
    }

    protected
    @Override
    int getContentViewResourceId()
    {
        return R.layout.fragment_photos;
    }

    protected
    @Override
    IHeterogeneousListObserver createHeterogeneousListObserver()
    {
        return new PhotosFragmentListObserver(this);
    }

    protected
    @Override
    boolean supportsOptionsMenu()
    {
        return true;
    }

    protected
    @Override
    boolean supportsPullToRefresh()
    {
        return true;
    }

    protected
    @Override
    int getPullToRefreshContainerResourceId()
    {
        return R.id.fragment_photos_pull_to_refresh_container;
    }

    protected
    @Override
    int[] getPullToRefreshChildrenResourceIds()
    {
        return new int[]
            {
                R.id.fragment_photos_grid,
                R.id.fragment_photos_empty,
            };
    }

    protected @Override
    Uri getPullToRefreshDeleteUri()
    {
        // intentional stub
        return null;
    }

    @Override
    protected boolean isUserAuthenticationRequired()
    {
        return true;
    }

    /**
     * Both view types share one PhotoUserInput bound to the fragment's query config, so portrait
     * and landscape rows handle input the same way.
     */
    private static class PhotosFragmentListObserver extends AbstractHeterogeneousListObserver
    {
        private interface RowTypes
        {
            int PORTRAIT = 0;
            int LANDSCAPE = 1;
            int MAX_COUNT = 2;
        }

        public PhotosFragmentListObserver(IQueryConfigProvider queryConfigProvider)
        {
            PhotoUserInput userInput = new PhotoUserInput(queryConfigProvider);

            addRowAdapter(RowTypes.PORTRAIT, new PhotoRowAdapter(R.layout.row_photo_portrait));
            addUserInput(RowTypes.PORTRAIT, userInput);

            addRowAdapter(RowTypes.LANDSCAPE, new PhotoRowAdapter(R.layout.row_photo_landscape));
            addUserInput(RowTypes.LANDSCAPE, userInput);
        }

        public
        @Override
        int getViewTypeCount()
        {
            // Must match the number of distinct values getItemViewType returns, 0 and 1, so every
            // view type is below the count.
            return RowTypes.MAX_COUNT;
        }

        public
        @Override
        int getItemViewType(int position, Cursor cursor)
        {
            // Moves the cursor it is given. If moveToPosition fails, the row falls back to
            // portrait. A row that is read is landscape only when mOrientation is 2; for example,
            // 0 or 1 both give PORTRAIT.
            if (cursor.moveToPosition(position))
            {
                Photo photo = ContentProviderModelUtils.fromCursor(cursor, Photo.class);
                // orientation 2 is landscape
                if (photo.mOrientation == 2)
                {
                    return RowTypes.LANDSCAPE;
                }
            }
            // default
            return RowTypes.PORTRAIT;
        }

        public
        @Override
        boolean supportsContextMenu()
        {
            return true;
        }

        public
        @Override
        boolean supportsMultiClick()
        {
            return true;
        }
    }

    public
    @Override
    void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_photos, menu);

        // getAdapter is dereferenced without a null check, so the adapter must exist by the time
        // the menu is created.
        final HeterogeneousListAdapter adapter = getAdapter();

        final boolean multiSelectEnabled = adapter.isMultiSelectEnabled();

        // Registers the enable and disable ids as the multi-click pair, plus five selection
        // actions. adaptMenu then sets them from the current multi-select flag and the selected
        // ids.
        MenuAdapter menuAdapter = new MenuAdapter()
            .addItemIdsMultiClickPolicy(
                R.id.action_photos_enable_multi_click,
                R.id.action_photos_disable_multi_click)

            .addItemIdVisibleWhenMultiClickAndContent(R.id.action_photos_delete)
            .addItemIdVisibleWhenMultiClickAndContent(R.id.action_photos_add_to_album)
            .addItemIdVisibleWhenMultiClickAndContent(R.id.action_create_album_from_photos)
            .addItemIdVisibleWhenMultiClickAndContent(R.id.action_photos_share)
            .addItemIdVisibleWhenMultiClickAndContent(R.id.action_photos_add_to_conversation);

        menuAdapter.adaptMenu(
            getActivity(),
            menu,
            null,
            null,
            multiSelectEnabled,
            adapter.getMultiSelectedIds()
        );
    }

    public
    @Override
    boolean onOptionsItemSelected(MenuItem item)
    {
        // Every listed id counts as handled. Only the default branch clears the flag, so unknown
        // ids fall through to the superclass.
        boolean retVal = true;

        switch (item.getItemId())
        {
            case R.id.action_photos_enable_multi_click:
                onActionEnableMultiClick();
                break;

            case R.id.action_photos_disable_multi_click:
                onActionDisableMultiClick();
                break;

            case R.id.action_photos_add_to_conversation:
                onActionAddToConversation();
                break;

            case R.id.action_photos_share:
                onActionPhotosShare();
                break;

            case R.id.action_photos_add_to_album:
                onActionAddToAlbum();
                break;

            case R.id.action_create_album_from_photos:
                onActionCreateAlbumFromPhotos();
                break;

            case R.id.action_photos_delete:
                onActionPhotosDelete();
                break;

            default:
                retVal = false;
                break;
        }

        if (!retVal)
        {
            // bubble event to superclass
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    protected @Override
    void onEmptyViewClicked()
    {
        // Tapping the empty grid opens CaptureActivity so the user can add a first photo.
        CaptureActivity.IntentBuilder intentBuilder = new CaptureActivity.IntentBuilder();
        Intent intent = intentBuilder.buildIntent(getActivity());
        startActivity(intent);
    }

    private void onActionEnableMultiClick()
    {
        setMultiClickEnabled(true);
    }

    private void onActionDisableMultiClick()
    {
        setMultiClickEnabled(false);
    }

    @Override
    public int getTitleResourceId()
    {
        return R.string.fragment_title_photos;
    }

    /**
     * Queries the provider once per id on the calling thread and skips ids with no local photo.
     * The result can be smaller than the selection: with ids {4, 9} and only 4 stored, one photo
     * comes back.
     */
    private Collection<Photo> getPhotosForSelectedIds(Collection<Long> selectedIds)
    {
        ArrayList<Photo> retVal = new ArrayList<>();

        Activity activity = getActivity();

        for (long selectedId : selectedIds)
        {
            Uri uri = PhotosContentProvider.buildContentUriPhoto(selectedId);
            Photo photo = ContentProviderModelUtils.query(activity, uri, Photo.class);
            if (photo != null)
            {
                retVal.add(photo);
            }
        }

        return retVal;
    }

    private void onActionPhotosDelete()
    {
        final HeterogeneousListAdapter adapter = getAdapter();
        // Does nothing unless multi-select is on.
        if (adapter.isMultiSelectEnabled())
        {
            Activity activity = getActivity();

            Collection<Long> selectedIds = adapter.getMultiSelectedIds();

            Collection<Photo> photosToDelete = getPhotosForSelectedIds(selectedIds);

            // Multi-select is switched off in both callbacks, so the selection clears whether the
            // delete request succeeds or fails.
            mDeleteUserInput.showConfirmationAndDeletePhotos(
                activity,
                photosToDelete,
                new Response.Listener<PhotosListResponse>()
                {
                    @Override
                    public void onResponse(PhotosListResponse photoListResponse)
                    {
                        adapter.setMultiSelect(false);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError volleyError)
                    {
                        // WARNING: at this point we don't know if the delete was successful or not
                        adapter.setMultiSelect(false);
                    }
                }
            );
        }
    }

    private void onActionPhotosShare()
    {
        final HeterogeneousListAdapter adapter = getAdapter();
        // Runs only when multi-select is on, an activity is attached and at least one id is
        // selected.
        if (adapter.isMultiSelectEnabled())
        {
            Activity context = getActivity();

            if (context != null)
            {
                ArrayList<Long> selectedIds = adapter.getMultiSelectedIds();

                if (selectedIds != null && selectedIds.size() > 0)
                {
                    // Slot i holds the query result for selectedIds.get(i), so the selection order
                    // is kept. Results are stored as returned, without the null check that
                    // getPhotosForSelectedIds applies.
                    Photo[] photos = new Photo[selectedIds.size()];
                    for (int i = 0; i < selectedIds.size(); i++)
                    {
                        long photoId = selectedIds.get(i);

                        Uri uri = PhotosContentProvider.buildContentUriPhoto(photoId);
                        photos[i] = ContentProviderModelUtils.query(context, uri, Photo.class);
                    }

                    PhotoUserInput userInput = new PhotoUserInput();
                    userInput.sharePhotos(context, photos);
                    // The selection clears as soon as the photos are handed to sharePhotos.
                    adapter.setMultiSelect(false);
                }
            }
        }
    }

    /**
     * Returns null for null ids and an empty array for an empty collection. Each long id is
     * narrowed by the cast to its low 32 bits; for example, 4294967297L becomes 1.
     */
    protected int[] getIntArrayForIds(Collection<Long> ids)
    {
        int[] retVal = null;
        if (ids != null)
        {
            retVal = new int[ids.size()];
            int i = 0;
            for (long longId : ids)
            {
                int id = (int) longId;
                retVal[i++] = id;
            }
        }
        return retVal;
    }

    private void onActionAddToConversation()
    {
        final HeterogeneousListAdapter adapter = getAdapter();
        if (adapter.isMultiSelectEnabled())
        {
            // track the share to internal action
            trackSharePhotosInternal();

            // These ids come straight from the selection without a provider lookup, unlike
            // onActionAddToAlbum.
            int[] selectedIds = getIntArrayForIds(adapter.getMultiSelectedIds());

            // show the conversation picker to add these photos to a conversation
            mPickerUserInput.showConversationPickerForAddPhotos(
                getActivity(),
                selectedIds
            );

            // Clears the selection right after the picker is shown, before the user has chosen a
            // conversation.
            adapter.setMultiSelect(false);
        }
    }

    private void onActionCreateAlbumFromPhotos()
    {
        final HeterogeneousListAdapter adapter = getAdapter();
        if (adapter.isMultiSelectEnabled())
        {
            int[] selectedIds = getIntArrayForIds(adapter.getMultiSelectedIds());

            // show the create album selector
            PhotoUserInput userInput = new PhotoUserInput();
            // Uses a fresh PhotoUserInput each time rather than the shared mPickerUserInput.
            userInput.showCreateAlbumForPhotos(
                getActivity(),
                selectedIds
            );

            adapter.setMultiSelect(false);
        }
    }

    private void onActionAddToAlbum()
    {
        final HeterogeneousListAdapter adapter = getAdapter();
        if (adapter.isMultiSelectEnabled())
        {
            Collection<Long> selectedIds = adapter.getMultiSelectedIds();
            // Ids go through a provider lookup first, so only photos found locally reach the album
            // picker, and their ids are taken from mPhotoId.
            Collection<Photo> photosToAdd = getPhotosForSelectedIds(selectedIds);

            int[] photoIds = getPhotoIdsFromPhotos(photosToAdd);

            // show an album picker to add the photos
            mPickerUserInput.showAlbumPickerForAddPhotos(
                getActivity(),
                photoIds
            );

            adapter.setMultiSelect(false);
        }
    }

    /**
     * The array length equals the collection size, and entries follow the collection's iteration
     * order.
     */
    private int[] getPhotoIdsFromPhotos(Collection<Photo> photos)
    {
        int[] retVal = new int[photos.size()];

        int i = 0;
        for (Photo photo : photos)
        {
            retVal[i] = photo.mPhotoId;
            i++;
        }

        return retVal;
    }

    private void trackSharePhotosInternal()
    {
        // Records an in-app share of the selected photos under the share parameter.
        AnalyticsEvent event = new AnalyticsEvent.Builder()
            .withName("Moments.SelectedPhotos.share")
            .withParamValue("share", "internal")
            .build();
        trackAnalyticsEvent(event);
    }

    private void trackRefreshRetriesExhausted()
    {
        AnalyticsEvent event = new AnalyticsEvent.Builder()
            .withName("Moments.Refresh.RetriesExhausted")
            .build();
        trackAnalyticsEvent(event);
    }
    private void trackRefreshRetriesNeeded(long retriesNeeded)
    {
        // The retry count is sent as a decimal string; for example, 3 becomes "3".
        AnalyticsEvent event = new AnalyticsEvent.Builder()
            .withName("Moments.Refresh.RetriesNeeded")
            .withParamValue("retries", ""+retriesNeeded)
            .build();
        trackAnalyticsEvent(event);
    }

    /**
     * Holds the fragment through a WeakReference, so the callback posted on the Handler does not
     * keep the fragment reachable. If the fragment has been collected, run does nothing.
     */
    private static class RefreshRunnable implements Runnable
    {
        private WeakReference<PhotosFragment> mFragmentRef = null;

        public RefreshRunnable(PhotosFragment fragment)
        {
            mFragmentRef = new WeakReference<PhotosFragment>(fragment);
        }


        @Override
        public void run()
        {
            PhotosFragment frag = mFragmentRef.get();
            if (frag != null)
            {
                frag.onRefreshTimer();
            }
        }
    }

    private boolean isFragmentAlive()
    {
        // check to be sure the fragment is still alive
        return (isResumed() && getActivity() != null);
    }

    private void onRefreshTimer()
    {
        // A firing that arrives while the fragment is not alive is dropped without counting a
        // retry or rescheduling.
        if (isFragmentAlive())
        {
            // Counted before forceRefresh, so the next check after the load finishes sees the
            // updated number.
            refreshRetries++;
            forceRefresh();
        }
    }

    private void checkForRefreshNeeded()
    {
        // Clears any queued check first, so at most one is pending however many loads finish in a
        // row.
        refreshHandler.removeCallbacks(refreshRunnable);
        if (!isFragmentAlive())
        {
            // no frag no refresh
            return;
        }

        // Polling stops at the check after the 36th timer-driven refresh. Until the next resume,
        // every later finished load logs the exhausted event again and schedules nothing.
        if (refreshRetries >= kMaxRefreshRetries)
        {
            // nothing more to do, we're done
            trackRefreshRetriesExhausted();
            return;
        }

        new ArrayList<Long>();

        // see if we have any photos still processing
        ContentResolver cr = getContext().getContentResolver();
        Cursor cursor = null;
        try
        {
            Date now = new Date();
            // For example, with now at 1 000 000 ms, newerThanTime is 820 000, and only rows
            // modified after 820 000 count as still processing.
            long newerThanTime = now.getTime() - kMaxProcesssingTime;
            // Compares modified_date in milliseconds, qualified by the photos table name, using
            // string concatenation and no selection args.
            String selection = mPhotoLW.getTableName()+".modified_date>"+newerThanTime;

            cursor = cr.query(
                PhotosContentProvider.buildContentUriPhotosCurrentlyProcessing(),
                null,
                selection,
                null,
                null
            );
            // A null cursor is handled like an empty one: polling ends, and the retry count is
            // reported and reset.
            if (cursor != null && cursor.getCount() > 0)
            {
                // still processing, check again later
                refreshHandler.postDelayed(refreshRunnable,kRefreshTime);
            }
            else
            {
                // we're done all photos have been processed
                if (refreshRetries > 0)
                {
                    // Reported only when at least one timer-driven refresh happened; for example,
                    // three retries before processing finished sends retries=3.
                    trackRefreshRetriesNeeded(refreshRetries);
                }
                refreshRetries = 0;
            }
        }
        finally
        {
            // The cursor is closed whichever branch ran above.
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    @Override
    protected void onContentFetchedForPage(PaginationConfig page, HeirloomError error)
    {
        super.onContentFetchedForPage(page, error);
    }

    @Override
    protected void onForceLoader()
    {
        super.onForceLoader();
    }
}
