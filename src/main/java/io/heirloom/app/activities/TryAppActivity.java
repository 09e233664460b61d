/*
 * Shows a promotional screen that invites the user to download another app. Its title, headline,
 * body, button label and store link all come from app config values. The title falls back to a
 * string resource; the other values default to empty, and empty text leaves the layout's own
 * wording in place. Tapping the button logs a named analytics event and opens the store link
 * through an ACTION_VIEW intent.
 */
package io.heirloom.app.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.analytics.AnalyticsEvent;
import io.heirloom.app.analytics.MixPanelManager;
import io.heirloom.app.config.AppConfigManager;
import io.heirloom.fonts.fonts.FontUtil;

public class TryAppActivity extends AppCompatActivity {

    private static final boolean DEBUG = false;
    private static final String LOG_TAG = TryAppActivity.class.getSimpleName();

    private Button mApplyForBetaButton;
    /**
     * Defaults to an empty string when the config has no link, which turns the button into a
     * no-op.
     */
    private String mAppStoreUrl;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // View.
        setContentView(R.layout.activity_try_app);

        // Retrieve stored data
        final AppConfigManager appConfig = AppHandles.getAppConfigManager(this);

        // Action bar.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Set the title
            final String activityTitle = appConfig.getAppConfigValueAsString(this,
                    "Settings.Mylestoned.Promo.Title", getString(R.string.activity_title_try_app));

            actionBar.setTitle(
                    new FontUtil().getActionBarTitleStyledSpannable(this, activityTitle));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // App store url
        mAppStoreUrl = appConfig.getAppConfigValueAsString(this,
                "Settings.Mylestoned.GoogleAppStoreUrl", "");

        // Headline
        final String headline =
                appConfig.getAppConfigValueAsString(this, "Settings.Mylestoned.Promo.Headline", "");

        // Body text
        final String bodyText =
                appConfig.getAppConfigValueAsString(this, "Settings.Mylestoned.Promo.Body", "");

        // Button text
        final String buttonText =
                appConfig.getAppConfigValueAsString(this, "Settings.Mylestoned.Promo.Button", "");

        // Update the view with retrieved data.

        if (!TextUtils.isEmpty(headline)) {
            // Reached only for non-empty config text; TextUtils.isEmpty also treats null as empty,
            // so missing keys keep the layout's default headline.
            TextView headlineTextView = (TextView) findViewById(R.id.headlineTextView);
            headlineTextView.setText(headline);
        }

        if (!TextUtils.isEmpty(bodyText)) {
            TextView bodyTextView = (TextView) findViewById(R.id.mylestonedBodyTextView);
            bodyTextView.setText(bodyText);
        }

        // The button is always looked up and wired, even when no label comes from config.
        mApplyForBetaButton = (Button) findViewById(R.id.applyForBetaButton);

        if (!TextUtils.isEmpty(buttonText)) {
            mApplyForBetaButton.setText(buttonText);
        }

        mApplyForBetaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                downloadMylestoned();
            }
        });
    }

    private void downloadMylestoned() {
        // An empty link skips both the analytics event and the launch, so nothing is tracked for a
        // tap that opens nothing.
        if (mAppStoreUrl.length() > 0) {
            trackAnalyticsEvent("TryApp.Actions.download");

            // Open the Mylestoned app store using the url
            Intent viewIntent = new Intent(Intent.ACTION_VIEW);
            // Setting only the data and the ACTION_VIEW action lets the system choose which
            // installed app handles the link.
            viewIntent.setData(Uri.parse(mAppStoreUrl));
            startActivity(viewIntent);
        }
    }

    // -----------------------------------------------
    // Analytics

    public void trackAnalyticsEvent(AnalyticsEvent event) {
        // Every tracked event on this screen ends here, handed to the shared analytics manager
        // taken from AppHandles.
        final MixPanelManager mixPanelManager = AppHandles.getMixPanelManager(this);
        mixPanelManager.track(event);
    }

    public void trackAnalyticsEvent(String eventName) {
        // Wraps a bare event name in an event with no other fields, then reuses the event
        // overload.
        final AnalyticsEvent event = new AnalyticsEvent.Builder().withName(eventName).build();
        trackAnalyticsEvent(event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is consumed and reports true; other items go to the superclass.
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
            return new Intent(context, TryAppActivity.class);
        }
    }
}
