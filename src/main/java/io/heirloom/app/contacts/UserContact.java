/*
 * Represents one way to invite one person: a name, a target such as an email address or a phone
 * number, the method and an invitation state. splitContact and fromContacts turn device Contacts
 * into these rows, one per email and one per phone. The @Expose fields map the JSON object, which
 * may carry a connected_user whose id, avatar and username take precedence through the getters. As
 * an IContentProviderModel it defines the UserContacts table and converts to and from
 * ContentValues and Cursor rows.
 */
package io.heirloom.app.contacts;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.common.model.IContentProviderModel;
import io.heirloom.app.content.Photo;

import java.util.ArrayList;
import java.util.List;

public class UserContact implements IContentProviderModel {
    public static final boolean DEBUG = false;

    public static final String LOG_TAG = UserContact.class.getSimpleName();

    /**
     * Local row id stored in the _ID column; it carries no JSON annotation.
     */
    public int mId;

    @Expose
    @SerializedName("id")
    public int mContactId;

    @Expose
    @SerializedName("provider")
    public String mProvider;

    @Expose
    @SerializedName("name")
    public String mName;

    @Expose
    @SerializedName("data")
    public String mData;

    @Expose
    @SerializedName("method_of_contact")
    public String mMethodOfContact;

    @Expose
    @SerializedName("invitation_state")
    public String mInvitationState;

    /**
     * Fallback photo address, used only when the connected user has no avatar versions.
     */
    public String mPhotoUrl = null;

    public boolean mSelected = false;

    /**
     * Sets only the identity fields; mData and mMethodOfContact are left as they were.
     */
    public UserContact withContact( Contact contact ) {
        mProvider = IProviders.DEVICE;
        mName = nameFromFirstAndLast(contact.mFirstName, contact.mLastName);
        mInvitationState = IInvitationStates.PENDING;
        mPhotoUrl = contact.mPhotoUrl;
        mContactId = contact.mUserId;

        return this;
    }

    public boolean isInvited() {
        // Only SENDING, SENT and ACCEPTED count as invited; PENDING, REJECTED, REVOKED, null or
        // empty give false.
        return !TextUtils.isEmpty(mInvitationState) && (mInvitationState.equals(IInvitationStates.SENDING) ||
                                                        mInvitationState.equals(IInvitationStates.SENT) ||
                                                        mInvitationState.equals(IInvitationStates.ACCEPTED));
    }

    /**
     * Each email becomes an EMAIL row and each phone an SMS row, emails first; a contact with two
     * emails and one phone gives three rows, and one with neither gives none.
     */
    public static ArrayList<UserContact> splitContact( Contact contact ) {
        ArrayList<UserContact> rv = new ArrayList<UserContact>();

        for (ContactMethod email : contact.mEmails) {
            UserContact userContact = new UserContact();
            userContact.mProvider = IProviders.DEVICE;
            userContact.mName = nameFromFirstAndLast(contact.mFirstName, contact.mLastName);
            userContact.mData = email.mTarget;
            userContact.mMethodOfContact = IContactMethods.EMAIL;
            userContact.mInvitationState = IInvitationStates.PENDING;
            userContact.mPhotoUrl = contact.mPhotoUrl;
            userContact.mContactId = contact.mUserId;

            rv.add(userContact);
        }

        for (ContactMethod phone : contact.mPhones) {
            UserContact userContact = new UserContact();
            userContact.mProvider = IProviders.DEVICE;
            userContact.mName = nameFromFirstAndLast(contact.mFirstName, contact.mLastName);
            userContact.mData = phone.mTarget;
            userContact.mMethodOfContact = IContactMethods.SMS;
            userContact.mInvitationState = IInvitationStates.PENDING;
            userContact.mPhotoUrl = contact.mPhotoUrl;
            userContact.mContactId = contact.mUserId;

            rv.add(userContact);
        }

        return rv;
    }

