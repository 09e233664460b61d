package io.heirloom.app.common;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import io.heirloom.app.common.model.IContentProviderModel;

import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * Table work shared by the content providers. Each model names its table. Row URIs end in the
 * row's _id; an insert-and-replace URI is the same URI with a query parameter added, so the
 * providers' UriMatchers, which only read the path, route it as before.
 */
public class ContentProviderUtils {

    private static final String INSERT_AND_REPLACE = "insert_and_replace";

    public Uri buildContentUriInsertAndReplace(Uri uri) {
        return uri.buildUpon().appendQueryParameter(INSERT_AND_REPLACE, "true").build();
    }

    /**
     * For example, segment 1 of users/5/photos gives 5.
     */
    public long parseUriSegmentId(Uri uri, int segmentIndex) {
        return Long.parseLong(uri.getPathSegments().get(segmentIndex));
    }

    public Cursor queryContentProviderModel(SQLiteDatabase db, IContentProviderModel model,
            String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(model.getTableName(), projection, selection, selectionArgs, null, null,
                sortOrder);
    }

    public Cursor queryContentProviderModelForId(SQLiteDatabase db, Uri uri,
            IContentProviderModel model, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return queryContentProviderModel(db, model, projection, selectionForId(uri, selection),
                selectionArgs, sortOrder);
    }

    /**
     * Queries the tables together (FROM A, B); the selection must hold the join conditions. With
     * no projection every column of every table comes back, in the order of the models, so where
     * two tables share a column name, Cursor.getColumnIndex finds the later table's column.
     */
    public Cursor queryContentProviderModels(SQLiteDatabase db, IContentProviderModel[] models,
            String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] tableNames = new String[models.length];
        for (int i = 0; i < models.length; i++) {
            tableNames[i] = models[i].getTableName();
        }
        return db.query(TextUtils.join(", ", tableNames), projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    public long insertContentProviderModel(SQLiteDatabase db, Uri uri, String keyColumn,
            IContentProviderModel model, ContentValues values) {
        return insertContentProviderModel(db, uri, new String[] { keyColumn }, model, values);
    }

    /**
     * Returns the row's _id, or -1 when nothing was written. Through an insert-and-replace URI, a
     * row whose key columns equal those in values is updated in place (columns missing from
     * values keep their contents) and keeps its _id; values lacking a key column match no row.
     * Otherwise, and through a plain URI, a new row is inserted.
     */
    public long insertContentProviderModel(SQLiteDatabase db, Uri uri, String[] keyColumns,
            IContentProviderModel model, ContentValues values) {
        String table = model.getTableName();
        if (isInsertAndReplace(uri) && hasValues(values, keyColumns)) {
            String[] keyValues = new String[keyColumns.length];
            for (int i = 0; i < keyColumns.length; i++) {
                keyValues[i] = values.getAsString(keyColumns[i]);
            }
            String keySelection = TextUtils.join("=? AND ", keyColumns) + "=?";

            long existingId = -1;
            // rowid: link tables have no _id column, and where _id is the INTEGER PRIMARY KEY it
            // is the rowid.
            Cursor cursor = db.query(table, new String[] { "rowid" }, keySelection,
                    keyValues, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    existingId = cursor.getLong(0);
                }
            }
            finally {
                cursor.close();
            }

            if (existingId >= 0) {
                db.update(table, values, keySelection, keyValues);
                return existingId;
            }
        }
        return db.insert(table, null, values);
    }

    public int updateContentProviderModel(SQLiteDatabase db, IContentProviderModel model,
            ContentValues values, String selection, String[] selectionArgs) {
        return db.update(model.getTableName(), values, selection, selectionArgs);
    }

    public int updateContentProviderModelForId(SQLiteDatabase db, Uri uri,
            IContentProviderModel model, ContentValues values, String selection,
            String[] selectionArgs) {
        return updateContentProviderModel(db, model, values, selectionForId(uri, selection),
                selectionArgs);
    }

    public int deleteContentProviderModel(SQLiteDatabase db, IContentProviderModel model,
            String selection, String[] selectionArgs) {
        return db.delete(model.getTableName(), selection, selectionArgs);
    }

    public int deleteContentProviderModelForId(SQLiteDatabase db, Uri uri,
            IContentProviderModel model, String selection, String[] selectionArgs) {
        return deleteContentProviderModel(db, model, selectionForId(uri, selection),
                selectionArgs);
    }

    /**
     * Each distinct URI of the batch is notified once, without its query, so observers see the
     * plain collection or row URI.
     */
    public void notifyUrlsForBatch(Context context, ArrayList<ContentProviderOperation> operations) {
        LinkedHashSet<Uri> uris = new LinkedHashSet<Uri>();
        for (ContentProviderOperation operation : operations) {
            uris.add(operation.getUri().buildUpon().clearQuery().build());
        }
        for (Uri uri : uris) {
            context.getContentResolver().notifyChange(uri, null);
        }
    }

    private boolean isInsertAndReplace(Uri uri) {
        return "true".equals(uri.getQueryParameter(INSERT_AND_REPLACE));
    }

    private boolean hasValues(ContentValues values, String[] columns) {
        for (String column : columns) {
            if (values.get(column) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * The id is the URI's last segment, written into the clause; selectionArgs still bind only the
     * caller's selection. Example: users/7 with "name=?" gives "_id=7 AND (name=?)".
     */
    private String selectionForId(Uri uri, String selection) {
        String idSelection = BaseColumns._ID + "=" + ContentUris.parseId(uri);
        return TextUtils.isEmpty(selection) ? idSelection : idSelection + " AND (" + selection + ")";
    }
}
