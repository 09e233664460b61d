/*
 * Handles the user's input on conversation post rows. A tap reads the post from the cursor and
 * opens its comments screen. A long press inflates the post context menu and lets MenuAdapter ask
 * PostMenuAdaptable which items to show, so delete appears only when the post allows it. Choosing
 * delete starts an asynchronous delete through the photo library and reports failures through
 * BaseActivity.
 */
package io.heirloom.app.conversations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.activities.BaseActivity;
import io.heirloom.app.activities.CommentsForPostActivity;
import io.heirloom.app.authentication.UserNotAuthenticatedException;
import io.heirloom.app.common.hetero.IHeterogeneousRowUserInput;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.common.model.IContentProviderModel;
import io.heirloom.app.content.ConversationPost;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.menus.IMenuAdaptable;
import io.heirloom.app.menus.MenuAdapter;
import io.heirloom.app.net.response.EmptyResponse;

import java.util.Collection;

public class ConversationPostUserInput implements IHeterogeneousRowUserInput {
    private static final boolean DEBUG = false;
    private static final String LOG_TAG = ConversationPostUserInput.class.getSimpleName();

    /**
     * Both menu helpers are made once and reused for every context menu this instance builds.
     */
    private MenuAdapter mMenuAdapter = new MenuAdapter();
    private PostMenuAdaptable mPostMenuAdapter = new PostMenuAdaptable();
    private CommentsForPostActivity.CommentsForPostIntentBuilder mCommentsForPostIntentBuilder = new CommentsForPostActivity.CommentsForPostIntentBuilder();


    @Override
    public boolean supportsClick() {
        return true;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id, Cursor cursor) {
        // Tapping on an empty area opens a comment screen
        final Context context = view.getContext();
        // Relies on the caller having moved the cursor to the tapped row; the post decoded here is
        // what the comments intent is built from.
        ConversationPost post = ContentProviderModelUtils.fromCursor(cursor, ConversationPost.class);
        final Intent intent = mCommentsForPostIntentBuilder.buildIntent(context, post);
        context.startActivity(intent);
    }


    /**
     * Called to provide a context menu for a view in response to a long-press.
     */
    @Override
    public void onCreateContextMenu(Activity activity, ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo, Cursor cursor) {
        // Inflate using the activity's menu inflater
        activity.getMenuInflater().inflate(R.menu.post_context, menu);
        ConversationPost post = ContentProviderModelUtils.fromCursor(cursor, ConversationPost.class);
        // Passes false and null because there is no multi-selection here, so PostMenuAdaptable
        // always sees a single post.
        mMenuAdapter.adaptMenu(v.getContext(), menu, mPostMenuAdapter, post, false, null);
    }


    /**
     * Called when a context menu for a view has been clicked.
     */
    @Override
    public boolean onContextItemSelected(Activity activity, MenuItem item, Cursor cursor) {
        final int itemId = item.getItemId();
        boolean retVal;
        // Only delete is handled. Any other item returns false, which in the Android context-menu
        // contract leaves it to other handlers.
        switch (itemId) {
            case R.id.action_post_delete:
                retVal = onContextItemSelectedDeletePost(activity, cursor);
                break;
            default:
                retVal = false;
                break;
        }
        return retVal;
    }


    /**
     * The delete request only starts here. The success listener does nothing and a failure is
     * shown through the activity, so the list changes only through whatever the photo library does with the post.
     */
    private boolean onContextItemSelectedDeletePost(final Activity activity, Cursor cursor) {
        // The post is rebuilt from the cursor, so the cursor must still sit on the long-pressed
        // row when the item is chosen.
        ConversationPost post = ContentProviderModelUtils.fromCursor(cursor, ConversationPost.class);
        PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(activity);
        try {
            photoLibrary.deletePost(activity, post, new Response.Listener<EmptyResponse>() {
                @Override
                public void onResponse(EmptyResponse response) {
                    // Currently a no-op
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Errors arrive on the request's callback, after this method has already
                    // returned true.
                    BaseActivity.from(activity).showException(error);
                }
            });
        } catch (UserNotAuthenticatedException e) {
            BaseActivity baseActivity = BaseActivity.from(activity);
            baseActivity.showException(e);
        }
        // Returns true even when deletion failed, because the menu item itself was handled.
        return true;
    }


    /**
     * Decides item visibility and enablement for a single post; enabled simply follows visible.
     */
    private static final class PostMenuAdaptable
        implements IMenuAdaptable {
        @Override
        public boolean isMenuItemEnabled(Context context, int menuItemResId, IContentProviderModel model, boolean hasMultiClick, Collection<Long> multiClickIds) {
            // For this simple case always the same.
            return isMenuItemVisible(context, menuItemResId, model, hasMultiClick, multiClickIds);
        }

        @Override
        public boolean isMenuItemVisible(Context context, int menuItemResId, IContentProviderModel model, boolean hasMultiClick, Collection<Long> multiClickIds) {
            ConversationPost post = getConversationPost(model);
            boolean retVal;
            // A model that getConversationPost rejects hides every item.
            if (null == post) {
                retVal = false;
            } else {
                switch (menuItemResId) {
                    case R.id.action_post_delete:
                        // Delete shows only when the post's mCanDelete flag is set; every other
                        // item ID stays hidden.
                        retVal = post.mCanDelete;
                        break;
                    default:
                        retVal = false;
                        break;
                }
            }

            return retVal;
        }


        /**
         * A null model throws IllegalArgumentException. A model whose class passes the
         * assignability check is cast, and anything else gives null.
         */
        private ConversationPost getConversationPost(IContentProviderModel model) {
            ConversationPost retVal;
            if (null == model) {
                throw new IllegalArgumentException("model");
            } else if (model.getClass().isAssignableFrom(ConversationPost.class)) {
                retVal = (ConversationPost) model;
            } else {
                retVal = null;
            }
            return retVal;
        }
    }
}
