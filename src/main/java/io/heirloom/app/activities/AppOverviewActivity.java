/*
 * Starts the app overview screen, which hosts AppTutorialOverviewFragment inside the shared
 * fragment container activity.
 */
package io.heirloom.app.activities;

import android.content.Context;
import android.content.Intent;

import io.heirloom.app.fragments.AppTutorialOverviewFragment;

public class AppOverviewActivity extends FragmentContainerActivity {

    public static class AppOverviewIntentBuilder extends IntentBuilder {
        public Intent buildIntent(Context context) {
            final Intent retVal = buildIntentForFragment(context, AppOverviewActivity.class, AppTutorialOverviewFragment.class);
            return retVal;
        }
    }

}
