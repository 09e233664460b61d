/*
 * Shows the comments of one ConversationPost as a list read from PhotosContentProvider, with
 * pull-to-refresh and an options menu item that opens the comment-creation activity for the same
 * post. The post must be supplied through setPost before the query is first built, or be restored
 * from the saved-state bundle in onCreate. getQueryConfig, getPullToRefreshDeleteUri,
 * onSaveInstanceState and the create action all read mPost. Each row is bound by
 * PostCommentRowAdapter, which turns the cursor row into a PostComment and fills the owner-name
 * and message text views.
 */
package io.heirloom.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.heirloom.app.R;
import io.heirloom.app.activities.CreateCommentForPostActivity;
import io.heirloom.app.common.QueryConfig;
import io.heirloom.app.common.ViewHolder;
import io.heirloom.app.common.hetero.AbstractHeterogeneousListObserver;
import io.heirloom.app.common.hetero.HeterogeneousListAdapter;
import io.heirloom.app.common.hetero.IHeterogeneousListObserver;
import io.heirloom.app.common.hetero.IHeterogeneousRowAdapter;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.content.ConversationPost;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.content.PostComment;
import io.heirloom.app.net.GsonRequest;
import io.heirloom.app.net.PaginationConfig;

/**
 * Displays a list of all comments on a post along with a pull down option.
 */
public class CommentsForPostFragment extends HeterogeneousListFragment {

    /**
     * Built lazily by getQueryConfig and then reused, so its URI keeps the post id seen on that
     * first call even if setPost is called again later.
     */
    private QueryConfig mQueryConfig = null;
    /**
     * The post whose comments are shown. It is set by setPost or rebuilt from the saved bundle,
     * and it is read by every method here that builds a post-specific URI.
     */
    private ConversationPost mPost = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The post is restored before super.onCreate runs, so it is already in place during the
        // base class's creation. With no bundle, whatever setPost supplied is kept.
        if (null != savedInstanceState) {
            mPost = new ConversationPost();
            mPost.fromBundle(savedInstanceState);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the post's fields into the same bundle that onCreate reads back when the fragment
        // is recreated.
        mPost.toBundle(outState);
    }

    /**
     * Must be called before getQueryConfig first runs, because the query URI takes the post id
     * only once.
     */
    public void setPost(ConversationPost post) {
        mPost = post;
    }

    @Override
    protected Uri[] getUrisForProviderContentObserver() {
        // Returns the posts-comments collection URI for the content observer to watch.
        return new Uri[] {
            PhotosContentProvider.buildContentUriPostsComments(),
            PhotosContentProvider.buildContentUriPostsComments()
        };
    }

    @Override
    public QueryConfig getQueryConfig() {
        // The config is built only on the first call. It needs mPost to be set, since
        // mPost.mPostId forms the query URI.
        if (null == mQueryConfig) {
            mQueryConfig = new QueryConfig();
            mQueryConfig.mUri = PhotosContentProvider.buildContentUriPostComments(mPost.mPostId);
        }
        return mQueryConfig;
    }

    @Override
    protected boolean supportsOptionsMenu() {
        return true;
    }

    @Override
    protected int getHeteroAdaptableViewResourceId() {
        return R.id.fragment_comments_for_post_list;
    }

    @Override
    protected int getEmptyViewResourceId() {
        return R.id.fragment_comments_for_post_empty;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_comments_for_post;
    }

    @Override
    protected GsonRequest buildFetchRequestForPage(PaginationConfig page, ContentFetchedListener listener) {
        return null;
    }

    @Override
    protected IHeterogeneousListObserver createHeterogeneousListObserver() {
        return new CommentsForPostListObserver();
    }

    @Override
    public int getTitleResourceId() {
        return 0;
    }

    @Override
    protected boolean supportsPullToRefresh() {
        return true;
    }

