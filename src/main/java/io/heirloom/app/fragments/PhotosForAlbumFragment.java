/*
 * Lists the photos of one album, given by mAlbumId, in a grid with pull-to-refresh, options-menu
 * actions and multi-select. The id is set through setAlbumId, or restored from the Bundle before
 * the base onCreate runs. The Album row is looked up lazily by getUrisForProviderContentObserver
 * and getQueryConfig, and again on every onResume by refresh, which also sets the action bar
 * title. Network pages come from buildFetchRequestForPage, whose success callback ignores the
 * returned photos and only reports the page as done. The list itself is fed by the loader on the
 * album-photos URI. Menu actions open album screens through AlbumUserInput or remove the selected
 * photos through PhotoLibrary.
 */
package io.heirloom.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.activities.MylestonedAlertActivity;
import io.heirloom.app.adapters.AlbumUserInput;
import io.heirloom.app.adapters.PhotoRowAdapter;
import io.heirloom.app.adapters.PhotoUserInput;
import io.heirloom.app.authentication.UserNotAuthenticatedException;
import io.heirloom.app.common.IQueryConfigProvider;
import io.heirloom.app.common.NotImplementedYetException;
import io.heirloom.app.common.QueryConfig;
import io.heirloom.app.common.hetero.AbstractHeterogeneousListObserver;
import io.heirloom.app.common.hetero.HeterogeneousListAdapter;
import io.heirloom.app.common.hetero.IHeterogeneousListObserver;
import io.heirloom.app.common.model.IContentProviderModel;
import io.heirloom.app.common.model.ILoaderIds;
import io.heirloom.app.content.Album;
import io.heirloom.app.content.Photo;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.error.HeirloomError;
import io.heirloom.app.features.FeatureProviderUtils;
import io.heirloom.app.menus.IMenuAdaptable;
import io.heirloom.app.menus.MenuAdapter;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.PaginationConfig;
import io.heirloom.app.net.RequestBuilder;
import io.heirloom.app.net.response.EmptyResponse;

import java.util.Collection;

public class PhotosForAlbumFragment extends HeterogeneousListFragment {

    //
    // CONSTANTS
    //

    private static final String BUNDLE_ALBUM_ID = "ALBUM_ID";

    //
    // PRIVATE FIELDS
    //

    private int mAlbumId = 0;
    /**
     * Holds the cached album row; it is null until first looked up and is reloaded on every
     * onResume.
     */
    private Album mAlbum = null;
    /**
     * Built once and reused, so its title, icon and parent keep the values from the first call
     * even after refresh reloads mAlbum.
     */
    private QueryConfig mLoaderConfig = null;

    //
    // PUBLIC METHODS
    //

    public PhotosForAlbumFragment() {
    }

    /**
     * The id is read only when the album is first queried, so it has to be set before then; on
     * recreation onCreate overwrites it with the saved value.
     */
    public void setAlbumId(final int albumId) {
        mAlbumId = albumId;
    }

