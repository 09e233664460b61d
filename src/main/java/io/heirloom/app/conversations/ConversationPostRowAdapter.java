/*
 * Binds one cursor row of conversation posts into a row view whose layout a subclass picks.
 * newView inflates that layout and tags it with a ViewHolder built from getViewIds. bindView turns
 * the cursor row into a ConversationPost and runs the message, owner, created-time and spacer
 * binders in that order, and subclasses extend this with their own views. The Conversation given
 * to the constructor is shared by every row and by the photo click listeners. A photo tap launches
 * NowPlayingActivity with a QueryConfig for that post's photos.
 */
package io.heirloom.app.conversations;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.heirloom.app.R;
import io.heirloom.app.activities.NowPlayingActivity;
import io.heirloom.app.common.HeirloomDateFormatter;
import io.heirloom.app.common.QueryConfig;
import io.heirloom.app.common.ViewHolder;
import io.heirloom.app.common.hetero.HeterogeneousListAdapter;
import io.heirloom.app.common.hetero.IHeterogeneousRowAdapter;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.common.model.ILoaderIds;
import io.heirloom.app.contacts.AbstractUserViewAdapter;
import io.heirloom.app.contacts.UserNameSplitter;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.content.ConversationPost;
import io.heirloom.app.content.Photo;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.images.NetworkOrLocalImageView;

/**
 * This attempts to be a "single" adapter responsible for handling many different
 * types of "OwnerPost" models.  They get logically grouped into "conversations".
 */
public abstract class ConversationPostRowAdapter implements IHeterogeneousRowAdapter {


    private static final boolean DEBUG = false;

    /**
     * Fills the owner avatar, or the owner's initials, into a container that already sits inside
     * the row layout. It never inflates a view of its own, which is why getLayoutId throws. Each
     * initial comes from splitting mOwnerName with UserNameSplitter and passing the part to
     * getNameInitial.
     */
    private static class ConversationPostUserViewAdapter extends AbstractUserViewAdapter<ConversationPost> {

        private static final int[] VIEW_IDS = new int[] {
                R.id.row_conversation_post_owner_icon
                ,R.id.row_conversation_post_owner_initials
        };

        @Override
        protected ViewHolder createViewHolder(View retVal) {
            ViewHolder vh = new ViewHolder(retVal, VIEW_IDS);
            return vh;
        }


        @Override
        protected int getNameViewId() {
            return R.id.row_conversation_post_owner_initials;
        }


        @Override
        protected int getImageViewId() {
            return R.id.row_conversation_post_owner_icon;
        }


        @Override
        protected int getLayoutId() {
            // Reaching this means something asked the helper to inflate a view, which it does not
            // support; rows always hand it the existing icon container instead.
            throw new IllegalStateException("Doesn't support creating its own view");
        }


        @Override
        protected String getFirstNameInitial(ConversationPost model) {
            // No name: null
            return TextUtils.isEmpty(model.mOwnerName) ? null : getNameInitial(getFirstName(model));
        }


        @Override
        protected String getLastNameInitial(ConversationPost model) {
            // No name: null
            return TextUtils.isEmpty(model.mOwnerName) ? null : getNameInitial(getLastName(model));
        }


        /**
         * Guards against an empty name itself as well, so it stays correct if called without the
         * initial-getter checks. A new splitter is built for each call.
         */
        private String getFirstName(ConversationPost model) {
            // No name: null
            return TextUtils.isEmpty(model.mOwnerName)
                    ? null
                    : new UserNameSplitter().withName(model.mOwnerName).splitFirstName();
        }


        private String getLastName(ConversationPost model) {
            // No name: null
            return TextUtils.isEmpty(model.mOwnerName)
                    ? null
                    : new UserNameSplitter().withName(model.mOwnerName).splitLastName();
        }


        @Override
        protected String getUserIconUrl(Context context, ConversationPost model) {
            return model.mOwnerImageUrl;
        }


        @Override
        protected String getDefaultIconResId(Context context, ConversationPost model) {
            // No default icon resource is supplied, so an owner without an image URL relies on the
            // initials view.
            return null;
        }
    }

