/*
 * Renders one conversation as a row in a heterogeneous cursor-backed list. newView inflates the
 * row layout and tags it with a ViewHolder built from the row and VIEW_IDS. bindView, called for
 * each position, turns the current cursor row into a Conversation and passes it to a series of
 * bind helpers that each update one part of the row. Row views can be reused for different
 * conversations, so each helper sets both outcomes of what it touches, such as visible and gone or
 * the open and closed colours. bindViewClosed runs after bindViewLastUpdated and decides whether
 * the last-updated text is shown at all.
 */
package io.heirloom.app.conversations;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.heirloom.app.R;
import io.heirloom.app.common.HeirloomDateFormatter;
import io.heirloom.app.common.ViewHolder;
import io.heirloom.app.common.hetero.AbstractHeterogeneousRowAdapter;
import io.heirloom.app.common.hetero.HeterogeneousListAdapter;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.contacts.UserNameSplitter;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.images.NetworkOrLocalImageView;

public class ConversationRowAdapter extends AbstractHeterogeneousRowAdapter {

    /**
     * Child view ids handed to each row's ViewHolder so the bind helpers can look them up by id.
     */
    private static final int[] VIEW_IDS = new int[]{
            R.id.row_conversation_name,
            R.id.row_conversation_is_unread_icon,
            R.id.row_conversation_last_updated,
            R.id.row_conversation_closed,
            R.id.row_conversation_last_photo_image,
            R.id.row_conversation_last_photo_image_container,
            R.id.user_icon_initials,
            R.id.user_icon
    };

    /**
     * One formatter per adapter, reused for the last-updated text of every bound row.
     */
    private HeirloomDateFormatter mHeirloomDateFormatter = new HeirloomDateFormatter();

    @Override
    public View newView(HeterogeneousListAdapter adapter, Context context, Cursor cursor, ViewGroup parent) {
        View retVal = LayoutInflater.from(context).inflate(R.layout.row_conversation, parent, false);
        // bindView reads this holder back from the view through ViewHolder.from, so it depends on
        // the tag set here.
        retVal.setTag(new ViewHolder(retVal, VIEW_IDS));
        return retVal;
    }

    @Override
    public void bindView(HeterogeneousListAdapter adapter, View view, Context context, Cursor cursor) {
        ViewHolder viewHolder = ViewHolder.from(view);
        // Maps the cursor's current row into a Conversation, so the cursor must already sit on the
        // row for this view.
        Conversation conversation = ContentProviderModelUtils.fromCursor(cursor, Conversation.class);

        bindViewName(context, viewHolder, conversation);
        bindViewUnreadIcon(viewHolder, conversation);
        bindViewLastUpdated(context, viewHolder, conversation);
        // Runs after the last-updated binding because it may hide that same view for closed
        // conversations.
        bindViewClosed(viewHolder, conversation);
        bindViewLastPhotoImage(viewHolder, conversation);
        bindViewUserIcon(context, viewHolder, conversation);
    }

    private void bindViewUserIcon(Context context, ViewHolder viewHolder, Conversation conversation) {
        // A fresh splitter is built for each half; if the owner name splits into "Ada" and
        // "Lovelace", the initials become "AL".
        String firstName = new UserNameSplitter().withName(conversation.mOwnerName).splitFirstName();
        String lastName = new UserNameSplitter().withName(conversation.mOwnerName).splitLastName();
        String initials = getInitials(firstName, lastName);

        TextView textView = (TextView) viewHolder.findViewById(R.id.user_icon_initials);
        textView.setText(initials);
        // Reset to visible on each bind, because a reused row may have had its initials hidden by
        // an earlier avatar.
        textView.setVisibility(View.VISIBLE);

        NetworkOrLocalImageView imageView = (NetworkOrLocalImageView) viewHolder.findViewById(R.id.user_icon);
        // If the layout has no image view, the initials simply stay visible.
        if (imageView != null) {

            String imageUrl = conversation.mAvatarUrl;
            // A non-empty avatar URL hides the initials. A null or empty one leaves them showing
            // and sets the URL to null, so both branches overwrite a reused row's earlier URL.
            if (!TextUtils.isEmpty(imageUrl)) {
                imageView.setImageUrl(imageUrl);
                textView.setVisibility(View.GONE);
            } else {
                imageView.setImageUrl(null);
            }
        }
    }

