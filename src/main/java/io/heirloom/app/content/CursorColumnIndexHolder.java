/*
 * Caches a Cursor's column indices by column name, so each name is resolved once and later read
 * from a map. The cursor is held only through a weak reference. withColumn and withColumns resolve
 * and store indices right away. getColumnIndexOrThrow reads only the map, so a name must be
 * registered before it is looked up.
 */
package io.heirloom.app.content;

import android.database.Cursor;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class CursorColumnIndexHolder {

    private static final int NOT_FOUND = -1;

    private WeakReference<Cursor> mCursorRef = null;
    private HashMap<String, Integer> mColumnIndicesByColumnName = new HashMap<String, Integer>();

    public CursorColumnIndexHolder(Cursor cursor) {
        if (cursor == null) {
            throw new IllegalArgumentException("cursor");
        }
        mCursorRef = new WeakReference<Cursor>(cursor);
    }

    /**
     * Stops at the first rejected name, but names registered before it stay in the map. A null
     * element is passed on and rejected by withColumn as empty.
     */
    public CursorColumnIndexHolder withColumns(String[] columnNames) {
        if (columnNames == null) {
            throw new IllegalArgumentException("columnNames");
        }

        for (String columnName : columnNames) {
            withColumn(columnName);
        }

        return this;
    }

    public CursorColumnIndexHolder withColumn(String columnName) {
        if (TextUtils.isEmpty(columnName)) {
            throw new IllegalArgumentException("columnName");
        }

        // For a name the cursor lacks, the cursor itself throws inside this call. NOT_FOUND comes
        // back only when the weakly held cursor has already been collected, and the check below
        // turns that case into an exception.
        int columnIndex = getColumnIndexByName(columnName);
        if (columnIndex == NOT_FOUND) {
            throw new IllegalArgumentException("could not find columnName");
        }

        mColumnIndicesByColumnName.put(columnName, columnIndex);

        return this;
    }

    private int getColumnIndexByName(String columnName) {
        Cursor cursor = mCursorRef.get();

        if (cursor == null) {
            return NOT_FOUND;
        }

        return cursor.getColumnIndexOrThrow(columnName);
    }

    /**
     * Never touches the cursor, so lookups keep working after the cursor has been collected.
     */
    public int getColumnIndexOrThrow(String columnName) {
        if (TextUtils.isEmpty(columnName)) {
            throw new IllegalArgumentException("columnName");
        }

        if (!mColumnIndicesByColumnName.containsKey(columnName)) {
            throw new IllegalStateException("Could not find column index for [" + columnName + "]");
        }

        return mColumnIndicesByColumnName.get(columnName);
    }

}
