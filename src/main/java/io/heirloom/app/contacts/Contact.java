/*
 * Holds one contact record and moves it between four forms: a row of the table described by
 * getCreateTable, ContentValues, Intent extras, and another Contact. Emails and phones are kept
 * both as lists of ContactMethod and as a cached text form with a stored count. Counts prefer the
 * list when it is non-empty, while text prefers the cached string and is built from the list only
 * when that string is empty. Sources are bit flags combined with OR. Loading from ContentValues, a
 * Cursor or another Contact ends in validate, which fills an empty first name from fallback
 * fields.
 */
package io.heirloom.app.contacts;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import io.heirloom.app.common.IntentExtrasSerializable;
import io.heirloom.app.common.model.IContentProviderModel;

import java.util.ArrayList;

public class Contact implements IContentProviderModel, IntentExtrasSerializable {

  /**
   * Bit flags for where a contact came from; the non-zero values share no bits, so a contact from
   * both sources holds 1 | 2 = 3 in mSources, and NONE is no bits set.
   */
  public interface ISources {
    public static final int NONE = 0;
    public static final int ADDRESS_BOOK = 1;
    public static final int PLATFORM = 2;
  }

  /**
   * Column names of the table; the same strings, prefixed with the class name, are the Intent
   * extra keys in serialize and deserialize, and ContactComparator uses several of them as keys of
   * its score tables.
   */
  public interface IColumns extends BaseColumns {

    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String PHOTO_URL = "photo_url";
    public static final String USER_ID = "user_id";
    public static final String SOURCES = "sources";
    public static final String USER_NAME = "user_name";
    public static final String PRIORITY = "priority";
    public static final String EMAILS = "emails";
    public static final String EMAILS_COUNT = "emails_count";
    public static final String PHONES = "phones";
    public static final String PHONES_COUNT = "phones_count";
    public static final String CONTACT_ID = "contact_id";
    public static final String PENDING_USER = "pending_user";
  }

  /**
   * Row id; initFrom(ContentValues) and fromCursor read it back, but toContentValues and serialize
   * never write it.
   */
  public int mId = 0;
  public String mFirstName = null;
  public String mLastName = null;
  public String mPhotoUrl = null;
  public int mUserId = 0;
  public int mSources = ISources.NONE;
  public String mUserName = null;
  // holds the value of the priority calculated by the comparator
  public int mPriority = 0;
  /**
   * Cached text form of the emails; filled from storage or an Intent, or built from mEmails by the
   * first getEmails call that finds it empty.
   */
  public String mEmailsStr = null;
  public ArrayList<ContactMethod> mEmails = new ArrayList<ContactMethod>();
  /**
   * Stored count, consulted by getEmailsCount only while mEmails is empty, as after loading from
   * the table, where the list itself is not stored.
   */
  public int mEmailsCount = 0;
  /**
   * Phone counterparts of mEmailsStr, mEmails and mEmailsCount, following the same rules.
   */
  public String mPhonesStr = null;
  public ArrayList<ContactMethod> mPhones = new ArrayList<ContactMethod>();
  public int mPhonesCount = 0;
  /**
   * Value of the NOT NULL contact_id column; validate turns it into the first name when every
   * other fallback is empty.
   */
  public int mContactId = 0;
  public boolean mPendingUser = false;

  @Override
  public String getTableName() {
    return "Contacts";
  }

  /**
   * _id is an INTEGER PRIMARY KEY, so SQLite assigns it when a row is inserted without it, as
   * toContentValues does; contact_id is NOT NULL, which the int field meets since it is written as
   * a number that defaults to 0.
   */
  @Override
  public String getCreateTable() {
    String retVal = "CREATE TABLE " + this.getTableName() + " ( ";
    retVal += IColumns._ID + " INTEGER NOT NULL PRIMARY KEY, ";
    retVal += IColumns.FIRST_NAME + " TEXT, ";
    retVal += IColumns.LAST_NAME + " TEXT, ";
    retVal += IColumns.PHOTO_URL + " TEXT, ";
    retVal += IColumns.USER_ID + " INTEGER DEFAULT 0, ";
    retVal += IColumns.SOURCES + " INTEGER DEFAULT 0, ";
    retVal += IColumns.USER_NAME + " TEXT, ";
    retVal += IColumns.PRIORITY + " INTEGER DEFAULT 0,";
    retVal += IColumns.EMAILS + " TEXT, ";
    retVal += IColumns.EMAILS_COUNT + " INTEGER DEFAULT 0, ";
    retVal += IColumns.PHONES + " TEXT, ";
    retVal += IColumns.PHONES_COUNT + " INTEGER DEFAULT 0, ";
    retVal += IColumns.CONTACT_ID + " INTEGER NOT NULL, ";
    retVal += IColumns.PENDING_USER + " INTEGER DEFAULT 0 ";
    retVal += ")";
    return retVal;
  }

