/*
 * Handles taps on user rows by rebuilding the User from the cursor and handing it to an optional
 * IItemClickListener; it adds no context-menu entries and consumes no menu items.
 */
package io.heirloom.app.adapters;

import android.app.Activity;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import io.heirloom.app.authentication.User;
import io.heirloom.app.common.hetero.IHeterogeneousRowUserInput;
import io.heirloom.app.common.model.ContentProviderModelUtils;

public class ConnectionUserInput implements IHeterogeneousRowUserInput {

    ////
    /// Constants
    //

    private static final boolean DEBUG = false;
    private static final String LOG_TAG = ConnectionUserInput.class.getSimpleName();


    ////
    /// State
    //

    private int[] mPassThroughIds = null;
    private IItemClickListener mListener = null;


    ////
    /// Lifecycle
    //

    public ConnectionUserInput(int[] passThroughIds) {
        mPassThroughIds = passThroughIds;
    }

    /**
     * Returns this so it can be chained after the constructor; a later call replaces the listener,
     * and null turns click reporting off.
     */
    public ConnectionUserInput setOnItemClickListener(IItemClickListener listener) {
        mListener = listener;
        return this;
    }

    ////
    /// Implements IHeterogeneousRowUserInput
    //

    @Override
    public boolean supportsClick() {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id, Cursor cursor) {
        view.getContext();
        User connection = ContentProviderModelUtils.fromCursor(cursor, User.class);
        // Without a listener the tap has no effect.
        if (mListener != null) {
            mListener.onItemClicked(connection);
        }
    }

    @Override
    public void onCreateContextMenu(Activity activity, ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo, Cursor cursor) {
    }

    @Override
    public boolean onContextItemSelected(Activity activity, MenuItem item, Cursor cursor) {
        // Returning false leaves menu selections to other handlers.
        boolean retVal = false;

        return retVal;
    }


    ////
    /// Interfaces
    //

    public interface IItemClickListener {
        /**
         * Receives the User rebuilt from the tapped row.
         */
        void onItemClicked(User clickedConnection);
    }
}