    /**
     * Every ID that the base binders look up, including the icon container handed to the user view
     * helper. Subclasses replace this array through getViewIds.
     */
    private static final int[] VIEW_IDS = new int[] {
            R.id.row_conversation_post_owner_icon_container
            ,R.id.row_conversation_post_owner_icon
            ,R.id.row_conversation_post_owner_initials
            ,R.id.row_conversation_post_message
            ,R.id.row_conversation_post_created
            ,R.id.row_conversation_post_owner
            ,R.id.row_conversation_post_owner_name
            ,R.id.row_conversation_post_photo
            ,R.id.row_conversation_post_spacer
    };

    /**
     * One formatter instance is reused for every row this adapter binds.
     */
    private HeirloomDateFormatter mDateFormatter = new HeirloomDateFormatter();
    private ConversationPostUserViewAdapter mConversationPostUserViewAdapter = new ConversationPostUserViewAdapter();
    /**
     * Set once by the constructor. Each bind passes it down, and each photo listener captures it.
     */
    private Conversation mConversation = null;

    public ConversationPostRowAdapter(Conversation conversation) {
        mConversation = conversation;
    }


    /**
     * IMPORTANT: If subclasses override any "bindView" type
     * method, they will also need to override this.
     *
     * @return an array containing an aggregation of IDs that
     * will be found when inheriting from this class.
     */
    protected int[] getViewIds() {
        return VIEW_IDS;
    }


    @Override
    public View newView(HeterogeneousListAdapter adapter, Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Passing the parent supplies its layout params, while attachToRoot false leaves attaching
        // the row to the list.
        View retVal = inflater.inflate(getRowLayoutId(), parent, false);
        // The tag lets bindView get the cached holder back with ViewHolder.from instead of
        // searching the view again.
        retVal.setTag(new ViewHolder(retVal, getViewIds()));
        return retVal;
    }


    protected abstract int getRowLayoutId();


    @Override
    public void bindView(HeterogeneousListAdapter adapter, View view, Context context, Cursor cursor) {
        // The cursor is expected to sit on the row being bound; a fresh model is built on every
        // bind, including recycled views.
        ConversationPost obj = ContentProviderModelUtils.fromCursor(cursor, ConversationPost.class);
        ViewHolder vh = ViewHolder.from(view);

        bindView(adapter, vh, context, mConversation, obj);
        bindViewBackground(view, context, obj);
    }


    /**
     * Order matters only in that subclasses call super first and then bind their extra views, as
     * AlbumConversationPostRowAdapter does.
     */
    protected void bindView(HeterogeneousListAdapter adapter
            , ViewHolder vh
            , Context context
            , Conversation conversation
            , ConversationPost obj) {
        bindViewMessage(vh, obj);
        bindViewOwner(context, vh, obj);
        bindViewCreated(context, vh, obj);
        bindViewSpacer(context, vh, obj);
    }


    protected void bindViewMessage(ViewHolder vh, ConversationPost conversationPost) {
        TextView vwText = (TextView) vh.findViewById(R.id.row_conversation_post_message);
        // The null check lets layouts that lack a message view reuse this binder.
        if (null != vwText) {
            vwText.setText(conversationPost.mMessage);
            // An empty message collapses the view; bindViewSpacer does the opposite, so for
            // mMessage "" the message is GONE and the spacer VISIBLE.
            vwText.setVisibility(TextUtils.isEmpty(conversationPost.mMessage) ? View.GONE : View.VISIBLE);
        }
    }


    protected void bindViewOwner(Context context, ViewHolder vh, ConversationPost conversationPost) {
        bindViewOwnerName(vh, conversationPost);
        bindViewOwnerIcon(context, vh, conversationPost);
    }


    private void bindViewOwnerName(ViewHolder vh, ConversationPost conversationPost) {
        TextView vwText = (TextView) vh.findViewById(R.id.row_conversation_post_owner_name);
        if (null != vwText) {
            vwText.setText(conversationPost.mOwnerName);
        }
    }


    protected void bindViewOwnerIcon(Context context, ViewHolder vh, ConversationPost conversationPost) {
        View vwOwner = vh.findViewById(R.id.row_conversation_post_owner_icon_container);
        if (null != vwOwner) {
            // The whole container is handed over, and the helper finds the icon and initials views
            // inside it.
            mConversationPostUserViewAdapter.bindView(context, vwOwner, conversationPost);
        }
    }


