/*
 * Models a user both as a JSON object, through the Gson-annotated fields, and as a row of the
 * local Users table. getCreateTable defines the columns named in IColumns, toContentValues writes
 * them from the fields, and initFrom and fromCursor read them back, so a new column has to be
 * added in all four places. The avatar is kept in the table only as the extra-small URL from
 * getAvatarPhoto and rebuilt into a Photo on read, and the error field enum is kept by its
 * constant name. Builder sets single fields with argument checks, and getInitials derives up to
 * two letters from the name.
 */
package io.heirloom.app.authentication;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.common.AbstractBuilder;
import io.heirloom.app.common.model.IContentProviderModel;
import io.heirloom.app.content.Photo;

public class User implements IContentProviderModel {

	// ---------------------------------------------------------------------------------------------
	// Fields
	// ---------------------------------------------------------------------------------------------

	public int mId;
	/**
	 * mId above and this flag carry no Gson annotations; mId is the local row key, while mSelected
	 * is neither written by toContentValues nor read back, so it lives only in memory.
	 */
	public boolean mSelected;

    /**
     * Server-side id, kept in the user_id column and separate from the local row key mId.
     */
    @Expose
    @SerializedName("id")
    public int mUserId;

    @Expose
    @SerializedName("username")
    public String mUsername;

    @Expose
    @SerializedName("name")
    public String mName;

    @Expose
    @SerializedName("email")
    public String mEmail;

    /**
     * The table keeps only the URL from getAvatarPhoto, and reading a row rebuilds the Photo from
     * that URL alone.
     */
    @Expose
    @SerializedName("avatar_photo")
    public Photo mAvatarPhoto;

    @Expose
    @SerializedName("authentication_token")
    public String mAuthenticationToken;

    @Expose
    @SerializedName("mylestoned_beta")
    public boolean mMylestonedBeta;

    /**
     * These two have no JSON key but are persisted: the message as text, the enum by its constant
     * name.
     */
    public String mAuthenticationError;
    public FailureFieldType mAuthenticationErrorField;

	// ---------------------------------------------------------------------------------------------
	// Construction
	// ---------------------------------------------------------------------------------------------

	public User() {
        mId = 0;
        mSelected = false;

		mUserId = 0;
        mUsername = null;
        mName = null;
        mEmail = null;
        mAvatarPhoto = null;

        mAuthenticationToken = null;
        mMylestonedBeta = false;

        mAuthenticationError = null;
        mAuthenticationErrorField = null;
	}

	// ---------------------------------------------------------------------------------------------
	// IContentProviderModel implementation
	// ---------------------------------------------------------------------------------------------

    @Override
    public  String   getTableName()  {
        return "Users";
    }

    @Override
	public String getCreateTable() {
        // _ID is INTEGER PRIMARY KEY, so SQLite assigns it when an insert leaves it out.
        String retVal = "CREATE TABLE " + getTableName() + " ( ";
        retVal += IColumns._ID + " INTEGER NOT NULL PRIMARY KEY, ";
        retVal += IColumns.USER_ID + " INT, ";
        retVal += IColumns.USERNAME + " TEXT, ";
        retVal += IColumns.NAME + " TEXT, ";
        retVal += IColumns.PHOTO_URL + " TEXT, ";
        retVal += IColumns.EMAIL + " TEXT, ";
        retVal += IColumns.AUTHENTICATION_TOKEN + " TEXT, ";
        retVal += IColumns.AUTHENTICATION_ERROR + " TEXT, ";
        retVal += IColumns.AUTHENTICATION_ERROR_FIELD + " TEXT, ";
        // The boolean is held as 0 or 1; a row inserted without this column gets 0.
        retVal += IColumns.MYLESTONED_BETA + " INTEGER DEFAULT 0)";
		return retVal;
	}

