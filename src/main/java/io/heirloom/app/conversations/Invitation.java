/*
 * Holds one conversation invitation and moves it between several forms: a SQLite row (table
 * schema, ContentValues and Cursor mapping), a prefixed Bundle entry for saved instance state, a
 * debug log dump, and a Builder. The Builder fills it from a server InvitationResponse or from
 * local contacts, users, conversations and contact methods. The constants in IColumns are the
 * shared keys for the ContentValues, Cursor and Bundle paths, so renaming one changes all three at
 * once. mState holds one of the IStates strings and starts as pending. mIsSelected travels only
 * through the Bundle and the Builder and has no table column.
 */
package io.heirloom.app.conversations;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import io.heirloom.app.authentication.User;
import io.heirloom.app.common.AbstractBuilder;
import io.heirloom.app.common.StringJoiner;
import io.heirloom.app.common.model.IContentProviderModel;
import io.heirloom.app.contacts.Contact;
import io.heirloom.app.contacts.ContactMethod;
import io.heirloom.app.contacts.UserContact;
import io.heirloom.app.contacts.UserNameSplitter;
import io.heirloom.app.content.Conversation;
import io.heirloom.app.net.response.InvitationResponse;

public class Invitation implements IContentProviderModel
{
    /**
     * Never written by toContentValues and never read by fromCursor or initFrom; the database
     * assigns _ID itself because it is the INTEGER PRIMARY KEY.
     */
    public int mId = 0;
    /**
     * The table makes this value unique, and inserting a second row with the same value replaces
     * the first.
     */
    public int mInvitationId = 0;
    /**
     * Should hold one of the IStates strings; InvitationStateAdapter throws for any other value,
     * null included.
     */
    public String mState = IStates.PENDING;
    public int mFromUserId = 0;
    public String mFromUserName = null;
    public String mFromName = null;
    /**
     * Zero when the invitee has no user account; withInvitationResponse then fills the contact
     * method fields instead.
     */
    public int mToUserId = 0;
    public String mToUserName = null;
    public String mToName = null;
    public String mToContactMethod = null;
    public String mToContactMethodValue = null;
    public String mToken = null;
    public int mConversationId = 0;
    public boolean mCanRevoke = false;
    public boolean mCanAccept = false;
    /**
     * Set by withUser and withUserContact and kept in Bundles, but not stored in the table, so an
     * Invitation read from a Cursor always has it false.
     */
    public boolean mIsSelected = false;

    @Override
    public String getTableName()
    {
        return "Invitations";
    }

    @Override
    public String getCreateTable()
    {
        String retVal = "CREATE TABLE " + this.getTableName() + " ( ";

        // _ID INTEGER NOT NULL PRIMARY KEY
        // INVITATION_ID INTEGER NOT NULL UNIQUE ON CONFLICT REPLACE
        // STATE TEXT NOT NULL
        // FROM_USER_ID INTEGER
        // FROM_USERNAME TEXT
        // FROM_NAME TEXT
        // TO_USER_ID INTEGER
        // TO_USERNAME TEXT
        // TO_NAME TEXT
        // TO_CONTACT_METHOD TEXT
        // TO_CONTACT_METHOD_VALUE TEXT
        // TOKEN TEXT
        // CONVERSATION_ID INTEGER DEFAULT 0
        // CAN_REVOKE INTEGER DEFAULT 0
        // CAN_ACCEPT INTEGER DEFAULT 0
        retVal += IColumns._ID + " INTEGER NOT NULL PRIMARY KEY, ";
        // Columns are joined with ", ". UNIQUE ON CONFLICT REPLACE makes an insert with an
        // existing invitation id delete the old row and insert the new one instead of failing.
        retVal += IColumns.INVITATION_ID + " INTEGER NOT NULL UNIQUE ON CONFLICT REPLACE, ";
        retVal += IColumns.STATE + " TEXT NOT NULL, ";
        retVal += IColumns.FROM_USER_ID + " INTEGER, ";
        retVal += IColumns.FROM_USERNAME + " TEXT, ";
        retVal += IColumns.FROM_NAME + " TEXT, ";
        retVal += IColumns.TO_USER_ID + " INTEGER, ";
        retVal += IColumns.TO_USERNAME + " TEXT, ";
        retVal += IColumns.TO_NAME + " TEXT, ";
        retVal += IColumns.TO_CONTACT_METHOD + " TEXT, ";
        retVal += IColumns.TO_CONTACT_METHOD_VALUE + " TEXT, ";
        retVal += IColumns.TOKEN + " TEXT, ";
        // The integer flag and id columns default to 0, so a row inserted without them reads back
        // as 0 or false.
        retVal += IColumns.CONVERSATION_ID + " INTEGER DEFAULT 0, ";
        retVal += IColumns.CAN_REVOKE + " INTEGER DEFAULT 0, ";
        // The last column has no trailing comma because the closing parenthesis follows directly.
        retVal += IColumns.CAN_ACCEPT + " INTEGER DEFAULT 0 ";

        retVal += ")";

        return retVal;
    }

