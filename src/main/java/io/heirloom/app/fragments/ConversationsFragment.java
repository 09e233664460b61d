/*
 * Lists the signed-in user's conversations from PhotosContentProvider and refreshes them from the
 * network page by page. getQueryConfig and getUrisForProviderContentObserver both scope their URIs
 * to the authenticated user's id. buildFetchRequestForPage issues a conversations query that is
 * given a ContentProviderOperationsListener; its success callback passes only the page and a null
 * error back to the list listener. Pull-to-refresh deletes the whole conversations collection URI,
 * and both the empty view and the create menu item open NewMessageActivity.
 */
package io.heirloom.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.activities.NewMessageActivity;
import io.heirloom.app.authentication.User;
import io.heirloom.app.authentication.UserNotAuthenticatedException;
import io.heirloom.app.common.QueryConfig;
import io.heirloom.app.common.hetero.AbstractHeterogeneousListObserver;
import io.heirloom.app.common.hetero.IHeterogeneousListObserver;
import io.heirloom.app.common.model.ILoaderIds;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.conversations.ConversationRowAdapter;
import io.heirloom.app.conversations.ConversationUserInput;
import io.heirloom.app.error.HeirloomError;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.PaginationConfig;
import io.heirloom.app.net.RequestBuilder;
import io.heirloom.app.net.VolleyErrorUtils;
import io.heirloom.app.net.response.ConversationResponse;

/**
 * Displays conversations between the authenticated user and other people. Enabled pull-to-refresh.
 */
public class ConversationsFragment extends HeterogeneousListFragment {

    /**
     * Tag used when logging Volley errors from buildFetchRequestForPage.
     */
    private static final String LOG_TAG = ConversationsFragment.class
            .getSimpleName();

    @Override
    public QueryConfig getQueryConfig() {
        User user = queryAuthenticatedUserOrThrow();
        QueryConfig retVal = new QueryConfig();
        retVal.mLoaderId = ILoaderIds.CONVERSATIONS;
        // Covers a null user: the config then keeps the loader id but has no URI.
        if (null != user) {
            retVal.mUri = PhotosContentProvider.buildContentUriUserConversations(user.mUserId);
        }
        return retVal;
    }

    @Override
    protected Uri[] getUrisForProviderContentObserver() {
        User user = queryAuthenticatedUserOrThrow();
        // With no user, no URIs are returned for the content observer.
        if (null == user) {
            return null;
        } else {
            // Observes both the global conversations URI and the user-scoped one that the query
            // reads.
            return new Uri[]{
                PhotosContentProvider.buildContentUriConversations(),
                PhotosContentProvider.buildContentUriUserConversations(user.mUserId)
            };
        }
    }

    @Override
    protected void onEmptyViewClicked() {
        // Tapping the empty list opens the same new-message form as the create menu item.
        showCreateConversationForm();
    }

    @Override
    protected boolean supportsOptionsMenu() {
        return true;
    }

    @Override
    protected int getHeteroAdaptableViewResourceId() {
        return R.id.fragment_conversations_list;
    }

    @Override
    protected int getEmptyViewResourceId() {
        return R.id.fragment_conversations_empty;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_conversations;
    }

    @Override
    public int getTitleResourceId() {
        return R.string.fragment_title_conversations;
    }

    @Override
    protected boolean supportsPullToRefresh() {
        return true;
    }

    @Override
    protected int getPullToRefreshContainerResourceId() {
        return R.id.fragment_conversations_pull_to_refresh_container;
    }

    @Override
    protected int[] getPullToRefreshChildrenResourceIds() {
        return new int[]{
                R.id.fragment_conversations_list,
                R.id.fragment_conversations_empty
        };
    }

    @Override
    protected Uri getPullToRefreshDeleteUri() {
        // Refresh clears the whole conversations collection URI, not only the user-scoped one.
        return PhotosContentProvider.buildContentUriConversations();
    }

    @Override
    protected boolean isUserAuthenticationRequired() {
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_conversations, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as handled and becomes false only for unknown items, which are then passed to the
        // base class.
        boolean retVal = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.action_conversation_create:
                onActionConversationCreate();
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
    protected GsonRequest buildFetchRequestForPage(final PaginationConfig page, final HeterogeneousListFragment.ContentFetchedListener listener) {
        // page and listener are final because the anonymous callbacks use them after this method
        // has returned.
        final Context context = getActivity();
        RequestBuilder requestBuilder = AppHandles.getRequestBuilder(context);
        GsonRequest retVal;
        try {
            retVal = requestBuilder.buildRequestQueryConversations(context, page, new Response.Listener<ConversationResponse[]>() {
                @Override
                public void onResponse(ConversationResponse[] response) {
                    // Success reports the page with a null error. The response array itself is not
                    // read here.
                    listener.onContentFetchedForPage(page, null);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Wraps the Volley error in a HeirloomError so the listener receives the app's
                    // error type, then logs the raw error.
                    HeirloomError heirloomError = (new HeirloomError.Builder()).withVolleyError(error).build();
                    listener.onContentFetchedForPage(page, heirloomError);
                    VolleyErrorUtils.dump(LOG_TAG, "buildFetchRequestForPage", error);
                }
            }, new ContentProviderOperationsListener(context));
        } catch(UserNotAuthenticatedException unae) {
            // When no user is signed in, the exception is shown and null is returned in place of a
            // request.
            showException(unae);
            retVal = null;
        }
        return retVal;
    }

    @Override
    protected IHeterogeneousListObserver createHeterogeneousListObserver() {
        return new ConversationsFragmentListObserver();
    }

    private void onActionConversationCreate() {
        showCreateConversationForm();
    }

    private void showCreateConversationForm() {
        // Starts NewMessageActivity from the hosting activity, so the fragment must be attached
        // for getActivity to be non-null.
        Activity activity = getActivity();
        NewMessageActivity.NewMessageIntentBuilder intentBuilder = new NewMessageActivity.NewMessageIntentBuilder();
        Intent intent = intentBuilder.buildIntent(activity);
        activity.startActivity(intent);
    }


    /**
     * Unlike the picker, rows here get ConversationUserInput and context menus are turned on. All
     * rows share view type 0.
     */
    private static class ConversationsFragmentListObserver extends AbstractHeterogeneousListObserver {

        public ConversationsFragmentListObserver() {
            super();
            addRowAdapter(0, new ConversationRowAdapter());
            addUserInput(0, new ConversationUserInput());
        }

        @Override
        public int getItemViewType(int position, Cursor cursor) {
            return 0;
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
