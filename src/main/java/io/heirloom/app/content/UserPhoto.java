/*
 * Stores a link from a user id to a photo id, with an order index, as one row of a SQLite table.
 * It converts the link to and from ContentValues and Cursor rows. The column names in IColumns
 * serve as the DDL columns, the ContentValues keys and the cursor lookups, so they must stay the
 * same across all three. No primary key or unique constraint is declared, so duplicate pairs are
 * kept as separate rows.
 */
package io.heirloom.app.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import io.heirloom.app.common.model.IContentProviderModel;

/**
 * A many to many relationship between users and photos.
 */
public class UserPhoto implements IContentProviderModel {
  public int mUserId;
  public int mPhotoId;
  public int mOrderIndex;

  public UserPhoto() {
    mUserId = 0;
    mPhotoId = 0;
    mOrderIndex = 0;
  }

  /** {@inheritDoc} */
  @Override
  public String getTableName() {
    return "Users_Photos";
  }

  /** {@inheritDoc} */
  @Override
  public String getCreateTable() {
    String sql = "CREATE TABLE " + getTableName() + " ( ";
    sql += IColumns.USER_ID+ " INTEGER NOT NULL, ";
    sql += IColumns.PHOTO_ID + " INTEGER NOT NULL, ";
    // INT gets the same integer affinity as INTEGER in SQLite.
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
    retVal.put(IColumns.USER_ID, this.mUserId);
    retVal.put(IColumns.PHOTO_ID, this.mPhotoId);
    retVal.put(IColumns.ORDER_INDEX, this.mOrderIndex);

    return retVal;
  }

  /** {@inheritDoc} */
  @Override
  public void initFrom(ContentValues cv) {
    // A missing or null key makes getAsInteger return null, and the unboxing into int then throws
    // NullPointerException.
    this.mUserId = cv.getAsInteger(IColumns.USER_ID);
    this.mPhotoId = cv.getAsInteger(IColumns.PHOTO_ID);
    this.mOrderIndex = cv.getAsInteger(IColumns.ORDER_INDEX);
  }

  /** {@inheritDoc} */
  @Override
  public IContentProviderModel fromCursor(Cursor cursor) {
    // Builds a new object from the cursor's current row; the cursor must already be positioned on
    // a row.
    UserPhoto retVal = new UserPhoto();
    retVal.mUserId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.USER_ID));
    retVal.mPhotoId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.PHOTO_ID));
    retVal.mOrderIndex = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.ORDER_INDEX));

    return retVal;
  }

  /** {@inheritDoc} */
  @Override
  public void dump(String logTag, String indent) {
    // Each field goes to the debug log on its own line, prefixed with the given indent.
    Log.d(logTag, indent + "dump: UserPhoto - mUserId=[" + mUserId + "]");
    Log.d(logTag, indent + "dump: UserPhoto - mPhotoId=[" + mPhotoId + "]");
    Log.d(logTag, indent + "dump: UserPhoto - mOrder=[" + mOrderIndex + "]");
    Log.d(logTag, indent + "dump: UserPhoto - end");
  }

  /**
   * Interface describing the columns available for UserPhoto records.
   */
  public interface IColumns {
    public static final String USER_ID = "user_id";
    public static final String PHOTO_ID = "photo_id";
    public static final String ORDER_INDEX = "order_index";
  }
}
