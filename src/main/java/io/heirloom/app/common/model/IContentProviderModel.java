/*
 * Declares a model that maps to one SQLite table through table DDL, content values and cursor
 * rows, and can log itself.
 */
package io.heirloom.app.common.model;

import android.content.ContentValues;
import android.database.Cursor;

public interface IContentProviderModel {
    String getCreateTable();
    String getDropTable();
    String getTableName();

    void initFrom(ContentValues contentValues);
    ContentValues toContentValues();

    public IContentProviderModel fromCursor(Cursor cursor);

    void dump(String logTag, String prefix);
}
