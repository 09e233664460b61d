/*
 * Adapts the drawer's profile row by handing both view creation and binding to one
 * NavDrawerUserViewAdapter owned by this instance.
 */
package io.heirloom.app.navigationdrawer;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import io.heirloom.app.common.hetero.HeterogeneousListAdapter;
import io.heirloom.app.common.hetero.IHeterogeneousRowAdapter;

/**
 * ItemProfileRowAdapter.
 */
public class ItemProfileRowAdapter implements IHeterogeneousRowAdapter {

    private NavDrawerUserViewAdapter mUserViewAdapter = new NavDrawerUserViewAdapter();

    @Override
    public View newView(HeterogeneousListAdapter hla, Context ctx, Cursor cursor, ViewGroup parent) {
        return mUserViewAdapter.newView(ctx, cursor, parent);
    }

    @Override
    public void bindView(HeterogeneousListAdapter hla, View view, Context ctx, Cursor cursor) {
        // The cursor is not passed on, so the row shows whatever LoginManager reports at bind time
        // rather than any cursor data.
        mUserViewAdapter.bindView(view, ctx);
    }
}