    /**
     * Flattens every contact through splitContact and keeps the input order.
     */
    public static List<UserContact> fromContacts( List<Contact> contacts ) {
        ArrayList<UserContact> rv = new ArrayList<UserContact>();
        for( Contact contact : contacts ) {
            ArrayList<UserContact> fromSingle = splitContact(contact);
            for( UserContact userContact : fromSingle ) {
                rv.add(userContact);
            }
        }
        return rv;
    }

    /*
     * IContentProviderModel
     */

    @Override
    public String getTableName() {
        return "UserContacts";
    }

    @Override
    public String getCreateTable() {
        // Column names come from IColumns so that the create statement, toContentValues, initFrom
        // and fromCursor use the same keys.
        String createTable = "CREATE TABLE " + getTableName();
        createTable += " ( ";
        createTable += IColumns._ID + " INTEGER NOT NULL PRIMARY KEY, ";
        createTable += IColumns.CONTACT_ID + " INTEGER DEFAULT 0, ";
        createTable += IColumns.PROVIDER + " TEXT, ";
        createTable += IColumns.NAME + " TEXT, ";
        createTable += IColumns.DATA + " TEXT, ";
        createTable += IColumns.METHOD_OF_CONTACT + " TEXT, ";
        createTable += IColumns.INVITATION_STATE + " TEXT DEFAULT "+IInvitationStates.PENDING+", ";
        createTable += IColumns.PHOTO_URL + " TEXT, ";
        createTable += IColumns.USERNAME + " TEXT";
        createTable += " )";

        return createTable;
    }

    @Override
    public String getDropTable() {
        return "DROP TABLE IF EXISTS " + getTableName();
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues rv = new ContentValues();
        rv.put(IColumns._ID, mId);
        // Getters are used here, so a connected user's id, avatar address and username are stored
        // in place of this object's own values.
        rv.put(IColumns.CONTACT_ID, getContactId());
        rv.put(IColumns.PROVIDER, mProvider);
        rv.put(IColumns.NAME, mName);
        rv.put(IColumns.DATA, mData);
        rv.put(IColumns.METHOD_OF_CONTACT, mMethodOfContact);
        rv.put(IColumns.INVITATION_STATE, mInvitationState);
        rv.put(IColumns.PHOTO_URL, getPhotoUrl());
        rv.put(IColumns.USERNAME, getUsername());

        return rv;
    }

    @Override
    public void initFrom( ContentValues cv ) {
        // getAsInteger gives an Integer; a missing _ID or CONTACT_ID is null and throws when
        // unboxed into the int field.
        mId = cv.getAsInteger(IColumns._ID);
        mContactId = cv.getAsInteger(IColumns.CONTACT_ID);
        mProvider = cv.getAsString(IColumns.PROVIDER);
        mName = cv.getAsString(IColumns.NAME);
        mData = cv.getAsString(IColumns.DATA);
        mMethodOfContact = cv.getAsString(IColumns.METHOD_OF_CONTACT);
        mInvitationState = cv.getAsString(IColumns.INVITATION_STATE);
        mPhotoUrl = cv.getAsString(IColumns.PHOTO_URL);
        // mConnectedUser is not restored, so after loading, the getters return the stored columns.
        mUsername = cv.getAsString(IColumns.USERNAME);
    }

