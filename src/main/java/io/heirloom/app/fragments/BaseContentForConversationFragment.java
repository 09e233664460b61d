/*
 * List fragment for the content of one conversation. The conversation is supplied through
 * setConversation or, after recreation, rebuilt from the saved bundle. The list watches posts,
 * conversations and conversation photos, and pull-to-refresh deletes from the posts URI.
 */
package io.heirloom.app.fragments;

import android.net.Uri;
import android.os.Bundle;

import io.heirloom.app.content.Conversation;
import io.heirloom.app.content.PhotosContentProvider;

public abstract class BaseContentForConversationFragment extends HeterogeneousListFragment {

    protected Conversation mConversation = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Restored before super.onCreate, so the conversation is already set while the
        // superclass's creation code runs.
        if (savedInstanceState != null) {
            mConversation = new Conversation();
            mConversation.fromBundle(savedInstanceState);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes into the same bundle as the base class's state, and onCreate reads it back from
        // there.
        mConversation.toBundle(outState);
    }

    public void setConversation(Conversation conversation) {
        mConversation = conversation;
    }

    @Override
    protected Uri[] getUrisForProviderContentObserver() {
        return new Uri[]{PhotosContentProvider.buildContentUriPosts(), PhotosContentProvider.buildContentUriConversations(), PhotosContentProvider.buildContentUriConversationsPhotos()};
    }

    @Override
    protected Uri getPullToRefreshDeleteUri() {
        return PhotosContentProvider.buildContentUriPosts();
    }
}
