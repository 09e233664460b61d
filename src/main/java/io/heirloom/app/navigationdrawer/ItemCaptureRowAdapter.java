package io.heirloom.app.navigationdrawer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import io.heirloom.app.activities.BaseActivity;
import io.heirloom.app.activities.CaptureActivity;
import io.heirloom.app.analytics.AnalyticsEvent;
import io.heirloom.app.common.hetero.HeterogeneousListAdapter;

/**
 * Display the 'Capture' row in the navigation drawer.
 */
public class ItemCaptureRowAdapter extends ItemFragmentRowAdapter {



    /**
     * Create a new view.
     *
     * @param hla the HeterogeneousListAdapter.
     * @param ctx the context.
     * @param cursor the cursor to read from.
     * @param parent the parent view group.
     * @return A new view.
     */
    @Override
    public View newView(HeterogeneousListAdapter hla, final Context ctx, Cursor cursor, ViewGroup parent) {
        View retVal = super.newView(hla, ctx, cursor, parent);
        // The listener is attached once, when the row is created, and keeps the ctx passed to
        // newView. Later bindView calls on a recycled row do not replace it.
        retVal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCaptureClicked(ctx);
            }
        });
        return retVal;
    }


    /**
     * Handle the click.
     *
     * @param ctx the context.
     */
    private void onCaptureClicked(Context ctx) {
        // The event is tracked before the activity starts. Tracking may be skipped, but navigation
        // still happens.
        trackCaptureClicked(ctx);
        CaptureActivity.IntentBuilder builder = new CaptureActivity.IntentBuilder();
        Intent intent = builder.buildIntent(ctx);
        ctx.startActivity(intent);
    }

    /**
     * Track the capture click as an analytics event.
     *
     * @param ctx the context
     */
    private void trackCaptureClicked(Context ctx) {
        // This is null when ctx does not resolve to a BaseActivity, and then no event is sent.
        BaseActivity activity = BaseActivity.from(ctx);
        if (activity != null) {
            AnalyticsEvent ae = new AnalyticsEvent.Builder()
                    .withName("Menu.Actions.camera").build();
            activity.trackAnalyticsEvent(ae);
        }
    }
}