    @Override
    public IContentProviderModel fromCursor( Cursor cursor ) {
        UserContact rv = new UserContact();
        rv.mId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns._ID));
        rv.mContactId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.CONTACT_ID));
        rv.mProvider = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.PROVIDER));
        rv.mName = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.NAME));
        rv.mData = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.DATA));
        rv.mMethodOfContact = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.METHOD_OF_CONTACT));
        rv.mInvitationState = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.INVITATION_STATE));
        rv.mPhotoUrl = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.PHOTO_URL));
        rv.mUsername = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.USERNAME));

        return rv;
    }

    @Override
    public void dump( String tag, String indent ) {
        // Logs only start and end markers; no field values are written.
        Log.d(tag, indent + " dump: " + UserContact.class.getSimpleName() + " - start");

        Log.d(tag, indent + " dump: " + UserContact.class.getSimpleName() + " - end");
    }

    /*
     * getters
     */

    public String getPhotoUrl() {
        // The extra-small avatar is used only when the connected user, its avatar and the photo
        // versions are all non-null.
        return (null != mConnectedUser) && (null != mConnectedUser.mAvatarPhoto) && (null != mConnectedUser.mAvatarPhoto.mPhotoVersions)
                ? mConnectedUser.mAvatarPhoto.mPhotoVersions.getXSmallPhotoUrl()
                : mPhotoUrl;
    }

    public int getContactId() {
        return (null == mConnectedUser) ? mContactId : mConnectedUser.mUserId;
    }

    public String getUsername() {
        return (null == mConnectedUser) ? mUsername : mConnectedUser.mUsername;
    }

    public String getInitials() {
        String rv = null;

        if (!TextUtils.isEmpty(mName)) {
            // Splitting the trimmed name on runs of whitespace gives "Ada  Lovelace King" the
            // tokens Ada, Lovelace and King, hence the initials "AK".
            String[] nameTokens = mName.trim().split("\\s+");
            StringBuilder strBuilder = new StringBuilder();
            // A whitespace-only name trims to "" and splits into one empty token, so the result is
            // "" rather than null.
            if (nameTokens.length >= 1 && !nameTokens[0].isEmpty()) {
                strBuilder.append(nameTokens[0].substring(0, 1));
            }
            // A single-word name gives one letter; with two or more words the last word adds the
            // second letter.
            if (nameTokens.length >= 2) {
                strBuilder.append(nameTokens[nameTokens.length - 1].substring(0, 1));
            }
            rv = strBuilder.toString();
        }

        return rv;
    }

    /*
     * IColumns
     */

    public interface IColumns extends BaseColumns {
        public static final String CONTACT_ID = "contactId";

        public static final String PROVIDER = "provider";

        public static final String NAME = "name";

        public static final String DATA = "data";

        public static final String METHOD_OF_CONTACT = "method_of_contact";

        public static final String INVITATION_STATE = "invitation_state";

        public static final String PHOTO_URL = "photo_url";

        public static final String USERNAME = "username";
    }

    public interface IProviders {

        public static final String DEVICE = "device";

        public static final String FACEBOOK = "facebook";

        public static final String GOOGLE = "google";

    }

    public interface IContactMethods {

        public static final String EMAIL = "email";

        public static final String SMS = "sms";

        public static final String FACEBOOK = "facebook";

    }

    public interface IInvitationStates {

        public static final String PENDING = "pending";

        public static final String SENDING = "sending";

        public static final String SENT = "sent";

        public static final String ACCEPTED = "accepted";

        public static final String REJECTED = "rejected";

        public static final String REVOKED = "revoked";

    }

    /*
     * ConnectedUser
     */

    public static class ConnectedUser {

        @Expose
        @SerializedName("id")
        public int mUserId;

        @Expose
        @SerializedName("avatar_photo")
        public Photo mAvatarPhoto;

        @Expose
        @SerializedName("username")
        public String mUsername;

    }

    @Expose
    @SerializedName("connected_user")
    public ConnectedUser mConnectedUser;

    /**
     * Username saved in the table; it has no JSON annotation, so it is set only through initFrom
     * or fromCursor.
     */
    public String mUsername = null;

    /*
     * utilities
     */
    private static String nameFromFirstAndLast( String firstName, String lastName ) {
        StringBuilder strBuilder = new StringBuilder();

        // "Ada" with "King" gives "Ada King"; an empty first name gives " King", with its leading
        // space; both empty give "<anon>".
        if (!TextUtils.isEmpty(firstName)) {
            strBuilder.append(firstName);
        }

        if (!TextUtils.isEmpty(lastName)) {
            strBuilder.append(" ");
            strBuilder.append(lastName);
        }

        if (TextUtils.isEmpty(strBuilder)) {
            strBuilder.append("<anon>");
        }

        return strBuilder.toString();
    }
}