  @Override
  public String getDropTable() {
    return "DROP TABLE IF EXISTS " + getTableName();
  }

  /**
   * Leaves out _id and stores the email and phone lists only as text plus counts; calling
   * getEmails and getPhones here may build and cache mEmailsStr and mPhonesStr as a side effect.
   */
  @Override
  public ContentValues toContentValues() {
    ContentValues retVal = new ContentValues();
    retVal.put(IColumns.FIRST_NAME, mFirstName);
    retVal.put(IColumns.LAST_NAME, mLastName);
    retVal.put(IColumns.PHOTO_URL, mPhotoUrl);
    retVal.put(IColumns.USER_ID, mUserId);
    retVal.put(IColumns.SOURCES, mSources);
    retVal.put(IColumns.USER_NAME, mUserName);
    retVal.put(IColumns.PRIORITY, mPriority);
    retVal.put(IColumns.EMAILS, getEmails());
    retVal.put(IColumns.EMAILS_COUNT, getEmailsCount());
    retVal.put(IColumns.PHONES, getPhones());
    retVal.put(IColumns.PHONES_COUNT, getPhonesCount());
    retVal.put(IColumns.CONTACT_ID, mContactId);
    retVal.put(IColumns.PENDING_USER, mPendingUser);
    return retVal;
  }

  /**
   * Fills this object from a full set of column values; every integer column, _id included, is
   * expected to be present, and pending_user is read as an integer where any non-zero value means
   * true.
   */
  @Override
  public void initFrom(ContentValues cv) {
    mId = cv.getAsInteger(IColumns._ID);
    mFirstName = cv.getAsString(IColumns.FIRST_NAME);
    mLastName = cv.getAsString(IColumns.LAST_NAME);
    mPhotoUrl = cv.getAsString(IColumns.PHOTO_URL);
    mUserId = cv.getAsInteger(IColumns.USER_ID);
    mSources = cv.getAsInteger(IColumns.SOURCES);
    mUserName = cv.getAsString(IColumns.USER_NAME);
    mPriority = cv.getAsInteger(IColumns.PRIORITY);
    mEmailsStr = cv.getAsString(IColumns.EMAILS);
    mEmailsCount = cv.getAsInteger(IColumns.EMAILS_COUNT);
    mPhonesStr = cv.getAsString(IColumns.PHONES);
    mPhonesCount = cv.getAsInteger(IColumns.PHONES_COUNT);
    mContactId = cv.getAsInteger(IColumns.CONTACT_ID);
    mPendingUser = cv.getAsInteger(IColumns.PENDING_USER) != 0;
    validate();
  }

  /**
   * Returns a new Contact from the cursor's current row and leaves this object untouched;
   * getColumnIndexOrThrow throws IllegalArgumentException when the projection lacks a column, so
   * the query must select them all. The lists stay empty, so counts come from the stored columns.
   */
  @Override
  public IContentProviderModel fromCursor(Cursor c) {
    Contact retVal = new Contact();
    retVal.mId = c.getInt(c.getColumnIndexOrThrow(IColumns._ID));
    retVal.mFirstName = c.getString(c.getColumnIndexOrThrow(IColumns.FIRST_NAME));
    retVal.mLastName = c.getString(c.getColumnIndexOrThrow(IColumns.LAST_NAME));
    retVal.mPhotoUrl = c.getString(c.getColumnIndexOrThrow(IColumns.PHOTO_URL));
    retVal.mUserId = c.getInt(c.getColumnIndexOrThrow(IColumns.USER_ID));
    retVal.mSources = c.getInt(c.getColumnIndexOrThrow(IColumns.SOURCES));
    retVal.mUserName = c.getString(c.getColumnIndexOrThrow(IColumns.USER_NAME));
    retVal.mPriority = c.getInt(c.getColumnIndexOrThrow(IColumns.PRIORITY));
    retVal.mEmailsStr = c.getString(c.getColumnIndexOrThrow(IColumns.EMAILS));
    retVal.mEmailsCount = c.getInt(c.getColumnIndexOrThrow(IColumns.EMAILS_COUNT));
    retVal.mPhonesStr = c.getString(c.getColumnIndexOrThrow(IColumns.PHONES));
    retVal.mPhonesCount = c.getInt(c.getColumnIndexOrThrow(IColumns.PHONES_COUNT));
    retVal.mContactId = c.getInt(c.getColumnIndexOrThrow(IColumns.CONTACT_ID));
    retVal.mPendingUser = c.getInt(c.getColumnIndexOrThrow(IColumns.PENDING_USER)) != 0;
    retVal.validate();
    return retVal;
  }

