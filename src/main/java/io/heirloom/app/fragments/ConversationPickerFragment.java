/*
 * Reuses ConversationsFragment's list, query and refresh setup, but turns each conversation row
 * into a pick. A click sends a broadcast carrying the picked conversation id and the picker
 * config's pass-through ids. The config must be set through setPickerConfig before the list
 * observer is created, because createHeterogeneousListObserver hands it to the click handler at
 * that moment. The options menu is turned off here.
 */
package io.heirloom.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import io.heirloom.app.activities.AbstractPickerActivity;
import io.heirloom.app.activities.ConversationPickerActivity;
import io.heirloom.app.common.hetero.AbstractHeterogeneousListObserver;
import io.heirloom.app.common.hetero.IHeterogeneousListObserver;
import io.heirloom.app.common.hetero.IHeterogeneousRowUserInput;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.conversations.ConversationRowAdapter;

/**
 * Pick a conversation from the conversations in your inbox. Clicking a conversation broadcasts
 * the picked conversation id along with the picker config's pass-through ids.
 */
public class ConversationPickerFragment extends ConversationsFragment implements AbstractPickerActivity.IPickerFragment {

    /**
     * Set by the picker host. It is copied into the click handler when the observer is built, so a
     * later setPickerConfig call does not reach an observer that already exists.
     */
    private AbstractPickerActivity.Config mPickerConfig = null;

    @Override
    public void setPickerConfig(AbstractPickerActivity.Config config) {
        mPickerConfig = config;
    }


    @Override
    protected boolean supportsOptionsMenu() {
        return false;
    }

    @Override
    protected IHeterogeneousListObserver createHeterogeneousListObserver() {
        // mPickerConfig must be set by this point, since the click handler reads its pass-through
        // ids on every row click.
        return new ConversationPickerListObserver(mPickerConfig);
    }

    /**
     * Uses one view type, drawn by the same ConversationRowAdapter as the inbox list, but with the
     * picker's click handler in place of the inbox one. Context menu and multi-click are off.
     */
    private static class ConversationPickerListObserver extends AbstractHeterogeneousListObserver {
        public ConversationPickerListObserver(AbstractPickerActivity.Config config) {
            super();
            addRowAdapter(0, new ConversationRowAdapter());
            addUserInput(0, new ConversationPickerUserInput(config));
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

    private static class ConversationPickerUserInput implements IHeterogeneousRowUserInput {

        private AbstractPickerActivity.Config mPickerConfig = null;

        public ConversationPickerUserInput(AbstractPickerActivity.Config pickerConfig) {
            mPickerConfig = pickerConfig;
        }

        @Override
        public boolean supportsClick() {
            return true;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id, Cursor cursor) {
            // Builds the model from the clicked row and broadcasts the pick instead of starting an
            // activity. A receiver of that intent gets the conversation id together with the
            // pass-through ids.
            Context context = view.getContext();
            Conversation conversation = ContentProviderModelUtils.fromCursor(cursor, Conversation.class);

            ConversationPickerActivity.ConversationPickerIntentBuilder intentBuilder = new ConversationPickerActivity.ConversationPickerIntentBuilder();
            Intent intent = intentBuilder.buildIntentConversationPicked(context, mPickerConfig.getPassThroughIds(), conversation.mConversationId);
            context.sendBroadcast(intent);
        }

        @Override
        public void onCreateContextMenu(Activity activity, ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo, Cursor cursor) {
            // The observer turns context menus off, so this path is not expected to be reached; it
            // throws if it is.
            throw new IllegalStateException("Not supported");
        }

        @Override
        public boolean onContextItemSelected(Activity activity, MenuItem menuItem, Cursor cursor) {
            // Reports every context item as not handled.
            return false;
        }

    }

}
