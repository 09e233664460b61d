/*
 * Shows a conversation post that shares an album. The base adapter binds the message, owner and
 * timestamp, and this adapter then adds the album's cover photo and name. Tapping the cover opens
 * the post's photos in NowPlayingActivity, starting at the first photo.
 */
package io.heirloom.app.conversations;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import io.heirloom.app.R;
import io.heirloom.app.common.ViewHolder;
import io.heirloom.app.common.hetero.HeterogeneousListAdapter;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.content.ConversationPost;
import io.heirloom.app.images.NetworkOrLocalImageView;

public class AlbumConversationPostRowAdapter extends ConversationPostRowAdapter {

    /**
     * The ViewHolder built in newView caches these IDs, so any view the album binders look up
     * belongs here, as the base getViewIds contract requires.
     */
    private static final int[] VIEW_IDS = new int[]{
            R.id.row_conversation_post_message
            , R.id.row_conversation_post_owner_name
            , R.id.row_conversation_post_photo
            , R.id.row_conversation_post_album_name
    };

    public AlbumConversationPostRowAdapter(Conversation conversation) {
        super(conversation);
    }

    @Override
    public int getRowLayoutId() {
        return R.layout.row_conversation_post_album;
    }

    @Override
    protected int[] getViewIds() {
        return VIEW_IDS;
    }

    @Override
    protected void bindView(HeterogeneousListAdapter adapter
            , ViewHolder vh
            , Context context
            , Conversation conversation
            , ConversationPost obj) {
        // The photos themselves are a special-case
        super.bindView(adapter, vh, context, conversation, obj);
        // Runs after the base binding, so the cover and album name are added on top of the shared
        // fields.
        bindViewCoverArt(vh, conversation, obj);
        bindViewAlbumName(vh, obj);
    }


    private void bindViewCoverArt(ViewHolder vh, Conversation conversation, ConversationPost obj) {
        NetworkOrLocalImageView vwPhoto = (NetworkOrLocalImageView) vh.findViewById(R.id.row_conversation_post_photo);
        vwPhoto.setImageUrl(obj.mCoverPhotoUri);
        // A start offset of 0 makes the photo viewer open at the first photo of the post.
        vwPhoto.setOnClickListener(new PostPhotoClickListener(conversation, obj, 0));
    }


    private void bindViewAlbumName(ViewHolder vh, ConversationPost obj) {
        TextView vwText = (TextView) vh.findViewById(R.id.row_conversation_post_album_name);
        vwText.setText(obj.mAlbumName);
        // INVISIBLE rather than GONE keeps the name's space in the row when the album has no name.
        vwText.setVisibility(TextUtils.isEmpty(obj.mAlbumName) ? View.INVISIBLE : View.VISIBLE);
    }
}
