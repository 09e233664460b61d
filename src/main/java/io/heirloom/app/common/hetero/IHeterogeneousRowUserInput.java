package io.heirloom.app.common.hetero;

import android.app.Activity;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

/**
 * Implement this to modify the behavior of any row that responds to user input
 */
public interface IHeterogeneousRowUserInput {

    /**
     * When false, onItemClick is never called in single-select mode. Context menu callbacks are
     * not affected by this flag. In multi-select mode, clicks toggle selection without reaching
     * any handler.
     */
    public boolean supportsClick();

    /**
     * Called when the row is selected
     */
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id,
                            Cursor cursor);

    /**
     * This gets registered as a context menu and works just like context menu stuff
     * with the addition of a cursor from {@link HeterogeneousListAdapter#getCursor()}
     * @param cursor The cursor of the adapter
     */
    public void onCreateContextMenu(Activity activity, ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo, Cursor cursor);

    /**
     * This gets registered as a context menu and works just like context menu stuff
     * with the addition of a cursor from {@link HeterogeneousListAdapter#getCursor()}
     * @param cursor The cursor of the adapter
     */
    public boolean onContextItemSelected(Activity activity, MenuItem item, Cursor cursor);
}
