/*
 * Reuses the drawer row layout and binding from ItemFragmentRowAdapter and adds a click handler.
 * The handler logs an analytics event, then starts TryAppActivity.
 */
package io.heirloom.app.navigationdrawer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import io.heirloom.app.activities.BaseActivity;
import io.heirloom.app.activities.TryAppActivity;
import io.heirloom.app.analytics.AnalyticsEvent;
import io.heirloom.app.common.hetero.HeterogeneousListAdapter;

/**
 * ItemTryAppRowAdapter.
 */
public class ItemTryAppRowAdapter extends ItemFragmentRowAdapter {

    @Override
    public View newView(HeterogeneousListAdapter hla, final Context ctx, Cursor cursor, ViewGroup parent) {
        View retVal = super.newView(hla, ctx, cursor, parent);
        // Set once when the view is created; the inherited bindView does not replace it, so the
        // click always uses the ctx captured here.
        retVal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTryAppClicked(ctx);
            }
        });
        return retVal;
    }

    private void onTryAppClicked(Context ctx) {
        // Tracking runs before startActivity, so the event is logged even if launching fails.
        trackTryAppClicked(ctx);

        TryAppActivity.IntentBuilder builder = new TryAppActivity.IntentBuilder();
        Intent intent = builder.buildIntent(ctx);
        ctx.startActivity(intent);

    }

    private void trackTryAppClicked(Context ctx) {
        BaseActivity activity = BaseActivity.from(ctx);
        // When no BaseActivity is found, only the analytics event is skipped; the activity still
        // starts.
        if (activity != null) {
            AnalyticsEvent ae = new AnalyticsEvent.Builder()
                    .withName("Menu.Actions.tryapp").build();
            activity.trackAnalyticsEvent(ae);
        }
    }
}
