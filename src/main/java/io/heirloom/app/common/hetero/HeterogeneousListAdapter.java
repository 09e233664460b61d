package io.heirloom.app.common.hetero;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The adapter that displays rows of information based on the type of the row.
 */
public class HeterogeneousListAdapter extends CursorAdapter implements AdapterView.OnItemClickListener {

    private static final String LOG_TAG = HeterogeneousListAdapter.class.getSimpleName();

    /**
     * Drives item types, row adapters and input handlers. Almost every method dereferences it
     * without a null check.
     */
    private IHeterogeneousListObserver mObserver = null;

    /**
     * When true, the view is in multi-select mode
     */
    private boolean mMultiSelect = false;

    /**
     * Selection is keyed by row id, not position, so it survives scrolling and view recycling.
     */
    private HashSet<Long> mMultiSelectIds = new HashSet<Long>();

    private ArrayList<IMultiSelectObserver> mMultiSelectObservers = new ArrayList<IMultiSelectObserver>();

    public HeterogeneousListAdapter(Context context, Cursor c, int flags,
                                    IHeterogeneousListObserver observer) {
        super(context, c, flags);
        this.mObserver = observer;
    }

    /**
     * Delegates to the observer
     */
    public boolean supportsContextMenu() {
        return this.mObserver.supportsContextMenu();
    }

    /**
     * Delegates to the observer
     */
    public boolean supportsMultiClick() {
        return this.mObserver.supportsMultiClick();
    }

    /**
     * Delegates context menu creation to the input handler of the current row
     */
    public void onCreateContextMenu(Activity activity, ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Object type with cursor determines view type
        Cursor cursor = this.getCursor();
        // The cursor is moved to the row the menu is for before the type is read.
        if (cursor != null) {
            int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
            cursor.moveToPosition(position);
            // Get the current type
            int itemType = mObserver.getItemViewType(position, cursor);

            // Retrieve the associated input handler
            IHeterogeneousRowUserInput userInput = mObserver.getRowUserInput(itemType);
            if (userInput != null) {
                userInput.onCreateContextMenu(activity, menu, view, menuInfo, cursor);
            }
        }
    }

    /**
     * Delegates the selected context item to the input handler of the row
     */
    public boolean onContextItemSelected(Activity activity, MenuItem item) {
        if (this.mObserver == null) {
            throw new IllegalStateException("invalid observer");
        }
        boolean handled = false;

        // Object type with cursor determines view type
        Cursor cursor = this.getCursor();
        if (cursor != null) {
            // The cursor is moved to the menu info position before it is handed over.
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            cursor.moveToPosition(menuInfo.position);
            // Get the current type
            int itemType = this.mObserver.getItemViewType(menuInfo.position, cursor);
            // Retrieve the associated input handler
            IHeterogeneousRowUserInput userInput = this.mObserver.getRowUserInput(itemType);
            if (userInput != null) {
                handled = userInput.onContextItemSelected(activity, item, cursor);
            }
        }
        return handled;
    }

