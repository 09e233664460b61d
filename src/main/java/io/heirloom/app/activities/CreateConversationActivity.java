/*
 * Gathers the settings for a new conversation in a CreateConversationConfig. It creates the
 * conversation when a create broadcast carrying the name arrives. A second broadcast, for a
 * contact picked through ContactPickerActivity, adds an invitation to that same config. The config
 * survives recreation through the saved bundle, and other code can reach it through from() and
 * getConversationConfig(). On success the activity records analytics, opens the new conversation
 * and closes itself; on failure it shows the error.
 */
package io.heirloom.app.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.analytics.AnalyticsEvent;
import io.heirloom.app.common.GenericBroadcastReceiver;
import io.heirloom.app.contacts.Contact;
import io.heirloom.app.contacts.ContactMethod;
import io.heirloom.app.contacts.ContactPickerActivity;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.conversations.CreateConversationConfig;
import io.heirloom.app.conversations.Invitation;
import io.heirloom.app.fragments.CreateConversationFragment;
import io.heirloom.app.net.response.ConversationResponse;

public class CreateConversationActivity extends FragmentContainerActivity implements GenericBroadcastReceiver.IListener
{
    private static final String LOG_TAG = CreateConversationActivity.class.getSimpleName();
    private static final boolean DEBUG = false;

    private BroadcastReceiver mCreateConversationReceiver = null;
    private BroadcastReceiver mContactPickerReceiver = null;
    private CreateConversationIntentBuilder mCreateConversationIntentBuilder = new CreateConversationIntentBuilder();
    private ContactPickerActivity.ContactPickerIntentBuilder mContactPickerIntentBuilder = new ContactPickerActivity.ContactPickerIntentBuilder();

    /**
     * Starts as an empty config and is replaced only when state is restored. Invitations and the
     * conversation are added to this one object, so a holder of the reference from
     * getConversationConfig sees later changes.
     */
    private CreateConversationConfig mConfig = new CreateConversationConfig();

    /**
     * Accepts any object and rejects null with IllegalArgumentException. An object of another type
     * gives null.
     */
    public static CreateConversationActivity from(Object obj)
    {
        if (obj == null)
        {
            throw new IllegalArgumentException("obj");
        }
        if (CreateConversationActivity.class.isAssignableFrom(obj.getClass()))
        {
            return (CreateConversationActivity)obj;
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The config is restored before super.onCreate, so it is already in place for anything
        // that runs inside it.
        if (savedInstanceState != null)
        {
            mConfig = new CreateConversationConfig();
            mConfig.fromBundle(savedInstanceState);
        }
        super.onCreate(savedInstanceState);
        // Both receivers are registered after super.onCreate. Each helper skips its registration
        // if its field is already set.
        registerBroadcastReceivers();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.activity_create_conversation);
    }

    @Override
    public void onDestroy()
    {
        unregisterBroadcastReceivers();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The config writes itself into the same bundle that onCreate reads back on restore.
        if (mConfig != null)
        {
            mConfig.toBundle(outState);
        }
    }

    public CreateConversationConfig getConversationConfig()
    {
        return mConfig;
    }

    @Override
    public void onIntent(Context context, Intent intent)
    {
        // The two action checks are exclusive, and any other intent is ignored.
        // isIntentCreateConversation throws on a null intent.
        if (mCreateConversationIntentBuilder.isIntentCreateConversation(intent))
        {
            String conversationName = mCreateConversationIntentBuilder.getConversationName(intent);
            onCreateConversation(conversationName);
        }
        else if (mContactPickerIntentBuilder.isIntentContactPicked(intent))
        {
            onContactPicked(context, intent);
        }
    }

    private void onContactPicked(Context context, Intent intent)
    {
        Contact contact = mContactPickerIntentBuilder.getContact(intent);
        Invitation.Builder builder = new Invitation.Builder().withContact(contact);
        // Contacts without an app user need an explicit contact method for the invitation
        if (contact.mUserId <= 0)
        {
            // For example, a userId of 0 or -1 takes this branch and adds the picked method. A
            // userId of 42 builds the invitation from the contact alone.
            ContactMethod method = mContactPickerIntentBuilder.getContactMethod(intent);
            builder = builder.withMethod(method);
        }
        Invitation invitation = builder.build();
        // Each pick adds another invitation to the config that createConversation later sends.
        mConfig.addInvitation(invitation);
    }

    private void registerBroadcastReceivers()
    {
        registerBroadcastReceiverCreateConversation();
        registerBroadcastReceiverContactPicker();
    }

