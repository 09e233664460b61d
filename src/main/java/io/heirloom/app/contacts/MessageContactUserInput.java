/*
 * Handles taps on contact rows in a heterogeneous list by reading the tapped row from the cursor
 * as a UserContact and passing it to an optional click listener. Without a listener, the click
 * still builds the contact but nothing else happens. Context menus are not offered, and
 * onContextItemSelected returns false to leave the selection unhandled.
 */
package io.heirloom.app.contacts;

import android.app.Activity;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import io.heirloom.app.common.hetero.IHeterogeneousRowUserInput;
import io.heirloom.app.common.model.ContentProviderModelUtils;

public class MessageContactUserInput implements IHeterogeneousRowUserInput {
    private static final boolean DEBUG = false;
    private static final String LOG_TAG = MessageContactUserInput.class.getSimpleName();

    private int[] mPassThroughIds = null;
    private IItemClickListener mListener = null;

    public MessageContactUserInput(int[] passThroughIds) {
        mPassThroughIds = passThroughIds;
    }

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public MessageContactUserInput setOnItemClickListener(IItemClickListener listener) {
        mListener = listener;
        return this;
    }

    @Override
    public boolean supportsClick() {
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id,
                            Cursor cursor) {
        view.getContext();
        UserContact contact = ContentProviderModelUtils.fromCursor(cursor, UserContact.class);
        if (mListener != null) {
            mListener.onItemClicked(contact);
        }
    }

    @Override
    public void onCreateContextMenu(Activity activity, ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo, Cursor cursor) {
    }

    @Override
    public boolean onContextItemSelected(Activity activity, MenuItem item, Cursor cursor) {
        return false;
    }

    /**
     * Receives the UserContact built from the clicked row.
     */
    public interface IItemClickListener {
        void onItemClicked(UserContact item);
    }
}