    @Override
    public String getDropTable()
    {
        // IF EXISTS lets this statement run without error when the table is absent.
        String retVal = "DROP TABLE IF EXISTS " + this.getTableName();

        return retVal;
    }

    @Override
    public ContentValues toContentValues()
    {
        ContentValues retVal = new ContentValues();

        // _ID is left out so SQLite picks the row id, and mIsSelected is left out because it has
        // no column.
        retVal.put(IColumns.INVITATION_ID, mInvitationId);
        retVal.put(IColumns.STATE, mState);
        retVal.put(IColumns.FROM_USER_ID, mFromUserId);
        retVal.put(IColumns.FROM_USERNAME, mFromUserName);
        retVal.put(IColumns.FROM_NAME, mFromName);
        retVal.put(IColumns.TO_USER_ID, mToUserId);
        retVal.put(IColumns.TO_USERNAME, mToUserName);
        retVal.put(IColumns.TO_NAME, mToName);
        retVal.put(IColumns.TO_CONTACT_METHOD, mToContactMethod);
        retVal.put(IColumns.TO_CONTACT_METHOD_VALUE, mToContactMethodValue);
        retVal.put(IColumns.TOKEN, mToken);
        retVal.put(IColumns.CONVERSATION_ID, mConversationId);
        // The flags are stored as 1 or 0 to match their INTEGER columns.
        retVal.put(IColumns.CAN_REVOKE, mCanRevoke ? 1 : 0);
        retVal.put(IColumns.CAN_ACCEPT, mCanAccept ? 1 : 0);

        return retVal;
    }

    @Override
    public void initFrom(ContentValues cv)
    {
        // Every integer key must be present: getAsInteger returns an Integer, and unboxing a
        // missing value into these int fields throws NullPointerException.
        mInvitationId = cv.getAsInteger(IColumns.INVITATION_ID);
        mState = cv.getAsString(IColumns.STATE);
        mFromUserId = cv.getAsInteger(IColumns.FROM_USER_ID);
        mFromUserName = cv.getAsString(IColumns.FROM_USERNAME);
        mFromName = cv.getAsString(IColumns.FROM_NAME);
        mToUserId = cv.getAsInteger(IColumns.TO_USER_ID);
        mToUserName = cv.getAsString(IColumns.TO_USERNAME);
        mToName = cv.getAsString(IColumns.TO_NAME);
        mToContactMethod = cv.getAsString(IColumns.TO_CONTACT_METHOD);
        mToContactMethodValue = cv.getAsString(IColumns.TO_CONTACT_METHOD_VALUE);
        mToken = cv.getAsString(IColumns.TOKEN);
        mConversationId = cv.getAsInteger(IColumns.CONVERSATION_ID);
        // Any non-zero value counts as true, so 2 reads back true just like 1. mId and mIsSelected
        // are not touched here.
        mCanRevoke = (cv.getAsInteger(IColumns.CAN_REVOKE).intValue() == 0 ? false : true);
        mCanAccept = (cv.getAsInteger(IColumns.CAN_ACCEPT).intValue() == 0 ? false : true);
    }

