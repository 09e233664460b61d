package io.heirloom.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.activities.BaseActivity;
import io.heirloom.app.authentication.UserNotAuthenticatedException;
import io.heirloom.app.common.QueryConfig;
import io.heirloom.app.common.ViewHolder;
import io.heirloom.app.common.hetero.AbstractHeterogeneousListObserver;
import io.heirloom.app.common.hetero.HeterogeneousListAdapter;
import io.heirloom.app.common.hetero.IHeterogeneousListObserver;
import io.heirloom.app.common.hetero.IHeterogeneousRowAdapter;
import io.heirloom.app.common.hetero.IHeterogeneousRowUserInput;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.common.model.IContentProviderModel;
import io.heirloom.app.common.model.ILoaderIds;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.conversations.Invitation;
import io.heirloom.app.conversations.InvitationStateAdapter;
import io.heirloom.app.error.HeirloomError;
import io.heirloom.app.menus.IMenuAdaptable;
import io.heirloom.app.menus.MenuAdapter;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.PaginationConfig;
import io.heirloom.app.net.RequestBuilder;
import io.heirloom.app.net.response.EmptyResponse;
import io.heirloom.app.net.response.InvitationResponse;
import io.heirloom.app.net.VolleyErrorUtils;

import java.util.Collection;

/**
 * A fragment that shows the {@link Invitation}s for a conversation
 *
 * @see BaseContentForConversationFragment
 */
public class InvitationsForConversationFragment extends BaseContentForConversationFragment {


    private static final boolean DEBUG = false;
    private static final String LOG_TAG = SettingsForConversationFragment.class.getSimpleName();


    /**
     * For the loader, return all URI's which should trigger reloads
     *
     * @return array of URI's
     */
    @Override
    protected Uri [] getUrisForProviderContentObserver() {
        // A change under either URI reloads the list. mConversation must be set before the loader
        // starts, or this throws a NullPointerException.
        return new Uri [] {
            PhotosContentProvider.buildContentUriInvitations(),
            PhotosContentProvider.buildContentUriConversation(mConversation.mId),
        };
    }

    /**
     * Get the URI which should be used for deleting entries when the user pulls to refresh
     *
     * @return The delete URI
     */
    @Override
    protected Uri getPullToRefreshDeleteUri() {
        // This is the same invitations URI the query uses, but without the conversation_id
        // selection.
        return PhotosContentProvider.buildContentUriInvitations();
    }


    /**
     * Get the query configuration for the list view
     *
     * @return The query configuration
     */
    @Override
    public QueryConfig getQueryConfig() {
        QueryConfig retVal = new QueryConfig();
        // Loader ID for this list's query. Keep it distinct from any other loader ID used in the
        // same host, or the two queries would share one loader.
        retVal.mLoaderId = ILoaderIds.INVITATIONS_FOR_CONVERSATION;
        retVal.mUri = PhotosContentProvider.buildContentUriInvitations();
        // The placeholder is bound to mConversationId, while the observer URI in
        // getUrisForProviderContentObserver uses mId. These are two separate fields and are not
        // interchangeable.
        retVal.mSelection = "conversation_id=?";
        retVal.mSelectionArgs = new String[] {
            String.valueOf(mConversation.mConversationId),
        };
        return retVal;
    }

    /**
     * Invitations don't use an options menu
     *
     * @return false
     */
    @Override
    protected boolean supportsOptionsMenu() {
        // Returning false means no options menu is created for this fragment.
        return false;
    }

    /**
     * Get the {@link android.view.View} ID for the heterogeneous list view
     *
     * @return The ID of the heterogoneous list view
     */
    @Override
    protected int getHeteroAdaptableViewResourceId() {
        return R.id.fragment_invitations_for_conversation_list;
    }

    /**
     * Get the resource ID for the empty view
     *
     * @return the ID of the empty view
     */
    @Override
    protected int getEmptyViewResourceId() {
        return R.id.fragment_invitations_for_conversation_empty;
    }

