package io.heirloom.app.common.hetero;

import android.database.Cursor;

/**
 * Implement this interface to drive a {@link HeterogeneousListAdapter}
 */
public interface IHeterogeneousListObserver {

    /**
     * What is the type of the underlying object at the given cursor position?
     */
    public int getItemViewType(int position, Cursor cursor);

    /**
     * Gets the row adapter for the item
     */
    public IHeterogeneousRowAdapter getRowAdapter(int itemType);

    /**
     * Each row's optional handlers for registered user input
     * @param itemType See {@link #getItemViewType(int, android.database.Cursor)}
     */
    public IHeterogeneousRowUserInput getRowUserInput(int itemType);

    /**
     * Provides the number of view types for delegate construction and maintenance
     */
    public int getViewTypeCount();

    /**
     * Determines if row handlers may respond to context menu creation and selection
     */
    public boolean supportsContextMenu();

    /**
     * Determines if the user input handlers should be allowed to handle the multi select
     * case.
     */
    public boolean supportsMultiClick();
}