  @Override
  public void dump(String logTag, String traceId) {
    Log.d(logTag, traceId + " dump: " + Contact.class.getSimpleName() + " - start");
    Log.d(logTag, traceId + " dump: mId=[" + mId + "]");
    Log.d(logTag, traceId + " dump: mFirstName=[" + mFirstName + "]");
    Log.d(logTag, traceId + " dump: mLastName=[" + mLastName + "]");
    Log.d(logTag, traceId + " dump: mAvatarPhoto=[" + mPhotoUrl + "]");
    Log.d(logTag, traceId + " dump: mUserId=[" + mUserId + "]");
    Log.d(logTag, traceId + " dump: mSources=[" + mSources + "]");
    Log.d(logTag, traceId + " dump: mUserName=[" + mUserName + "]");
    Log.d(logTag, traceId + " dump: mPriority=[" + mPriority + "]");
    Log.d(logTag, traceId + " dump: mEmailsStr=[" + mEmailsStr + "]");
    if (mEmails != null) {
      Log.d(logTag, traceId + " dump: emails start");
      for (ContactMethod contactEmail : mEmails) {
        Log.d(logTag, traceId + "dump: mEmail=[" + contactEmail.mTarget + "] source=[" + contactEmail.mSource + "]");
      }
      Log.d(logTag, traceId + " dump: emails end");
    }
    Log.d(logTag, traceId + " dump: mEmailsCount=[" + getEmailsCount() + "]");
    Log.d(logTag, traceId + " dump: mPhonesStr=[" + mPhonesStr + "]");
    if (mPhones != null) {
      Log.d(logTag, traceId + " dump: phones start");
      for (ContactMethod contactPhone : mPhones) {
        Log.d(logTag, traceId + "dump: mNumber=[" + contactPhone.mTarget + "] source=[" + contactPhone.mSource + "]");
      }
      Log.d(logTag, traceId + " dump: phones end");
    }
    Log.d(logTag, traceId + " dump: mPhonesCount=[" + getPhonesCount() + "]");
    Log.d(logTag, traceId + " dump: mContactId=[" + mContactId + "]");
    Log.d(logTag, traceId + " dump: " + Contact.class.getSimpleName() + " - end");
  }

  /**
   * Tests flag bits: with mSources 3 and source 2, 3 & 2 is 2 and the result is true; passing NONE
   * always gives false because any value AND 0 is 0.
   */
  public boolean isFromSource(int source) {
    return (mSources & source) != 0;
  }

  /**
   * Sets bits without clearing others, so adding the same source twice leaves mSources unchanged.
   */
  public void addSource(int source) {
    mSources |= source;
  }

  public void addEmail(ContactMethod email) {
    mEmails.add(email);
  }

  public void addPhone(ContactMethod phone) {
    mPhones.add(phone);
  }

  /**
   * Copies the fields of another contact, except the id, the priority and the stored email and
   * phone strings and counts.
   */
  public void initFrom(Contact contact) {
    mFirstName = contact.mFirstName;
    mLastName = contact.mLastName;
    mPhotoUrl = contact.mPhotoUrl;
    mUserName = contact.mUserName;
    mUserId = contact.mUserId;
    mSources = contact.mSources;
    // Assigns the list references, so both contacts then share the same email and phone lists and
    // a later addEmail or addPhone on either shows in both.
    mEmails = contact.mEmails;
    mPhones = contact.mPhones;
    mContactId = contact.mContactId;
    mPendingUser = contact.mPendingUser;
    validate();
  }

  /**
   * Prefers the live list size; a contact loaded with emails_count 2 and an empty list reports 2,
   * and after one addEmail it reports 1.
   */
  public int getEmailsCount() {
    return mEmails.size() > 0 ? mEmails.size() : mEmailsCount;
  }

  public int getPhonesCount() {
    return mPhones.size() > 0 ? mPhones.size() : mPhonesCount;
  }

  /**
   * Returns the cached string when non-empty; otherwise builds it from mEmails through
   * EmailsForContactTextAdapter and caches it, and returns null when both are empty. addEmail does
   * not clear the cache, so once built the string keeps the emails present at that time.
   */
  public String getEmails() {
    if (!TextUtils.isEmpty(mEmailsStr)) {
      return mEmailsStr;
    }
    if (mEmails != null && mEmails.size() > 0) {
      final EmailsForContactTextAdapter emailsAdapter = new EmailsForContactTextAdapter();
      mEmailsStr = emailsAdapter.getEmails(this);
      return mEmailsStr;
    }
    return null;
  }

