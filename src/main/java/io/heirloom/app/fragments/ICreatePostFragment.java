/*
 * Lets a caller give a post-creation fragment its conversation.
 */
package io.heirloom.app.fragments;

import io.heirloom.app.content.Conversation;

public interface ICreatePostFragment {
    public void setConversation(Conversation conversation);
}
