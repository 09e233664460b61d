/*
 * Presents one conversation as three tabs, posts, photos and settings, and marks it read when
 * opened. The conversation id comes from saved state or the launching intent, the Conversation is
 * loaded from the photo library before super.onCreate, and that single object is shared by the tab
 * adapter and the action bar title. If it has unread content, the flag is cleared in the local
 * content provider and a read request stamped with the current time is sent to the server; a
 * server error is only logged.
 */
package io.heirloom.app.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.fragments.BaseContentForConversationFragment;
import io.heirloom.app.fragments.PhotosForConversationFragment;
import io.heirloom.app.fragments.PostsForConversationFragment;
import io.heirloom.app.fragments.SettingsForConversationFragment;
import io.heirloom.app.net.VolleyErrorUtils;
import io.heirloom.app.net.response.EmptyResponse;
import io.heirloom.app.tabs.AbstractTabPagerAdapter;
import io.heirloom.app.tabs.AbstractTabbedActivity;
import io.heirloom.app.tabs.TabConfig;
import io.heirloom.fonts.fonts.FontUtil;

import java.util.Date;

public class ConversationActivity extends AbstractTabbedActivity {

    private static final String LOG_TAG = ConversationActivity.class.getSimpleName();

    private static final boolean DEBUG = false;


    /**
     * 0 means no id was supplied, matching the default of getConversationId.
     */
    private int mConversationId = 0;
    private Conversation mConversation = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // Saved state wins over the intent so a recreated activity reloads the same
            // conversation it saved in onSaveInstanceState.
            mConversationId = savedInstanceState.getInt(IBundleColumns.CONVERSATION_ID);
        }
        else {
            final Intent intent = getIntent();
            IntentBuilder intentBuilder = new IntentBuilder();
            mConversationId = intentBuilder.getConversationId(intent);
        }

        // Queried before super.onCreate so mConversation is set before any base-class set-up runs;
        // createViewPager and initActionBar both dereference it.
        mConversation = queryConversationForConversationId(mConversationId);

        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Throws IllegalStateException if the query above found no conversation.
        markConversationAsRead();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written under the same key the restore branch in onCreate reads.
        outState.putInt(IBundleColumns.CONVERSATION_ID, mConversationId);
    }

    @Override
    protected int getContentViewLayout() {

        return R.layout.activity_conversation;
    }

    @Override
    protected int getViewPagerId() {

        return R.id.activity_conversation_view_pager;
    }

    @Override
    protected AbstractTabPagerAdapter createViewPager() {

        return new TabsPagerAdapter(getSupportFragmentManager(), mConversation);
    }

    @Override
    protected void initActionBar() {
        super.initActionBar();

        ActionBar actionBar = getSupportActionBar();
        // The title is the conversation name styled by FontUtil.
        actionBar.setTitle(new FontUtil().getActionBarTitleStyledSpannable(this, mConversation.mName));
    }

    private Conversation queryConversationForConversationId(int conversationId) {

        final PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(this);
        return photoLibrary.queryConversationForConversationId(this, conversationId);
    }

    private void markConversationAsRead() {
        if (mConversation == null) {
            throw new IllegalStateException("No conversation");
        }

        // if the conversation has unread comments,
        // mark it as read locally and make a request to
        // mark it as read on the server
        if (mConversation.mHasUnread) {
            // The local update runs first, so the provider's unread flag is cleared whatever the
            // server request later returns.
            markConversationAsReadLocal();
            markConversationAsReadRemote();
        }
    }

    private void markConversationAsReadLocal() {

        // Changing the shared object also updates the instance held by the tab adapter and its
        // fragments.
        mConversation.mHasUnread = false;
        final Uri uri = PhotosContentProvider.buildContentUriConversation(mConversation.mId);
        ContentProviderModelUtils.update(this, uri, mConversation);
    }

    private void markConversationAsReadRemote() {
        final PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(this);
        // Success needs no handling; errors are only dumped to the log under LOG_TAG.
        photoLibrary.readConversation(this, mConversation, new Date(),
            new Response.Listener <EmptyResponse> () {
                @Override
                public void onResponse(EmptyResponse response) {
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    VolleyErrorUtils.dump(LOG_TAG, "markConversationAsRead: error", volleyError);
                }
            });
    }

    /**
     * Maps tab positions to fragment classes and gives each created fragment the shared
     * conversation.
     */
    private static class TabsPagerAdapter extends AbstractTabPagerAdapter {

        private Conversation mConversation = null;

        public TabsPagerAdapter(FragmentManager fm, Conversation conversation) {
            super(fm);

            mConversation = conversation;

            TabConfig postsConfig = new TabConfig.Builder()
                    .withIcon(R.drawable.conversations_tab_posts)
                    .withTitle(R.string.activity_conversation_tab_posts)
                    .withFragmentClass(PostsForConversationFragment.class)
                    .build();
            // Positions are fixed: 0 posts, 1 photos, 2 settings.
            addTab(0, postsConfig);

            TabConfig photosConfig = new TabConfig.Builder()
                    .withIcon(R.drawable.conversations_tab_photos)
                    .withTitle(R.string.activity_conversation_tab_photos)
                    .withFragmentClass(PhotosForConversationFragment.class)
                    .build();
            addTab(1, photosConfig);

            TabConfig settingsConfig = new TabConfig.Builder()
                    .withIcon(R.drawable.conversations_tab_settings)
                    .withTitle(R.string.activity_conversation_tab_settings)
                    .withFragmentClass(SettingsForConversationFragment.class)
                    .build();
            addTab(2, settingsConfig);
        }

        @Override
        public Fragment getItem(int position) {

            // The cast requires every configured tab fragment to extend
            // BaseContentForConversationFragment, otherwise it throws ClassCastException.
            final BaseContentForConversationFragment retVal =
                    (BaseContentForConversationFragment) super.getItem(position);
            retVal.setConversation(mConversation);

            return retVal;
        }
    }

    public static class IntentBuilder {

        private static final String EXTRA_CONVERSATION_ID = "CONVERSATION_ID";

        public Intent buildIntent(Context context, Conversation conversation) {

            Intent retVal = new Intent(context, ConversationActivity.class);
            // Stores mConversationId under the same key as the saved-state bundle, the key
            // getConversationId reads.
            retVal.putExtra(IBundleColumns.CONVERSATION_ID, conversation.mConversationId);

            return retVal;
        }

        public int getConversationId(Intent intent) {
            // Returns 0 when the intent has no id extra.
            return intent.getIntExtra(IBundleColumns.CONVERSATION_ID, 0);
        }
    }

    /**
     * One key shared by the saved-state bundle and the intent extras.
     */
    private interface IBundleColumns {

        String CONVERSATION_ID = "CONVERSATION_ID";
    }

}
