/*
 * A compact post composer bound to a layout through fixed view ids: a message field plus albums,
 * photos, submit and expand/collapse controls. init attaches click handlers and a validator over
 * the message field, and each validation change recomputes whether submit is enabled. The three
 * post actions run at once when a conversation is known; otherwise they first create one through
 * the photo library from the listener's recipients and continue in a callback. The root view and
 * listener are held only weakly, so most work stops quietly once the view is gone. Most methods
 * read the root view reference without a null check, so init must run before them.
 */
package io.heirloom.app.views;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.activities.BaseActivity;
import io.heirloom.app.activities.CreateAlbumPostActivity;
import io.heirloom.app.activities.CreatePostActivity;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.content.ConversationPost;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.conversations.CreateConversationConfig;
import io.heirloom.app.conversations.Invitation;
import io.heirloom.app.forms.FormValidator;
import io.heirloom.app.net.VolleyErrorUtils;
import io.heirloom.app.net.response.ConversationPostResponse;
import io.heirloom.app.net.response.ConversationResponse;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class CreatePostMiniWidget implements FormValidator.IListener {

    private static final String LOG_TAG = CreatePostMiniWidget.class.getSimpleName();

    private static boolean DEBUG = false;

    /**
     * Conversation associated with the post.
     * If null, conversation is created on demand before the post
     */
    private Conversation mConversation = null;

    /**
     * Built by registerFormValidator and set back to null by destroy; adaptViewButton calls
     * isValid on it, so it has to exist whenever the button state is recomputed.
     */
    private FormValidator mFormValidator = null;

    /**
     * Weak, so the widget does not keep the view hierarchy alive; after destroy or collection,
     * get() yields null and the view helpers return early.
     */
    private WeakReference<View> mRootViewRef = null;

    /**
     * Null until setListener and again after destroy, in which case every notify call and
     * recipient lookup does nothing or yields null.
     */
    private WeakReference<IListener> mListenerRef = null;

    /**
     * Initialize the widget associated with the specified root view
     *
     * @param rootView
     */
    public void init(View rootView) {
        // A null conversation means the first album, photo or submit action will create one from
        // the listener's recipients.
        init(null, rootView);
    }

    /**
     * Initialize the widget associated with the specified root view.
     *
     * @param conversation Linked conversation to which all post will be linked to. If null, a new conversation is
     *                     created transparently
     * @param rootView
     */
    public void init(Conversation conversation, View rootView) {

        if (rootView == null) {
            throw new IllegalArgumentException("rootView");
        }

        // Overwrites any earlier conversation, null included, so re-initialising without one
        // switches the widget back to create-on-demand.
        mConversation = conversation;
        mRootViewRef = new WeakReference<View>(rootView);

        // Message

        EditText messageView = (EditText) rootView.findViewById(R.id.create_post_mini_message);
        messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMessageViewClicked();
            }
        });

        // Albums

        View albumsView = rootView.findViewById(R.id.create_post_mini_albums);
        albumsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAlbumsViewClicked();
            }
        });

        // Photos

        View photosView = rootView.findViewById(R.id.create_post_mini_photos);
        photosView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPhotosViewClicked();
            }
        });

        // Submit

        View submitView = rootView.findViewById(R.id.create_post_mini_submit);
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSubmitViewClicked();
            }
        });

        // Toggle expand/collapse

        View expandCollapseView = rootView.findViewById(R.id.create_post_mini_expand_collapse);
        expandCollapseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExpandCollapseViewClicked();
            }
        });

        // Skipped when a validator already exists, so a second init without destroy keeps the
        // validator bound to the first root view.
        registerFormValidator();
        // Sets the initial submit state before any text change, since the validator listener only
        // fires on later changes.
        adaptView();

    }

    /**
     * Sets the conversation for which posts will be made to
     *
     * @param conversation
     */
    public void setConversation(Conversation conversation) {
        // Does not recompute the submit button, so its enabled state reflects the new conversation
        // only after the next validation change.
        mConversation = conversation;
    }

    /**
     * Gets the conversation for which posts will be made to
     *
     * @return
     */
    public Conversation getConversation() {
        return mConversation;
    }

    /**
     * Updates the state of the widget from the state of another one
     *
     * @param previousWidget
     */
    public void updateFrom(CreatePostMiniWidget previousWidget) {
        // A null source leaves the current text as it is.
        if (previousWidget != null) {
            // Copy message
            EditText messageView = (EditText) mRootViewRef.get().findViewById(R.id.create_post_mini_message);
            messageView.setText(previousWidget.getText());
        }
    }

    /**
     * Gets the text corresponding to the post to be made
     *
     * @return Text entered in the post text
     */
    public String getText() {
        // Returns null, not an empty string, before init or once the root view has been released.
        String retVal = null;
        if (mRootViewRef != null && mRootViewRef.get() != null) {
            EditText messageView = (EditText) mRootViewRef.get().findViewById(R.id.create_post_mini_message);
            retVal = messageView.getText().toString();
        }
        return retVal;
    }

    /**
     * Destroy the widget
     */
    public void destroy() {
        // The validator is unregistered and dropped, so a later init registers a new one.
        unregisterFormValidator();
        // Network callbacks that arrive after this find no listener and notify nobody.
        mListenerRef = null;
        if (mRootViewRef != null) {
            mRootViewRef.clear();
        }
    }

    /**
     * Collapse the widget
     */
    public void collapse() {
        // GONE rather than INVISIBLE, so the actions container takes no layout space while
        // collapsed.
        setActionContainerVisibility(View.GONE);
    }

    /**
     * Reset the widget
     */
    public void reset() {
        // Order is collapse, hide the keyboard, then empty the message field.
        collapse();
        hideSoftKeyBoard();
        resetMessage();
    }

    /**
     * Sets the listener which is notified when this widget has events
     *
     * @param listener
     */
    public synchronized void setListener(IListener listener) {
        // Null is rejected here; destroy is the way to drop the listener.
        if (listener == null) {
            throw new IllegalArgumentException();
        }
        // Synchronized with getListener so the reference swap and reads do not interleave.
        mListenerRef = new WeakReference<IListener>(listener);
    }

    // FormValidator.IListener methods

    @Override
    public void onFormValidationStateHasChanged(FormValidator validator, View sourceView, boolean isValid) {
        // The isValid argument is ignored; the button state is recomputed from the validator and
        // recipients every time.
        adaptView();
    }

    // Private methods

    private void onExpandCollapseViewClicked() {
        // Expanded means the actions container is VISIBLE; INVISIBLE and GONE both count as
        // collapsed, and a released root view also reads as collapsed.
        if (isExpanded()) {
            collapse();
        } else {
            expand();
        }
    }

    private boolean isExpanded() {
        boolean retVal = false;
        View rootView = mRootViewRef.get();
        if (rootView != null) {
            View actionsContainerView = rootView.findViewById(R.id.create_post_mini_actions_container);
            if (actionsContainerView.getVisibility() == View.VISIBLE) {
                retVal = true;
            }
        }
        return retVal;
    }

    private void adaptView() {
        adaptViewButton();
    }

    private void adaptViewButton() {
        View rootView = mRootViewRef.get();
        if (rootView != null) {
            Context context = rootView.getContext();
            if (context != null) {
                ImageView submitView = (ImageView) rootView.findViewById(R.id.create_post_mini_submit);
                // Example: non-empty text with no conversation and an empty recipient list gives
                // disabled; once a conversation is set, recipients are not consulted.
                boolean enabled = mFormValidator.isValid();
                if (mConversation == null) {
                    ArrayList<Invitation> recipients = getRecipientsFromListener();
                    if (recipients == null || recipients.size() <= 0) {
                        enabled = false;
                    }
                }
                submitView.setEnabled(enabled);
            }
        }
    }

    private void expand() {
        setActionContainerVisibility(View.VISIBLE);
    }

    private void setActionContainerVisibility(int visibility) {
        View rootView = mRootViewRef.get();
        if (rootView != null) {
            View actionsContainerView = rootView.findViewById(R.id.create_post_mini_actions_container);
            actionsContainerView.setVisibility(visibility);
        }
    }

    private void registerFormValidator() {
        if (mFormValidator == null) {
            View rootView = mRootViewRef.get();
            if (rootView != null) {
                // The validator is attached to the message field only; the other controls do not
                // affect it.
                mFormValidator = new FormValidator()
                        .addNonEmptyTextField(R.id.create_post_mini_message);
                mFormValidator.register(rootView);
                mFormValidator.addListener(this);
            }
        }
    }

    private void unregisterFormValidator() {
        if (mFormValidator != null) {
            mFormValidator.unregister();
            mFormValidator = null;
        }
    }

    private void onMessageViewClicked() {
        expand();
    }

    /**
     * Creates a conversation from the listener's recipients and then runs the callback; with null
     * or empty recipients it returns before any request, so the pending action silently does
     * nothing.
     */
    private void createConversation(final ConversationCreatedCallback callback) {

        // Build conversation config

        ArrayList<Invitation> recipients = getRecipientsFromListener();
        if (recipients == null || recipients.size() <= 0) {
            return;
        }

        CreateConversationConfig conversationConfig = new CreateConversationConfig();
        conversationConfig.setInvitations(recipients);
        // Named with the config's default name; the server response later replaces this local
        // object.
        Conversation conversation = new Conversation.Builder()
                .withName(conversationConfig.getDefaultName())
                .build();
        conversationConfig.setConversation(conversation);

        trackAnalyticsEvent("Groups.Actions.create");

        Toast.makeText(getContext(), R.string.new_message_create, Toast.LENGTH_SHORT).show();

        // Paired with onResponseReceived in both the success and error handlers, so the listener
        // always gets one after the other.
        notifyListenerRequestSent();

        PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(getContext());
        photoLibrary.createConversation(getContext(), conversationConfig, new Response.Listener<ConversationResponse>() {
            @Override
            public void onResponse(ConversationResponse response) {
                notifyListenerResponseReceived();
                // Assigned before the callback because every post method returns early while the
                // conversation is null.
                mConversation = new Conversation.Builder().withConversationResponse(response).build();
                callback.onConversationCreated();
            }
        }, new Response.ErrorListener() {
            // On failure the callback is not run and the conversation stays null, so the next
            // action tries to create one again.
            @Override
            public void onErrorResponse(VolleyError error) {
                notifyListenerResponseReceived();
                Context context = getContext();
                if (context != null) {
                    Toast.makeText(context, R.string.new_message_error, Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    private void trackAnalyticsEvent(String eventName) {
        // Null when the context is not a BaseActivity; the event is then dropped, logged only in
        // debug builds.
        BaseActivity activity = BaseActivity.from(getContext());
        if (activity != null) {
            activity.trackAnalyticsEvent(eventName);
        } else if (DEBUG) {
            Log.e(LOG_TAG, "Could not get BaseActivity to track analytics event.");
        }
    }

    private void onAlbumsViewClicked() {

        if (mConversation != null) {
            createAlbumPost();
        } else {
            createConversation(new ConversationCreatedCallback() {
                @Override
                public void onConversationCreated() {
                    createAlbumPost();
                }
            });
        }

    }

    /**
     * Repeats the conversation check because it is also reached from the creation callback.
     */
    private void createAlbumPost() {
        if (mConversation != null) {
            View rootView = mRootViewRef.get();
            if (rootView != null) {
                // Get post text
                EditText messageView = (EditText) rootView.findViewById(R.id.create_post_mini_message);
                // The current message text is passed along so the album screen starts with it.
                String message = messageView.getText().toString();
                // Start post
                CreateAlbumPostActivity.CreateAlbumPostIntentBuilder intentBuilder =
                        new CreateAlbumPostActivity.CreateAlbumPostIntentBuilder();
                Context context = getContext();
                Intent intent =
                        intentBuilder.buildIntent(context, mConversation, message, 0);
                startActivity(intent);
            }
        }
    }

    private void onPhotosViewClicked() {

        if (mConversation != null) {
            createPhotosPost();
        } else {
            createConversation(new ConversationCreatedCallback() {
                @Override
                public void onConversationCreated() {
                    createPhotosPost();
                }
            });
        }

    }

    private void createPhotosPost() {
        View rootView = mRootViewRef.get();
        if (rootView != null && mConversation != null) {
            // Get post text
            EditText messageView = (EditText) rootView.findViewById(R.id.create_post_mini_message);
            String message = messageView.getText().toString();
            // Start post
            Context context = rootView.getContext();
            CreatePostActivity.CreatePostIntentBuilder intentBuilder =
                    new CreatePostActivity.CreatePostIntentBuilder();
            Intent intent = intentBuilder.buildIntentForShowPhotos(context, mConversation, null, message);
            startActivity(intent);
        }
    }

    /**
     * Uses request code 0.
     */
    private void startActivity(Intent intent) {
        startActivity(intent, 0);
    }

    private void startActivity(Intent intent, int requestCode) {
        Context context = getContext();
        BaseActivity activity = BaseActivity.from(context);
        if (DEBUG) {
            Log.d(LOG_TAG, "startActivity: activity=" + activity);
        }
        // A context that is not a BaseActivity gets a plain start with no result; otherwise the
        // hosting activity launches it for a result.
        if (activity == null) {
            context.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }

    private void onSubmitViewClicked() {
        if (mConversation != null) {
            createPost();
        } else {
            createConversation(new ConversationCreatedCallback() {
                @Override
                public void onConversationCreated() {
                    createPost();
                }
            });
        }
    }

    /**
     * Sends a text-only post to the current conversation; returns without a request when the view,
     * conversation or context is gone.
     */
    private void createPost() {

        View rootView = mRootViewRef.get();
        if (rootView == null || mConversation == null) {
            return;
        }

        Context context = rootView.getContext();
        if (context == null) {
            return;
        }

        EditText messageView = (EditText) rootView.findViewById(R.id.create_post_mini_message);
        final String message = messageView.getText().toString();

        // An empty message sends nothing, even if this was reached through the
        // conversation-creation callback.
        if (TextUtils.isEmpty(message)) {
            return;
        }

        ConversationPost textPost =
                new ConversationPost.Builder().withConversation(mConversation)
                        .withMessage(message)
                        .build();

        trackAnalyticsEvent("Groups.Actions.Post");

        Toast.makeText(getContext(), R.string.new_message_post, Toast.LENGTH_SHORT).show();

        notifyListenerRequestSent();

        PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);
        // Success and failure are both routed to the widget's own handlers so the listener
        // receives the matching notifications.
        photoLibrary.createPhotosPost(context, mConversation, textPost, null,
                new Response.Listener<ConversationPostResponse>() {
                    @Override
                    public void onResponse(ConversationPostResponse response) {
                        onCreatePostSuccess();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onCreatePostError(error);
                    }
                });
    }

    /**
     * Polled afresh on each button recomputation and each conversation creation, so changes in the
     * listener's recipients show up on the next call.
     */
    private ArrayList<Invitation> getRecipientsFromListener() {
        ArrayList<Invitation> retVal = null;
        IListener listener = getListener();
        if (listener != null) {
            retVal = listener.getRecipients();
        }
        return retVal;
    }

    private void onCreatePostSuccess() {
        // The widget is collapsed and cleared before the listener hears onResponseReceived and
        // then onPostCreated.
        reset();
        notifyListenerResponseReceived();
        notifyListenerPostCreated();
    }

    /**
     * Returns null when no listener was set, after destroy, or once the weakly held listener has
     * been collected.
     */
    private synchronized IListener getListener() {
        IListener retVal = null;
        if (mListenerRef != null) {
            retVal = mListenerRef.get();
        }
        return retVal;
    }

    private void notifyListenerPostCreated() {
        IListener listener = getListener();
        if (listener != null) {
            listener.onPostCreated();
        }
    }

    private void notifyListenerRequestSent() {
        IListener listener = getListener();
        if (listener != null) {
            listener.onRequestSent();
        }
    }

    private void notifyListenerResponseReceived() {
        IListener listener = getListener();
        if (listener != null) {
            listener.onResponseReceived();
        }
    }

    private void hideSoftKeyBoard() {
        Context context = getContext();
        if (context != null) {
            BaseActivity baseActivity = BaseActivity.from(context);
            if (baseActivity != null) {
                baseActivity.hideSoftKeyBoard();
            }
        }
    }

    /**
     * Null once the root view has been released.
     */
    private Context getContext() {
        Context retVal = null;
        View rootView = mRootViewRef.get();
        if (rootView != null) {
            retVal = rootView.getContext();
        }
        return retVal;
    }

    private void resetMessage() {
        View rootView = mRootViewRef.get();
        if (rootView != null) {
            Context context = rootView.getContext();
            if (context != null) {
                EditText messageView = (EditText) rootView.findViewById(R.id.create_post_mini_message);
                // Emptying the field also changes the message text the validator watches.
                messageView.setText(null);
            }
        }
    }

    /**
     * Logs the error, closes the request/response pair and shows a toast if still attached; the
     * typed message stays in the field.
     */
    private void onCreatePostError(VolleyError error) {

        VolleyErrorUtils.dump(LOG_TAG, "onCreatePostError", error);

        notifyListenerResponseReceived();

        Context context = getContext();
        if (context != null) {
            Toast.makeText(context, R.string.new_message_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Interface implemented by listeners to post created events
     */
    public interface IListener {
        /**
         * Sent after a post succeeds, once the widget has been reset.
         */
        void onPostCreated();

        void onRequestSent();

        void onResponseReceived();

        /**
         * May return null or an empty list; either disables submit and blocks conversation
         * creation when no conversation is set.
         */
        ArrayList<Invitation> getRecipients();
    }

    /**
     * Continuation run only after a conversation is created successfully.
     */
    private interface ConversationCreatedCallback {
        void onConversationCreated();
    }

}
