package io.heirloom.app.common.hetero;

import java.util.HashMap;

/**
 * Nice defaults
 */
public abstract class AbstractHeterogeneousListObserver implements IHeterogeneousListObserver {

    /**
     * Input handlers are optional per row type. Types without one yield null from getRowUserInput.
     */
    private HashMap<Integer,IHeterogeneousRowUserInput> mUserInputsByType =
            new HashMap<Integer, IHeterogeneousRowUserInput>();

    /**
     * All row adapter implementations. Indexed by row type
     */
    private HashMap<Integer,IHeterogeneousRowAdapter> mRowAdaptersByType =
            new HashMap<Integer, IHeterogeneousRowAdapter>();

    /**
     * @param userInput The input handler if you want the rows to do stuff
     */
    public void addUserInput(int rowType, IHeterogeneousRowUserInput userInput) {
        // Row types must be non-negative, and each type can be registered only once. A second
        // registration throws instead of replacing the first.
        if (rowType < 0) {
            throw new IllegalArgumentException("rowType");
        }
        if (userInput == null) {
            throw new IllegalArgumentException("userInput");
        }
        if (this.mUserInputsByType.containsKey(rowType)) {
            throw new IllegalArgumentException("userInput already set");
        }
        this.mUserInputsByType.put(rowType, userInput);
    }

    public void addRowAdapter(int rowType, IHeterogeneousRowAdapter adapter) {
        if (rowType < 0) {
            throw new IllegalArgumentException("rowType");
        }
        if (adapter == null) {
            throw new IllegalArgumentException("adapter");
        }
        if (this.mRowAdaptersByType.containsKey(rowType)) {
            throw new IllegalArgumentException("row adapter already set");
        }
        this.mRowAdaptersByType.put(rowType, adapter);
    }

    /**
     * Gets the row adapter for rendering a view
     * @param itemType This should be gathered from {@link #getItemViewType(int, android.database.Cursor)}
     * @return Non null, if not found, then this is a developer error
     */
    @Override
    public IHeterogeneousRowAdapter getRowAdapter(int itemType) {
        // An unregistered type is treated as a programming error, not a blank row.
        IHeterogeneousRowAdapter retVal = this.mRowAdaptersByType.get(itemType);
        if (retVal == null) {
            throw new IllegalStateException("Could not find row adapter for type [" + itemType + "]");
        }
        return retVal;
    }

    /**
     * @param itemType This should be gathered from {@link #getItemViewType(int, android.database.Cursor)}
     */
    @Override
    public IHeterogeneousRowUserInput getRowUserInput(int itemType) {
        // Null means the row ignores clicks and context menus. HeterogeneousListAdapter checks for
        // it.
        return this.mUserInputsByType.get(itemType);
    }

    /**
     * AdapterView expects item types from 0 to count - 1. Row types should therefore be contiguous
     * from 0, with every adapter registered before the list adapter is attached.
     */
    @Override
    public int getViewTypeCount() {
        // One view type per registered row adapter
        return this.mRowAdaptersByType.size();
    }
}
