/*
 * Lists the signed-in user's albums from the photos content provider, ordered by descending
 * album_id. It refreshes them through paged network requests, and each page reports back to the
 * base class through a ContentFetchedListener. The options menu changes with the adapter's
 * multi-select state and selection. Single-album actions act on the first selected id, then switch
 * multi-select off. Batch delete resolves every selected id to an album and asks for confirmation.
 * The list reloads when its loader is forced on each resume and when any of the observed provider
 * URIs change.
 */
package io.heirloom.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.activities.CreateAlbumActivity;
import io.heirloom.app.adapters.AlbumRowAdapter;
import io.heirloom.app.adapters.AlbumUserInput;
import io.heirloom.app.authentication.User;
import io.heirloom.app.authentication.UserNotAuthenticatedException;
import io.heirloom.app.common.QueryConfig;
import io.heirloom.app.common.hetero.AbstractHeterogeneousListObserver;
import io.heirloom.app.common.hetero.HeterogeneousListAdapter;
import io.heirloom.app.common.hetero.IHeterogeneousListObserver;
import io.heirloom.app.common.model.ILoaderIds;
import io.heirloom.app.content.Album;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.error.HeirloomError;
import io.heirloom.app.menus.MenuAdapter;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.PaginationConfig;
import io.heirloom.app.net.RequestBuilder;
import io.heirloom.app.net.response.AlbumResponse;
import io.heirloom.app.net.response.AlbumsListResponse;

import java.util.ArrayList;
import java.util.Collection;

