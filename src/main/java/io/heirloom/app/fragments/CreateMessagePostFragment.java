/*
 * Lets the user write a text-only post for a conversation, and broadcasts a create-post intent
 * when the submit button is pressed. The conversation is supplied through setConversation, written
 * into the saved-state bundle, and read back in onCreateView when the fragment is recreated. A
 * FormValidator links the message field to the submit button between onStart and onStop. onStart
 * also sets the button's enabled state from the current message. The post is built from the
 * field's text at the moment of the click.
 */
package io.heirloom.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import io.heirloom.app.R;
import io.heirloom.app.activities.CreatePostActivity;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.content.ConversationPost;
import io.heirloom.app.forms.FormValidator;

/**
 * Fragment used to create a new post inside a message board, of type textual message.
 */
public class CreateMessagePostFragment extends BaseFragment {

    /**
     * Must be non-null by the time onSaveInstanceState runs, because its fields are written into
     * the bundle there.
     */
    private Conversation mConversation = null;
    /**
     * Non-null only between onStart and onStop, so null means no validator is currently
     * registered.
     */
    private FormValidator mFormValidator = null;

    @Override
    public int getTitleResourceId() {
        return R.string.fragment_title_create_message_post;
    }

    public void setConversation(Conversation conversation) {
        mConversation = conversation;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mConversation.toBundle(outState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // savedInstanceState is non-null only when the fragment is being recreated. If the
        // instance no longer holds the conversation set through setConversation, a fresh
        // Conversation is created first and then filled from the bundle.
        if (savedInstanceState != null) {
            if (mConversation == null) {
                mConversation = new Conversation();
            }
            mConversation.fromBundle(savedInstanceState);
        }

        View retVal = layoutInflater.inflate(R.layout.fragment_create_message_post, container, false);
        View view = null;

        view = retVal.findViewById(R.id.fragment_create_post_button);
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCreateButtonClicked();
                }
            });
        }

        return retVal;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration needs getView(), so it runs in onStart, after onCreateView has built the
        // view.
        registerFormValidator();

        adaptView();
    }

    @Override
    public void onStop() {
        unregisterForValidator();

        super.onStop();
    }

    private void adaptView() {
        adaptViewActionButton();
    }

    private void adaptViewActionButton() {
        String message = getMessage();
        // TextUtils.isEmpty is true only for null or zero length, so a message of a single space
        // still enables the button.
        boolean enabled = !TextUtils.isEmpty(message);
        View view = getView().findViewById(R.id.fragment_create_post_button);
        view.setEnabled(enabled);
    }

    private void registerFormValidator() {
        // The null check stops a repeated onStart from registering a second validator on the same
        // views.
        if (mFormValidator == null) {
            mFormValidator = new FormValidator()
                    .addNonEmptyTextField(R.id.fragment_create_post_message)
                    .addSubmitView(R.id.fragment_create_post_button)
                    .register(getView());
        }
    }

    private void unregisterForValidator() {
        if (mFormValidator != null) {
            mFormValidator.unregister();
            // Resetting to null lets the next onStart register a new validator.
            mFormValidator = null;
        }
    }

    private void onCreateButtonClicked() {
        final Context context = getActivity();
        final ConversationPost conversationPost = buildConversationPost();
        final CreatePostActivity.CreatePostIntentBuilder intentBuilder = new CreatePostActivity.CreatePostIntentBuilder();
        // No photos are attached (null array, last argument 0). The intent is delivered with
        // sendBroadcast, so it reaches registered receivers rather than starting an activity.
        final Intent intent = intentBuilder.buildIntentCreatePost(mConversation, conversationPost, null/*no photos*/, 0);

        context.sendBroadcast(intent);
    }

    private ConversationPost buildConversationPost() {
        String message = getMessage();
        ConversationPost conversationPost = new ConversationPost.Builder()
                .withMessage(message)
                .build();

        return conversationPost;
    }

    private String getMessage() {
        // getView() returns the inflated layout only while the view exists, so this may be called
        // after onCreateView and before the view is destroyed.
        EditText messageEditText = (EditText) getView().findViewById(R.id.fragment_create_post_message);
        return messageEditText.getText().toString();
    }
}
