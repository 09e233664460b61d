/*
 * Shows a comment-entry fragment for one post and performs the comment upload itself when an
 * ACTION_CREATE_COMMENT intent reaches its receiver. On a fresh start the post comes from the
 * launch intent; after recreation the post and comment come from the saved bundle, and both are
 * written back on each save. The receiver is registered in onCreate and removed in onDestroy.
 * Success closes the activity, and failure hands the error to the fragment, which is looked up by
 * tag.
 */
package io.heirloom.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.common.GenericBroadcastReceiver;
import io.heirloom.app.content.ConversationPost;
import io.heirloom.app.content.PhotoLibrary;
import io.heirloom.app.content.PostComment;
import io.heirloom.app.fragments.CreateCommentForPostFragment;
import io.heirloom.app.net.response.PostCommentResponse;

public class CreateCommentForPostActivity extends FragmentContainerActivity implements GenericBroadcastReceiver.IListener
{
    /**
     * One builder instance serves to read extras, match the broadcast action and register the
     * receiver.
     */
    private CreateCommentForPostIntentBuilder mIntentBuilder = new CreateCommentForPostIntentBuilder();

    private ConversationPost mPost = null;
    private PostComment mComment = null;

    private GenericBroadcastReceiver mReceiver  = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // On restore, both objects are rebuilt from the bundle that onSaveInstanceState filled. On
        // a fresh start the comment begins empty.
        if (savedInstanceState != null)
        {
            mPost = new ConversationPost();
            mPost.fromBundle(savedInstanceState);

            mComment = new PostComment();
            mComment.fromBundle(savedInstanceState);
        }
        else
        {
            Intent intent = getIntent();
            mPost = mIntentBuilder.getConversationPost(intent);
            mComment = new PostComment();
        }

        // Registration happens before super.onCreate. registerReceiver skips the work if a
        // receiver is already held, so a repeated call adds no second one.
        registerReceiver();
        super.onCreate(savedInstanceState);
        setActionBarTitle(R.string.activity_create_comment_for_post);
    }

    @Override
    public void onDestroy()
    {
        // This pairs with the registration in onCreate, so create-comment broadcasts stop reaching
        // this activity once it is destroyed.
        unregisterReceiver();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The post and comment go into the same bundle as the base class state, and the fromBundle
        // calls in onCreate read them back.
        super.onSaveInstanceState(outState);
        mPost.toBundle(outState);
        mComment.toBundle(outState);
    }

    @Override
    protected Fragment buildFragmentForIntent(Intent intent)
    {
        // A null fragment is fatal. Only a CreateCommentForPostFragment receives mPost, which
        // onCreate has set before super.onCreate runs.
        Fragment retVal = super.buildFragmentForIntent(intent);

        if (retVal == null)
        {
            throw new IllegalStateException("Could not build fragment for intent");
        }

        if (CreateCommentForPostFragment.class.isAssignableFrom(retVal.getClass()))
        {
            CreateCommentForPostFragment createCommentForPostFragment = (CreateCommentForPostFragment)retVal;
            createCommentForPostFragment.setPost(mPost);
        }

        return retVal;
    }

    @Override
    public void onIntent(Context context, Intent intent)
    {
        // Intents with any other action are ignored.
        if (mIntentBuilder.isIntentCreateComment(intent))
        {
            onIntentCreateComment(context, intent);
        }
    }

    private void registerReceiver()
    {
        if (mReceiver == null)
        {
            mReceiver = mIntentBuilder.registerBroadcastReceiver(this, this);
        }
    }

    private void unregisterReceiver()
    {
        if (mReceiver != null)
        {
            // This calls the one-argument Context.unregisterReceiver, not the no-argument helper
            // it sits in. Clearing the field makes a second call do nothing.
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private void onCreateCommentSuccess()
    {
        finish();
    }

    private void onCreateCommentError(VolleyError error)
    {
        // The fragment is found using its canonical class name as the tag. The lookup returns null
        // when no fragment carries that tag.
        CreateCommentForPostFragment fragment = (CreateCommentForPostFragment)getSupportFragmentManager().findFragmentByTag(CreateCommentForPostFragment.class.getCanonicalName());
        fragment.setError(error);
    }

    private void onIntentCreateComment(Context context, Intent intent)
    {
        // The post and comment are taken from the broadcast intent, not from mPost or mComment, so
        // the sender decides what gets posted. PhotoLibrary performs the call, and both listeners
        // route back to this activity.
        ConversationPost post = mIntentBuilder.getConversationPost(intent);
        PostComment comment = mIntentBuilder.getPostComment(intent);
        PhotoLibrary photoLibrary = AppHandles.getPhotoLibrary(context);
        photoLibrary.createCommentForPost(context, post, comment, new Response.Listener<PostCommentResponse>()
        {
            @Override
            public void onResponse(PostCommentResponse response)
            {
                onCreateCommentSuccess();
            }
        }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                onCreateCommentError(error);
            }
        });
    }

    public static class CreateCommentForPostIntentBuilder extends FragmentContainerActivity.IntentBuilder
    {
        /**
         * The same plain string is used to build, register and match the broadcast, so all three
         * must stay in agreement.
         */
        private static final String ACTION_CREATE_COMMENT = "ACTION_CREATE_COMMENT";

        public Intent buildIntent(Context context, ConversationPost post)
        {
            if (context == null)
            {
                throw new IllegalArgumentException("context");
            }
            if (post == null)
            {
                throw new IllegalArgumentException("post");
            }

            Intent intent = buildIntentForFragment(context, CreateCommentForPostActivity.class, CreateCommentForPostFragment.class);
            // serialize writes the post into the intent; getConversationPost later reads it back
            // through getExtraSerializable, keyed by the class.
            post.serialize(intent);
            return intent;
        }

        public Intent buildIntentCreateComment(ConversationPost post, PostComment comment)
        {
            if (post == null)
            {
                throw new IllegalArgumentException("post");
            }
            if (comment == null)
            {
                throw new IllegalArgumentException("comment");
            }

            // The intent holds only an action, with no target component. It reaches whichever
            // receiver was registered for ACTION_CREATE_COMMENT.
            Intent retVal = new Intent(ACTION_CREATE_COMMENT);
            post.serialize(retVal);
            comment.serialize(retVal);
            return retVal;
        }

        public GenericBroadcastReceiver registerBroadcastReceiver(Context context, GenericBroadcastReceiver.IListener listener)
        {
            return registerBroadcastReceiver(context, listener, ACTION_CREATE_COMMENT);
        }

        public boolean isIntentCreateComment(Intent intent)
        {
            // Calling equals on the constant means a missing action gives false; a null intent
            // still throws.
            return ACTION_CREATE_COMMENT.equals(intent.getAction());
        }

        public ConversationPost getConversationPost(Intent intent)
        {
            // The extra is looked up by ConversationPost's class and cast back to that type.
            return (ConversationPost)getExtraSerializable(intent, ConversationPost.class);
        }

        public PostComment getPostComment(Intent intent)
        {
            return (PostComment)getExtraSerializable(intent, PostComment.class);
        }
    }
}
