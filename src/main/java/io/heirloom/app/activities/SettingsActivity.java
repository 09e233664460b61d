/*
 * Shows the settings layout under a styled action bar title with an up arrow, and closes when that
 * arrow is tapped; the nested builder returns an explicit intent that opens this screen.
 */
package io.heirloom.app.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import io.heirloom.app.R;
import io.heirloom.fonts.fonts.FontUtil;

public class SettingsActivity extends ActionBarActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // View.
        setContentView(R.layout.activity_settings);

        // Action bar.
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, in which case the title and up arrow are simply
        // skipped.
        if (actionBar != null) {
            actionBar.setTitle(
                    new FontUtil().getActionBarTitleStyledSpannable(this, getString(
                            R.string.activity_settings)));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is consumed here and reports true; every other item is left to the
        // superclass.
        boolean retVal = true;
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    //-----------------------------------------------
    // Internal classes

    public static class IntentBuilder {

        public Intent buildIntent(Context context) {
            return new Intent(context, SettingsActivity.class);
        }
    }
}
