/*
 * Shows the posts of one conversation, newest first, from the local photos content provider, and
 * builds the network requests that fetch further pages. The list observer maps each post type to a
 * row adapter, and all types share one user-input handler. A create-post mini widget above the
 * list is rebuilt on every onStart, keeps state from the widget it replaces, collapses on scroll,
 * and is shown only while the conversation is known and open. mConversation, taken from the base
 * class, is re-read on resume and on every content change so that the widget's visibility stays
 * current. Options menu actions open CreatePostActivity for a message or for photos.
 */
package io.heirloom.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.activities.CreatePostActivity;
import io.heirloom.app.authentication.UserNotAuthenticatedException;
import io.heirloom.app.common.NotImplementedYetException;
import io.heirloom.app.common.QueryConfig;
import io.heirloom.app.common.hetero.AbstractHeterogeneousListObserver;
import io.heirloom.app.common.hetero.IHeterogeneousListObserver;
import io.heirloom.app.common.hetero.IHeterogeneousRowUserInput;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.common.model.ILoaderIds;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.content.ConversationPost;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.conversations.AlbumConversationPostRowAdapter;
import io.heirloom.app.conversations.ConversationPostUserInput;
import io.heirloom.app.conversations.Invitation;
import io.heirloom.app.conversations.PhotoCollectionConversationPostRowAdapter;
import io.heirloom.app.conversations.PhotoConversationPostRowAdapter;
import io.heirloom.app.error.HeirloomError;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.PaginationConfig;
import io.heirloom.app.net.RequestBuilder;
import io.heirloom.app.net.response.ConversationPostResponse;
import io.heirloom.app.views.CreatePostMiniWidget;

import java.util.ArrayList;