    /**
     * Delegates to the appropriate row adapter for the current type
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Get the current type of the cursor
        int itemType = this.mObserver.getItemViewType(cursor.getPosition(), cursor);

        // Retrieve the adapter and delegate
        IHeterogeneousRowAdapter rowAdapter = this.mObserver.getRowAdapter(itemType);
        return rowAdapter.newView(this, context, cursor, parent);
    }

    /**
     * Delegates to the appropriate row adapter for the current type
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Get the current type of the cursor
        int itemType = this.mObserver.getItemViewType(cursor.getPosition(), cursor);

        // Retrieve the adapter and delegate
        IHeterogeneousRowAdapter rowAdapter = this.mObserver.getRowAdapter(itemType);
        rowAdapter.bindView(this, view, context, cursor);
    }

    @Override
    public int getCount() {
        // A missing or closed cursor counts as empty
        int count = 0;
        Cursor cursor = this.getCursor();
        // A missing or closed cursor counts as empty, so the AdapterView never reads from a closed
        // cursor.
        if (cursor == null || cursor.isClosed()) {
            if (cursor != null) {
                Log.d(LOG_TAG, "getCount: cursor is closed");
            }
        } else {
            count = super.getCount();
        }
        return count;
    }

    /**
     * Delegates to the observer of the adapter
     */
    @Override
    public int getViewTypeCount() {
        // AdapterView reads this when the adapter is attached, so the value must not change
        // afterwards.
        return this.mObserver.getViewTypeCount();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getItemViewType(int position) {
        Cursor cursor = this.getCursor();
        // Unlike getCount, a missing cursor throws here. The call also moves the shared cursor to
        // this position.
        if (cursor == null) {
            throw new IllegalStateException("cursor");
        }
        // Move to the position
        cursor.moveToPosition(position);

        // Delegate to the observer method
        return this.mObserver.getItemViewType(position, cursor);
    }

    /**
     * Delegates to single or multi handlers depending on state.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Select mode determines what happens
        if (this.mMultiSelect) {
            // In multi-select mode, row input handlers are never consulted. Only the row id is
            // toggled.
            this.onItemClickMultiSelect(id);
        } else {
            this.onItemClickSingleSelect(adapterView, view, position, id);
        }
    }

    /**
     * If true, then clicks are handled in multi-select mode
     */
    public void setMultiSelect(boolean multiSelect) {
        // If already in multi select mode, the current selection is cleared
        if (this.mMultiSelect) {
            // The selection is cleared only when leaving or re-entering multi-select mode. Ids set
            // while the mode was off are kept when it turns on. Leaving the mode notifies
            // observers twice.
            this.clearMultiSelectIds();
        }

        this.mMultiSelect = multiSelect;

        this.notifyDataSetChanged();
        this.notifyMultiSelectChanged();
    }

    public boolean isMultiSelectEnabled() {
        return this.mMultiSelect;
    }

    /**
     * Observers are notified while the lock is still held.
     */
    public synchronized void clearMultiSelectIds() {
        this.mMultiSelectIds.clear();
        this.notifyMultiSelectChanged();
    }

    /**
     * @return True if the item with the id is selected
     */
    public synchronized boolean isIdMultiSelected(long id) {
        return this.mMultiSelectIds.contains(id);
    }

    public synchronized ArrayList<Long> getMultiSelectedIds() {
        ArrayList<Long> retVal = new ArrayList<Long>();
        // Returns a copy, so callers can change it without affecting the selection.
        for (long id : this.mMultiSelectIds) {
            retVal.add(id);
        }
        return retVal;
    }

    /**
     * @return True if at least one element is multi-selected/checked
     */
    public boolean hasAtLeastOneIdMultiSelected() {
        // An empty selection returns false.
        return this.mMultiSelectIds.size() > 0;
    }

    public synchronized void setMultiSelectIds(int[] selectedIds) {
        // Reset with the new info
        this.mMultiSelectIds.clear();

        // Null clears the selection.
        if (selectedIds != null) {
            for (int selectedId : selectedIds) {
                // Ids are widened from int to long. Ids outside the int range cannot be set this
                // way.
                this.mMultiSelectIds.add((long)selectedId);
            }
        }

        this.notifyMultiSelectChanged();
        this.notifyDataSetChanged();
    }

    public synchronized void addMultiSelectObserver(IMultiSelectObserver observer) {
        this.mMultiSelectObservers.add(observer);
    }

    public synchronized void removeMultiSelectObserver(IMultiSelectObserver observer) {
        this.mMultiSelectObservers.remove(observer);
    }

    /**
     * Clicking a selected id deselects it. Clicking an unselected id selects it.
     */
    public synchronized void onItemClickMultiSelect(long id) {
        // If it's checked/multiselected, then we remove, else add
        if (this.isIdMultiSelected(id)) {
            this.mMultiSelectIds.remove(id);
        } else {
            this.mMultiSelectIds.add(id);
        }

        // Let the UI redraw the rows as checked/ticked or not
        this.notifyDataSetChanged();

        // Multiselect observers need to know about
        // the changes
        this.notifyMultiSelectChanged();
    }

    private void onItemClickSingleSelect(AdapterView<?> adapterView, View view, int position, long id) {
        // Object type with cursor determines view type
        Cursor cursor = this.getCursor();
        if (cursor != null) {
            cursor.moveToPosition(position);
            // What is the type of the view/object
            int itemType = this.mObserver.getItemViewType(position, cursor);

            IHeterogeneousRowUserInput userInput = this.mObserver.getRowUserInput(itemType);

            // Delegate the click only if the user input supports it
            if (userInput != null && userInput.supportsClick()) {
                userInput.onItemClick(adapterView, view, position, id, cursor);
            }
        }
    }

    private void notifyMultiSelectChanged() {
        // Notification runs over a copy, so observers can add or remove observers from their
        // callback without a ConcurrentModificationException.
        ArrayList<IMultiSelectObserver> observers = this.cloneMultiSelectObservers();
        for (IMultiSelectObserver observer : observers) {
            observer.onMultiSelectionChanged();
        }
    }

    /**
     * Copies the observers so they can be notified while the list is modified
     */
    private synchronized ArrayList<IMultiSelectObserver> cloneMultiSelectObservers() {
        // Shallow copy. The cast is unchecked because clone returns Object.
        return (ArrayList<IMultiSelectObserver>)this.mMultiSelectObservers.clone();
    }

    /**
     * Called after toggles, clears, replacement of the selection and mode changes.
     */
    public interface IMultiSelectObserver {
        /**
         * Called when the selection changes
         */
        public void onMultiSelectionChanged();
    }
}
