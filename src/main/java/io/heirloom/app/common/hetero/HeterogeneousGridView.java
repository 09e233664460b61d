/*
 * Adapts a GridView to the shared heterogeneous view interface, so the same calling code can drive
 * it or a list view. Each method forwards to the matching platform setter or to the attached
 * HeterogeneousListAdapter, which then routes the call by row type.
 */
package io.heirloom.app.common.hetero;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import io.heirloom.app.common.PagingOnScrollListener;

public class HeterogeneousGridView extends GridView implements IHeterogeneousAdaptableView{

    public HeterogeneousGridView(Context context) {
        super(context);
    }

    public HeterogeneousGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HeterogeneousGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setHeterogeneousAdapter(HeterogeneousListAdapter listAdapter) {
        this.setAdapter(listAdapter);
    }

    @Override
    public void onHeteroCreateContextMenu(Activity activity, ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // The cast requires getAdapter to return a HeterogeneousListAdapter, as set through
        // setHeterogeneousAdapter.
        HeterogeneousListAdapter adapter = (HeterogeneousListAdapter)this.getAdapter();
        adapter.onCreateContextMenu(activity, menu, view, menuInfo);
    }

    @Override
    public boolean onHeteroContextItemSelected(Activity activity, MenuItem menuItem) {
        HeterogeneousListAdapter adapter = (HeterogeneousListAdapter)this.getAdapter();
        // False when the adapter has no cursor or the row type has no user input.
        return adapter.onContextItemSelected(activity, menuItem);
    }

    @Override
    public void setHeteroOnItemClickListener(AdapterView.OnItemClickListener listener) {
        // The adapter itself implements OnItemClickListener and can be passed here.
        this.setOnItemClickListener(listener);
    }

    @Override
    public void setHeteroOnScrollListener(PagingOnScrollListener pagingOnScrollListener) {
        this.setOnScrollListener(pagingOnScrollListener);
    }

    @Override
    public View asView() {
        return this;
    }
}
