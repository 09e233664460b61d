package io.heirloom.app.common.hetero;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

/**
 * Implement this to be able to modify the view of the underlying data source
 */
public interface IHeterogeneousRowAdapter {

    /**
     * HeterogeneousListAdapter calls this with the cursor already on the row. A view created here
     * is later rebound through bindView of the same row type's adapter.
     */
    public View newView(HeterogeneousListAdapter adapter, Context context, Cursor cursor, ViewGroup parent);

    public void bindView(HeterogeneousListAdapter adapter, View view, Context context,
                         Cursor cursor);
}