    /**
     * Binds one photo slot. A null photo or an empty small-image URI hides the view and drops its
     * listener, so a recycled row keeps no old tap target. Otherwise a tap opens the post's photos
     * at startOffset; for example, offset 2 starts the viewer at the third photo.
     */
    protected void bindViewPhoto(ViewHolder vh, int viewPhotoId, ConversationPost conversationPost, Photo photo, int startOffset) {
        NetworkOrLocalImageView vw = (NetworkOrLocalImageView) vh.findViewById(viewPhotoId);
        if (null != vw) {
            String uri = null;
            if (null != photo) {
                uri = photo.getUriImageSmall();
            }
            vw.setImageUrl(uri);
            if (TextUtils.isEmpty(uri)) {
                vw.setOnClickListener(null);
                vw.setVisibility(View.GONE);
            } else {
                vw.setOnClickListener(new PostPhotoClickListener(mConversation, conversationPost, startOffset));
                vw.setVisibility(View.VISIBLE);
            }
        }
    }


    private void bindViewCreated(Context context, ViewHolder vh, ConversationPost conversationPost) {
        TextView vwText = (TextView) vh.findViewById(R.id.row_conversation_post_created);
        if (null != vwText) {
            String text = getVisibleCreatedTextFromConversationPost(context, conversationPost);
            vwText.setText(text);
            // INVISIBLE keeps the timestamp's space when the formatter returns empty text, whereas
            // the message uses GONE.
            vwText.setVisibility(TextUtils.isEmpty(text) ? View.INVISIBLE : View.VISIBLE);
        }
    }


    private String getVisibleCreatedTextFromConversationPost(Context context, ConversationPost conversationPost) {
        // Produces a time relative to now, so the same post can show different text on later
        // binds.
        return mDateFormatter.adaptRelativeFromNow(context, conversationPost.mCreatedAtDate);
    }


    private void bindViewSpacer(Context context, ViewHolder vh, ConversationPost conversationPost) {
        View vw = vh.findViewById(R.id.row_conversation_post_spacer);
        if (null != vw) {
            // Visible only when there is no message, filling the space the collapsed message view
            // leaves.
            vw.setVisibility(TextUtils.isEmpty(conversationPost.mMessage) ? View.VISIBLE : View.GONE);
        }
    }


    private void bindViewBackground(View view, Context context, ConversationPost conversationPost) {
    }


    /**
     * Captures the conversation, post and start offset at bind time, so a tap uses the row's
     * values from when it was last bound.
     */
    protected static class PostPhotoClickListener implements View.OnClickListener {
        private Conversation mConversation = null;
        private ConversationPost mPost = null;
        private int          mStartOffset = 0;


        public PostPhotoClickListener(Conversation conversation, ConversationPost post, int startOffset) {
            mConversation = conversation;
            mPost = post;
            mStartOffset = startOffset;
        }


        @Override
        public void onClick(View view) {
            // Uses the tapped view's context, so the activity starts from whatever context
            // inflated the row.
            Context context = view.getContext();
            NowPlayingActivity.IntentBuilder intentBuilder = new NowPlayingActivity.IntentBuilder();
            QueryConfig queryConfig = createQueryConfig();
            Intent intent = intentBuilder.buildIntent(context, queryConfig);
            context.startActivity(intent);
        }


        private QueryConfig createQueryConfig() {
            // Queries the post's photos by mPostId under the PHOTOS_FOR_POST loader and titles the
            // viewer with the conversation's name and icon. Both mPost and mConversation must be
            // non-null by the time of the tap, or this dereference throws.
            QueryConfig retVal = new QueryConfig.Builder()
                    .withLoaderId(ILoaderIds.PHOTOS_FOR_POST)
                    .withUri(PhotosContentProvider.buildContentUriPostPhotos(mPost.mPostId))
                    .withStartOffset(mStartOffset)
                    .withTitle(mConversation.mName)
                    .withIconUri(mConversation.mLastPhotoThumbnailUri)
                    .build();
            return retVal;
        }
    }
}
