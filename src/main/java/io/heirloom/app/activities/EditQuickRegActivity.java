/*
 * Shows the quick-registration editing fragment inside the generic fragment container. The nested
 * builder makes a launch Intent that names that fragment, and the base class builds and shows it
 * on first create.
 */
package io.heirloom.app.activities;

import android.content.Context;
import android.content.Intent;

import io.heirloom.app.fragments.EditQuickRegFragment;

//---------------------------------------------------------------------------------------
// Edit Quick Registration Activity

public class EditQuickRegActivity extends FragmentContainerActivity {

	//---------------------------------------------------------------------------------------
	// IntentBuilder

	public static class EditQuickRegIntentBuilder extends FragmentContainerActivity.IntentBuilder {

		public Intent buildIntent(Context context) {
			return buildIntentForFragment(context, EditQuickRegActivity.class, EditQuickRegFragment.class);
		}

	}

}