	@Override
	public String getDropTable() {
		return "DROP TABLE IF EXISTS " + getTableName();
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues retVal = new ContentValues();
		// An mId of 0 or below means the user has no row yet, so _ID is omitted and the database
		// picks the key; a new User with mId 0 yields values without _ID.
		if (mId > 0) {
			retVal.put(IColumns._ID, mId);
		}
        retVal.put(IColumns.USER_ID, mUserId);
        retVal.put(IColumns.USERNAME, mUsername);
        retVal.put(IColumns.NAME, mName);
        retVal.put(IColumns.PHOTO_URL, getAvatarPhoto());
        retVal.put(IColumns.EMAIL, mEmail);
        retVal.put(IColumns.AUTHENTICATION_TOKEN, mAuthenticationToken);
        retVal.put(IColumns.AUTHENTICATION_ERROR, mAuthenticationError);
        // valueOf in initFrom and fromCursor turns this name back into the enum; null stays null.
        retVal.put(IColumns.AUTHENTICATION_ERROR_FIELD, mAuthenticationErrorField != null ? mAuthenticationErrorField.name() : null);
        retVal.put(IColumns.MYLESTONED_BETA, mMylestonedBeta ? 1 : 0);
		return retVal;
	}

    /**
     * BaseColumns supplies _ID, the "_id" primary key column used by updateUser and deleteUser.
     */
    public interface IColumns extends BaseColumns {
        // ---------------------------------------------------------------------------------------------
        // Constants
        // ---------------------------------------------------------------------------------------------

        public final static String USER_ID = "user_id";
        public final static String USERNAME = "username";
        public final static String NAME = "name";
        public final static String PHOTO_URL = "photo_url";
        public final static String EMAIL = "email";
        public final static String AUTHENTICATION_TOKEN = "authentication_token";
        public final static String AUTHENTICATION_ERROR = "authentication_error";
        public final static String AUTHENTICATION_ERROR_FIELD = "authentication_error_field";
        public final static String MYLESTONED_BETA = "mylestoned_beta";
    }

    public String getAvatarPhoto() {
        return mAvatarPhoto == null ? null : mAvatarPhoto.getXSmallPhotoUrl();
    }

    /**
     * Takes the first character of the first and of the last whitespace-separated word: "Ada Byron
     * King" splits into Ada, Byron, King and gives "AK", while "Cher" gives "C". A null or empty
     * name returns null, but a name of only spaces trims to "" and returns an empty string.
     */
    public String getInitials() {
        String retVal = null;

        if (!TextUtils.isEmpty(mName)) {
            String[] tokens = mName.trim().split("\\s+");
            StringBuilder sb = new StringBuilder();
            // Splitting "" yields one empty token, so this check keeps substring off it.
            if (tokens.length >= 1 && !tokens[0].isEmpty()) {
                sb.append(tokens[0].substring(0, 1));
            }
            if (tokens.length >= 2) {
                sb.append(tokens[tokens.length - 1].substring(0, 1));
            }
            retVal = sb.toString();
        }

        return retVal;
    }

    // ---------------------------------------------------------------------------------------------
	// Public
	// ---------------------------------------------------------------------------------------------

	@Override
	public void initFrom( ContentValues cv ) {
		// Precondition: _ID, USER_ID and MYLESTONED_BETA must be present, because getAsInteger
		// returns an Integer that is unboxed here, and a missing key throws NullPointerException.
		mId = cv.getAsInteger(IColumns._ID);
        mUserId = cv.getAsInteger(IColumns.USER_ID);
        mUsername = cv.getAsString(IColumns.USERNAME);
        mName = cv.getAsString(IColumns.NAME);
        mAvatarPhoto = new Photo().createPhotoFromAvatarUrl(cv.getAsString(IColumns.PHOTO_URL));
        mEmail = cv.getAsString(IColumns.EMAIL);
        mAuthenticationToken = cv.getAsString(IColumns.AUTHENTICATION_TOKEN);
        mAuthenticationError = cv.getAsString(IColumns.AUTHENTICATION_ERROR);

        String failureFieldType = cv.getAsString(IColumns.AUTHENTICATION_ERROR_FIELD);
        // A null or empty stored name leaves mAuthenticationErrorField as it was, and an unknown
        // name makes valueOf throw IllegalArgumentException.
        if (!TextUtils.isEmpty(failureFieldType)) {
            mAuthenticationErrorField = FailureFieldType.valueOf(failureFieldType);
        }

        // Any nonzero value counts as true.
        mMylestonedBeta = cv.getAsInteger(IColumns.MYLESTONED_BETA) == 0 ? false : true;
	}

