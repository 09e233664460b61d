/*
 * Shows the invitations for one conversation. The conversation id comes from the Intent on first
 * create and from saved state after recreation, and onSaveInstanceState saves it again. The
 * conversation is loaded from the photo library before super.onCreate, so the fragment built there
 * can be given it. The action bar shows an up button and a fixed title.
 */
package io.heirloom.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.fragments.InvitationsForConversationFragment;

//---------------------------------------------------------------------------------------
// Invitations for Conversation Activity

public class InvitationsForConversationActivity extends FragmentContainerActivity {
    /**
     * 0 is also the value used when the Intent lacks the extra.
     */
    private int mConversationId = 0;
    private Conversation mConversation = null;

    //---------------------------------------------------------------------------------------
    // LC

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mConversationId = savedInstanceState.getInt(IBundleColumns.CONVERSATION_ID);
        } else {
            Intent intent = this.getIntent();
            InvitationsForConversationIntentBuilder intentBuilder = new InvitationsForConversationIntentBuilder();
            mConversationId = intentBuilder.getConversationId(intent);
        }
        // Loaded before super.onCreate, because the base class builds the fragment there and
        // buildFragmentForIntent reads mConversation.
        mConversation = queryConversationForConversationId(mConversationId);

        super.onCreate(savedInstanceState);

        // Called after super.onCreate, once the base class has set the content view.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.activity_invitations_for_conversation);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the id lets a recreated activity reload the conversation without reading the
        // Intent again.
        outState.putInt(IBundleColumns.CONVERSATION_ID, mConversationId);
    }

    //---------------------------------------------------------------------------------------

    @Override
    protected Fragment buildFragmentForIntent(Intent intent) {
        Fragment retVal = super.buildFragmentForIntent(intent);
        if (retVal == null)
            throw new IllegalStateException("Could not build fragment for intent");

        // Any other fragment class is returned without a conversation.
        if (InvitationsForConversationFragment.class.isAssignableFrom(retVal.getClass())) {
            InvitationsForConversationFragment invitationsForConversationFragment = (InvitationsForConversationFragment) retVal;
            invitationsForConversationFragment.setConversation(mConversation);
        }

        return retVal;
    }

    //---------------------------------------------------------------------------------------

    private Conversation queryConversationForConversationId(int conversationId) {
        PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(this);
        return photoLibrary.queryConversationForConversationId(this, conversationId);
    }

    //---------------------------------------------------------------------------------------
    // IntentBuilder

    public static class InvitationsForConversationIntentBuilder extends FragmentContainerActivity.IntentBuilder {

        /**
         * The Intent extra and the saved-state key use the same string.
         */
        private static final String EXTRA_CONVERSATION_ID = IBundleColumns.CONVERSATION_ID;

        //---------------------------------------------------------------------------------------

        public Intent buildIntent(Context context, Conversation conversation) {
            Intent retVal = super.buildIntentForFragment(context, InvitationsForConversationActivity.class, InvitationsForConversationFragment.class);
            retVal.putExtra(EXTRA_CONVERSATION_ID, conversation.mConversationId);
            return retVal;
        }

        public int getConversationId(Intent intent) {
            // Returns 0 when the extra is missing.
            return intent.getIntExtra(EXTRA_CONVERSATION_ID, 0);
        }

    }

    //---------------------------------------------------------------------------------------
    // IBundleColumns

    private interface IBundleColumns {
        String CONVERSATION_ID = "CONVERSATION_ID";
    }

}