public class PostsForConversationFragment extends BaseContentForConversationFragment
    implements CreatePostMiniWidget.IListener {

    private static final String LOG_TAG = PostsForConversationFragment.class.getSimpleName();

    private static final boolean DEBUG = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Built once from mConversation, which must be non-null at the first call. For conversation id
     * 42 the selection is conversation_id=42, sorted by created_at_date DESC. Because the result
     * is cached, re-reading mConversation later does not change the selection, title or icon.
     */
    @Override
    public QueryConfig getQueryConfig() {
        if (mQueryConfig == null) {
            final String sortOrder = "created_at_date DESC";

            StringBuilder selection = new StringBuilder();
            selection.append("conversation_id").append("=").append(mConversation.mConversationId);

            mQueryConfig = new QueryConfig.Builder()
                .withLoaderId(ILoaderIds.POSTS_FOR_CONVERSATION)
                .withUri(PhotosContentProvider.buildContentUriPosts())
                .withSelection(selection.toString())
                .withSortOrder(sortOrder)
                .withTitle(mConversation.mName)
                .withIconUri(mConversation.mLastPhotoThumbnailUri)
                .build();
        }
        return mQueryConfig;
    }
    private QueryConfig mQueryConfig = null;

    @Override
    protected int getHeteroAdaptableViewResourceId() {
        return R.id.fragment_posts_for_conversation_list;
    }

    @Override
    protected int getEmptyViewResourceId() {
        return R.id.fragment_posts_for_conversation_empty;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_posts_for_conversation;
    }

    @Override
    protected IHeterogeneousListObserver createHeterogeneousListObserver() {
        // Passes the current mConversation; the observer's constructor throws if it is null.
        return new PostsForConversationListObserver(mConversation);
    }

    @Override
    protected boolean supportsOptionsMenu() {
        return false;
    }

    @Override
    protected boolean supportsPullToRefresh() {
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_posts_for_conversation, menu);
    }

    /**
     * Items handled here return true; any item that is not handled falls through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.action_add_post_message:
                retVal = onOptionsItemSelectedAddPostMessage();
                break;
            case R.id.action_add_post_photos:
                retVal = onOptionsItemSelectedAddPostPhotos();
                break;
            case R.id.action_add_post_album:
                retVal = onOptionsItemSelectedAddPostAlbum();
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
    protected int getPullToRefreshContainerResourceId() {
        return R.id.fragment_posts_for_conversation_pull_to_refresh_container;
    }

    /**
     * Both the list and its empty view are children of the refresh container, so pulling works
     * whether or not the list has rows.
     */
    @Override
    protected int[] getPullToRefreshChildrenResourceIds() {
        final int[] retVal = new int[] {
            R.id.fragment_posts_for_conversation_list,
            R.id.fragment_posts_for_conversation_empty
        };
        return retVal;
    }

    @Override
    protected boolean isUserAuthenticationRequired() {
        return true;
    }

    /**
     * On success the returned array is ignored and only completion is reported, with a null error.
     * Storing the posts is left to the ContentProviderOperationsListener passed last. A
     * VolleyError is wrapped in a HeirloomError. If no user is signed in, the exception is shown
     * and null is returned.
     */
    @Override
    protected GsonRequest buildFetchRequestForPage(
        final PaginationConfig pageConfig,
        final ContentFetchedListener resultListener) {

        final Context context = getActivity();
        final RequestBuilder requestBuilder = AppHandles.getRequestBuilder(context);

        GsonRequest retVal = null;
        try {
            retVal = requestBuilder.buildRequestQueryConversationPosts(
                context,
                pageConfig,
                mConversation,
                new Response.Listener<ConversationPostResponse[]>() {
                    public void onResponse(ConversationPostResponse[] response) {
                        resultListener.onContentFetchedForPage(pageConfig, null);
                    }
                },
                new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        resultListener.onContentFetchedForPage(
                            pageConfig,
                            new HeirloomError.Builder().withVolleyError(error).build());
                    }
                },
                new ContentProviderOperationsListener(context));
        } catch (UserNotAuthenticatedException e) {
            showException(e);
        }
        return retVal;
    }

    @Override
    public int getTitleResourceId() {
        return R.string.fragment_title_posts_for_conversation;
    }

    @Override
    public ArrayList<Invitation> getRecipients() {
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Captured before mWidget is replaced so the new widget can take over its state; it is
        // null on the first start and after onDestroyView.
        final CreatePostMiniWidget previousWidget = ((mWidget == null) ? null : mWidget);

        // Relies on getView being non-null, which holds because onStart runs after the view has
        // been created.
        final View widgetView = getView().findViewById(
            R.id.fragment_posts_for_conversation_create_post_mini_widget);

        mWidget = new CreatePostMiniWidget();
        mWidget.init(mConversation, widgetView);
        mWidget.setListener(this);

        // Visibility is set before the previous state is copied, so the new widget starts shown or
        // hidden to match the conversation.
        adaptView();

        mWidget.updateFrom(previousWidget);
    }
    private CreatePostMiniWidget mWidget = null;

    /**
     * Relies on mWidget having been set by onStart.
     */
    @Override
    public void onScrollStateChanged(int scrollState) {
        mWidget.collapse();
        hideSoftKeyBoard();
    }

    @Override
    public void onRequestSent() {
    }

    @Override
    public void onResponseReceived() {
    }

    /**
     * Posts are sorted newest first, so scrolling to position 0 brings the new post into view.
     */
    @Override
    public void onPostCreated() {
        final int position = 0;
        final ListView list = (ListView) getView().findViewById(
            getHeteroAdaptableViewResourceId());
        list.smoothScrollToPosition(position);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-read so that the closed state, and with it the widget's visibility, is current.
        // mConversation may be null here after an earlier query found nothing.
        if (mConversation != null) {
            mConversation = queryForConversation(mConversation.mConversationId);
        }
        adaptView();
    }

    @Override
    public void onContentChange(boolean selfChange, Uri uri) {
        // Same re-read as in onResume. If the query returns null, the widget is hidden, and later
        // re-reads stop because the conversation id is lost.
        super.onContentChange(selfChange, uri);

        if (mConversation != null) {
            mConversation = queryForConversation(mConversation.mConversationId);
        }
        adaptView();
    }

    /**
     * After the widget is destroyed, mWidget is set to null so the next onStart copies no stale
     * state.
     */
    @Override
    public void onDestroyView() {
        if (mWidget != null) {
            mWidget.destroy();
        }
        mWidget = null;

        super.onDestroyView();
    }

    /**
     * Returns null while the fragment is not attached to an activity.
     */
    private Conversation queryForConversation(int conversationId) {
        Conversation retVal = null;
        final Context context = getActivity();
        if (context == null) {
            return retVal;
        }

        final PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);
        retVal = photoLibrary.queryConversationForConversationId(context, conversationId);
        return retVal;
    }

    private void adaptView() {
        adaptViewPostWidget();
    }

    /**
     * Does nothing before the view exists. If mConversation is null, the widget stays GONE, the
     * same as for a closed conversation.
     */
    private void adaptViewPostWidget() {
        final View contentView = getView();
        if (contentView == null) {
            return;
        }

        // the post widget is only shown for open conversations
        int visibility = View.GONE;
        if (mConversation != null) {
            visibility = (mConversation.mIsClosed) ? View.GONE : View.VISIBLE;
        }
        final View widgetView = contentView.findViewById(
            R.id.fragment_posts_for_conversation_create_post_mini_widget);
        widgetView.setVisibility(visibility);
    }

    private boolean onOptionsItemSelectedAddPostMessage() {

        final Context context = getActivity();
        final CreatePostActivity.CreatePostIntentBuilder intentBuilder = new CreatePostActivity.CreatePostIntentBuilder();
        final Intent intent = intentBuilder.buildIntentForShowMessage(context, mConversation);
        context.startActivity(intent);

        return true;
    }

    /**
     * Returns true even though nothing is created, so the superclass never sees this item.
     */
    private boolean onOptionsItemSelectedAddPostAlbum() {
        showException(new NotImplementedYetException());
        return true;
    }

    private boolean onOptionsItemSelectedAddPostPhotos() {

        final Context context = getActivity();
        final CreatePostActivity.CreatePostIntentBuilder intentBuilder = new CreatePostActivity.CreatePostIntentBuilder();
        final Intent intent = intentBuilder.buildIntentForShowPhotos(context, mConversation, null);
        context.startActivity(intent);

        return true;
    }

    /**
     * A single ConversationPostUserInput is shared by all four post types. TEXT posts use the same
     * PhotoConversationPostRowAdapter as PHOTO posts. getItemViewType reads mType from the
     * cursor's current row, so each row's type must be one of the four registered here.
     */
    public static class PostsForConversationListObserver extends AbstractHeterogeneousListObserver {

        public PostsForConversationListObserver(Conversation conversation) {
            if (conversation == null) {
                throw new IllegalArgumentException("conversation");
            }

            IHeterogeneousRowUserInput userInput = new ConversationPostUserInput();

            addRowAdapter(ConversationPost.ITypes.PHOTO, new PhotoConversationPostRowAdapter(conversation));
            addUserInput(ConversationPost.ITypes.PHOTO, userInput);

            addRowAdapter(ConversationPost.ITypes.TEXT, new PhotoConversationPostRowAdapter(conversation));
            addUserInput(ConversationPost.ITypes.TEXT, userInput);

            addRowAdapter(ConversationPost.ITypes.PHOTOS_COLLECTION, new PhotoCollectionConversationPostRowAdapter(conversation));
            addUserInput(ConversationPost.ITypes.PHOTOS_COLLECTION, userInput);

            addRowAdapter(ConversationPost.ITypes.ALBUM, new AlbumConversationPostRowAdapter(conversation));
            addUserInput(ConversationPost.ITypes.ALBUM, userInput);
        }
        
        @Override
        public int getItemViewType(int position, Cursor cursor) {
            final ConversationPost conversationPost = ContentProviderModelUtils.fromCursor(
                cursor, ConversationPost.class);
            return conversationPost.mType;
        }

        @Override
        public boolean supportsContextMenu() {
            return true;
        }

        @Override
        public boolean supportsMultiClick() {
            return false;
        }
    }
}
