/*
 * Shows the photos of one conversation as a pull-to-refresh grid that needs an authenticated user.
 * The conversation comes from the inherited mConversation field. getQueryConfig builds the local
 * content query from it once and caches it. buildFetchRequestForPage asks the server for one page
 * of that conversation's photos. The success callback never reads the returned photos; a
 * ContentProviderOperationsListener goes along with the request, and the page listener only learns
 * that the page finished, with null or a HeirloomError. Every row uses the single portrait photo
 * type, with a context menu and no multi-click.
 */
package io.heirloom.app.fragments;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.activities.MylestonedAlertActivity;
import io.heirloom.app.adapters.PhotoRowAdapter;
import io.heirloom.app.adapters.PhotoUserInput;
import io.heirloom.app.authentication.UserNotAuthenticatedException;
import io.heirloom.app.common.IQueryConfigProvider;
import io.heirloom.app.common.QueryConfig;
import io.heirloom.app.common.hetero.AbstractHeterogeneousListObserver;
import io.heirloom.app.common.hetero.IHeterogeneousListObserver;
import io.heirloom.app.common.model.ILoaderIds;
import io.heirloom.app.content.Photo;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.error.HeirloomError;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.PaginationConfig;
import io.heirloom.app.net.RequestBuilder;

public class PhotosForConversationFragment extends BaseContentForConversationFragment
{
    private static final boolean DEBUG = false;
    private static final String LOG_TAG = "FIXME_DCC" + PhotosForConversationFragment.class.getSimpleName();

    public PhotosForConversationFragment()
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
        MylestonedAlertActivity.gotoMylestonedAlertActivity(getActivity());
    }

    @Override
    public int getTitleResourceId()
    {
        return R.string.fragment_title_photos_for_conversation;
    }

    /**
     * Built on the first call and then kept for the fragment's life, so it reflects mConversation
     * as it was at that moment. A later change to mConversation does not update the loader URI,
     * title or icon.
     */
    private QueryConfig mQueryConfig = null;

    @Override
    public QueryConfig getQueryConfig()
    {
        if (mQueryConfig == null)
        {
            // mConversation must be set before the first call, because its id, name and last
            // thumbnail URI are all read here.
            Uri contentUri = PhotosContentProvider.buildContentUriConversationPhotos(mConversation.mConversationId);
            mQueryConfig = new QueryConfig.Builder()
                .withLoaderId(ILoaderIds.PHOTOS_FOR_CONVERSATION)
                .withUri(contentUri)
                .withParent(mConversation)
                .withTitle(mConversation.mName)
                .withIconUri(mConversation.mLastPhotoThumbnailUri)
                .build();
        }
        return mQueryConfig;
    }

    @Override
    protected int getHeteroAdaptableViewResourceId()
    {
        return R.id.fragment_photos_for_conversation_grid;
    }

    @Override
    protected int getEmptyViewResourceId()
    {
        return R.id.fragment_photos_for_conversation_empty;
    }

    @Override
    protected int getContentViewResourceId()
    {
        return R.layout.fragment_photos_for_conversation;
    }

    @Override
    protected IHeterogeneousListObserver createHeterogeneousListObserver()
    {
        return new ConversationPhotosListObserver(this);
    }

    @Override
    protected boolean supportsOptionsMenu()
    {
        return false;
    }

    @Override
    protected boolean supportsPullToRefresh()
    {
        return true;
    }

    @Override
    protected int getPullToRefreshContainerResourceId()
    {
        return R.id.fragment_photos_for_conversation_pull_to_refresh_container;
    }

    @Override
    protected int[] getPullToRefreshChildrenResourceIds()
    {
        // These must stay in step with getHeteroAdaptableViewResourceId and
        // getEmptyViewResourceId, which return the same two ids.
        return new int[]
            {
                R.id.fragment_photos_for_conversation_grid,
                R.id.fragment_photos_for_conversation_empty,
            };
    }

    @Override
    protected boolean isUserAuthenticationRequired()
    {
        return true;
    }

    @Override
    protected GsonRequest buildFetchRequestForPage(final PaginationConfig page, final ContentFetchedListener listener)
    {
        Context context = getActivity();
        RequestBuilder requestBuilder = AppHandles.getRequestBuilder(context);

        // Stays null when the user is not authenticated. In that case the exception goes to
        // showException and the caller receives null instead of a request.
        GsonRequest retVal = null;
        try
        {
            retVal = requestBuilder.buildRequestQueryConversationPhotos(
                context,
                page,
                mConversation,
                new Response.Listener<Photo[]>()
                {
                    @Override
                    public void onResponse(Photo[] response)
                    {
                        // The response array is ignored, and a null error marks this page as
                        // fetched successfully.
                        listener.onContentFetchedForPage(page, null);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // Volley failures are wrapped in a HeirloomError, so the listener always
                        // sees one error type.
                        listener.onContentFetchedForPage(page,
                            new HeirloomError.Builder()
                                .withVolleyError(error)
                                .build());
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

    @Override
    public void onMultiSelectionChanged()
    {
        // invalidateOptionsMenu makes the activity rebuild its options menu, so menu state follows
        // each selection change.
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Maps every cursor row to the one PHOTO view type. A single portrait PhotoRowAdapter and a
     * PhotoUserInput bound to the fragment's query config therefore serve all rows.
     */
    private static class ConversationPhotosListObserver extends AbstractHeterogeneousListObserver
    {
        private interface RowTypes
        {
            int PHOTO = 0;
        }

        public ConversationPhotosListObserver(IQueryConfigProvider queryConfigProvider)
        {
            addRowAdapter(RowTypes.PHOTO, new PhotoRowAdapter(R.layout.row_photo_portrait));
            addUserInput(RowTypes.PHOTO, new PhotoUserInput(queryConfigProvider));
        }

        @Override
        public int getItemViewType(int position, Cursor cursor)
        {
            // Position and cursor are never read, so every photo gets the portrait layout whatever
            // its orientation.
            return RowTypes.PHOTO;
        }

        @Override
        public boolean supportsContextMenu()
        {
            return true;
        }

        @Override
        public boolean supportsMultiClick()
        {
            return false;
        }
    }
}
