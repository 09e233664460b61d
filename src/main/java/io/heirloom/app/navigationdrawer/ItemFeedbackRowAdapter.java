package io.heirloom.app.navigationdrawer;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import io.heirloom.app.common.FeedbackManager;
import io.heirloom.app.common.hetero.HeterogeneousListAdapter;

/**
 * Display the 'Feedback' row in the navigation drawer.
 */
public class ItemFeedbackRowAdapter extends ItemFragmentRowAdapter {

    /**
     * Create the view.
     *
     * @param hla the heterogeneous list adapter.
     * @param ctx the context.
     * @param cursor the cursor to read from.
     * @param parent the parent view group.
     * @return A new view.
     */
    @Override
    public View newView(HeterogeneousListAdapter hla, final Context ctx, Cursor cursor, ViewGroup parent) {
        View retVal = super.newView(hla, ctx, cursor, parent);
        // The listener is attached once per created row and captures the ctx from newView.
        retVal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClicked(ctx);
            }
        });
        return retVal;
    }

    private void onClicked(Context ctx) {
        // A new FeedbackManager is made for every click, so no state carries over between clicks.
        FeedbackManager fm = new FeedbackManager();
        fm.showFeedbackForm(ctx);
    }
}