	@Override
	public IContentProviderModel fromCursor(Cursor cursor) {
		// Reads the cursor's current row into a new User and leaves this instance untouched;
		// getColumnIndexOrThrow throws IllegalArgumentException when a column is missing from the
		// cursor.
		User retVal = new User();

		retVal.mId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns._ID));
		retVal.mUserId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.USER_ID));
        retVal.mUsername = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.USERNAME));
        retVal.mName = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.NAME));
        retVal.mAvatarPhoto = new Photo().createPhotoFromAvatarUrl(cursor.getString(cursor.getColumnIndexOrThrow(IColumns.PHOTO_URL)));
        retVal.mEmail = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.EMAIL));
        retVal.mAuthenticationToken = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.AUTHENTICATION_TOKEN));
        retVal.mAuthenticationError = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.AUTHENTICATION_ERROR));

        String failureFieldType = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.AUTHENTICATION_ERROR_FIELD));
        // An empty column leaves the field null, as set by the constructor.
        if (!TextUtils.isEmpty(failureFieldType)) {
            retVal.mAuthenticationErrorField = FailureFieldType.valueOf(failureFieldType);
        }

        retVal.mMylestonedBeta = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.MYLESTONED_BETA)) == 0 ? false : true;

		return retVal;
	}

	@Override
	public void dump( String logTag, String logPrefix ) {
		Log.d( logTag, logPrefix + " start" );

		Log.d( logTag, logPrefix + " mId=[" + mId + "]" );
        Log.d( logTag, logPrefix + " mUserId=[" + mUserId + "]" );
        Log.d( logTag, logPrefix + " mUsername=[" + mUsername + "]" );
        Log.d( logTag, logPrefix + " mName=[" + mName + "]" );
        Log.d( logTag, logPrefix + " mAvatarPhoto=[" + getAvatarPhoto() + "]" );
        Log.d( logTag, logPrefix + " mEmail=[" + mEmail + "]" );
        // the token itself is a secret, only its presence is logged
        Log.d( logTag, logPrefix + " mAuthenticationToken=[" + (mAuthenticationToken != null ? "<redacted>" : "null") + "]" );
        Log.d( logTag, logPrefix + " mAuthenticationError=[" + mAuthenticationError + "]" );
        Log.d( logTag, logPrefix + " mAuthenticationErrorField=[" + (mAuthenticationErrorField != null ? mAuthenticationErrorField.name() : "null" ) + "]" );
        Log.d( logTag, logPrefix + " dump: mMylestonedBeta=[" + mMylestonedBeta + "]" );


		Log.d( logTag, logPrefix + " end" );
	}

	// ---------------------------------------------------------------------------------------------
	// Builder
	// ---------------------------------------------------------------------------------------------

	public static class Builder extends AbstractBuilder<User> {
		@Override public User createInstance() {
			return new User();
		}

        /**
         * Each setter calls init before writing to mBuilt and returns this for chaining; the
         * username, email, name and token setters reject null or empty strings with an
         * IllegalArgumentException naming the argument.
         */
        public Builder withUsername(String username) {
            if (TextUtils.isEmpty(username))
                throw new IllegalArgumentException("username");
            init();
            mBuilt.mUsername = username;
            return this;
        }

        public Builder withEmail( String email ) {
            if (TextUtils.isEmpty(email))
                throw new IllegalArgumentException("email");
            init();
            mBuilt.mEmail = email;
            return this;
        }

        public Builder withName( String name ) {
            if (TextUtils.isEmpty(name))
                throw new IllegalArgumentException("name");
            init();
            mBuilt.mName = name;
            return this;
        }

        /**
         * Accepts any value, null included, and builds the Photo the same way rows are read.
         */
        public Builder withPhotoUrl( String photoUrl ) {
            init();
            mBuilt.mAvatarPhoto = new Photo().createPhotoFromAvatarUrl(photoUrl);
            return this;
        }

        /**
         * Negative ids are rejected, but 0 is accepted.
         */
        public Builder withUserId( int userId ) {
            if (userId < 0)
                throw new IllegalArgumentException("userId");
            init();
            mBuilt.mUserId = userId;
            return this;
        }

        public Builder withAuthenticationToken( String authToken ) {
            if (TextUtils.isEmpty(authToken))
                throw new IllegalArgumentException("authToken");
            init();
            mBuilt.mAuthenticationToken = authToken;
            return this;
        }

        /**
         * Takes any value, null included, without a check.
         */
        public Builder withError( String error ) {
            init();
            mBuilt.mAuthenticationError = error;
            return this;
        }
	}
}
