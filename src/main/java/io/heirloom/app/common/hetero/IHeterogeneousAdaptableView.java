/*
 * Shared surface of the list and grid views, letting callers attach the heterogeneous adapter,
 * forward context menu events and set listeners without knowing which widget is in use.
 */
package io.heirloom.app.common.hetero;

import android.app.Activity;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import io.heirloom.app.common.PagingOnScrollListener;

public interface IHeterogeneousAdaptableView {

    public void setHeterogeneousAdapter(HeterogeneousListAdapter listAdapter);

    public void onHeteroCreateContextMenu(Activity activity, ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo);

    public boolean onHeteroContextItemSelected(Activity activity, MenuItem menuItem);

    public void setHeteroOnItemClickListener(AdapterView.OnItemClickListener listener);

    public void setHeteroOnScrollListener(PagingOnScrollListener pagingOnScrollListener);

    /**
     * Returns the widget itself as a View.
     */
    public View asView();
}
