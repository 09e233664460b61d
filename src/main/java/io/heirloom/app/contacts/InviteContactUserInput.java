/*
 * Handles taps on invite rows in a heterogeneous list. A click reads the tapped row from the
 * cursor as a UserContact and asks a new UserContactsManager to send that contact an invitation.
 * Context menus are not offered, and onContextItemSelected returns false so the selection is left
 * to other handlers.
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

public class InviteContactUserInput implements IHeterogeneousRowUserInput {
    private static final boolean DEBUG = false;
    private static final String LOG_TAG = InviteContactUserInput.class.getSimpleName();

    private int[] mPassThroughIds = null;

    public InviteContactUserInput(int[] passThroughIds) {
        mPassThroughIds = passThroughIds;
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
        // A new manager is created on each click from the clicked view's context.
        new UserContactsManager(view.getContext()).sendInvitation(contact);
    }

    @Override
    public void onCreateContextMenu(Activity activity, ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo, Cursor cursor) {
    }

    @Override
    public boolean onContextItemSelected(Activity activity, MenuItem item, Cursor cursor) {
        return false;
    }

}
