/*
 * Reads a conversation id, a message and an album id from the launch intent and passes them to the
 * fragment it builds. On request it posts the album to a conversation through a Volley request.
 * Success records an analytics event and closes the screen; failure shows the error and leaves the
 * screen open. The nested builder writes these extras and also reads them back, so launching code
 * and the activity must use that builder's keys.
 */
package io.heirloom.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.analytics.AnalyticsEvent;
import io.heirloom.app.authentication.UserNotAuthenticatedException;
import io.heirloom.app.content.Album;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.fragments.CreateAlbumPostFragment;
import io.heirloom.app.net.response.ConversationPostResponse;

public class CreateAlbumPostActivity extends FragmentContainerActivity
{
    private static final String LOG_TAG = CreateAlbumPostActivity.class.getSimpleName();
    private static final boolean DEBUG = false;

    private String mMessage = null;
    private int mConversationId = 0;
    private int mAlbumId = 0;

    /**
     * Returns the context cast to this activity when its class is this one or a subclass, and null
     * otherwise; a null context throws on getClass.
     */
    public static CreateAlbumPostActivity from(Context context)
    {
        if (CreateAlbumPostActivity.class.isAssignableFrom(context.getClass()))
        {
            return (CreateAlbumPostActivity) context;
        }
        return null;
    }

    /**
     * The toast appears before the request is even built. If the user is not authenticated, the
     * exception is shown and nothing is queued. The two listeners call back into this activity.
     */
    public void onCreatePostForAlbum(Conversation conversation, String message, Album album)
    {
        Toast.makeText(this, R.string.new_message_post, Toast.LENGTH_SHORT).show();
        Request request;

        try
        {
            request = AppHandles.getRequestBuilder(this).buildRequestPostConversationPostsAlbum(this, conversation, message, album, new Response.Listener<ConversationPostResponse>()
            {
                @Override
                public void onResponse(ConversationPostResponse response)
                {
                    onCreatePostForAlbumSuccess();
                }

            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    onCreatePostForAlbumError(error);
                }
            });
        }
        catch (UserNotAuthenticatedException ex)
        {
            showException(ex);
            // The catch branch must assign request for definite assignment. The single null check
            // below then decides whether anything is queued.
            request = null;
        }

        if (request != null)
        {
            AppHandles.getRequestQueue(this).add(request);
        }
    }

    /**
     * Runs only from the request's success listener. It records the share event and then closes
     * the activity.
     */
    private void onCreatePostForAlbumSuccess()
    {
        trackCreateAlbumPost();
        finish();
    }

    private void trackCreateAlbumPost()
    {
        AnalyticsEvent event = new AnalyticsEvent.Builder()
            .withName("Groups.Actions.AddAlbum.share")
            .build();
        trackAnalyticsEvent(event);
    }

    /**
     * On failure the activity stays open and only the error is shown.
     */
    private void onCreatePostForAlbumError(VolleyError error)
    {
        showException(error);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // buildFragmentForIntent passes these fields to the fragment, so they are filled in before
        // super.onCreate, where the base class may build it. If they were read later, the fragment
        // could receive the defaults of 0, null and 0.
        initFromIntent(getIntent());
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setActionBarTitle(R.string.activity_create_album_post);
    }

    @Override
    protected Fragment buildFragmentForIntent(Intent intent)
    {
        // A null fragment is fatal. Only a CreateAlbumPostFragment gets init with the ids and
        // message; any other fragment type is returned untouched.
        Fragment retVal = super.buildFragmentForIntent(intent);

        if (retVal == null)
        {
            throw new IllegalStateException("Could not build fragment for intent");
        }

        if (CreateAlbumPostFragment.class.isAssignableFrom(retVal.getClass()))
        {
            CreateAlbumPostFragment createAlbumPostFragment = (CreateAlbumPostFragment)retVal;
            createAlbumPostFragment.init(mConversationId, mMessage, mAlbumId);
        }

        return retVal;
    }

    /**
     * When an extra is missing, the ids come back as -1 and the message as null, replacing the
     * field defaults.
     */
    private void initFromIntent(Intent intent)
    {
        CreateAlbumPostIntentBuilder intentBuilder = new CreateAlbumPostIntentBuilder();
        mMessage = intentBuilder.getMessage(intent);
        mConversationId = intentBuilder.getConversationId(intent);
        mAlbumId = intentBuilder.getAlbumId(intent);
    }

    public static class CreateAlbumPostIntentBuilder extends FragmentContainerActivity.IntentBuilder
    {
        public Intent buildIntent(Context context, Conversation conversation, String message, int albumId)
        {
            if (context == null)
            {
                throw new IllegalArgumentException("context");
            }
            if (conversation == null)
            {
                throw new IllegalArgumentException("conversation");
            }

            // The base intent targets this activity and names the fragment class to show. The
            // message may be null, and albumId is stored as given without checks.
            Intent intent = super.buildIntentForFragment(context, CreateAlbumPostActivity.class, CreateAlbumPostFragment.class);
            intent.putExtra(IExtraColumns.CONVERSATION_ID, conversation.mConversationId);
            intent.putExtra(IExtraColumns.MESSAGE, message);
            intent.putExtra(IExtraColumns.ALBUM_ID, albumId);
            return intent;
        }

        /**
         * Gives -1 when the extra is absent, the same as getAlbumId.
         */
        public int getConversationId(Intent intent)
        {
            return intent.getIntExtra(IExtraColumns.CONVERSATION_ID, -1);
        }

        public String getMessage(Intent intent)
        {
            return intent.getStringExtra(IExtraColumns.MESSAGE);
        }

        public int getAlbumId(Intent intent)
        {
            return intent.getIntExtra(IExtraColumns.ALBUM_ID, -1);
        }

        public interface IExtraColumns
        {
            /**
             * Each key starts with String.valueOf of the class object, which is "class " plus the
             * builder's fully qualified name. The three extras are therefore namespaced to this
             * builder.
             */
            public static final String CONVERSATION_ID = String.valueOf(CreateAlbumPostIntentBuilder.class) + "CONVERSATION_ID";
            public static final String MESSAGE = String.valueOf(CreateAlbumPostIntentBuilder.class) + "MESSAGE";
            public static final String ALBUM_ID = String.valueOf(CreateAlbumPostIntentBuilder.class) + "ALBUM_ID";
        }
    }
}
