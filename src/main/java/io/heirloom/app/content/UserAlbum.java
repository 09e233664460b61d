/*
 * Stores a link from a user id to an album id, with an order index, as one row of a SQLite table.
 * getCreateTable builds the table, toContentValues and initFrom move the fields through
 * ContentValues, and fromCursor builds a new instance from the cursor's current row. The IColumns
 * names are used as DDL column names, ContentValues keys and cursor lookups alike, so one rename
 * changes all three. The table has no key or unique constraint, so the same user and album pair
 * can be stored more than once.
 */
package io.heirloom.app.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import io.heirloom.app.common.model.IContentProviderModel;

/**
 * A many to many relationship between users and albums.
 */
public class UserAlbum implements IContentProviderModel {
  public int mUserId;
  public int mAlbumId;
  public int mOrderIndex;

  public UserAlbum() {
    mUserId = 0;
    mAlbumId = 0;
    mOrderIndex = 0;
  }

  /** {@inheritDoc} */
  @Override
  public String getTableName() {
    return "Users_Albums";
  }

  /** {@inheritDoc} */
  @Override
  public String getCreateTable() {
    // The name comes from getTableName, so the create and drop statements always name the same
    // table.
    String sql = "CREATE TABLE " + getTableName() + " ( ";
    sql += IColumns.USER_ID + " INTEGER NOT NULL, ";
    sql += IColumns.ALBUM_ID + " INTEGER NOT NULL, ";
    // SQLite gives INT the same integer affinity as INTEGER.
    sql += IColumns.ORDER_INDEX + " INT NOT NULL)";

    return sql;
  }

  /** {@inheritDoc} */
  @Override
  public String getDropTable() {
    return "DROP TABLE IF EXISTS " + getTableName();
  }

  /** {@inheritDoc} */
  @Override
  public ContentValues toContentValues() {
    ContentValues retVal = new ContentValues();
    retVal.put(IColumns.USER_ID, mUserId);
    retVal.put(IColumns.ALBUM_ID, mAlbumId);
    retVal.put(IColumns.ORDER_INDEX, mOrderIndex);

    return retVal;
  }

  /** {@inheritDoc} */
  @Override
  public void initFrom(ContentValues cv) {
    // getAsInteger returns an Integer, so a missing or null key makes the unboxing into int throw
    // NullPointerException.
    this.mUserId = cv.getAsInteger(IColumns.USER_ID);
    this.mAlbumId = cv.getAsInteger(IColumns.ALBUM_ID);
    this.mOrderIndex = cv.getAsInteger(IColumns.ORDER_INDEX);
  }

  /** {@inheritDoc} */
  @Override
  public IContentProviderModel fromCursor(Cursor cursor) {
    // Reads only the cursor's current row and leaves this instance unchanged;
    // getColumnIndexOrThrow throws IllegalArgumentException if the query's projection lacks any of
    // the three columns.
    UserAlbum retVal = new UserAlbum();
    retVal.mUserId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.USER_ID));
    retVal.mAlbumId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.ALBUM_ID));
    retVal.mOrderIndex = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.ORDER_INDEX));

    return retVal;
  }

  /** {@inheritDoc} */
  @Override
  public void dump(String logTag, String indent) {
    Log.d(logTag, indent + "dump: UserAlbum - start");
    Log.d(logTag, indent + "dump: UserAlbum - mUserId=[" + mUserId + "]");
    Log.d(logTag, indent + "dump: UserAlbum - mAlbumId=[" + mAlbumId + "]");
    Log.d(logTag, indent + "dump: UserAlbum - mOrder=[" + mOrderIndex + "]");
    Log.d(logTag, indent + "dump: UserAlbum - end");
  }

  /**
   * Interface describing the columns available for UserAlbum records.
   */
  public interface IColumns {
    public static final String USER_ID = "user_id";
    public static final String ALBUM_ID = "album_id";
    public static final String ORDER_INDEX = "order_index";
  }
}
