package io.heirloom.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import io.heirloom.app.fragments.NewMessageFragment;

/**
 * The container for the activity of creating a new message.
 */
public class NewMessageActivity
        extends FragmentContainerActivity {

    private static final boolean DEBUG = false;
    private static final String LOG_TAG = NewMessageActivity.class.getSimpleName();

    /**
     * Null is rejected with an exception. Any other object that is not a NewMessageActivity or a
     * subclass of it yields null.
     */
    public static NewMessageActivity from(Object obj) {
        if (obj == null) {
            throw new IllegalArgumentException("obj");
        }

        return NewMessageActivity.class.isAssignableFrom(obj.getClass()) ? (NewMessageActivity) obj : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // do the normal processing...
        super.onCreate(savedInstanceState);

        // hide the ActionBar.
        hideActionBar();
    }

    @Override
    public void onDestroy() {
        // call the base implementation
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // do the normal processing for base class...
        super.onSaveInstanceState(outState);
    }

    /**
     * Any failure looking up the fragment is ignored. onPostCreated runs only when the fragment is
     * found, after super.onActivityResult has run.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        NewMessageFragment newMessageFragment = null;

        try {
            newMessageFragment = (NewMessageFragment) getFragmentForClass(NewMessageFragment.class);
        } catch (Exception ignore) {
        }

        if (newMessageFragment != null) {
            // give the fragment a chance to handle post-onActivityResult() processing.
            newMessageFragment.onPostCreated();
        }
    }

    /**
     * IntentBuilder implementation that is responsible for creating
     * the intent appropriate for launching a new instance of the
     * NewMessageActivity container for NewMessageFragment.
     */
    public static class NewMessageIntentBuilder
            extends FragmentContainerActivity.IntentBuilder {
        public NewMessageIntentBuilder() {
            super();
        }

        /**
         * The intent names this activity as the container and NewMessageFragment as the fragment
         * it hosts.
         */
        public Intent buildIntent(Context context) {
            return buildIntentForFragment(
                    context,
                    NewMessageActivity.class,
                    NewMessageFragment.class
            );
        }
    }
}