    /**
     * The null check keeps a repeated call from registering a second receiver for the same action.
     */
    private void registerBroadcastReceiverCreateConversation()
    {
        if (mCreateConversationReceiver == null)
        {
            mCreateConversationReceiver = mCreateConversationIntentBuilder.registerBroadcastReceiver(this, this);
        }
    }

    private void registerBroadcastReceiverContactPicker()
    {
        if (mContactPickerReceiver == null)
        {
            mContactPickerReceiver = mContactPickerIntentBuilder.registerBroadcastReceiver(this, this);
        }
    }

    private void unregisterBroadcastReceivers()
    {
        unregisterBroadcastReceiverCreateConversation();
        unregisterBroadcastReceiverContactPicker();
    }

    private void unregisterBroadcastReceiverCreateConversation()
    {
        if (mCreateConversationReceiver != null)
        {
            // Context.unregisterReceiver is called and the field cleared, so calling this twice
            // does nothing the second time.
            unregisterReceiver(mCreateConversationReceiver);
            mCreateConversationReceiver = null;
        }
    }

    private void unregisterBroadcastReceiverContactPicker()
    {
        if (mContactPickerReceiver != null)
        {
            unregisterReceiver(mContactPickerReceiver);
            mContactPickerReceiver = null;
        }
    }

    private void onCreateConversation(String conversationName)
    {
        // Only the name comes from the broadcast. The whole config, including any invitations
        // collected so far, goes to PhotoLibrary.createConversation.
        Conversation conversation = new Conversation.Builder().withName(conversationName).build();
        mConfig.setConversation(conversation);

        PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(this);
        photoLibrary.createConversation(this, mConfig, new Response.Listener<ConversationResponse>()
        {
            @Override
            public void onResponse(ConversationResponse response)
            {
                onConversationCreated(response);
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                onCouldNotCreateConversation(error);
            }
        });
    }

    private void onConversationCreated(ConversationResponse response)
    {
        trackCreateConversation();

        hideSoftKeyBoard();

        // The conversation handed to the next screen is rebuilt from the server response, not from
        // the local name-only object.
        Conversation conversation = new Conversation.Builder().withConversationResponse(response).build();

        ConversationActivity.IntentBuilder intentBuilder = new ConversationActivity.IntentBuilder();
        Intent intent = intentBuilder.buildIntent(this, conversation);
        // finish runs before startActivity, so the conversation screen replaces this one and Back
        // does not return to the creation form.
        finish();
        startActivity(intent);
    }

    private void onCouldNotCreateConversation(VolleyError error)
    {
        showException(error);
    }

    private void trackCreateConversation()
    {
        AnalyticsEvent event = new AnalyticsEvent.Builder()
            .withName("Groups.Actions.create")
            .build();
        trackAnalyticsEvent(event);
    }

    public static class CreateConversationIntentBuilder extends FragmentContainerActivity.IntentBuilder
    {
        /**
         * The action and the name extra are plain strings without a namespace prefix.
         */
        private static final String ACTION_CREATE_CONVERSATION = "CREATE_CONVERSATION";
        private static final String EXTRA_CONVERSATION_NAME = "CONVERSATION_NAME";

        public Intent buildIntent(Context context)
        {
            return buildIntentForFragment(context, CreateConversationActivity.class, CreateConversationFragment.class);
        }

        public String getConversationName(Intent intent)
        {
            return intent.getStringExtra(EXTRA_CONVERSATION_NAME);
        }

        public Intent buildIntentCreateConversation(Conversation conversation)
        {
            Intent retVal = new Intent(ACTION_CREATE_CONVERSATION);
            // Only the conversation's name travels in the broadcast.
            retVal.putExtra(EXTRA_CONVERSATION_NAME, conversation.mName);
            return retVal;
        }

        public boolean isIntentCreateConversation(Intent intent)
        {
            if (intent == null)
            {
                throw new IllegalArgumentException("intent");
            }
            return ACTION_CREATE_CONVERSATION.equals(intent.getAction());
        }

        /**
         * Builds one GenericBroadcastReceiver and registers it once for each action in the array,
         * which here means a single registration. The caller keeps the returned receiver so it can
         * be unregistered later.
         */
        public GenericBroadcastReceiver registerBroadcastReceiver(Context context, GenericBroadcastReceiver.IListener listener)
        {
            String[] actions = new String[]{ACTION_CREATE_CONVERSATION};
            GenericBroadcastReceiver retVal = new GenericBroadcastReceiver(listener);
            for (String action : actions)
            {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(action);
                GenericBroadcastReceiver.register(context, retVal, intentFilter);
            }
            return retVal;
        }
    }
}