    @Override
    protected int getPullToRefreshContainerResourceId() {
        return R.id.fragment_comments_for_post_pull_to_refresh_container;
    }

    @Override
    protected int[] getPullToRefreshChildrenResourceIds() {
        // Both the list and its empty view are given as pull-to-refresh children, so the refresh
        // container covers whichever of the two is visible.
        return new int[]{
                R.id.fragment_comments_for_post_list,
                R.id.fragment_comments_for_post_empty
        };
    }

    @Override
    protected Uri getPullToRefreshDeleteUri() {
        // Uses the same post-scoped comments URI as the query, taken from mPost's id.
        return PhotosContentProvider.buildContentUriPostComments(mPost.mPostId);
    }

    @Override
    protected boolean isUserAuthenticationRequired() {
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_comments_for_post, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;

        // Only the create-comment item is handled here. Any other item, or a false result, falls
        // through to the base class.
        switch(item.getItemId()) {
            case R.id.action_comment_create:
                retVal = onOptionsItemSelectedCreateComment();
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


    /**
     * Opens CreateCommentForPostActivity for the current post and always reports the item as
     * handled.
     */
    private boolean onOptionsItemSelectedCreateComment() {
        CreateCommentForPostActivity.CreateCommentForPostIntentBuilder intentBuilder = new CreateCommentForPostActivity.CreateCommentForPostIntentBuilder();
        Intent intent = intentBuilder.buildIntent(getActivity(), mPost);
        startActivity(intent);
        return true;
    }


    /**
     * Every row has view type 0 and is drawn by PostCommentRowAdapter. Context menu and
     * multi-click are off, and no user-input handler is added for rows.
     */
    private static class CommentsForPostListObserver extends AbstractHeterogeneousListObserver {
        public CommentsForPostListObserver() {
            super();
            addRowAdapter(0, new PostCommentRowAdapter());
        }

        @Override
        public int getItemViewType(int position, Cursor cursor) {
            return 0;
        }

        @Override
        public boolean supportsContextMenu() {
            return false;
        }

        @Override
        public boolean supportsMultiClick() {
            return false;
        }
    }

    private static class PostCommentRowAdapter implements IHeterogeneousRowAdapter {
        /**
         * View ids handed to ViewHolder so it can look up these two text views for bindView.
         */
        private static final int[] VIEW_IDS = {
                R.id.row_post_comment_message,
                R.id.row_post_comment_owner_name
        };

        @Override
        public View newView(HeterogeneousListAdapter adapter, Context context, Cursor cursor, ViewGroup parent) {
            // The row is inflated with attachToRoot false, and its ViewHolder is stored as the
            // view's tag, which bindView reads back.
            View retVal = LayoutInflater.from(context).inflate(R.layout.row_post_comment, parent, false);
            retVal.setTag(new ViewHolder(retVal, VIEW_IDS));
            return retVal;
        }

        @Override
        public void bindView(HeterogeneousListAdapter adapter, View view, Context context, Cursor cursor) {
            // Maps the cursor's current row to a PostComment, so the cursor must already be
            // positioned on the row being bound.
            PostComment comment = ContentProviderModelUtils.fromCursor(cursor, PostComment.class);
            ViewHolder viewHolder = (ViewHolder) view.getTag();

            // Display Sender Name
            bindViewOwner(context, viewHolder, comment);

            // Display Message
            bindViewMessage(context, viewHolder, comment);
        }

        private void bindViewOwner(Context context, ViewHolder viewHolder, PostComment comment) {
            TextView ownerNameTextView = (TextView) viewHolder.findViewById(R.id.row_post_comment_owner_name);
            ownerNameTextView.setText(comment.mOwnerName);
        }

        private void bindViewMessage(Context context, ViewHolder viewHolder, PostComment comment) {
            TextView messageTextView = (TextView) viewHolder.findViewById(R.id.row_post_comment_message);
            messageTextView.setText(comment.mMessage);
        }
    }
}
