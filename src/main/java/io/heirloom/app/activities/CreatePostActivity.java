/*
 * Hosts the create-post screens and carries out the post that those screens send back. The
 * activity takes a conversation, an optional message and optional starting photo ids from its
 * launch intent, or from saved state when it is recreated, and passes them to whichever post
 * fragment the base container builds. CreatePostIntentBuilder builds and decodes both the launch
 * intents and the CREATE_POST broadcast, so each action string and extra key lives in one place.
 * From onCreate until onDestroy a receiver listens for that broadcast. Each broadcast triggers a
 * photo-library request; success records an analytics event and closes the activity, and failure
 * shows a toast.
 */
package io.heirloom.app.activities;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.analytics.AnalyticsEvent;
import io.heirloom.app.common.GenericBroadcastReceiver;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.content.ConversationPost;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.content.PhotosContentProvider;
import io.heirloom.app.fragments.CreateMessagePostFragment;
import io.heirloom.app.fragments.CreatePhotosPostFragment;
import io.heirloom.app.fragments.CreatePostFragment;
import io.heirloom.app.net.response.ConversationPostResponse;

/**
 * Implementing the listener lets the receiver created in registerForBroadcastReceiver hand each
 * matching broadcast to onIntent.
 */
public class CreatePostActivity extends FragmentContainerActivity implements
        GenericBroadcastReceiver.IListener {

    private static final boolean DEBUG = false;
    private static final String LOG_TAG = CreatePostActivity.class.getSimpleName();

    /**
     * Bundle keys for saved state. They must match between onSaveInstanceState and initFromBundle.
     */
    private static final String MESSAGE = "MESSAGE";
    private static final String PHOTO_IDS = "PHOTO_IDS";

    private String mMessage = null;
    private Conversation mConversation = null;
    private CreatePostIntentBuilder mIntentBuilder = new CreatePostIntentBuilder();
    private BroadcastReceiver mCreatePostBroadcastReceiver = null;
    /**
     * Stays null unless the launch intent used the show-photos action, so the message screen never
     * starts with photos.
     */
    private int[] mStartPhotoIds = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // With no bundle this is a first launch and the intent is the source; on recreation the
        // values written in onSaveInstanceState are read back instead.
        if (savedInstanceState == null) {
            initFromIntent(getIntent());
        } else {
            initFromBundle(savedInstanceState);
        }
        // Clear the create post session
        clearCreatePostSession();

        // Register for broadcast
        registerForBroadcastReceiver();
        // Runs after the fields are filled, so any fragment built through buildFragmentForIntent
        // during base setup receives the conversation, message and photo ids.
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.activity_create_post);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The conversation writes its own keys into the same bundle, and initFromBundle reads them
        // back through fromBundle.
        mConversation.toBundle(outState);
        // A null array or message is stored as null and comes back as null on restore.
        outState.putIntArray(PHOTO_IDS, mStartPhotoIds);
        outState.putString(MESSAGE, mMessage);
    }

    @Override
    public void onDestroy() {
        unregisterForBroadcastReceiver();
        super.onDestroy();
    }

    @Override
    protected Fragment buildFragmentForIntent(Intent intent) {
        Fragment retVal = super.buildFragmentForIntent(intent);
        // The base container must produce a fragment for every launch intent; without one the
        // screen cannot work, so this fails at once.
        if (retVal == null) {
            throw new IllegalStateException("Could not build fragment for intent");
        }

        Class createPostClass = CreatePostFragment.class;
        Class fragmentClass = retVal.getClass();
        // The checks run in order and only the first matching branch runs. A CreatePostFragment
        // gets the conversation and photo ids, a photos fragment also gets the message, a message
        // fragment gets only the conversation, and any other fragment is returned untouched.
        if (createPostClass.isAssignableFrom(fragmentClass)) {
            CreatePostFragment createPostFragment = (CreatePostFragment) retVal;
            createPostFragment.setConversation(mConversation);
            createPostFragment.setPhotoIds(mStartPhotoIds);
        } else if (CreatePhotosPostFragment.class.isAssignableFrom(fragmentClass)) {
            CreatePhotosPostFragment createPhotosPostFragment = (CreatePhotosPostFragment) retVal;
            createPhotosPostFragment.setConversation(mConversation);
            createPhotosPostFragment.setPhotoIds(mStartPhotoIds);
            createPhotosPostFragment.setMessage(mMessage);
        } else if (CreateMessagePostFragment.class.isAssignableFrom(fragmentClass)) {
            CreateMessagePostFragment createMessagePostFragment =
                    (CreateMessagePostFragment) retVal;
            createMessagePostFragment.setConversation(mConversation);
        }
        return retVal;
    }

    @Override
    public void onIntent(Context context, Intent intent) {
        // Only CREATE_POST broadcasts are acted on. That is also the only action in the receiver's
        // filter.
        if (mIntentBuilder.isCreatePost(intent)) {
            onIntentCreatePost(context, intent);
        }
    }

    /**
     * Rebuilds the conversation, post and photo ids from the broadcast extras and starts the
     * request; the listeners run later, when the response arrives.
     */
    private void onIntentCreatePost(Context context, Intent intent) {

        Conversation conversation = mIntentBuilder.getConversation(intent);
        ConversationPost post = mIntentBuilder.getConversationPost(intent);
        int[] photoIds = mIntentBuilder.getPhotoIds(intent);

        // The toast appears as soon as the request starts, before its outcome is known.
        Toast.makeText(this, R.string.new_message_post, Toast.LENGTH_SHORT).show();
        PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);
        // Success closes the activity. An error only shows a toast, and the screen stays open so
        // the user can try again.
        photoLibrary.createPhotosPost(context, conversation, post, photoIds,
                new Response.Listener<ConversationPostResponse>() {
                    @Override
                    public void onResponse(ConversationPostResponse conversationPostResponse) {
                        onCreatePostSuccess();
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        onCreatePostError(volleyError);
                    }
                });
    }

    private void initFromIntent(Intent intent) {
        // A null intent leaves the message, conversation and photo ids null.
        if (intent != null) {
            mMessage = mIntentBuilder.getMessage(intent);
            mConversation = mIntentBuilder.getConversation(intent);

            // Photo ids are taken only for show-photos intents; a message intent leaves
            // mStartPhotoIds null even if it carries that extra.
            if (mIntentBuilder.isIntentForShowPhotos(intent)) {
                mStartPhotoIds = mIntentBuilder.getPhotoIds(intent);
            }
        }
    }

    /**
     * Mirrors onSaveInstanceState key for key, so a change to one side must be made on the other.
     */
    private void initFromBundle(Bundle savedInstanceState) {
        mMessage = savedInstanceState.getString(MESSAGE);
        mConversation = new Conversation();
        mConversation.fromBundle(savedInstanceState);
        mStartPhotoIds = savedInstanceState.getIntArray(PHOTO_IDS);
    }

    private void onCreatePostSuccess() {
        // The event is tracked before finish so it is recorded while the activity is still
        // running.
        trackAddPhotosToGroup();
        finish();
    }

    private void trackAddPhotosToGroup() {
        AnalyticsEvent event = new AnalyticsEvent.Builder()
                .withName("Groups.Actions.AddPhoto.share")
                .build();
        trackAnalyticsEvent(event);
    }

    private void onCreatePostError(VolleyError error) {
        // The Volley error is not shown; the user always sees the same fixed text.
        Toast.makeText(this, "Could not create post", Toast.LENGTH_LONG).show();
    }

    private void registerForBroadcastReceiver() {
        // The null check prevents a second registration; the stored receiver is what
        // unregisterForBroadcastReceiver later removes.
        if (mCreatePostBroadcastReceiver == null) {
            mCreatePostBroadcastReceiver = mIntentBuilder.registerBroadcastReceiver(this, this);
        }
    }

    private void unregisterForBroadcastReceiver() {
        if (mCreatePostBroadcastReceiver != null) {
            unregisterReceiver(mCreatePostBroadcastReceiver);
            // Clearing the field allows a later registration to go ahead.
            mCreatePostBroadcastReceiver = null;
        }
    }

    private void clearCreatePostSession() {
        ContentResolver cr = getContentResolver();
        // Passing no selection removes every row under the create-posts sessions URI. Since
        // onCreate calls this, it also runs when the activity is recreated.
        cr.delete(PhotosContentProvider.buildContentUriSessionsCreatePosts(), null, null);
    }

    /**
     * Produces the intents that start this activity and the CREATE_POST broadcast, and reads their
     * extras back.
     */
    public static class CreatePostIntentBuilder extends FragmentContainerActivity.IntentBuilder {

        /**
         * CREATE_POST marks the broadcast that carries a finished post; the SHOW_ actions mark
         * launch intents.
         */
        private static final String ACTION_CREATE_POST = "CREATE_POST";
        private static final String ACTION_SHOW_CREATE_POST_ALBUM = "SHOW_CREATE_POST_ALBUM";
        private static final String ACTION_SHOW_CREATE_POST_PHOTOS = "SHOW_CREATE_POST_PHOTOS";
        private static final String ACTION_SHOW_CREATE_POST_MESSAGE = "SHOW_CREATE_POST_MESSAGE";
        private static final String EXTRA_MESSAGE = "MESSAGE";
        private static final String EXTRA_PHOTO_IDS = "PHOTO_IDS";
        private static final String EXTRA_ALBUM_ID = "ALBUM_ID";

        public Intent buildIntentForShowPhotos(Context context,
                                               Conversation conversation,
                                               int[] photoIds) {
            // Same as the four-argument form with a null message.
            return buildIntentForShowPhotos(context, conversation, photoIds, null);
        }

        public Intent buildIntentForShowPhotos(Context context,
                                               Conversation conversation,
                                               int[] photoIds,
                                               String message) {
            if (context == null) {
                throw new IllegalArgumentException("context");
            }
            if (conversation == null) {
                throw new IllegalArgumentException("conversation");
            }

            // The launch intent names both this activity and the fragment class to show. The
            // action lets isIntentForShowPhotos recognise it later.
            Intent intent = buildIntentForFragment(context, CreatePostActivity.class,
                    CreatePhotosPostFragment.class);
            intent.setAction(ACTION_SHOW_CREATE_POST_PHOTOS);
            conversation.serialize(intent);
            // Both photoIds and message may be null; readers then get null back from getPhotoIds
            // and getMessage.
            intent.putExtra(EXTRA_PHOTO_IDS, photoIds);
            intent.putExtra(EXTRA_MESSAGE, message);
            return intent;
        }

        public boolean isIntentForShowPhotos(Intent intent){
            return ACTION_SHOW_CREATE_POST_PHOTOS.equals(intent.getAction());
        }

        public Intent buildIntentForShowMessage(Context context, Conversation conversation) {
            if (context == null) {
                throw new IllegalArgumentException("context");
            }
            if (conversation == null) {
                throw new IllegalArgumentException("conversation");
            }

            Intent intent = buildIntentForFragment(context, CreatePostActivity.class, CreateMessagePostFragment.class);
            intent.setAction(ACTION_SHOW_CREATE_POST_MESSAGE);
            conversation.serialize(intent);
            return intent;
        }

        public boolean isIntentForShowMessage(Intent intent){
            return ACTION_SHOW_CREATE_POST_MESSAGE.equals(intent.getAction());
        }

        /**
         * Needs no context because the result is a bare action intent meant for broadcast, not for
         * starting a component.
         */
        public Intent buildIntentCreatePost(Conversation conversation,
                                            ConversationPost post,
                                            int[] photoIds,
                                            int albumId) {
            Intent intent = new Intent(ACTION_CREATE_POST);
            conversation.serialize(intent);
            post.serialize(intent);
            // When photoIds is null the extra is left out, and getPhotoIds then returns null.
            if (photoIds != null) {
                intent.putExtra(EXTRA_PHOTO_IDS, photoIds);
            }

            // Only positive ids are stored. getAlbumId falls back to 0, so an albumId of -3 is not
            // written and reads back as 0.
            if (albumId > 0) {
                intent.putExtra(EXTRA_ALBUM_ID, albumId);
            }

            return intent;
        }

        public boolean isCreatePost(Intent intent) {
            return ACTION_CREATE_POST.equals(intent.getAction());
        }

        public Conversation getConversation(Intent intent) {
            // Each call returns a new Conversation filled from the intent's extras by deserialize.
            Conversation retVal = new Conversation();
            retVal.deserialize(intent);
            return retVal;
        }

        public ConversationPost getConversationPost(Intent intent) {
            ConversationPost retVal = new ConversationPost();
            retVal.deserialize(intent);
            return retVal;
        }

        public int[] getPhotoIds(Intent intent) {
            return intent.getIntArrayExtra(EXTRA_PHOTO_IDS);
        }

        public int getAlbumId(Intent intent) {
            return intent.getIntExtra(EXTRA_ALBUM_ID, 0);
        }

        public String getMessage(Intent intent){
            return intent.getStringExtra(EXTRA_MESSAGE);
        }

        /**
         * The filter matches only CREATE_POST. The caller keeps the returned receiver and must
         * unregister it.
         */
        public GenericBroadcastReceiver registerBroadcastReceiver(Context context,
                                                                  GenericBroadcastReceiver.IListener listener) {
            GenericBroadcastReceiver retVal = new GenericBroadcastReceiver(listener);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_CREATE_POST);
            GenericBroadcastReceiver.register(context, retVal, intentFilter);
            return retVal;
        }
    }
}
