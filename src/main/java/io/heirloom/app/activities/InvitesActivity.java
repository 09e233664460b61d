/*
 * Hosts the invites fragment with its own title bar. On each start it initialises the branch
 * manager, hides the standard action bar and shows the fragment's title bar, whose back button
 * finishes the activity. On each stop it closes the branch manager.
 */
package io.heirloom.app.activities;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.fragments.InvitesFragment;

public class InvitesActivity extends FragmentContainerActivity {

    @Override
    public void onStart() {
        super.onStart();

        AppHandles.getBranchManager(this).init(this, null);

        hideActionBar();
        showCustomTitleBar();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Closing here mirrors the init in onStart, so each start and stop pair opens and closes
        // the manager once.
        AppHandles.getBranchManager(this).close();
    }

    //---------------------------------------------------------------------------------------

    private void showCustomTitleBar() {
        // Each lookup returns quietly if the fragment, its view or the title bar is missing, in
        // which case the standard bar stays hidden and nothing replaces it.
        Fragment fragment = getFragmentForClass(InvitesFragment.class);
        if (fragment == null)
            return;

        View fragmentView = fragment.getView();
        if (fragmentView == null)
            return;

        View customTitleBar = fragmentView.findViewById(R.id.invites_custom_title_bar);
        if (customTitleBar == null)
            return;

        customTitleBar.setVisibility(View.VISIBLE);

        View backButton = customTitleBar.findViewById(R.id.invites_back_button);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    //---------------------------------------------------------------------------------------
    // IntentBuilder

    public static class InvitesIntentBuilder extends FragmentContainerActivity.IntentBuilder {
        public Intent buildIntent(Context context) {
            return super.buildIntentForFragment(context, InvitesActivity.class, InvitesFragment.class);
        }
    }

}