    @Override
    public int getTitleResourceId() {
        return R.string.fragment_title_photos_for_album;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Restoring before super.onCreate means any use of mAlbumId during the base class's
        // onCreate already sees the saved id.
        if (savedInstanceState != null) {
            mAlbumId = savedInstanceState.getInt(BUNDLE_ALBUM_ID);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(BUNDLE_ALBUM_ID, mAlbumId);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume lets an album renamed on another screen show its new name in
        // the title.
        refresh();
        //check for mylest and pending alerts
        MylestonedAlertActivity.gotoMylestonedAlertActivity(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        final HeterogeneousListAdapter adapter = getAdapter();
        inflater.inflate(R.menu.fragment_photos_for_album, menu);
        // The menu is inflated fresh each time, then MenuAdapter applies a visibility policy per
        // item id; MenuAdaptable decides the feature-gated items.
        final MenuAdapter menuAdapter = new MenuAdapter()
                .addItemIdsMultiClickPolicy(R.id.action_album_enable_multi_click, R.id.action_album_disable_multi_click)
                .addItemIdAlwaysVisible(R.id.action_album_edit)
                .addItemIdAlwaysVisible(R.id.action_album_add_photos)
                .addItemIdVisibleWhenMultiClickAndContent(R.id.action_album_remove_photos);
        final boolean multiSelectEnabled = adapter.isMultiSelectEnabled();
        // The current multi-select flag and selected ids let the policies react to the selection;
        // no single row model is passed.
        menuAdapter.adaptMenu(getActivity(), menu, new MenuAdaptable(), null, multiSelectEnabled, adapter.getMultiSelectedIds());
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean retVal = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.action_album_add_photos: retVal = onOptionsItemAddPhotos(); break;
            case R.id.action_photos_share: retVal = onOptionsItemSharePhotos(); break;
            case R.id.action_album_enable_multi_click: retVal = onActionEnableMultiClick(); break;
            case R.id.action_album_disable_multi_click: retVal = onActionDisableMultiClick(); break;
            case R.id.action_album_edit: retVal = onOptionsItemEditAlbum(); break;
            case R.id.action_album_remove_photos: retVal = onOptionsItemRemovePhotosFromAlbum(); break;
        }

        //finally give the parent a chance
        if (!retVal) {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    //
    // OVERRIDES
    //

    @Override
    protected Uri[] getUrisForProviderContentObserver() {
        final Context context = getActivity();
        if (context == null) {
            throw new IllegalStateException("invalid context");
        }
        // The album is looked up here only if getQueryConfig or refresh has not loaded it yet.
        if (mAlbum == null) {
            mAlbum = queryAlbumForAlbumId(context, mAlbumId);
        }
        return new Uri[] {
                PhotosContentProvider.buildContentUriAlbumPhotos(mAlbum.mAlbumId)
        };
    }

    @Override
    public QueryConfig getQueryConfig() {
        if (mLoaderConfig == null) {
            final Context context = getActivity();
            if (context == null) {
                throw new IllegalStateException("invalid context");
            }
            if (mAlbum == null) {
                mAlbum = queryAlbumForAlbumId(context, mAlbumId);
            }
            // Rows sort by order_index so photos keep the album's stored order; the album is
            // attached as the parent and supplies the title and icon.
            mLoaderConfig = new QueryConfig.Builder()
                    .withLoaderId(ILoaderIds.PHOTOS_FOR_ALBUM)
                    .withUri(PhotosContentProvider.buildContentUriAlbumPhotos(mAlbumId))
                    .withSortOrder("order_index")
                    .withParent(mAlbum)
                    .withTitle(mAlbum.mName)
                    .withIconUri(mAlbum.mUriCoverArt)
                    .build();
        }
        return mLoaderConfig;
    }

    @Override
    protected GsonRequest buildFetchRequestForPage(final PaginationConfig page, final ContentFetchedListener listener) {
        final Context context = getActivity();
        final RequestBuilder builder = AppHandles.getRequestBuilder(context);
        GsonRequest retVal = null;
        // mAlbum must already be loaded by getQueryConfig, getUrisForProviderContentObserver or
        // refresh; a page fetch before any of them throws.
        if (mAlbum == null) {
            throw new IllegalStateException("Invalid album");
        }
        try {
            retVal = builder.buildRequestQueryAlbumPhotos(
                    context,
                    mAlbum,
                    page,
                    new Response.Listener<Photo[]>() {
                        @Override
                        public void onResponse(Photo[] response) {
                            // The fetched Photo array is not read here; a null error only tells
                            // the pager this page finished.
                            listener.onContentFetchedForPage(page, null);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            final HeirloomError heirloomError = new HeirloomError.Builder()
                                    .withVolleyError(error)
                                    .build();
                            // A failure is wrapped in a HeirloomError and reported for the same
                            // page, so the pager sees success and failure through one callback.
                            listener.onContentFetchedForPage(page, heirloomError);
                        }
                    },
                    new ContentProviderOperationsListener(context));
        } catch (final UserNotAuthenticatedException e) {
            // Without an authenticated user the exception is shown and null is returned for this
            // page.
            showException(e);
        }
        return retVal;
    }

    @Override
    protected int getHeteroAdaptableViewResourceId() {
        return R.id.fragment_photos_for_album_grid;
    }

    @Override
    protected int getEmptyViewResourceId() {
        return R.id.fragment_photos_for_album_empty;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_photos_for_album;
    }

    @Override
    protected IHeterogeneousListObserver createHeterogeneousListObserver() {
        return new PhotosForAlbumObserver(this);
    }

    @Override
    protected boolean supportsOptionsMenu() {
        return true;
    }

    @Override
    protected boolean supportsPullToRefresh() {
        return true;
    }

    @Override
    protected int getPullToRefreshContainerResourceId() {
        return R.id.fragment_photos_for_album_pull_to_refresh_container;
    }

    @Override
    protected int[] getPullToRefreshChildrenResourceIds() {
        // Both the grid and the empty view are pull-to-refresh children, so a refresh can start
        // from either state.
        return new int[] {
                R.id.fragment_photos_for_album_grid,
                R.id.fragment_photos_for_album_empty
        };
    }

    @Override
    protected Uri getPullToRefreshDeleteUri() {
        // This reads the loaded album's id, so mAlbum has to be set before a pull-to-refresh runs.
        return PhotosContentProvider.buildContentUriAlbumPhotos(mAlbum.mAlbumId);
    }

    @Override
    protected boolean isUserAuthenticationRequired() {
        return true;
    }

    @Override
    protected void onEmptyViewClicked() {
        // Tapping the empty view of an album with no photos opens the same add-photos screen as
        // the menu item.
        showAddPhotos();
    }

    //
    // PRIVATE METHODS
    //

    private void showAddPhotos() {
        final AlbumUserInput input = new AlbumUserInput();
        input.showAddPhotos(getActivity(), mAlbum);
    }

    private boolean onActionEnableMultiClick() {
        setMultiClickEnabled(true);
        return true;
    }

    private boolean onActionDisableMultiClick() {
        setMultiClickEnabled(false);
        return true;
    }

    private boolean onOptionsItemAddPhotos() {
        showAddPhotos();
        // Multi-select is switched off after the add-photos screen is opened, so any selection is
        // dropped.
        getAdapter().setMultiSelect(false);
        return true;
    }

    private boolean onOptionsItemEditAlbum() {
        final Activity activity = getActivity();
        final AlbumUserInput albumUserInput = new AlbumUserInput();
        albumUserInput.showEditAlbum(activity, mAlbum);
        getAdapter().setMultiSelect(false);
        return true;
    }

    private boolean onOptionsItemRemovePhotosFromAlbum() {
        final PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(getActivity());
        final Collection<Long> selectedIds = getAdapter().getMultiSelectedIds();
        // Selected adapter ids are content row ids; PhotoLibrary maps them to photo ids before the
        // removal request.
        final int[] photoIds = photoLibrary.getPhotoIdsForContentIds(getActivity(), selectedIds);
        try {
            // Multi-select is ended on both success and error, so the selection is cleared
            // whatever the outcome.
            photoLibrary.removePhotosFromAlbum(getActivity(),photoIds, mAlbum.mAlbumId,
                    new Response.Listener<EmptyResponse>() {
                        @Override
                        public void onResponse(EmptyResponse emptyResponse) {
                            getAdapter().setMultiSelect(false);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            getAdapter().setMultiSelect(false);
                        }
                    });
        } catch (final UserNotAuthenticatedException e) {
            showException(e);
        }
        // Returns false even after the request starts, so onOptionsItemSelected also offers the
        // item to the base class.
        return false;
    }

    private boolean onOptionsItemSharePhotos() {

        getAdapter().clearMultiSelectIds();

        //TODO broadcast intent to SHARE Photos
        showException(new NotImplementedYetException());
        return false;
    }

    private Album queryAlbumForAlbumId(final Context context, final int albumId) {
        final PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);
        final Album retVal = photoLibrary.queryAlbumForId(context, albumId);
        return retVal;
    }

    private void refresh() {
        mAlbum = queryAlbumForAlbumId(getActivity(), mAlbumId);
        setActionBarTitle(mAlbum.mName);
    }

    //
    // INNER CLASSES
    //

    private static class MenuAdaptable implements IMenuAdaptable {
        @Override
        public boolean isMenuItemEnabled(Context context, int menuItemResId, IContentProviderModel model, boolean isMultiClickEnabled, Collection<Long> multiSelectedIds) {
            // An item is enabled exactly when it is visible, so a shown item is never greyed out.
            return isMenuItemVisible(context, menuItemResId, model, isMultiClickEnabled, multiSelectedIds);
        }

        @Override
        public boolean isMenuItemVisible(Context context, int menuItemResId, IContentProviderModel model, boolean isMultiClickEnabled, Collection<Long> multiSelectedIds) {
            boolean retVal = true;
            // Items not named here stay visible; only the conversation and share items are gated.
            switch (menuItemResId) {
                case R.id.action_photos_add_to_conversation:
                    retVal = shouldShowFeatureForPhotos(context, isMultiClickEnabled, multiSelectedIds, "StaticFeatures.Conversations.ENABLED");
                    break;
                case R.id.action_photos_share:
                    retVal = shouldShowFeatureForPhotos(context, isMultiClickEnabled, multiSelectedIds, "StaticFeatures.Sharing.ENABLED");
                    break;
            }
            return retVal;
        }

        private boolean shouldShowFeatureForPhotos(final Context context, final boolean isMultiClickEnabled, final Collection<Long> multiSelectedIds, final String featureName) {
            final boolean isFeatureEnabled = FeatureProviderUtils.isFeatureEnabled(context, featureName);
            // All three conditions must hold. For example, with the feature and multi-click both
            // on, one selected photo hides the item and two show it.
            return isFeatureEnabled && isMultiClickEnabled && multiSelectedIds.size() > 1;
        }
    }

    /**
     * A single view type: every row uses the landscape photo row and a PhotoUserInput built with
     * the fragment as its IQueryConfigProvider.
     */
    private static class PhotosForAlbumObserver extends AbstractHeterogeneousListObserver {

        public PhotosForAlbumObserver(final IQueryConfigProvider queryConfigProvider) {
            addRowAdapter(0, new PhotoRowAdapter(R.layout.row_photo_landscape));
            addUserInput(0, new PhotoUserInput(queryConfigProvider));
        }

        @Override
        public int getItemViewType(final int position, Cursor cursor) {
            return 0;
        }

        @Override
        public boolean supportsContextMenu() {
            // Unlike the picker's observer, context menus and multi-click are always on here.
            return true;
        }

        @Override
        public boolean supportsMultiClick() {
            return true;
        }

    }

}