  /**
   * Same rules as getEmails, using PhonesForContactTextAdapter for the phone list.
   */
  public String getPhones() {
    if (!TextUtils.isEmpty(mPhonesStr)) {
      return mPhonesStr;
    } else if (mPhones != null && mPhones.size() > 0) {
      final PhonesForContactTextAdapter phonesAdapter = new PhonesForContactTextAdapter();
      mPhonesStr = phonesAdapter.getPhones(this);
      return mPhonesStr;
    }
    return null;
  }

  /**
   * Keys are the class's simple name followed by the column name, for example "Contactfirst_name";
   * the lists travel only as text and counts, and mId is not written.
   */
  @Override
  public void serialize(Intent intent) {
    intent.putExtra(Contact.class.getSimpleName() + IColumns.FIRST_NAME, mFirstName);
    intent.putExtra(Contact.class.getSimpleName() + IColumns.LAST_NAME, mLastName);
    intent.putExtra(Contact.class.getSimpleName() + IColumns.PHOTO_URL, mPhotoUrl);
    intent.putExtra(Contact.class.getSimpleName() + IColumns.USER_ID, mUserId);
    intent.putExtra(Contact.class.getSimpleName() + IColumns.SOURCES, mSources);
    intent.putExtra(Contact.class.getSimpleName() + IColumns.USER_NAME, mUserName);
    intent.putExtra(Contact.class.getSimpleName() + IColumns.PRIORITY, mPriority);
    intent.putExtra(Contact.class.getSimpleName() + IColumns.EMAILS, getEmails());
    intent.putExtra(Contact.class.getSimpleName() + IColumns.EMAILS_COUNT, getEmailsCount());
    intent.putExtra(Contact.class.getSimpleName() + IColumns.PHONES, getPhones());
    intent.putExtra(Contact.class.getSimpleName() + IColumns.PHONES_COUNT, getPhonesCount());
    intent.putExtra(Contact.class.getSimpleName() + IColumns.CONTACT_ID, mContactId);
    intent.putExtra(Contact.class.getSimpleName() + IColumns.PENDING_USER, mPendingUser);
  }

  /**
   * Missing int extras become -1 (user id, sources, priority, contact id) or 0 (counts); a missing
   * sources extra therefore sets every bit, and isFromSource then returns true for every source.
   * No validate call follows, and mEmails, mPhones and mId keep their current values.
   */
  @Override
  public void deserialize(Intent intent) {
    mFirstName = intent.getStringExtra(Contact.class.getSimpleName() + IColumns.FIRST_NAME);
    mLastName = intent.getStringExtra(Contact.class.getSimpleName() + IColumns.LAST_NAME);
    mPhotoUrl = intent.getStringExtra(Contact.class.getSimpleName() + IColumns.PHOTO_URL);
    mUserId = intent.getIntExtra(Contact.class.getSimpleName() + IColumns.USER_ID, -1);
    mSources = intent.getIntExtra(Contact.class.getSimpleName() + IColumns.SOURCES, -1);
    mUserName = intent.getStringExtra(Contact.class.getSimpleName() + IColumns.USER_NAME);
    mPriority = intent.getIntExtra(Contact.class.getSimpleName() + IColumns.PRIORITY, -1);
    mEmailsStr = intent.getStringExtra(Contact.class.getSimpleName() + IColumns.EMAILS);
    mEmailsCount = intent.getIntExtra(Contact.class.getSimpleName() + IColumns.EMAILS_COUNT, 0);
    mPhonesStr = intent.getStringExtra(Contact.class.getSimpleName() + IColumns.PHONES);
    mPhonesCount = intent.getIntExtra(Contact.class.getSimpleName() + IColumns.PHONES_COUNT, 0);
    mContactId = intent.getIntExtra(Contact.class.getSimpleName() + IColumns.CONTACT_ID, -1);
    mPendingUser = intent.getBooleanExtra(Contact.class.getSimpleName() + IColumns.PENDING_USER, false);
  }

  /**
   * Gives the contact a non-empty first name by trying the user name, the email text, the phone
   * text and finally the contact id as decimal text, which is never empty; with no names, emails
   * or phones and mContactId 42 the first name becomes "42". The getEmails and getPhones calls may
   * cache the built strings.
   */
  private void validate() {
    if (TextUtils.isEmpty(mFirstName)) {
      mFirstName = mUserName;
    }
    if (TextUtils.isEmpty(mFirstName)) {
      mFirstName = getEmails();
    }
    if (TextUtils.isEmpty(mFirstName)) {
      mFirstName = getPhones();
    }
    if (TextUtils.isEmpty(mFirstName)) {
      mFirstName = new Integer(mContactId).toString();
    }
  }
}