public class AlbumsFragment
        extends HeterogeneousListFragment {

    /**
     * Private Constants
     */
    private static final String LOG_TAG = AlbumsFragment.class.getSimpleName();

    /**
     * Serves the options-menu actions. The list observer builds its own AlbumUserInput for row
     * input.
     */
    private AlbumUserInput mAlbumUserInput = new AlbumUserInput();

    /**
     * HeterogeneousListFragment
     */
    @Override
    protected boolean isUserAuthenticationRequired() {
        return true;
    }

    @Override
    protected Uri[] getUrisForProviderContentObserver() {
        // Changes to the album table, the user's album list, or photos all trigger a reload. With
        // no user, nothing is observed.
        User authUser = queryAuthenticatedUserOrThrow();
        return authUser == null ? null : new Uri[]{
                PhotosContentProvider.buildContentUriAlbums(),
                PhotosContentProvider.buildContentUriUserAlbums(authUser.mUserId),
                PhotosContentProvider.buildContentUriPhotos()
        };
    }

    @Override
    public void onResume() {
        super.onResume();

        // The loader is forced on every resume, not only on first start, so returning from create
        // or edit screens shows current data.
        forceLoader();
    }

    @Override
    public QueryConfig getQueryConfig() {
        // The result stays null when there is no authenticated user, which means no query is run.
        QueryConfig retVal = null;

        User authUser = queryAuthenticatedUserOrThrow();
        if (authUser == null) {
            // No query without an authenticated user.
        } else {
            int loaderId = ILoaderIds.ALBUMS;
            Uri uri = PhotosContentProvider.buildContentUriUserAlbums(authUser.mUserId);
            // Higher album ids come first; for example, ids 3, 12 and 9 are listed as 12, 9, 3.
            String sortOrder = "album_id DESC";

            QueryConfig.Builder configBuilder = new QueryConfig.Builder()
                    .withLoaderId(loaderId)
                    .withUri(uri)
                    .withSortOrder(sortOrder);

            retVal = configBuilder.build();
        }

        return retVal;
    }

    @Override
    protected GsonRequest buildFetchRequestForPage(PaginationConfig page, ContentFetchedListener listener) {
        // Returns null if building the request throws UserNotAuthenticatedException; that
        // exception is shown to the user.
        GsonRequest retVal = null;

        Context context = getActivity();
        RequestBuilder builder = AppHandles.getRequestBuilder(context);
        try {
            // Both listeners carry the page, so the base class learns which page finished and
            // whether it failed.
            retVal = builder.buildRequestQueryAlbums(
                    context,
                    page,
                    new RequestCompletionListener(page, listener),
                    new ErrorListener(page, listener),
                    new ContentProviderOperationsListener(context));
        } catch (UserNotAuthenticatedException e) {
            showException(e);
        }

        return retVal;
    }

    @Override
    protected int getHeteroAdaptableViewResourceId() {
        return R.id.fragment_albums_list;
    }

    @Override
    protected int getEmptyViewResourceId() {
        return R.id.fragment_albums_empty;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_albums;
    }

    @Override
    protected IHeterogeneousListObserver createHeterogeneousListObserver() {
        return new AlbumsHeterogeneousListObserver();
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
        return R.id.fragment_albums_pull_to_refresh_container;
    }

    @Override
    protected int[] getPullToRefreshChildrenResourceIds() {
        // The empty view is a pull-to-refresh child alongside the list, so a refresh can still be
        // pulled when there are no albums.
        return new int[] {
                R.id.fragment_albums_list,
                R.id.fragment_albums_empty
        };
    }

    @Override
    protected Uri getPullToRefreshDeleteUri() {
        Context context = getActivity();
        User authUser = AppHandles.getLoginManager(context).queryForAuthenticatedUser(context);
        // This is the same user-albums URI that getQueryConfig queries.
        return PhotosContentProvider.buildContentUriUserAlbums(authUser.mUserId);
    }

    /**
     * AbstractFragment
     */
    @Override
    public int getTitleResourceId() {
        return R.string.fragment_title_albums;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_albums, menu);

        // Menu visibility comes from the adapter's current state. For example, with multi-click on
        // and one album selected, the single-album delete, edit, add-photos, share and cover-art
        // items show; with two selected, only the batch delete shows among those. Create is always
        // visible.
        HeterogeneousListAdapter adapter = getAdapter();
        boolean supportsMultiClick = adapter.isMultiSelectEnabled();
        ArrayList<Long> multiSelectedIds = adapter.getMultiSelectedIds();

        MenuAdapter menuAdapter = new MenuAdapter()
                .addItemIdsMultiClickPolicy(R.id.action_albums_enable_multi_click, R.id.action_albums_disable_multi_click)
                .addItemIdAlwaysVisible(R.id.action_album_create)
                .addItemIdVisibleWhenMultiClickAndMoreThanOneItemSelected(R.id.action_albums_delete)
                .addItemIdVisibleWhenMultiClickAndExactlyOneItemSelected(R.id.action_album_delete)
                .addItemIdVisibleWhenMultiClickAndExactlyOneItemSelected(R.id.action_album_add_photos)
                .addItemIdVisibleWhenMultiClickAndExactlyOneItemSelected(R.id.action_share_album_to_group)
                .addItemIdVisibleWhenMultiClickAndExactlyOneItemSelected(R.id.action_edit)
                .addItemIdVisibleWhenMultiClickAndExactlyOneItemSelected(R.id.action_set_cover_art)
                ;
        menuAdapter.adaptMenu(getActivity(), menu, null, null, supportsMultiClick, multiSelectedIds);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as handled; only unmatched ids fall through to the superclass. Both delete ids go
        // to one handler, which deletes all selected albums.
        boolean retVal = true;

        // Handle menu item selection
        int id = item.getItemId();
        switch (id) {
            case R.id.action_edit:
                onActionEdit();
                break;
            case R.id.action_set_cover_art:
                onActionSetCoverArt();
                break;
            case R.id.action_album_create:
                onActionAlbumsCreate();
                break;
            case R.id.action_albums_enable_multi_click:
                onActionEnableMultiClick();
                break;
            case R.id.action_albums_disable_multi_click:
                onActionDisableMultiClick();
                break;
            case R.id.action_share_album_to_group:
                onActionShareAlbumToGroup();
                break;
            case R.id.action_album_add_photos:
                onActionAddPhotosToAlbum();
                break;
            case R.id.action_albums_delete:
            case R.id.action_album_delete:
                onActionAlbumsDelete();
                break;
            default:
                retVal = false;
                break;
        }

        if (!retVal) {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    @Override
    protected void onEmptyViewClicked() {
        // Tapping the empty view opens album creation, the same screen the create menu item opens.
        showCreateAlbum();
    }

    /**
     * Button handling
     */

    private void onActionSetCoverArt() {
        // Runs only while attached and only if the first selected id resolves to an album. After
        // the cover-art picker is launched, multi-select is turned off, which also clears the
        // selection the menu depends on. The edit, add-photos and share handlers below follow the
        // same steps.
        Activity activity = getActivity();
        if (activity != null) {
            Album album = getSelectedAlbum(activity);
            if (album != null) {

                mAlbumUserInput.showCoverArtPickerForAlbum(activity, album);
                getAdapter().setMultiSelect(false);
            }
        }
    }

    private void onActionEdit() {
        Activity activity = getActivity();
        if (activity != null) {
            Album album = getSelectedAlbum(activity);
            if (album != null) {

                mAlbumUserInput.showEditAlbum(activity, album);
                getAdapter().setMultiSelect(false);
            }
        }
    }


    private void onActionAddPhotosToAlbum() {
        Activity activity = getActivity();
        if (activity != null) {
            Album album = getSelectedAlbum(activity);
            if (album != null) {

                mAlbumUserInput.showAddPhotos(activity, album);
                getAdapter().setMultiSelect(false);
            }
        }
    }

    private void onActionShareAlbumToGroup() {
        Activity activity = getActivity();
        if (activity != null) {
            Album album = getSelectedAlbum(activity);
            if (album != null) {

                mAlbumUserInput.showConversationPickerForAddAlbum(activity, album);
                getAdapter().setMultiSelect(false);
            }
        }
    }

    /**
     * A negative id from getSelectedAlbumId means nothing is selected, and the result is null.
     * Otherwise the album is looked up in the photo library and may still be null if it is not
     * found.
     */
    private Album getSelectedAlbum(Activity activity) {
        Album retVal = null;

        int albumId = getSelectedAlbumId();
        if (albumId < 0) {
            // No album selected.
        } else {
            PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(getActivity());
            retVal = photoLibrary.queryAlbumForId(activity, albumId);
        }

        return retVal;
    }

    /**
     * Returns -1 for a null or empty selection. Otherwise it takes the element at index 0 of the
     * selected ids, narrowed to int.
     */
    private int getSelectedAlbumId() {
        int retVal = -1;

        ArrayList<Long> selectedIds = getAdapter().getMultiSelectedIds();
        if (selectedIds == null || selectedIds.size() <= 0) {
            // Nothing selected.
        } else {
            Long id = selectedIds.get(0);
            retVal = id.intValue();
        }

        return retVal;
    }

    private void onActionAlbumsCreate() {
        showCreateAlbum();
        // Multi-select is switched off after the create screen is launched.
        getAdapter().setMultiSelect(false);
    }

    private void showCreateAlbum() {
        Activity activity = getActivity();

        CreateAlbumActivity.IntentBuilder intentBuilder = new CreateAlbumActivity.IntentBuilder();
        Intent intent = intentBuilder.buildIntent(activity);
        activity.startActivity(intent);
    }

    private void onActionEnableMultiClick() {
        setMultiClickEnabled(true);
    }

    private void onActionDisableMultiClick() {
        setMultiClickEnabled(false);
    }

    /**
     * Does nothing unless multi-select is on. Multi-select is switched off only in the success or
     * error callback, so the selection stays in place while the confirmation is showing.
     */
    private void onActionAlbumsDelete() {
        HeterogeneousListAdapter adapter = getAdapter();
        if (adapter.isMultiSelectEnabled()) {
            final Activity activity = getActivity();

            Collection<Long> selectedIds = adapter.getMultiSelectedIds();
            Collection<Album> albumsToDelete = getAlbumsForSelectedIds(selectedIds);

            mAlbumUserInput.showConfirmationAndDeleteAlbums(
                    activity,
                    albumsToDelete,
                    new Response.Listener<AlbumsListResponse>() {
                        @Override
                        public void onResponse(AlbumsListResponse response) {
                            adapter.setMultiSelect(false);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            adapter.setMultiSelect(false);
                        }
                    });
        }
    }

    private Collection<Album> getAlbumsForSelectedIds(Collection<Long> selectedIds) {
        ArrayList<Album> retVal = new ArrayList<>();

        Context context = getActivity();
        PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);
        for (long selectedId : selectedIds) {
            // Ids are narrowed to int for the lookup. Ids whose album is not found are dropped, so
            // the result may be shorter than the selection.
            Album album = photoLibrary.queryAlbumForId(context, (int) selectedId);
            if (album != null) {
                retVal.add(album);
            }
        }

        return retVal;
    }

    /**
     * Request Listeners
     */
    private class RequestCompletionListener implements Response.Listener<AlbumResponse[]> {

        /**
         * Private members.
         */
        private PaginationConfig mPage;
        private  ContentFetchedListener mListener;

        public RequestCompletionListener(PaginationConfig page, ContentFetchedListener listener) {
            mPage = page;
            mListener = listener;
        }

        @Override
        public void onResponse(AlbumResponse[] albumResponses) {
            // The response body is not read here; reporting the page with a null error marks it as
            // fetched successfully.
            mListener.onContentFetchedForPage(mPage, null);
        }

    }

    private class ErrorListener implements Response.ErrorListener {

        /**
         * Private members.
         */
        private PaginationConfig mPage;
        private ContentFetchedListener mListener;

        public ErrorListener(PaginationConfig page, ContentFetchedListener listener) {
            mPage = page;
            mListener = listener;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Wraps the Volley error so the base class receives the failure for this specific
            // page, then logs it.
            HeirloomError heirloomError = new HeirloomError.Builder()
                    .withVolleyError(error)
                    .build();
            mListener.onContentFetchedForPage(mPage, heirloomError);
            Log.e(LOG_TAG, "onErrorResponse:");
        }

    }

    private static class AlbumsHeterogeneousListObserver
            extends AbstractHeterogeneousListObserver {

        /**
         * Same single row type as the picker, but with the normal album input and with context
         * menus and multi-click turned on.
         */
        public AlbumsHeterogeneousListObserver() {
            addRowAdapter(0, new AlbumRowAdapter());
            addUserInput(0, new AlbumUserInput());
        }

        @Override
        public int getItemViewType(int position, Cursor cursor) {
            return 0; // constant
        }

        @Override
        public boolean supportsContextMenu() {
            return true;
        }

        @Override
        public boolean supportsMultiClick() {
            return true;
        }
    }



}
