/*
 * Shows a photo grid with a message field, and broadcasts a create-post intent carrying the
 * multi-selected photos and the typed message. It reuses PhotoPickerFragment's grid and
 * action-button handling by returning this layout's ids from the resource-id overrides, and it
 * routes the action button to createPost. setPhotoIds turns starting photo ids into a picker
 * config that preselects them, and setMessage stores text that onStart writes into the field once.
 * The submit button is enabled only while at least one item is multi-selected; this is checked on
 * start and on every selection change. The conversation is saved to and restored from the state
 * bundle.
 */
package io.heirloom.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.activities.AbstractPickerActivity;
import io.heirloom.app.activities.CreatePostActivity;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.content.ConversationPost;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.forms.FormValidator;

import java.util.ArrayList;

/**
 * Fragment used to create a new post inside a message board, of type Photos post.
 */
public class CreatePhotosPostFragment extends PhotoPickerFragment {

    /**
     * Must be non-null by the time onSaveInstanceState runs, because it is written into the bundle
     * there.
     */
    private Conversation mConversation = null;
    private FormValidator mFormValidator = null;
    private int[] mStartPhotoIds = null;
    /**
     * Pending starting text for the message field, set through setMessage and cleared once onStart
     * has applied it.
     */
    private String mMessage = null;

    public void setConversation(Conversation conversation) {
        mConversation = conversation;
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setPhotoIds(int[] photoIds) {
        // The picker config turns multi-click on and makes it active by default, so taps toggle
        // selection. It passes null pass-through ids and preselects the given ids, and is then
        // handed to the parent through setPickerConfig.
        mStartPhotoIds = photoIds;
        final AbstractPickerActivity.Config config = new AbstractPickerActivity.Config()
                .withMultiClick(true)
                .withMultiClickEnabledByDefault(true)
                .withPassThroughIds(null)
                .withSelectedIds(mStartPhotoIds);
        setPickerConfig(config);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mConversation.toBundle(outState);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (mConversation == null) {
                mConversation = new Conversation();
            }
            mConversation.fromBundle(savedInstanceState);
        }

        // The parent inflates the layout from getContentViewResourceId and sets up the grid, so
        // the message field and button looked up later come from fragment_create_photos_post.
        View retVal = super.onCreateView(layoutInflater, container, savedInstanceState);

        adaptViewMessage(retVal);

        return retVal;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registration needs the view, so it runs only after onCreateView has returned it.
        registerFormValidator();

        adaptView();

        // The initial message is applied once, so typed text is kept when the fragment returns to
        // the foreground.
        EditText messageEditText = (EditText) getView().findViewById(R.id.fragment_create_post_message);
        if (mMessage != null) {
            messageEditText.setText(mMessage);
            mMessage = null;
        }
    }

    @Override
    public void onStop() {
        unregisterForValidator();

        super.onStop();
    }

    @Override
    public void onMultiSelectionChanged() {
        super.onMultiSelectionChanged();

        // Re-evaluating after each change means selecting the first photo enables the button and
        // clearing the last one disables it.
        adaptView();
    }

    private void adaptView() {
        // The enabled state depends only on the selection and not on the message, so a post with
        // photos and an empty message can be submitted.
        boolean enabled = getAdapter().hasAtLeastOneIdMultiSelected();

        View view = getView().findViewById(R.id.fragment_create_post_button);
        view.setEnabled(enabled);
    }

    @Override
    public boolean supportsOptionsMenu() {
        return false;
    }

    @Override
    public int getTitleResourceId() {
        // 0 is returned in place of a string resource id for the title.
        return 0;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.fragment_create_photos_post;
    }

    @Override
    protected int getHeteroAdaptableViewResourceId() {
        return R.id.fragment_create_photos_post_grid;
    }

    @Override
    protected int getEmptyViewResourceId() {
        return R.id.fragment_create_photos_post_empty;
    }

    @Override
    protected int getPullToRefreshContainerResourceId() {
        return R.id.fragment_create_photos_post_grid_pull_to_refresh_container;
    }

    @Override
    protected int[] getPullToRefreshChildrenResourceIds() {
        return new int[]{
                R.id.fragment_create_photos_post_grid,
                R.id.fragment_create_photos_post_empty
        };
    }

    @Override
    protected int getActionButtonViewId() {
        return R.id.fragment_create_post_button;
    }

    @Override
    protected void onActionButtonClicked() {
        createPost();
    }

    @Override
    public void onScrollStateChanged(int position) {
        // The soft keyboard is hidden on every scroll-state change, whatever the argument, so it
        // does not cover the grid while the user browses photos.
        hideSoftKeyBoard();
    }

    private void adaptViewMessage(View rootView) {
        TextView view = (TextView)rootView.findViewById(R.id.fragment_create_post_message);
    }

    private void registerFormValidator() {
        if (mFormValidator == null) {
            // Only the submit view is registered, with no non-empty text field, so the validator
            // never requires a message here, unlike the text-only post.
            mFormValidator = new FormValidator()
                    .addSubmitView(R.id.fragment_create_post_button)
                    .register(getView());
        }
    }

    private void unregisterForValidator() {
        if (mFormValidator != null) {
            mFormValidator.unregister();
            mFormValidator = null;
        }
    }

    private void createPost() {
        final Context context = getActivity();
        final ConversationPost conversationPost = buildConversationPost();
        final CreatePostActivity.CreatePostIntentBuilder intentBuilder = new CreatePostActivity.CreatePostIntentBuilder();
        final PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);
        // The adapter hands back content ids, and the photo library maps them to photo ids before
        // they are placed in the intent.
        final ArrayList<Long> selectedIds = getAdapter().getMultiSelectedIds();
        final int[] selectedPhotoIds = photoLibrary.getPhotoIdsForContentIds(context, selectedIds);

        // Nothing is posted if no photo is selected
        if (selectedPhotoIds != null &&
                selectedPhotoIds.length > 0) {
            // Last argument 0; the intent goes out with sendBroadcast to registered receivers,
            // carrying the conversation, the message and the mapped photo ids.
            Intent intent = intentBuilder.buildIntentCreatePost(mConversation, conversationPost, selectedPhotoIds, 0);
            context.sendBroadcast(intent);
        }
    }

    private ConversationPost buildConversationPost() {
        String message = getMessage();
        ConversationPost conversationPost = new ConversationPost.Builder()
                .withMessage(message)
                .build();

        return conversationPost;
    }

    private String getMessage() {
        EditText messageEditText = (EditText) getView().findViewById(R.id.fragment_create_post_message);
        return messageEditText.getText().toString();
    }

}
