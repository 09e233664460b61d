/*
 * Shows the forgot-password fragment in the generic container and, on each start, turns on the
 * action bar's up button and sets its title.
 */
package io.heirloom.app.activities;

import android.content.Context;
import android.content.Intent;

import io.heirloom.app.R;
import io.heirloom.app.fragments.ForgotPasswordFragment;

public class ForgotPasswordActivity extends FragmentContainerActivity {

    @Override
    public void onStart() {
        super.onStart();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.fragment_forgot_password);
    }

    //---------------------------------------------------------------------------------------
    // IntentBuilder

    public static class ForgotPasswordIntentBuilder extends FragmentContainerActivity.IntentBuilder {
        public Intent buildIntent(Context context) {
            // The base builder records this fragment's canonical name in the Intent, so the
            // container can instantiate it.
            return super.buildIntentForFragment(context, ForgotPasswordActivity.class, ForgotPasswordFragment.class);
        }
    }

}
