/*
 * Shows the comments fragment for one conversation post carried in the launching intent. The post
 * is deserialized into mPost before super.onCreate runs, and buildFragmentForIntent passes it to
 * the fragment; the nested builder writes the post into the intent and reads it back.
 */
package io.heirloom.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import io.heirloom.app.R;
import io.heirloom.app.content.ConversationPost;
import io.heirloom.app.fragments.CommentsForPostFragment;

public class CommentsForPostActivity extends FragmentContainerActivity {

    private ConversationPost mPost = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Only a fresh start reads the intent; when recreated from saved state mPost stays null,
        // so buildFragmentForIntent would hand null to the fragment.
        if (savedInstanceState == null) {
            Intent intent = getIntent();

            if (intent != null) {
                CommentsForPostIntentBuilder intentBuilder = new CommentsForPostIntentBuilder();
                mPost = intentBuilder.getPost(intent);
            }
        }

        super.onCreate(savedInstanceState);

        setActionBarTitle(R.string.activity_comments_for_post);
    }

    @Override
    protected Fragment buildFragmentForIntent(Intent intent) {

        Fragment retVal = super.buildFragmentForIntent(intent);
        if (retVal == null) {
            throw new IllegalStateException("Could not build fragment for intent");
        }

        if (CommentsForPostFragment.class.isAssignableFrom(retVal.getClass())) {
            final CommentsForPostFragment commentsForPostFragment = (CommentsForPostFragment)retVal;
            commentsForPostFragment.setPost(mPost);
        }

        return retVal;
    }

    public static class CommentsForPostIntentBuilder extends FragmentContainerActivity.IntentBuilder {

        public Intent buildIntent(Context context, ConversationPost post) {

            Intent retVal = buildIntentForFragment(context, CommentsForPostActivity.class, CommentsForPostFragment.class);

            // The post writes its own fields into the intent extras; getPost reverses this with
            // deserialize.
            post.serialize(retVal);

            return retVal;
        }

        public ConversationPost getPost(Intent intent) {

            // A new post is returned even if the intent holds no serialized fields.
            ConversationPost retVal = new ConversationPost();
            retVal.deserialize(intent);

            return retVal;
        }
    }
}
