/*
 * Stores a link from a user id to a conversation id as one row of a SQLite table, converting it to
 * and from ContentValues and Cursor rows the same way the other link models do. The table's UNIQUE
 * constraint with ON CONFLICT REPLACE keeps each pair to one row. An insert that repeats a pair
 * replaces the old row instead of failing. The nested Builder fills the two ids from a User and a
 * Conversation object rather than from raw ints.
 */
package io.heirloom.app.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import io.heirloom.app.authentication.User;
import io.heirloom.app.common.AbstractBuilder;
import io.heirloom.app.common.model.IContentProviderModel;

/**
 * A many to many relationship between users and conversations
 */
public class UserConversation implements IContentProviderModel {
  public int mUserId;
  public int mConversationId;

  public UserConversation() {
    mUserId = 0;
    mConversationId = 0;
  }

  /** {@inheritDoc} */
  @Override
  public String getTableName() {
    return "Users_Conversations";
  }

  /** {@inheritDoc} */
  @Override
  public String getCreateTable() {
    String sql = "CREATE TABLE " + getTableName() + " ( ";
    sql += IColumns.USER_ID + " INTEGER NOT NULL, ";
    sql += IColumns.CONVERSATION_ID + " INTEGER NOT NULL, ";
    // For example, inserting user 5 with conversation 9 twice leaves one row, because the second
    // insert replaces the first.
    sql += "UNIQUE(" + IColumns.USER_ID + "," + IColumns.CONVERSATION_ID + ") ON CONFLICT REPLACE)";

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
    retVal.put(IColumns.CONVERSATION_ID, mConversationId);

    return retVal;
  }

  /** {@inheritDoc} */
  @Override
  public void initFrom(ContentValues cv) {
    // A missing or null key gives a null Integer, and unboxing it into int throws
    // NullPointerException.
    this.mUserId = cv.getAsInteger(IColumns.USER_ID);
    this.mConversationId = cv.getAsInteger(IColumns.CONVERSATION_ID);
  }

  /** {@inheritDoc} */
  @Override
  public IContentProviderModel fromCursor(Cursor cursor) {
    // getColumnIndexOrThrow throws IllegalArgumentException if either column is absent from the
    // cursor.
    UserConversation retVal = new UserConversation();
    retVal.mUserId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.USER_ID));
    retVal.mConversationId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.CONVERSATION_ID));

    return retVal;
  }

  /** {@inheritDoc} */
  @Override
  public void dump(String logTag, String indent) {
    Log.d(logTag, indent + "dump: UserPhoto - mUserId=[" + mUserId + "]");
    Log.d(logTag, indent + "dump: UserPhoto - mConversationId=[" + mConversationId + "]");
    Log.d(logTag, indent + "dump: UserPhoto - end");
  }

  /**
   * Interface describing the columns available for the UserConversation record.
   */
  public interface IColumns {
    public static final String USER_ID = "user_id";
    public static final String CONVERSATION_ID = "conversation_id";
  }

  /**
   * Builder for UserConversation.
   */
  public static class Builder extends AbstractBuilder<UserConversation> {

    /**
     * Each call returns a new object whose ids are both zero until the with-methods set them.
     */
    @Override
    public UserConversation createInstance() {
      return new UserConversation();
    }

    /**
     * Sets the user ID for ths conversations.
     *
     * @param user  The user to build for.
     * @return  This builder.
     */
    public Builder withUser(User user) {
      // A null user is rejected with the parameter name as the message, before the builder is
      // touched.
      if (user == null) {
        throw new IllegalArgumentException("user");
      }

      this.init();
      // The int id is copied at this call, so later changes to the User do not reach the built
      // record.
      mBuilt.mUserId = user.mUserId;

      return this;
    }

    /**
     * Sets the conversation ID for ths conversations.
     *
     * @param conversation  The conversation to build for.
     * @return  This builder.
     */
    public Builder withConversation(Conversation conversation) {
      // A null conversation is rejected in the same way as a null user.
      if (conversation == null) {
        throw new IllegalArgumentException("conversation");
      }

      this.init();
      // Only the conversation's id is kept; the Conversation object itself is not held by the
      // builder.
      mBuilt.mConversationId = conversation.mConversationId;

      return this;
    }
  }
}
