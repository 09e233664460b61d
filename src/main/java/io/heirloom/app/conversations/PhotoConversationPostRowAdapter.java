/*
 * Binds a conversation-post row holding a single photo. bindView lets the base class bind the
 * message and owner-name views. It then asks the app's photo library for the post's photo and
 * hands it to the inherited slot binder for the one photo view.
 */
package io.heirloom.app.conversations;

import android.content.Context;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.common.ViewHolder;
import io.heirloom.app.common.hetero.HeterogeneousListAdapter;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.content.ConversationPost;
import io.heirloom.app.content.Photo;
import io.heirloom.app.content.PhotoLibrary;

public class PhotoConversationPostRowAdapter extends ConversationPostRowAdapter {

    /**
     * Views this layout binds, returned through getViewIds. Unlike the collection row, it has only
     * one photo slot.
     */
    private int[] VIEW_IDS = {
            R.id.row_conversation_post_message,
            R.id.row_conversation_post_owner_name,
            R.id.row_conversation_post_photo,
    };

    public PhotoConversationPostRowAdapter(Conversation conversation) {
        super(conversation);
    }

    @Override
    public int getRowLayoutId() {
        return R.layout.row_conversation_post_photo;
    }

    @Override
    protected int[] getViewIds() {
        return VIEW_IDS;
    }

    @Override
    protected void bindView(HeterogeneousListAdapter adapter, ViewHolder viewHolder, Context context, Conversation conversation, ConversationPost post) {
        super.bindView(adapter, viewHolder, context, conversation, post);
        bindViewPhoto(viewHolder, context, post);
    }

    private void bindViewPhoto(ViewHolder viewHolder, Context context, ConversationPost post) {
        Photo photo = queryPhotoForConversationPost(context, post);
        // This private three-argument overload routes to the inherited binder with slot index 0,
        // passing the library's result as is.
        bindViewPhoto(viewHolder, R.id.row_conversation_post_photo, post, photo, 0);
    }

    private Photo queryPhotoForConversationPost(Context context, ConversationPost post) {
        PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);
        return photoLibrary.queryPhotoForConversationPost(context, post);
    }

}
