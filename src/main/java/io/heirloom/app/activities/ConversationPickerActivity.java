/*
 * Specializes the generic picker activity for choosing one conversation. Its builder tells the
 * base picker which activity, fragment and broadcast action to use, packs a chosen conversation id
 * with caller-supplied pass-through ids into a picked intent, and reads the first selected id back
 * out of such an intent.
 */
package io.heirloom.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;

import io.heirloom.app.R;
import io.heirloom.app.fragments.ConversationPickerFragment;

public class ConversationPickerActivity extends AbstractPickerActivity {

    @Override
    public PickerIntentBuilder createPickerIntentBuilder() {
        return new ConversationPickerIntentBuilder();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarTitle(R.string.activity_conversation_picker);
    }

    public static class ConversationPickerIntentBuilder extends PickerIntentBuilder {

        /**
         * Using the builder's canonical name as the action keeps this picker's result broadcast
         * distinct from other pickers.
         */
        private static final String ACTION_CONVERSATION_PICKED =
                ConversationPickerIntentBuilder.class.getCanonicalName();

        /**
         * Returns the first selected id and ignores any others, so selected ids {7, 9} give 7; a
         * missing config or a null or empty selection gives -1.
         */
        public int getConversationId(Intent intent) {
            final Config config = getConfig(intent);

            if (config != null) {
                final int[] selectedIds = config.getSelectedIds();
                if ((selectedIds != null) && (selectedIds.length > 0)) {
                    return selectedIds[0];
                }
            }

            return -1; // no conversation selected
        }

        @Override
        protected Class<? extends ActionBarActivity> getActivityClass() {
            return ConversationPickerActivity.class;
        }

        @Override
        protected Class<? extends Fragment> getFragmentClass() {
            return ConversationPickerFragment.class;
        }

        @Override
        protected String getPickedAction() {
            return ACTION_CONVERSATION_PICKED;
        }
        
        /**
         * The id is wrapped in a one-element array so getConversationId returns it; passThroughIds
         * are carried unchanged for the receiver of the result.
         */
        public Intent buildIntentConversationPicked(Context context, int[] passThroughIds, int conversationsId) {
            Config config = new Config()
                    .withPassThroughIds(passThroughIds)
                    .withSelectedIds(new int[]{conversationsId});

            return buildIntentPicked(context, config);
        }
    }
}
