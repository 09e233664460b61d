/*
 * Shows the change-password fragment and, when the launching intent carries a token, hands that
 * token to the fragment. The nested builder makes intents with or without the token extra, and
 * buildFragmentForIntent reads the extra back through the same builder, so both sides share one
 * key.
 */
package io.heirloom.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import io.heirloom.app.R;
import io.heirloom.app.fragments.ChangeUserPasswordFragment;

public class ChangeUserPasswordActivity extends FragmentContainerActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setActionBarTitle(R.string.activity_change_user_password);
    }

    @Override
    protected Fragment buildFragmentForIntent(Intent intent) {
        Fragment retVal = super.buildFragmentForIntent(intent);

        // if we received a token, then pass it to the fragment
        ChangeUserPasswordIntentBuilder intentBuilder = new ChangeUserPasswordIntentBuilder();
        String token = intentBuilder.getExtraToken(intent);
        // The token is passed only when it is non-empty and the built fragment is a
        // ChangeUserPasswordFragment or subclass; otherwise the fragment is returned unchanged.
        if (!TextUtils.isEmpty(token) && ChangeUserPasswordFragment.class.isAssignableFrom(retVal.getClass())) {
            ((ChangeUserPasswordFragment) retVal).setToken(token);
        }

        return retVal;
    }

    public static class ChangeUserPasswordIntentBuilder extends FragmentContainerActivity.IntentBuilder {

        /**
         * Prefixing the key with the builder's canonical name keeps it from clashing with other
         * extras on the intent.
         */
        private static final String EXTRA_TOKEN =
                ChangeUserPasswordIntentBuilder.class.getCanonicalName() + ".EXTRA_TOKEN";

        public Intent buildIntent(Context context) {
            return buildIntentForFragment(context, ChangeUserPasswordActivity.class, ChangeUserPasswordFragment.class);
        }

        /**
         * Rejects a null context and a null or empty token with IllegalArgumentException naming
         * the argument, so a token intent always carries a usable token.
         */
        public Intent buildIntent(Context context, String token) {

            if (context == null) {
                throw new IllegalArgumentException("context");
            }

            if (TextUtils.isEmpty(token)) {
                throw new IllegalArgumentException("token");
            }

            Intent retVal = buildIntent(context);
            retVal.putExtra(EXTRA_TOKEN, token);
            return retVal;
        }

        public String getExtraToken(Intent intent) {
            // Returns null for intents made by the one-argument buildIntent, which the empty check
            // above treats as no token.
            return intent.getStringExtra(EXTRA_TOKEN);
        }
    }
}