    private String getInitials(String firstName, String lastName) {
        return getNameInitial(firstName) + getNameInitial(lastName);
    }

    /**
     * Returns the first char of the name, or "" for null or empty input, so a missing name part
     * adds nothing to the initials; for "Ada" it returns "A".
     */
    protected String getNameInitial(String name) {
        if (TextUtils.isEmpty(name)) {
            return "";
        } else {
            return name.substring(0, 1);
        }
    }

    private void bindViewName(Context context, ViewHolder viewHolder, Conversation conversation) {
        TextView titleView = (TextView) viewHolder.findViewById(R.id.row_conversation_name);
        titleView.setText(conversation.mName);

        // Closed conversations get their own name colour, and open ones are set back explicitly
        // for reused rows.
        int colorResId = conversation.mIsClosed
                ? R.color.conversation_name_text_closed
                : R.color.conversation_name_text;

        titleView.setTextColor(context.getResources().getColor(colorResId));
    }

    private void bindViewUnreadIcon(ViewHolder viewHolder, Conversation conversation) {
        // The unread state drives both this icon and the colour of the last-updated text.
        setViewVisibility(viewHolder, R.id.row_conversation_is_unread_icon, conversation.mHasUnread ? View.VISIBLE : View.GONE);
    }

    private void bindViewLastUpdated(Context context, ViewHolder viewHolder, Conversation conversation) {
        bindViewLastUpdatedText(context, viewHolder, conversation);
        bindViewLastUpdateTextColor(context, viewHolder, conversation);
    }

    private void bindViewLastUpdatedText(Context context, ViewHolder viewHolder, Conversation conversation) {
        // The text is relative to the moment of binding, so it only changes when the row is bound
        // again.
        setViewText(viewHolder, R.id.row_conversation_last_updated, mHeirloomDateFormatter.adaptRelativeFromNow(context, conversation.mLastUpdatedAtDate).toString());
    }

    private void bindViewLastUpdateTextColor(Context context, ViewHolder viewHolder, Conversation conversation) {
        // Unread conversations draw the timestamp in a separate colour from read ones.
        int colorResId = conversation.mHasUnread
                ? R.color.conversation_last_updated_text_unread
                : R.color.conversation_last_updated_text_read;

        int color = context.getResources().getColor(colorResId);

        TextView textView = (TextView) viewHolder.findViewById(R.id.row_conversation_last_updated);
        textView.setTextColor(color);
    }

    private void bindViewClosed(ViewHolder viewHolder, Conversation conversation) {
        // Closed rows show the cover and the closed marker and hide the last-updated text; open
        // rows do the reverse, and both branches set all three views.
        if (conversation.mIsClosed) {
            setViewVisibility(viewHolder, R.id.row_conversation_closed_image_cover, View.VISIBLE);
            setViewVisibility(viewHolder, R.id.row_conversation_closed, View.VISIBLE);
            setViewVisibility(viewHolder, R.id.row_conversation_last_updated, View.GONE);
        } else {
            setViewVisibility(viewHolder, R.id.row_conversation_closed_image_cover, View.GONE);
            setViewVisibility(viewHolder, R.id.row_conversation_closed, View.GONE);
            setViewVisibility(viewHolder, R.id.row_conversation_last_updated, View.VISIBLE);
        }
    }

    private void bindViewLastPhotoImage(ViewHolder viewHolder, Conversation conversation) {
        NetworkOrLocalImageView imageView = (NetworkOrLocalImageView) viewHolder.findViewById(R.id.row_conversation_last_photo_image);

        View containerView = viewHolder.findViewById(R.id.row_conversation_last_photo_image_container);

        // Null and empty thumbnail URIs both count as missing. The URI is passed to the image view
        // either way, and the image and its container share one visibility.
        boolean noThumbnail = TextUtils.isEmpty(conversation.mLastPhotoThumbnailUri);
        int visibility = noThumbnail ? View.GONE : View.VISIBLE;

        imageView.setImageUrl(conversation.mLastPhotoThumbnailUri);
        imageView.setVisibility(visibility);

        containerView.setVisibility(visibility);
    }
}
