/*
 * Hosts the conversation-rename fragment and carries out the rename it sends back. The
 * conversation id comes from the launch intent; each time a fragment is built, the conversation is
 * looked up in the photo library by that id. Between onStart and onStop a receiver listens for
 * EDIT_CONVERSATION broadcasts carrying an id and a new name. Each broadcast looks the
 * conversation up again by the broadcast's id and asks the photo library to rename it. Success
 * closes the activity, and an error is passed to the fragment. One builder instance field is used
 * both to read intents and to register the receiver.
 */
package io.heirloom.app.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.common.GenericBroadcastReceiver;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.fragments.EditConversationNameFragment;
import io.heirloom.app.net.response.ConversationResponse;

public class EditConversationNameActivity extends FragmentContainerActivity implements GenericBroadcastReceiver.IListener {

    private BroadcastReceiver mBroadcastReceiver = null;
    private int mConversationId = 0;
    /**
     * Shared by onCreate, onIntent, onIntentEditConversation and the receiver registration.
     */
    private EditConversationNameIntentBuilder mEditConversationNameIntentBuilder = new EditConversationNameIntentBuilder();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The id is read from the launch intent only on first creation; otherwise mConversationId
        // keeps its initial 0.
        if(savedInstanceState == null){
            Intent intent = getIntent();
            if(intent != null) {
                // A missing extra gives -1.
                mConversationId = mEditConversationNameIntentBuilder.getConversationId(intent);
            }
        }
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.activity_edit_conversation_name);
    }

    @Override
    public void onStart(){
        super.onStart();
        // Broadcasts are handled only between onStart and onStop.
        registerBroadcastReceiver();
    }

    @Override
    public void onStop(){
        unregisterBroadcastReceiver();
        super.onStop();
    }

    @Override
    public void onIntent(Context context, Intent intent) {
        // Only EDIT_CONVERSATION is acted on, and the receiver's filter holds no other action.
        if(mEditConversationNameIntentBuilder.isIntentEditConversation(intent)){
            onIntentEditConversation(context, intent);
        }
    }

    @Override
    protected Fragment buildFragmentForIntent(Intent intent) {
        Fragment retVal = super.buildFragmentForIntent(intent);
        if (retVal == null) {
            throw new IllegalStateException("Could not build fragment for intent");
        }

        // The lookup uses mConversationId and runs on every fragment build, even when the fragment
        // is not the rename fragment.
        PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(this);
        Conversation conversation = photoLibrary.queryConversationForConversationId(this, mConversationId);

        // Only an EditConversationNameFragment receives the conversation.
        if (EditConversationNameFragment.class.isAssignableFrom(retVal.getClass())) {
            EditConversationNameFragment editConversationNameFragment = (EditConversationNameFragment) retVal;
            editConversationNameFragment.setConversation(conversation);
        }
        return retVal;
    }

    private void registerBroadcastReceiver(){
        // The null check prevents a double registration when onStart runs again.
        if(mBroadcastReceiver == null){
            mBroadcastReceiver = mEditConversationNameIntentBuilder.registerBroadcastReceiver(this, this);
        }
    }

    private void unregisterBroadcastReceiver(){
        if(mBroadcastReceiver != null){
            unregisterReceiver(mBroadcastReceiver);
            // Clearing the field lets the next onStart register again.
            mBroadcastReceiver = null;
        }
    }

    private void onEditConversationNameSuccess() {
        finish();
    }

    private void onEditConversationNameError(VolleyError volleyError) {
        // Finds the fragment by its canonical class name as tag; if it is absent, the error is not
        // shown.
        EditConversationNameFragment fragment = (EditConversationNameFragment)
                getSupportFragmentManager().findFragmentByTag(
                        EditConversationNameFragment.class.getCanonicalName());
        if (fragment != null) {
            fragment.onError(this, volleyError);
        }
    }

    private void onIntentEditConversation(Context context, Intent intent){
        PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);

        String newConversationName = mEditConversationNameIntentBuilder.getConversationName(intent);
        // The broadcast's own id is used here, not mConversationId.
        int conversationId = mEditConversationNameIntentBuilder.getConversationId(intent);

        Conversation conversation = photoLibrary.queryConversationForConversationId(context, conversationId);

        // The request is asynchronous; success finishes the activity, and an error goes to the
        // fragment, leaving the screen open.
        photoLibrary.editConversationName(this, conversation, newConversationName, new Response.Listener<ConversationResponse>() {
            @Override
            public void onResponse(ConversationResponse conversationResponse) {
                onEditConversationNameSuccess();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                onEditConversationNameError(volleyError);
            }
        });
    }

    public static class EditConversationNameIntentBuilder extends FragmentContainerActivity.IntentBuilder {

        private static final String ACTION_EDIT_CONVERSATION = "EDIT_CONVERSATION";
        private static final String EXTRA_CONVERSATION_ID = "EXTRA_CONVERSATION_ID";
        private static final String EXTRA_CONVERSATION_NAME = "EXTRA_CONVERSATION_NAME";

        /**
         * Only the id is put into the launch intent; the fragment later gets its conversation from
         * the lookup in buildFragmentForIntent.
         */
        public Intent buildIntent(Context context, int conversationId, String conversationName) {
            Intent retVal = buildIntentForFragment(context, EditConversationNameActivity.class, EditConversationNameFragment.class);
            retVal.putExtra(EXTRA_CONVERSATION_ID, conversationId);

            return retVal;
        }

        /**
         * A bare action intent for broadcast; the id is taken from the conversation's
         * mConversationId.
         */
        public Intent buildIntentEditConversation(Conversation conversation, String newConversationName) {
            Intent retVal = new Intent();
            retVal.setAction(ACTION_EDIT_CONVERSATION);
            retVal.putExtra(EXTRA_CONVERSATION_ID, conversation.mConversationId);
            retVal.putExtra(EXTRA_CONVERSATION_NAME, newConversationName);

            return retVal;
        }

        public boolean isIntentEditConversation(Intent intent) {
            return ACTION_EDIT_CONVERSATION.equals(intent.getAction());
        }

        /**
         * The filter matches only EDIT_CONVERSATION. The caller keeps the returned receiver and
         * must unregister it.
         */
        public BroadcastReceiver registerBroadcastReceiver(Context context, GenericBroadcastReceiver.IListener listener) {
            GenericBroadcastReceiver retVal = new GenericBroadcastReceiver(listener);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_EDIT_CONVERSATION);
            GenericBroadcastReceiver.register(context, retVal, intentFilter);
            return retVal;
        }

        public String getConversationName(Intent intent) {
            return intent.getStringExtra(EXTRA_CONVERSATION_NAME);
        }

        public int getConversationId(Intent intent) {
            // -1 signals that the extra is missing.
            return intent.getIntExtra(EXTRA_CONVERSATION_ID, -1);
        }
    }
}