    @Override
    public IContentProviderModel fromCursor(Cursor cursor)
    {
        // Builds and returns a new Invitation instead of filling this one, so the receiver only
        // serves as a factory. The cursor must already be positioned on a row.
        Invitation retVal = new Invitation();

        // getColumnIndexOrThrow throws IllegalArgumentException when the projection lacks a
        // column, so the query must include every column read here; _ID is not read.
        retVal.mInvitationId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.INVITATION_ID));
        retVal.mState = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.STATE));
        retVal.mFromUserId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.FROM_USER_ID));
        retVal.mFromUserName = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.FROM_USERNAME));
        retVal.mFromName = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.FROM_NAME));
        retVal.mToUserId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.TO_USER_ID));
        retVal.mToUserName = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.TO_USERNAME));
        retVal.mToName = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.TO_NAME));
        retVal.mToContactMethod = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.TO_CONTACT_METHOD));
        retVal.mToContactMethodValue = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.TO_CONTACT_METHOD_VALUE));
        retVal.mToken = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.TOKEN));
        retVal.mConversationId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.CONVERSATION_ID));
        // Non-zero means true, matching the 1 that toContentValues writes for true.
        retVal.mCanRevoke = (cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.CAN_REVOKE)) != 0);
        retVal.mCanAccept = (cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.CAN_ACCEPT)) == 0 ? false : true);
        return retVal;
    }

    @Override
    public void dump(final String logTag, final String linePrefix)
    {
        // Writes most fields at debug level under logTag. Each line starts with linePrefix and
        // brackets the value, so empty strings and nulls stay visible.
        Log.d(logTag, linePrefix + " " + this.getClass().getSimpleName() + " - start");
        Log.d(logTag, linePrefix + " mInvitationId=[" + mInvitationId + "]");
        Log.d(logTag, linePrefix + " mState=[" + mState + "]");
        Log.d(logTag, linePrefix + " mFromUserId=[" + mFromUserId + "]");
        Log.d(logTag, linePrefix + " mFromUserName=[" + mFromUserName + "]");
        Log.d(logTag, linePrefix + " mFromName=[" + mFromName + "]");
        Log.d(logTag, linePrefix + " mToUserId=[" + mToUserId + "]");
        Log.d(logTag, linePrefix + " mToUserName=[" + mToUserName + "]");
        Log.d(logTag, linePrefix + " mToName=[" + mToName + "]");
        Log.d(logTag, linePrefix + " mToContactMethod=[" + mToContactMethod + "]");
        Log.d(logTag, linePrefix + " mConversationId=[" + mConversationId + "]");
        Log.d(logTag, linePrefix + " mCanRevoke=[" + mCanRevoke + "]");
        Log.d(logTag, linePrefix + " mCanAccept=[" + mCanAccept + "]");
        Log.d(logTag, linePrefix + " " + this.getClass().getSimpleName() + " - start");
    }

    public String getContactFirstName()
    {
        // Both name getters split mToName with a fresh UserNameSplitter, so they reflect whatever
        // name the Builder, Bundle or storage last set.
        return new UserNameSplitter().withName(mToName).splitFirstName();
    }

    public String getContactLastName()
    {
        return new UserNameSplitter().withName(mToName).splitLastName();
    }

    public String getMethodTarget()
    {
        // Null unless withMethod, withInvitationResponse for an invitee without an account, or a
        // storage or Bundle read set it.
        return mToContactMethodValue;
    }

    public void toBundle(Bundle savedInstanceState, String keyPrefix)
    {
        // Both checks throw before any key is written, so a rejected call leaves the Bundle
        // unchanged.
        if(savedInstanceState == null)
        {
            throw new IllegalArgumentException("savedInstanceState");
        }

        // The prefix lets several invitations share one Bundle. For prefix "inv0_", the id is
        // stored under "inv0_invitation_id". fromBundle must use the same prefix.
        if(TextUtils.isEmpty(keyPrefix))
        {
            throw new IllegalArgumentException("prefix");
        }

        savedInstanceState.putInt(keyPrefix + IColumns.INVITATION_ID, mInvitationId);
        savedInstanceState.putString(keyPrefix + IColumns.STATE, mState);
        savedInstanceState.putInt(keyPrefix + IColumns.FROM_USER_ID, mFromUserId);
        savedInstanceState.putString(keyPrefix + IColumns.FROM_USERNAME, mFromUserName);
        savedInstanceState.putString(keyPrefix + IColumns.FROM_NAME, mFromName);
        savedInstanceState.putInt(keyPrefix + IColumns.TO_USER_ID, mToUserId);
        savedInstanceState.putString(keyPrefix + IColumns.TO_USERNAME, mToUserName);
        savedInstanceState.putString(keyPrefix + IColumns.TO_NAME, mToName);
        savedInstanceState.putString(keyPrefix + IColumns.TO_CONTACT_METHOD, mToContactMethod);
        savedInstanceState.putString(keyPrefix + IColumns.TO_CONTACT_METHOD_VALUE, mToContactMethodValue);
        savedInstanceState.putString(keyPrefix + IColumns.TOKEN, mToken);
        savedInstanceState.putInt(keyPrefix + IColumns.CONVERSATION_ID, mConversationId);
        // Booleans are stored as 1 or 0 ints, and fromBundle treats non-zero as true.
        savedInstanceState.putInt(keyPrefix + IColumns.CAN_REVOKE, (mCanRevoke ? 1 : 0));
        savedInstanceState.putInt(keyPrefix + IColumns.CAN_ACCEPT, (mCanAccept ? 1 : 0));
        // Unlike the table, the Bundle also keeps the selection flag.
        savedInstanceState.putInt(keyPrefix + IColumns.IS_SELECTED, (mIsSelected ? 1 : 0));
    }

    public void fromBundle(Bundle savedInstanceState, String keyPrefix)
    {
        if(savedInstanceState == null)
        {
            throw new IllegalArgumentException("savedInstanceState");
        }

        if(TextUtils.isEmpty(keyPrefix))
        {
            throw new IllegalArgumentException("prefix");
        }

        // Keys missing from the Bundle fall back to its defaults, 0 for ints and null for strings.
        // A prefix that was never saved therefore yields an empty invitation with a null mState
        // instead of an error. mId is not restored.
        mInvitationId = savedInstanceState.getInt(keyPrefix + IColumns.INVITATION_ID);
        mState = savedInstanceState.getString(keyPrefix + IColumns.STATE);
        mFromUserId = savedInstanceState.getInt(keyPrefix + IColumns.FROM_USER_ID);
        mFromUserName = savedInstanceState.getString(keyPrefix + IColumns.FROM_USERNAME);
        mFromName = savedInstanceState.getString(keyPrefix + IColumns.FROM_NAME);
        mToUserId = savedInstanceState.getInt(keyPrefix + IColumns.TO_USER_ID);
        mToUserName = savedInstanceState.getString(keyPrefix + IColumns.TO_USERNAME);
        mToName = savedInstanceState.getString(keyPrefix + IColumns.TO_NAME);
        mToContactMethod = savedInstanceState.getString(keyPrefix + IColumns.TO_CONTACT_METHOD);
        mToContactMethodValue = savedInstanceState.getString(keyPrefix + IColumns.TO_CONTACT_METHOD_VALUE);
        mToken = savedInstanceState.getString(keyPrefix + IColumns.TOKEN);
        mConversationId = savedInstanceState.getInt(keyPrefix + IColumns.CONVERSATION_ID);
        mCanRevoke = (savedInstanceState.getInt(keyPrefix + IColumns.CAN_REVOKE) != 0);
        mCanAccept = (savedInstanceState.getInt(keyPrefix + IColumns.CAN_ACCEPT) != 0);
        mIsSelected = (savedInstanceState.getInt(keyPrefix + IColumns.IS_SELECTED) == 0 ? false : true);
    }

    /**
     * These column names also serve as ContentValues and Bundle keys. Extending BaseColumns brings
     * in _ID. IS_SELECTED is used only as a Bundle key.
     */
    public interface IColumns extends BaseColumns
    {
        String INVITATION_ID = "invitation_id";

        String STATE = "state";

        String FROM_USER_ID = "from_user_id";

        String FROM_USERNAME = "from_username";

        String FROM_NAME = "from_name";

        String TO_USER_ID = "to_user_id";

        String TO_USERNAME = "to_username";

        String TO_NAME = "to_name";

        String TO_CONTACT_METHOD = "to_contact_method";

        String TO_CONTACT_METHOD_VALUE = "to_contact_method_value";

        String TOKEN = "token";

        String CONVERSATION_ID = "conversation_id";

        String CAN_REVOKE = "can_revoke";

        String CAN_ACCEPT = "can_accept";

        String IS_SELECTED = "is_selected";
    }

    /**
     * Allowed values of mState. Each has a display string in InvitationStateAdapter, so a new
     * state needs an entry there too, or showing it throws.
     */
    public interface IStates
    {
        String PENDING      = "pending";
        String ACCEPTED     = "accepted";
        String SENDING      = "sending";
        String SENT         = "sent";
        String REJECTED     = "rejected";
        String REVOKED      = "revoked";
        String UNSUBSCRIBED = "unsubscribed";
    }

    /**
     * Each public with-method rejects null input with IllegalArgumentException and calls init()
     * before writing into mBuilt.
     */
    public static class Builder extends AbstractBuilder<Invitation>
    {
        @Override
        public Invitation createInstance()
        {
            return new Invitation();
        }

        public Builder withInvitationResponse(InvitationResponse response)
        {
            if(response == null)
            {
                throw new IllegalArgumentException("response");
            }

            init();
            mBuilt.mInvitationId = response.mInvitationId;
            mBuilt.mState = response.mState;
            // Without a sender, the from fields keep whatever mBuilt already held.
            if(response.mFromUser != null)
            {
                mBuilt.mFromUserId = response.mFromUser.mId;
                mBuilt.mFromUserName = response.mFromUser.mUsername;
                mBuilt.mFromName = response.mFromUser.mName;
            }

            // An invitee with an account is described by its user record. Otherwise the invitation
            // targets a contact method: the user id is reset to 0, the username cleared, and the
            // name and method taken from the response itself.
            if(response.mToUser != null)
            {
                mBuilt.mToUserId = response.mToUser.mId;
                mBuilt.mToUserName = response.mToUser.mUsername;
                mBuilt.mToName = response.mToUser.mName;
            }
            else
            {
                mBuilt.mToUserId = 0;
                mBuilt.mToUserName = null;
                mBuilt.mToName = response.mName;
                mBuilt.mToContactMethod = response.mContactMethod;
                mBuilt.mToContactMethodValue = response.mContactMethodValue;
            }

            mBuilt.mToken = response.mToken;
            mBuilt.mConversationId = response.mConversationId;

            // Without a policy, the accept and revoke flags keep their current values, false on a
            // new Invitation.
            if(response.mPolicy != null)
            {
                mBuilt.mCanAccept = response.mPolicy.mCanAccept;
                mBuilt.mCanRevoke = response.mPolicy.mCanRevoke;
            }

            return this;
        }

        public Builder withConversation(Conversation conversation)
        {
            if(conversation == null)
            {
                throw new IllegalArgumentException("conversation");
            }

            init();
            // Only the conversation id is written here.
            mBuilt.mConversationId = conversation.mConversationId;
            return this;
        }

        public Builder withContact(Contact contact)
        {
            if(contact == null)
            {
                throw new IllegalArgumentException("contact");
            }

            init();
            // Sets the account fields, then builds mToName from the first and last names through
            // withContactName.
            mBuilt.mToUserName = contact.mUserName;
            mBuilt.mToUserId = contact.mUserId;
            return withContactName(contact.mFirstName, contact.mLastName);
        }

        public Builder withUser(User user)
        {
            if(user == null)
            {
                throw new IllegalArgumentException("contact");
            }

            init();
            // Both the username and the display name come from user.mName. The user's selection
            // flag is carried over for display.
            mBuilt.mToUserName = user.mName;
            mBuilt.mToUserId = user.mUserId;
            mBuilt.mToName = user.mName;
            mBuilt.mIsSelected = user.mSelected;
            return this;
        }

        public Builder withUserContact(UserContact userContact)
        {
            if(userContact == null)
            {
                throw new IllegalArgumentException("contact");
            }

            init();
            // Works like withUser, but the id comes from mContactId and the contact's name fills
            // both username and display name.
            mBuilt.mToUserName = userContact.mName;
            mBuilt.mToUserId = userContact.mContactId;
            mBuilt.mToName = userContact.mName;
            mBuilt.mIsSelected = userContact.mSelected;
            return this;
        }

        public Builder withMethod(ContactMethod contactMethod)
        {
            if(contactMethod == null)
            {
                throw new IllegalArgumentException("contactMethod");
            }

            init();
            // The target stored here is what getMethodTarget later returns.
            mBuilt.mToContactMethod = contactMethod.mMethodType;
            mBuilt.mToContactMethodValue = contactMethod.mTarget;
            return this;
        }

        private Builder withContactName(final String firstName, final String lastName)
        {
            // The last name is appended only when it is non-empty. With the single-space
            // separator, "Ann" and "Lee" give "Ann Lee", while "Ann" with an empty last name gives
            // just "Ann". This helper does not call init() and relies on its caller having done
            // so.
            StringJoiner nameJoiner = new StringJoiner().withSeparator(" ").append(firstName);
            if(!TextUtils.isEmpty(lastName))
            {
                nameJoiner.append(lastName);
            }

            mBuilt.mToName = nameJoiner.join();
            return this;
        }
    }
}
