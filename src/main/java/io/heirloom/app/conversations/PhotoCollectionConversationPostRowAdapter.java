/*
 * Binds a conversation-post row that shows up to six photos of a post and a "see more" label
 * counting the photos left over. bindView lets the base class bind the shared message and
 * owner-name views first. It then loads the post's photos from the app's photo library and fills
 * the six fixed slots in list order. The label is set from whatever count is left after the slots
 * are filled.
 */
package io.heirloom.app.conversations;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.common.ViewHolder;
import io.heirloom.app.common.hetero.HeterogeneousListAdapter;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.content.ConversationPost;
import io.heirloom.app.content.Photo;
import io.heirloom.app.content.PhotoLibrary;

import java.util.ArrayList;

public class PhotoCollectionConversationPostRowAdapter extends ConversationPostRowAdapter {

    /**
     * Views this row layout binds, returned through getViewIds. The six photo ids repeat
     * PHOTO_VIEW_IDS, so the two arrays must stay in step.
     */
    private int[] VIEW_IDS = {
            R.id.row_conversation_post_message,
            R.id.row_conversation_post_owner_name,
            R.id.row_conversation_post_photo_0,
            R.id.row_conversation_post_photo_1,
            R.id.row_conversation_post_photo_2,
            R.id.row_conversation_post_photo_3,
            R.id.row_conversation_post_photo_4,
            R.id.row_conversation_post_photo_5,
            R.id.row_conversation_post_more,
    };

    private int[] PHOTO_VIEW_IDS = new int[]{
            R.id.row_conversation_post_photo_0,
            R.id.row_conversation_post_photo_1,
            R.id.row_conversation_post_photo_2,
            R.id.row_conversation_post_photo_3,
            R.id.row_conversation_post_photo_4,
            R.id.row_conversation_post_photo_5,
    };

    public PhotoCollectionConversationPostRowAdapter(Conversation conversation) {
        super(conversation);
    }

    @Override
    public int getRowLayoutId() {
        return R.layout.row_conversation_post_photo_collection;
    }

    @Override
    protected int[] getViewIds() {
        return VIEW_IDS;
    }

    @Override
    protected void bindView(HeterogeneousListAdapter adapter, ViewHolder viewHolder, Context context, Conversation conversation, ConversationPost post) {
        super.bindView(adapter, viewHolder, context, conversation, post);
        bindViewPhotos(viewHolder, context, post);
    }

    private void bindViewPhotos(ViewHolder viewHolder, Context context, ConversationPost post) {
        PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);
        ArrayList<Photo> photos = photoLibrary.queryPhotosForConversationPost(context, post);
        // Starts at the full photo count and loses one per photo placed in a slot, so it ends at
        // max(0, size - 6). For example, 9 photos leave 3, and 4 photos leave 0. A null or empty
        // result keeps it at 0.
        int numberOfPhotosInSeeMore = 0;
        if (null != photos && photos.size() > 0) {
            numberOfPhotosInSeeMore = photos.size();
        }
        for (int viewIndex = 0; viewIndex < PHOTO_VIEW_IDS.length; viewIndex++) {
            Photo photo = null;
            int viewId = PHOTO_VIEW_IDS[viewIndex];
            // Slots past the end of the list still go through bindViewPhoto with a null photo, so
            // all six slots are bound on every call.
            if (null != photos && viewIndex < photos.size()) {
                photo = photos.get(viewIndex);
                numberOfPhotosInSeeMore--;
            }
            bindViewPhoto(viewHolder, viewId, post, photo, viewIndex);
        }
        bindViewSeeMore(viewHolder, context, numberOfPhotosInSeeMore);
    }

    private void bindViewSeeMore(ViewHolder viewHolder, Context context, int numberOfPhotosInSeeMore) {
        String seeMoreFormat;
        int visibility = View.VISIBLE;
        int formatResId = 0;
        // A count of 0 hides the label and leaves formatResId at 0. Exactly 1 picks the singular
        // string, and anything larger picks the plural one, e.g. 3 for a nine-photo post.
        if (numberOfPhotosInSeeMore == 0) {
            visibility = View.GONE;
        } else if (numberOfPhotosInSeeMore == 1) {
            formatResId = R.string.photo_collection_conversation_post_see_more_single;
        } else {
            formatResId = R.string.photo_collection_conversation_post_see_more_multiple;
        }
        TextView seeMoreTextView = (TextView) viewHolder.findViewById(R.id.row_conversation_post_more);
        // Text is set only for a positive count, so the 0 resource id is never looked up. The
        // count is passed to the format as a string.
        if (numberOfPhotosInSeeMore > 0) {
            seeMoreFormat = context.getString(formatResId, String.valueOf(numberOfPhotosInSeeMore));
            seeMoreTextView.setText(seeMoreFormat);
        }
        seeMoreTextView.setVisibility(visibility);
    }

}