    /**
     * Get the ID of the contents view
     *
     * @return The ID of the contents view
     */
    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_invitations_for_conversation;
    }

    /**
     * Create the {@link io.heirloom.app.common.hetero.IHeterogeneousListObserver}
     *
     * @return The {@link io.heirloom.app.common.hetero.IHeterogeneousListObserver}
     */
    @Override
    protected IHeterogeneousListObserver createHeterogeneousListObserver() {
        return new InvitationsForConversationListObserver();
    }

    /**
     * Check if pull to refresh is supported
     *
     * @return true
     */
    @Override
    protected boolean supportsPullToRefresh() {
        return true;
    }

    /**
     * Get the {@link android.view.View} ID for the container of which the pull to refresh should layout.
     *
     * @return The {@link android.view.View} ID of the container for the pull to refresh
     */
    @Override
    protected int getPullToRefreshContainerResourceId() {
        return R.id.fragment_invitations_for_conversation_pull_to_refresh_container;
    }

    /**
     * Return the {@link android.view.View} IDs of the children which should change state with the pull
     * to refresh.
     *
     * @return The view IDs which change state with the pull to refresh
     */
    @Override
    protected int[] getPullToRefreshChildrenResourceIds() {
        // Both the list and the pull-to-refresh container change state together during a refresh.
        return new int[] {
            R.id.fragment_invitations_for_conversation_list,
            R.id.fragment_invitations_for_conversation_pull_to_refresh_container,
        };
    }

    /**
     * Get the title resource ID
     *
     * @return 0, no title
     */
    @Override
    public int getTitleResourceId() {
        // 0 means this fragment sets no title.
        return 0;
    }

    /**
     * Check if user authentication is required.
     *
     * @return true if the user needs to be authenticated
     */
    @Override
    protected boolean isUserAuthenticationRequired() {
        return true;
    }

    /**
     * Build the request that will fetch the feed for this page
     *
     * @param page The page which should be fetched
     * @param listener The listener to call when the request completes
     * @return The request (or null if there was an error building the request)
     */
    @Override
    protected GsonRequest buildFetchRequestForPage(final PaginationConfig page, final ContentFetchedListener listener) {
        Context context = getActivity();
        RequestBuilder requestBuilder = AppHandles.getRequestBuilder(context);
        GsonRequest retVal = null;
        try {
            retVal = requestBuilder.buildRequestQueryConversationInvitations(
                context,
                page,
                mConversation,
                new Response.Listener<InvitationResponse []>() {
                    @Override
                    public void onResponse(InvitationResponse[] response) {
                        // The response body is not read here. A null error tells the listener that
                        // this page was fetched successfully.
                        listener.onContentFetchedForPage(page, null);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Volley errors are wrapped in a HeirloomError so the listener gets a
                        // single error type.
                        HeirloomError heirloomError = (new HeirloomError.Builder()).withVolleyError(error).build();
                        listener.onContentFetchedForPage(page, heirloomError);
                    }
                },
                new ContentProviderOperationsListener(context)
            );
        } catch (UserNotAuthenticatedException e) {
            // The user is shown the exception, and null is returned because no request was built.
            showException(e);
        }
        return retVal;
    }


    /**
     * The invitation list observer
     */
    private static class InvitationsForConversationListObserver extends AbstractHeterogeneousListObserver {

        public InvitationsForConversationListObserver() {
            // Row adapter and user input are both registered under view type 0. That key must
            // match what getItemViewType returns, or rows get no adapter.
            addRowAdapter(0, new InvitationRowAdapter());
            addUserInput(0, new InvitationUserInput());
        }

        @Override
        public int getItemViewType(int position, Cursor cursor) {
            // Every row is an invitation, so there is only one view type.
            return 0;
        }

        @Override
        public boolean supportsContextMenu() {
            return true;
        }
        @Override
        public boolean supportsMultiClick() {
            // Multi-click is off, which is why the context menu is adapted with false and no
            // selected IDs.
            return false;
        }
    }

    /**
     * User input for an invitation item; only the context menu is supported
     */
    private static class InvitationUserInput implements IHeterogeneousRowUserInput {

        private MenuAdapter mMenuAdapter = new MenuAdapter();
        private IMenuAdaptable mMenuAdaptable = new InvitationContextMenuAdaptable();

        @Override
        public boolean supportsClick() {
            return false;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id, Cursor cursor) {
            // Unreachable while supportsClick returns false. It throws so that a row click wired
            // up by mistake is caught early.
            throw new IllegalStateException("Not supported");
        }

        @Override
        public void onCreateContextMenu(Activity activity, ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo, Cursor cursor) {
            // The menu is inflated before it is adapted, so adaptMenu can hide or disable the
            // inflated items.
            activity.getMenuInflater().inflate(R.menu.invitation_context, menu);
            // The cursor must already be positioned on the row the menu was opened for.
            Invitation invitation = ContentProviderModelUtils.fromCursor(cursor, Invitation.class);
            mMenuAdapter.adaptMenu(activity, menu, mMenuAdaptable, invitation, false, null);
        }

        /**
         * Handle the user input - meaning an item on the context menu was clicked
         *
         * @param activity The host activity
         * @param item The item that was clicked
         * @param cursor The cursor from the adapter
         * @return true if the user input was handled, otherwise false.
         */
        @Override
        public boolean onContextItemSelected(Activity activity, MenuItem item, Cursor cursor) {
            boolean retVal;
            switch (item.getItemId()) {
                case R.id.action_accept:
                    retVal = onContextItemAcceptInvitation(activity, cursor);
                    break;
                case R.id.action_revoke:
                    retVal = onContextItemRevokeInvitation(activity, cursor);
                    break;
                default:
                    // noop
                    retVal = false;
                    break;
            }
            return retVal;
        }

        /**
         * Revoke an invitation
         *
         * @param context The host context
         * @param cursor The cursor
         * @return true if the revoke was handled
         */
        private boolean onContextItemRevokeInvitation(final Context context, Cursor cursor) {
            Invitation invitation = ContentProviderModelUtils.fromCursor(cursor, Invitation.class);
            PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);
            try {
                photoLibrary.revokeInvitation(
                    context,
                    invitation,
                    new Response.Listener<EmptyResponse>() {
                        @Override
                        public void onResponse(EmptyResponse response) {
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showError(context, error);
                        }
                    }
                );
            } catch (UserNotAuthenticatedException e) {
                BaseActivity baseActivity = BaseActivity.from(context);
                baseActivity.showException(e);
            }

            // Returns true even if the user was not authenticated, because the menu item is
            // consumed either way.
            return true;
        }

        private static void showError(Context context, VolleyError error) {
            String message = VolleyErrorUtils.getErrorMessage(error);
            message = message != null ? message : context.getString(R.string.exception_presenter_error);
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }

        /**
         * Accept an invitation
         *
         * @param context The host context
         * @param cursor The cursor
         * @return true if the accept was handled
         */
        private boolean onContextItemAcceptInvitation(final Context context, Cursor cursor) {
            Invitation invitation = ContentProviderModelUtils.fromCursor(cursor, Invitation.class);
            PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);
            try {
                photoLibrary.acceptInvitation(
                    context,
                    invitation,
                    new Response.Listener<EmptyResponse>() {
                        @Override
                        public void onResponse(EmptyResponse response) {
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            showError(context, error);
                        }
                    }
                );
            } catch (UserNotAuthenticatedException e) {
                BaseActivity baseActivity = BaseActivity.from(context);
                baseActivity.showException(e);
            }

            // Returns true even if the user was not authenticated, because the menu item is
            // consumed either way.
            return true;
        }
    }

    /**
     * Determine whether or not a context menu item should be visible (or enabled)
     */
    private static class InvitationContextMenuAdaptable implements IMenuAdaptable {
        @Override
        public boolean isMenuItemEnabled(Context context, int menuItemResId, IContentProviderModel model, boolean isMultiClickEnabled, Collection<Long> multiClickIds) {
            // An item is enabled exactly when it is visible.
            return isMenuItemVisible(context, menuItemResId, model, isMultiClickEnabled, multiClickIds);
        }

        @Override
        public boolean isMenuItemVisible(Context context, int menuItemResId, IContentProviderModel model, boolean isMultiClickEnabled, Collection<Long> multiClickIds) {
            // The model must be an Invitation, or this cast throws ClassCastException.
            Invitation invitation = (Invitation)model;
            boolean retVal;
            switch (menuItemResId) {
                case R.id.action_accept:
                    // Whether accept or revoke is offered depends only on the flags stored with
                    // the invitation.
                    retVal = invitation.mCanAccept;
                    break;
                case R.id.action_revoke:
                    retVal = invitation.mCanRevoke;
                    break;
                default:
                    // Any other item in the invitation_context menu is hidden and disabled.
                    retVal = false;
                    break;
            }
            return retVal;
        }
    }

    /**
     * The invitation row adapter
     */
    private static class InvitationRowAdapter implements IHeterogeneousRowAdapter {

        /**
         * Views cached by the ViewHolder. Every ID passed to bindViewText should be listed here.
         */
        private static final int [] VIEW_IDS = {
            R.id.row_invitation_icon,
            R.id.row_invitation_username,
            R.id.row_invitation_name,
            R.id.row_invitation_method_target,
            R.id.row_invitation_state
        };

        private InvitationStateAdapter mInvitationStateAdapter = new InvitationStateAdapter();

        @Override
        public View newView(HeterogeneousListAdapter adapter, Context context, Cursor cursor, ViewGroup viewGroup) {
            // attachToRoot is false because the list view attaches the row itself.
            View retVal = LayoutInflater.from(context).inflate(R.layout.row_invitation, viewGroup, false);
            // The holder is stored as the tag, and bindView reads it back with a cast. Every view
            // from newView must carry it.
            retVal.setTag(new ViewHolder(retVal, VIEW_IDS));
            return retVal;
        }

        @Override
        public void bindView(HeterogeneousListAdapter adapter, View view, Context context, Cursor cursor) {
            // The model is rebuilt from the cursor's current row on each bind.
            Invitation invitation = ContentProviderModelUtils.fromCursor(cursor, Invitation.class);
            ViewHolder viewHolder = (ViewHolder)view.getTag();
            bindViewIcon(context, viewHolder, invitation);
            bindViewUsername(context, viewHolder, invitation);
            bindViewName(context, viewHolder, invitation);
            bindViewContactMethod(context, viewHolder, invitation);
            bindViewState(context, viewHolder, invitation);
        }

        private void bindViewState(Context context, ViewHolder viewHolder, Invitation invitation) {
            String stateStr = mInvitationStateAdapter.getVisibleState(context, invitation);
            bindViewText(viewHolder, R.id.row_invitation_state, stateStr);
        }

        private void bindViewContactMethod(Context context, ViewHolder viewHolder, Invitation invitation) {
            bindViewText(viewHolder, R.id.row_invitation_method_target, invitation.mToContactMethodValue);
        }

        private void bindViewName(Context context, ViewHolder viewHolder, Invitation invitation) {
            bindViewText(viewHolder, R.id.row_invitation_name, invitation.mToName);
        }

        private void bindViewUsername(Context context, ViewHolder viewHolder, Invitation invitation) {
            bindViewText(viewHolder, R.id.row_invitation_username, invitation.mToUserName);
        }

        private void bindViewIcon(Context context, ViewHolder viewHolder, Invitation invitation) {

        }

        private void bindViewText(ViewHolder viewHolder, int resId, String textVal) {
            TextView textView = (TextView)viewHolder.findViewById(resId);
            // A layout without this view is skipped rather than failing.
            if (textView != null) {
                textView.setText(textVal);
                // Null or empty text hides the view with GONE so it takes no space. Recycled rows
                // get it shown again as soon as the text is non-empty.
                textView.setVisibility(TextUtils.isEmpty(textVal) ? View.GONE : View.VISIBLE);
            }

        }
    }

}
