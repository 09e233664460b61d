/*
 * Holds one way of reaching a contact: the owning contact id, a method type, a target string and a
 * source code, stored in the "ContactMethods" table. The same five fields are mapped to and from a
 * SQL schema, ContentValues, a Cursor row and prefixed Intent extras, and can be written to the
 * debug log. The nested Builder fills the contact id, type, target and source for either an email
 * or a phone method in one call.
 */
package io.heirloom.app.contacts;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import io.heirloom.app.common.AbstractBuilder;
import io.heirloom.app.common.IntentExtrasSerializable;
import io.heirloom.app.common.model.IContentProviderModel;

public class ContactMethod implements IContentProviderModel, IntentExtrasSerializable
{
    /**
     * Stays 0 for new objects; toContentValues never writes it, so on insert SQLite assigns the
     * INTEGER PRIMARY KEY itself.
     */
    public int mId = 0;
    public int mContactId = 0;
    public String mMethodType = null;
    public String mTarget = null;
    /**
     * Meant to hold one of the ISources codes, stored in the SOURCE column.
     */
    public int mSource = 0;

    public ContactMethod()
    {
        // do nothing
    }

    @Override
    public String getTableName()
    {
        return "ContactMethods";
    }

    @Override
    public String getCreateTable()
    {
        String retVal = "CREATE TABLE " + getTableName() + " ( ";
        retVal += IColumns._ID             + " INTEGER NOT NULL PRIMARY KEY, ";
        retVal += IColumns.CONTACT_ID      + " INTEGER NOT NULL DEFAULT 0, ";
        retVal += IColumns.METHOD_TYPE     + " TEXT, ";
        // TARGET is NOT NULL, so inserting values built while mTarget is null fails, while
        // METHOD_TYPE may be null.
        retVal += IColumns.TARGET          + " TEXT NOT NULL, ";
        retVal += IColumns.SOURCE          + " INTEGER NOT NULL DEFAULT 0)";
        return retVal;
    }

    @Override
    public String getDropTable()
    {
        return "DROP TABLE IF EXISTS " + getTableName();
    }

    @Override
    public ContentValues toContentValues()
    {
        // _ID is left out so these values suit inserts and updates without overwriting the row
        // key.
        ContentValues retVal = new ContentValues();
        retVal.put(IColumns.CONTACT_ID,       mContactId);
        retVal.put(IColumns.METHOD_TYPE,      mMethodType);
        retVal.put(IColumns.TARGET,           mTarget);
        retVal.put(IColumns.SOURCE,           mSource);
        return retVal;
    }

    @Override
    public void initFrom(ContentValues cv)
    {
        // getAsInteger returns null for a missing or unconvertible key, and unboxing that into an
        // int throws NullPointerException, so every integer column, _ID included, must be present;
        // values from toContentValues alone lack _ID.
        mId =              cv.getAsInteger(IColumns._ID);
        mContactId =       cv.getAsInteger(IColumns.CONTACT_ID);
        mMethodType =      cv.getAsString(IColumns.METHOD_TYPE);
        mTarget =          cv.getAsString(IColumns.TARGET);
        mSource =          cv.getAsInteger(IColumns.SOURCE);
    }

    @Override
    public IContentProviderModel fromCursor(Cursor cursor)
    {
        // Ignores this object's fields and reads the cursor's current row into a new instance;
        // getColumnIndexOrThrow throws IllegalArgumentException if the projection lacks any of the
        // five columns.
        ContactMethod retVal = new ContactMethod();
        retVal.mId =               cursor.getInt(cursor.getColumnIndexOrThrow(IColumns._ID));
        retVal.mContactId =        cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.CONTACT_ID));
        retVal.mMethodType =       cursor.getString(cursor.getColumnIndexOrThrow(IColumns.METHOD_TYPE));
        retVal.mTarget =           cursor.getString(cursor.getColumnIndexOrThrow(IColumns.TARGET));
        retVal.mSource =           cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.SOURCE));
        return retVal;
    }

    @Override
    public void dump(String logTag, String prefix)
    {
        Log.d(logTag, prefix + " dump: " + ContactMethod.class.getSimpleName() + " - start");
        Log.d(logTag, prefix + " dump: mId=[" + mId + "]");
        Log.d(logTag, prefix + " dump: mContactId=[" + mContactId + "]");
        Log.d(logTag, prefix + " dump: mMethodType=[" + mMethodType + "]");
        Log.d(logTag, prefix + " dump: mTarget=[" + mTarget + "]");
        Log.d(logTag, prefix + " dump: mSource=[" + mSource + "]");
        Log.d(logTag, prefix + " dump: " + ContactMethod.class.getSimpleName() + " - end");
    }

    /**
     * Extends BaseColumns so _ID is shared with the standard "_id" column name.
     */
    public interface IColumns extends BaseColumns
    {
        // column names
        String CONTACT_ID =     "contact_id";
        String METHOD_TYPE =    "method_type";
        String TARGET =         "target";
        String SOURCE =         "source";
    }

    public interface ITypes
    {
        // method types
        String EMAIL =          "email";
        /**
         * Phone methods are stored under this string, and the row adapter compares against this
         * same constant to pick the label.
         */
        String PHONE =          "sms";
    }

    public interface ISources
    {
        // phone number source
        int OTHER =             0;
        int MOBILE =            1;
        int HOME =              2;
        int WORK =              3;
    }

    @Override
    public void serialize(Intent intent)
    {
        // Prefixing with the canonical class name keeps these keys apart from other extras in the
        // same Intent, such as the Contact written next to a method in buildIntentContactPicked.
        String prepend = ContactMethod.class.getCanonicalName() + "_";
        intent.putExtra(prepend + IColumns._ID,          mId);
        intent.putExtra(prepend + IColumns.CONTACT_ID,   mContactId);
        intent.putExtra(prepend + IColumns.METHOD_TYPE,  mMethodType);
        intent.putExtra(prepend + IColumns.TARGET,       mTarget);
        intent.putExtra(prepend + IColumns.SOURCE,       mSource);
    }

    @Override
    public void deserialize(Intent intent)
    {
        String prepend = ContactMethod.class.getCanonicalName() + "_";
        // Missing id extras come back as -1 and a missing source as 0 (OTHER); missing strings
        // come back null.
        mId =         intent.getIntExtra(prepend + IColumns._ID, -1);
        mContactId =  intent.getIntExtra(prepend + IColumns.CONTACT_ID, -1);
        mMethodType = intent.getStringExtra(prepend + IColumns.METHOD_TYPE);
        mTarget =     intent.getStringExtra(prepend + IColumns.TARGET);
        mSource =     intent.getIntExtra(prepend + IColumns.SOURCE, 0);
    }

    public static class Builder extends AbstractBuilder<ContactMethod>
    {
        public Builder withEmail(int contactId, String email, int source)
        {
            return withType(contactId, email, source, ITypes.EMAIL);
        }

        public Builder withPhone(int contactId, String phone, int source)
        {
            return withType(contactId, phone, source, ITypes.PHONE);
        }

        /**
         * The parameter named email carries the target for both emails and phone numbers.
         */
        private Builder withType(
                int contactId,
                String email,
                int source,
                String methodType)
        {
            // init() is called first, before any field on mBuilt is set.
            init();
            mBuilt.mContactId = contactId;
            mBuilt.mMethodType = methodType;
            mBuilt.mTarget = email;
            mBuilt.mSource = source;
            return this;
        }

        @Override
        public ContactMethod createInstance()
        {
            // Supplies the fresh object that the base builder hands out as mBuilt.
            return new ContactMethod();
        }
    }
}
