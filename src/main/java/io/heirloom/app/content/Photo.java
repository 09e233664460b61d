/*
 * Maps one photo between three forms: the server's JSON (the @Expose fields, named by
 * @SerializedName), a row of the local Photos SQLite table (getCreateTable, toContentValues,
 * initFrom, fromCursor), and a debug log dump. The can* permission flags have two sources.
 * Whenever a PhotoPolicy is attached, every can* getter and dump copy its values over the flags. A
 * photo read back from the table has no policy and keeps the flags stored in its row. Remote image
 * URIs are resolved when written: a non-empty explicit field wins, otherwise a size is picked from
 * the parsed versions, and that resolved string is what gets stored. IColumns, the CREATE TABLE
 * text and the four mapping methods must change together whenever a column is added.
 */
package io.heirloom.app.content;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import io.heirloom.app.common.AbstractBuilder;
import io.heirloom.app.common.HeirloomDateFormatter;
import io.heirloom.app.common.PhotoImageFallbackUtils;
import io.heirloom.app.common.model.IContentProviderModel;

import java.util.Date;

/**
 * Each instance owns its own date formatter and fallback helper. fromCursor and
 * createPhotoFromAvatarUrl are instance methods, but they build and return new Photo objects and
 * leave this one unchanged.
 */
public class Photo implements IContentProviderModel {

    /**
     * Used both to join tags and, in parseTags, as the regular expression passed to String.split.
     * It must stay free of regex metacharacters, or be quoted there, or the split will no longer
     * match the joined form.
     */
    private static final String TAG_SEPARATOR = ", ";

    /**
     * Tags arrive from the server as an array. In the table they share one TEXT column, joined by
     * formatTags and split again by parseTags, so a tag that itself contains ", " comes back as
     * two tags.
     */
    @Expose @SerializedName("tag_list")
    public String[] mTags;

    private HeirloomDateFormatter mHeirloomDateFormatter;
    private PhotoImageFallbackUtils mPhotoImageFallbackUtils;

    /**
     * Field initializers still run before this body, so a fresh Photo has a non-null empty
     * Location, zero ids and every permission flag false.
     */
    public Photo() {
        mHeirloomDateFormatter = new HeirloomDateFormatter();
        mPhotoImageFallbackUtils = new PhotoImageFallbackUtils();
    }

    /**
     * Local row id (_id), with no JSON mapping. toContentValues never puts it, so SQLite assigns
     * it on insert. Within this class, only initFrom and fromCursor fill it.
     */
    public int mId = 0;
    /**
     * Server-side photo id from "id". The Builder rejects negative values, and the column defaults
     * to 0.
     */
    @Expose @SerializedName("id")
    public int mPhotoId = 0;

    @Expose @SerializedName("state")
    public String mProcessingState = null;

    public String mStorageKey = null;
    public int mRotation = 0;
    public int mOrientation = 0;
    public String mUriThumbnailLocal = null;
    /**
     * When non-empty, this explicit value beats the versions fallback in getUriThumbnailRemote.
     * mUriOriginalRemote and mUriImageSmall play the same role for their getters.
     */
    public String mUriThumbnailRemote = null;
    public String mUriPreviewLocal = null;
    public String mUriOriginalLocal = null;
    public String mUriImageSmall = null;
    public String mUriOriginalRemote = null;

    /**
     * Only the URI getters and dump read this, and the table never stores it. A Photo loaded from
     * the table therefore has null here, and its URI getters can return only the stored strings.
     */
    @Expose @SerializedName("versions")
    public PhotoImageVersions mPhotoVersions = null;

    @Expose @SerializedName("description")
    public String mDescription = null;

    /**
     * Kept as the raw server string and stored as TEXT unchanged, unlike the created date, which
     * goes through the date formatter.
     */
    @Expose @SerializedName("backdated_time")
    public String mTakenDate = null;

    /**
     * Starts non-null, but the field is public and may be set to null, which is why
     * toContentValues and dump check it.
     */
    @Expose @SerializedName("location")
    public Location mLocation = new Location();

    @Expose @SerializedName("created_at")
    public Date mCreatedAtDate = null;

    /**
     * Never stored in the table. While it is non-null, initFromPolicy makes it the source of truth
     * for all ten can* flags.
     */
    @Expose @SerializedName("policy")
    public PhotoPolicy mPolicy = null;

    @Expose @SerializedName("owner")
    public PhotoOwner mPhotoOwner = null;

    /**
     * Local-only lock state, stored as 0 or 1 and read back as true for any non-zero value.
     */
    public boolean mLocked = false;

    /**
     * Java defaults are false while the columns default to 1. The column defaults only take effect
     * for inserts whose ContentValues leave a flag out; toContentValues writes every flag.
     */
    public boolean mCanDelete = false;
    public boolean mCanAddToLibrary = false;
    public boolean mCanShareToAGroup = false;
    public boolean mCanShareExternal = false;
    public boolean mCanSaveToDevice = false;
    public boolean mCanAddToAlbum = false;
    public boolean mCanDisplayDescription = false;
    public boolean mCanDisplayDate = false;
    public boolean mCanDisplayLocation = false;
    public boolean mCanDisplayAvatar = false;

    /**
     * Local-only timestamp. toContentValues(true) leaves it out, so such updates keep the stored
     * value.
     */
    public Date mModifiedDate = null;

    /**
     * Local-only string, stored and dumped unchanged; no method here interprets it.
     */
    public String mRecipe = null;

    @Override
    public String getTableName() {
        return "Photos";
    }

    @Override
    public String getCreateTable() {
        String s = "CREATE TABLE " + getTableName() + " ( ";

        // An INTEGER PRIMARY KEY column is SQLite's rowid alias, so inserting without _id gives
        // the row the next free id.
        s += IColumns._ID + " INTEGER NOT NULL PRIMARY KEY, ";
        s += IColumns.PHOTO_ID + " INTEGER DEFAULT 0, ";
        s += IColumns.PROCESSING_STATE + " TEXT, ";
        s += IColumns.STORAGE_KEY + " TEXT, ";
        s += IColumns.URI_ORIGINAL_LOCAL + " TEXT, ";
        s += IColumns.URI_THUMBNAIL_LOCAL + " TEXT, ";
        s += IColumns.URI_PREVIEW_LOCAL + " TEXT, ";
        s += IColumns.URI_ORIGINAL_REMOTE + " TEXT, ";
        s += IColumns.URI_THUMBNAIL_REMOTE + " TEXT, ";
        s += IColumns.URI_IMAGE_SMALL + " TEXT, ";
        s += IColumns.ORIENTATION + " INTEGER NOT NULL DEFAULT 0, ";
        // LONG is not one of SQLite's recognised type words, so the column gets NUMERIC affinity;
        // integer values written here are still stored as integers.
        s += IColumns.CREATED_DATE + " LONG, ";
        s += IColumns.TAKEN_DATE + " TEXT, ";
        s += IColumns.RECIPE + " TEXT, ";
        s += IColumns.DESCRIPTION + " TEXT, ";
        s += IColumns.LOCATION_LATITUDE + " REAL, ";
        s += IColumns.LOCATION_LONGITUDE + " REAL, ";
        s += IColumns.LOCATION_NAME + " TEXT, ";
        s += IColumns.TAGS + " TEXT, ";
        s += IColumns.LOCKED + " INTEGER DEFAULT 0, ";
        // Every permission column defaults to 1 (allowed), the reverse of the Java field defaults.
        s += IColumns.CAN_DELETE + " INTEGER DEFAULT 1, ";
        s += IColumns.CAN_ADD_TO_LIBRARY + " INTEGER DEFAULT 1, ";
        s += IColumns.CAN_SHARE_TO_A_GROUP + " INTEGER DEFAULT 1, ";
        s += IColumns.CAN_SHARE_EXTERNAL + " INTEGER DEFAULT 1, ";
        s += IColumns.CAN_SAVE_TO_DEVICE + " INTEGER DEFAULT 1, ";
        s += IColumns.CAN_ADD_TO_ALBUM + " INTEGER DEFAULT 1, ";
        s += IColumns.CAN_DISPLAY_DESCRIPTION + " INTEGER DEFAULT 1, ";
        s += IColumns.CAN_DISPLAY_DATE + " INTEGER DEFAULT 1, ";
        s += IColumns.CAN_DISPLAY_LOCATION + " INTEGER DEFAULT 1, ";
        s += IColumns.CAN_DISPLAY_AVATAR + " INTEGER DEFAULT 1, ";
        s += IColumns.PHOTO_OWNER_ID + " INTEGER DEFAULT 0, ";
        s += IColumns.PHOTO_OWNER_USERNAME + " TEXT, ";
        s += IColumns.PHOTO_OWNER_NAME + " TEXT, ";
        s += IColumns.PHOTO_OWNER_AVATAR_URL + " TEXT, ";
        // The last column has no trailing comma; a column appended after it needs one added here
        // first.
        s += IColumns.MODIFIED_DATE + " LONG";

        s += " )";

        return s;
    }

    @Override
    public String getDropTable() {
        // IF EXISTS makes the statement succeed when the table is absent, for example before the
        // first create.
        return "DROP TABLE IF EXISTS " + getTableName();
    }

    @Override
    public ContentValues toContentValues() {
        // Writes every column, including the local URIs and the modified date.
        return toContentValues(false);
    }

    /**
     * With photosQuery true, the local original, thumbnail and preview URIs and the modified date
     * are left out. An update built from the result then leaves those columns as they are in the
     * row, while an insert gets the column defaults for them.
     */
    public ContentValues toContentValues(boolean photosQuery) {
        // _ID is never put, so an insert lets SQLite pick the row id and an update cannot change
        // it.
        ContentValues retVal = new ContentValues();

        retVal.put(IColumns.PHOTO_ID, mPhotoId);
        retVal.put(IColumns.PROCESSING_STATE, mProcessingState);
        retVal.put(IColumns.STORAGE_KEY, mStorageKey);

        if (!photosQuery) {
            retVal.put(IColumns.URI_ORIGINAL_LOCAL, mUriOriginalLocal);
            retVal.put(IColumns.URI_THUMBNAIL_LOCAL, mUriThumbnailLocal);
            retVal.put(IColumns.URI_PREVIEW_LOCAL, mUriPreviewLocal);
        }

        // The resolved URLs are stored, not the raw fields. For example, with mUriThumbnailRemote
        // null and an XS version present, the XS URL is stored; after reading it back it sits in
        // mUriThumbnailRemote, so the explicit branch serves later calls.
        retVal.put(IColumns.URI_ORIGINAL_REMOTE, getUriOriginalRemote());
        retVal.put(IColumns.URI_THUMBNAIL_REMOTE, getUriThumbnailRemote());
        retVal.put(IColumns.URI_IMAGE_SMALL, getUriImageSmall());

        retVal.put(IColumns.ORIENTATION, mOrientation);
        // The Date is converted to a number by the shared formatter; initFrom and fromCursor turn
        // it back with fromLong.
        retVal.put(IColumns.CREATED_DATE, mHeirloomDateFormatter.longValueOf(mCreatedAtDate));
        retVal.put(IColumns.TAKEN_DATE, mTakenDate);

        retVal.put(IColumns.RECIPE, mRecipe);

        retVal.put(IColumns.DESCRIPTION, mDescription);
        // With no location, the three location columns are omitted: an update keeps the old
        // values, while an insert leaves them NULL, since they have no default.
        if (mLocation != null) {
            retVal.put(IColumns.LOCATION_LATITUDE, mLocation.mLatitude);
            retVal.put(IColumns.LOCATION_LONGITUDE, mLocation.mLongitude);
            retVal.put(IColumns.LOCATION_NAME, mLocation.mName);
        }

        // Null tags become an empty string rather than NULL, and parseTags turns that back into an
        // empty array.
        String combinedTags = formatTags(mTags);
        retVal.put(IColumns.TAGS, combinedTags);

        retVal.put(IColumns.LOCKED, (mLocked ? 1 : 0));


        // Policy flags are taken from the policy when one is set.
        retVal.put(IColumns.CAN_DELETE, (canDelete() ? 1 : 0));
        // Each can* call re-runs initFromPolicy, so building these values also overwrites this
        // object's own flag fields whenever a policy is attached.
        retVal.put(IColumns.CAN_ADD_TO_LIBRARY, (canAddToLibrary() ? 1 : 0));
        retVal.put(IColumns.CAN_SHARE_TO_A_GROUP, (canShareToAGroup() ? 1 : 0));
        retVal.put(IColumns.CAN_SHARE_EXTERNAL, (canShareExternal() ? 1 : 0));
        retVal.put(IColumns.CAN_SAVE_TO_DEVICE, (canSaveToDevice() ? 1 : 0));
        retVal.put(IColumns.CAN_ADD_TO_ALBUM, (canAddToAlbum() ? 1 : 0));
        retVal.put(IColumns.CAN_DISPLAY_DESCRIPTION, (canDisplayDescription() ? 1 : 0));
        retVal.put(IColumns.CAN_DISPLAY_DATE, (canDisplayDate() ? 1 : 0));
        retVal.put(IColumns.CAN_DISPLAY_LOCATION, (canDisplayLocation() ? 1 : 0));
        retVal.put(IColumns.CAN_DISPLAY_AVATAR, (canDisplayAvatar() ? 1 : 0));

        // Without an owner this stores id 0 and NULL strings. Only the owner's extra-small avatar
        // URL is kept, not the avatar Photo itself.
        retVal.put(IColumns.PHOTO_OWNER_ID, getPhotoOwnerId());
        retVal.put(IColumns.PHOTO_OWNER_USERNAME, getPhotoOwnerUsername());
        retVal.put(IColumns.PHOTO_OWNER_NAME, getPhotoOwnerName());
        retVal.put(IColumns.PHOTO_OWNER_AVATAR_URL, getXSmallAvatarPhotoUrl());

        if (!photosQuery) {
            retVal.put(IColumns.MODIFIED_DATE, mHeirloomDateFormatter.longValueOf(mModifiedDate));
        }

        return retVal;
    }

    /**
     * The URL of this photo's own extra-small version, or null when no versions were parsed.
     */
    public String getXSmallPhotoUrl() {
        return mPhotoVersions != null ? mPhotoVersions.getXSmallPhotoUrl() : null;
    }

    /**
     * Null at any link of owner, avatar photo or its versions gives null, which is then stored as
     * a NULL avatar URL.
     */
    public String getXSmallAvatarPhotoUrl() {
        return mPhotoOwner != null && mPhotoOwner.mAvatarPhoto != null && mPhotoOwner.mAvatarPhoto.mPhotoVersions != null
                ? mPhotoOwner.mAvatarPhoto.mPhotoVersions.getXSmallPhotoUrl()
                : null;
    }

    /**
     * Reads no state of this instance. A null URL still yields a Photo with a versions object, so
     * after initFrom or fromCursor the owner's avatar photo is never null.
     */
    public Photo createPhotoFromAvatarUrl(String xSmallAvatarUrl) {
        Photo photo = new Photo();
        PhotoImageVersions photoImageVersions = new PhotoImageVersions();
        photoImageVersions.setXSmallPhotoUrl(xSmallAvatarUrl);
        photo.mPhotoVersions = photoImageVersions;
        return photo;
    }

    @Override
    public void initFrom(ContentValues cv) {
        mId = cv.getAsInteger(IColumns._ID);
        mPhotoId = cv.getAsInteger(IColumns.PHOTO_ID);

        mProcessingState = cv.getAsString(IColumns.PROCESSING_STATE);
        mStorageKey = cv.getAsString(IColumns.STORAGE_KEY);

        mUriOriginalLocal = cv.getAsString(IColumns.URI_ORIGINAL_LOCAL);
        mUriThumbnailLocal = cv.getAsString(IColumns.URI_THUMBNAIL_LOCAL);
        mUriPreviewLocal = cv.getAsString(IColumns.URI_PREVIEW_LOCAL);
        mUriOriginalRemote = cv.getAsString(IColumns.URI_ORIGINAL_REMOTE);
        mUriThumbnailRemote = cv.getAsString(IColumns.URI_THUMBNAIL_REMOTE);
        mUriImageSmall = cv.getAsString(IColumns.URI_IMAGE_SMALL);

        mOrientation = cv.getAsInteger(IColumns.ORIENTATION);
        long createdAtDateLong = cv.getAsLong(IColumns.CREATED_DATE);
        mCreatedAtDate = mHeirloomDateFormatter.fromLong(createdAtDateLong);
        mTakenDate = cv.getAsString(IColumns.TAKEN_DATE);

        mRecipe = cv.getAsString(IColumns.RECIPE);

        mDescription = cv.getAsString(IColumns.DESCRIPTION);
        // A fresh Location replaces any existing one, so mLocation is non-null after this method.
        mLocation = new Location();
        mLocation.mLatitude = cv.getAsDouble(IColumns.LOCATION_LATITUDE);
        mLocation.mLongitude = cv.getAsDouble(IColumns.LOCATION_LONGITUDE);
        mLocation.mName = cv.getAsString(IColumns.LOCATION_NAME);
        String combinedTags = cv.getAsString(IColumns.TAGS);
        mTags = parseTags(combinedTags);
        // 0 means false and any other integer means true; the same rule holds for every flag
        // below.
        mLocked = cv.getAsInteger(IColumns.LOCKED) != 0;

        mCanDelete = cv.getAsInteger(IColumns.CAN_DELETE) != 0;
        mCanAddToLibrary = cv.getAsInteger(IColumns.CAN_ADD_TO_LIBRARY) != 0;
        mCanShareToAGroup = cv.getAsInteger(IColumns.CAN_SHARE_TO_A_GROUP) != 0;
        mCanShareExternal = cv.getAsInteger(IColumns.CAN_SHARE_EXTERNAL) != 0;
        mCanSaveToDevice = cv.getAsInteger(IColumns.CAN_SAVE_TO_DEVICE) != 0;
        mCanAddToAlbum  = cv.getAsInteger(IColumns.CAN_ADD_TO_ALBUM) != 0;
        mCanDisplayDescription = cv.getAsInteger(IColumns.CAN_DISPLAY_DESCRIPTION) != 0;
        mCanDisplayDate = cv.getAsInteger(IColumns.CAN_DISPLAY_DATE) != 0;
        mCanDisplayLocation = cv.getAsInteger(IColumns.CAN_DISPLAY_LOCATION) != 0;
        mCanDisplayAvatar = cv.getAsInteger(IColumns.CAN_DISPLAY_AVATAR) != 0;

        // The owner is always rebuilt, so getPhotoOwnerId afterwards returns the stored id, 0
        // included.
        mPhotoOwner = new PhotoOwner();
        mPhotoOwner.mId = cv.getAsInteger(IColumns.PHOTO_OWNER_ID);
        mPhotoOwner.mUsername = cv.getAsString(IColumns.PHOTO_OWNER_USERNAME);
        mPhotoOwner.mName = cv.getAsString(IColumns.PHOTO_OWNER_NAME);
        mPhotoOwner.mAvatarPhoto = createPhotoFromAvatarUrl(cv.getAsString(IColumns.PHOTO_OWNER_AVATAR_URL));

        long modifiedDateLong = cv.getAsLong(IColumns.MODIFIED_DATE);
        mModifiedDate = mHeirloomDateFormatter.fromLong(modifiedDateLong);
    }

    @Override
    public IContentProviderModel fromCursor(Cursor cursor) {
        Photo retVal = new Photo();

        retVal.mId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns._ID));
        retVal.mPhotoId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.PHOTO_ID));
        retVal.mProcessingState = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.PROCESSING_STATE));
        retVal.mStorageKey = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.STORAGE_KEY));
        retVal.mUriOriginalLocal = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.URI_ORIGINAL_LOCAL));
        retVal.mUriThumbnailLocal = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.URI_THUMBNAIL_LOCAL));
        retVal.mUriPreviewLocal = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.URI_PREVIEW_LOCAL));
        retVal.mUriOriginalRemote = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.URI_ORIGINAL_REMOTE));
        retVal.mUriThumbnailRemote = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.URI_THUMBNAIL_REMOTE));
        retVal.mUriImageSmall = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.URI_IMAGE_SMALL));

        retVal.mOrientation = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.ORIENTATION));
        long createdAtDateLong = cursor.getLong(cursor.getColumnIndexOrThrow(IColumns.CREATED_DATE));
        retVal.mCreatedAtDate = mHeirloomDateFormatter.fromLong(createdAtDateLong);
        retVal.mTakenDate = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.TAKEN_DATE));

        retVal.mRecipe = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.RECIPE));

        retVal.mDescription = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.DESCRIPTION));
        retVal.mLocation = new Location();
        retVal.mLocation.mLatitude = cursor.getDouble(cursor.getColumnIndexOrThrow(IColumns.LOCATION_LATITUDE));
        retVal.mLocation.mLongitude = cursor.getDouble(cursor.getColumnIndexOrThrow(IColumns.LOCATION_LONGITUDE));
        retVal.mLocation.mName = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.LOCATION_NAME));
        String combinedTags = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.TAGS));
        retVal.mTags = parseTags(combinedTags);
        retVal.mLocked = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.LOCKED)) != 0;

        retVal.mCanDelete = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.CAN_DELETE)) != 0;
        retVal.mCanAddToLibrary = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.CAN_ADD_TO_LIBRARY)) != 0;
        retVal.mCanShareToAGroup = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.CAN_SHARE_TO_A_GROUP)) != 0;
        retVal.mCanShareExternal = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.CAN_SHARE_EXTERNAL)) != 0;
        retVal.mCanSaveToDevice = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.CAN_SAVE_TO_DEVICE)) != 0;
        retVal.mCanAddToAlbum = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.CAN_ADD_TO_ALBUM)) != 0;
        retVal.mCanDisplayDescription = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.CAN_DISPLAY_DESCRIPTION)) != 0;
        retVal.mCanDisplayDate = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.CAN_DISPLAY_DATE)) != 0;
        retVal.mCanDisplayLocation = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.CAN_DISPLAY_LOCATION)) != 0;
        retVal.mCanDisplayAvatar = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.CAN_DISPLAY_AVATAR)) != 0;

        PhotoOwner photoOwner = new PhotoOwner();
        photoOwner.mId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.PHOTO_OWNER_ID));
        photoOwner.mUsername = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.PHOTO_OWNER_USERNAME));
        photoOwner.mName = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.PHOTO_OWNER_NAME));
        photoOwner.mAvatarPhoto = createPhotoFromAvatarUrl(cursor.getString(cursor.getColumnIndexOrThrow(IColumns.PHOTO_OWNER_AVATAR_URL)));
        retVal.mPhotoOwner = photoOwner;

        long modifiedDateLong = cursor.getLong(cursor.getColumnIndexOrThrow(IColumns.MODIFIED_DATE));
        retVal.mModifiedDate = mHeirloomDateFormatter.fromLong(modifiedDateLong);


        return retVal;
    }

    @Override
    public void dump(String logTag, String preamble) {
        initFromPolicy();

        Log.d(logTag, preamble + " dump: Photo - start");
        Log.d(logTag, preamble + " dump: mId=[" + mId + "]");
        Log.d(logTag, preamble + " dump: mPhotoId=[" + mPhotoId + "]");

        Log.d(logTag, preamble + " dump: mProcessingState=[" + mProcessingState + "]");
        Log.d(logTag, preamble + " dump: mStorageKey=[" + mStorageKey + "]");
        Log.d(logTag, preamble + " dump: mUriOriginalLocal=[" + mUriOriginalLocal + "]");
        Log.d(logTag, preamble + " dump: mUriThumbnailLocal=[" + mUriThumbnailLocal + "]");
        Log.d(logTag, preamble + " dump: mUriPreviewLocal=[" + mUriPreviewLocal + "]");
        Log.d(logTag, preamble + " dump: mUriOriginalRemote=[" + mUriOriginalRemote + "]");
        Log.d(logTag, preamble + " dump: mUriThumbnailRemote=[" + mUriThumbnailRemote + "]");
        Log.d(logTag, preamble + " dump: mUriImageSmall=[" + mUriImageSmall + "]");


        Log.d(logTag, preamble + " dump: mOrientation=[" + mOrientation + "]");
        String createdDateString = mHeirloomDateFormatter.stringValueOf(mCreatedAtDate);
        Log.d(logTag, preamble + " dump: mCreatedDate=[" + createdDateString + "]");
        Log.d(logTag, preamble + " dump: mTakenDate=[" + mTakenDate + "]");

        Log.d(logTag, preamble + " dump: mRecipe=[" + mRecipe + "]");

        Log.d(logTag, preamble + " dump: mDescription=[" + mDescription + "]");

        if (mLocation != null) {
            Log.d(logTag, preamble + " dump: mLocation.mLatitude=[" + mLocation.mLatitude + "]");
            Log.d(logTag, preamble + " dump: mLocation.mLongitude=[" + mLocation.mLongitude + "]");
            Log.d(logTag, preamble + " dump: mLocation.mName=[" + mLocation.mName + "]");
        }
        else {
            Log.d(logTag, preamble + " dump: mLocation=null");
        }

        String combinedTags = formatTags(mTags);
        Log.d(logTag, preamble + " dump: mTags=[" + combinedTags + "]");
        Log.d(logTag, preamble + " dump: mLocked=[" + mLocked + "]");

        Log.d(logTag, preamble + " dump: mCanDelete=[" + mCanDelete + "]");
        Log.d(logTag, preamble + " dump: mCanAddToLibrary=[" + mCanAddToLibrary + "]");
        Log.d(logTag, preamble + " dump: mCanShareToAGroup=[" + mCanShareToAGroup + "]");
        Log.d(logTag, preamble + " dump: mCanShareExternal=[" + mCanShareExternal + "]");
        Log.d(logTag, preamble + " dump: mCanSaveToDevice=[" + mCanSaveToDevice + "]");
        Log.d(logTag, preamble + " dump: mCanAddToAlbum=[" + mCanAddToAlbum + "]");
        Log.d(logTag, preamble + " dump: mDisplayDescription=[" + mCanDisplayDescription + "]");
        Log.d(logTag, preamble + " dump: mDisplayDate=[" + mCanDisplayDate + "]");
        Log.d(logTag, preamble + " dump: mDisplayLocation=[" + mCanDisplayLocation + "]");
        Log.d(logTag, preamble + " dump: mDisplayAvatar=[" + mCanDisplayAvatar + "]");

        if (mPhotoOwner != null) {
            Log.d(logTag, preamble + " dump: mPhotoOwner.mId=[" + mPhotoOwner.mId + "]");
            Log.d(logTag, preamble + " dump: mPhotoOwner.mUsername=[" + mPhotoOwner.mUsername + "]");
            Log.d(logTag, preamble + " dump: mPhotoOwner.mName=[" + mPhotoOwner.mName + "]");
            Log.d(logTag, preamble + " dump: mPhotoOwner.mAvatarPhoto=[" + mPhotoOwner.mAvatarPhoto + "]");
        }

        // Version URLs are logged by PhotoImageVersions itself, and only when versions were
        // parsed.
        if (mPhotoVersions != null) {
            mPhotoVersions.dump(logTag, preamble);
        }

        String modifiedDateString = mHeirloomDateFormatter.stringValueOf(mModifiedDate);
        Log.d(logTag, preamble + " dump: mModifiedDate=[" + modifiedDateString + "]");

        Log.d(logTag, preamble + "dump: Photo - end");
    }

    /**
     * A non-empty explicit value wins. Otherwise the S, XXS and XS versions are handed to
     * findFallback in that order, and the chosen image's URL is returned. The result is null when
     * there are no versions or findFallback returns null.
     */
    public String getUriImageSmall() {
        String retVal = null;

        if (!TextUtils.isEmpty(mUriImageSmall)) {
            retVal = mUriImageSmall;
        }
        else if (mPhotoVersions != null){
            PhotoImage[] fallbacks = {
                    mPhotoVersions.mS,
                    mPhotoVersions.mXXS,
                    mPhotoVersions.mXS
            };
            PhotoImage imageToUse = mPhotoImageFallbackUtils.findFallback(fallbacks);
            if (imageToUse != null) {
                retVal = imageToUse.mUrl;
            }
        }

        return retVal;
    }

    /**
     * Same pattern as getUriImageSmall, with XS offered before XXS.
     */
    public String getUriThumbnailRemote() {
        String retVal = null;

        if (!TextUtils.isEmpty(mUriThumbnailRemote)) {
            retVal = mUriThumbnailRemote;
        }
        else if (mPhotoVersions != null) {
            PhotoImage[] fallbacks = {
                    mPhotoVersions.mXS,
                    mPhotoVersions.mXXS
            };
            PhotoImage imageToUse = mPhotoImageFallbackUtils.findFallback(fallbacks);
            if (imageToUse != null) {
                retVal = imageToUse.mUrl;
            }
        }

        return retVal;
    }

    /**
     * Same pattern, with the N version offered before Full.
     */
    public String getUriOriginalRemote() {
        String retVal = null;

        if (!TextUtils.isEmpty(mUriOriginalRemote)) {
            retVal = mUriOriginalRemote;
        }
        else if (mPhotoVersions != null) {
            PhotoImage[] fallbacks = {
                    mPhotoVersions.mN,
                    mPhotoVersions.mFull,
            };
            PhotoImage imageToUse = mPhotoImageFallbackUtils.findFallback(fallbacks);
            if (imageToUse != null) {
                retVal = imageToUse.mUrl;
            }
        }

        return retVal;
    }

    /**
     * Precedence is the reverse of the getters above: parsed versions come first (S, XS, then
     * XXS), mUriThumbnailRemote is never consulted, and the local preview is the last resort. An
     * empty preview string becomes null.
     */
    public String getCoverArtUriThumbnail() {
        if (mPhotoVersions != null) {
            PhotoImage[] fallbacks = {
                    mPhotoVersions.mS,
                    mPhotoVersions.mXS,
                    mPhotoVersions.mXXS
            };
            PhotoImage imageToUse = mPhotoImageFallbackUtils.findFallback(fallbacks);
            if (imageToUse != null) {
                return imageToUse.mUrl;
            }
        }

        return !TextUtils.isEmpty(mUriPreviewLocal) ? mUriPreviewLocal : null;
    }

    /**
     * Every can* getter follows this shape: copy from the policy if one is set, then return the
     * field. With no policy, it returns whatever was assigned directly or loaded from the row.
     */
    public boolean canAddToLibrary() {
        initFromPolicy();
        return mCanAddToLibrary;
    }

    public boolean canShareToAGroup() {
        initFromPolicy();
        return mCanShareToAGroup;
    }

    public boolean canShareExternal() {
        initFromPolicy();
        return mCanShareExternal;
    }

    public boolean canSaveToDevice() {
        initFromPolicy();
        return mCanSaveToDevice;
    }

    public boolean canAddToAlbum() {
        initFromPolicy();
        return mCanAddToAlbum;
    }

    public boolean canDelete() {
        initFromPolicy();
        return mCanDelete;
    }

    public boolean canDisplayDescription() {
        initFromPolicy();
        return mCanDisplayDescription;
    }

    public boolean canDisplayDate() {
        initFromPolicy();
        return mCanDisplayDate;
    }

    public boolean canDisplayLocation() {
        initFromPolicy();
        return mCanDisplayLocation;
    }

    public boolean canDisplayAvatar() {
        initFromPolicy();
        return mCanDisplayAvatar;
    }

    /**
     * Editing has no flag or column of its own; it reports the delete permission.
     */
    public boolean canEditPhoto() {
        initFromPolicy();
        return mCanDelete;
    }

    /**
     * The owner accessors fall back to 0 or null when no owner is set; toContentValues stores
     * those fallbacks.
     */
    public int getPhotoOwnerId() {
        return mPhotoOwner != null ? mPhotoOwner.mId : 0;
    }

    public String getPhotoOwnerUsername() {
        return mPhotoOwner != null ? mPhotoOwner.mUsername : null;
    }

    public String getPhotoOwnerName() {
        return mPhotoOwner != null ? mPhotoOwner.mName : null;
    }

    /**
     * Joins with ", " only between elements: ["a", "b"] gives "a, b", ["a"] gives "a", and both
     * null and an empty array give "".
     */
    public static String formatTags(String[] tags) {
        String retVal = "";

        if (tags != null) {
            for (int i = 0; i < tags.length; i++) {
                retVal += tags[i];

                if (i < tags.length - 1) {
                    retVal += TAG_SEPARATOR;
                }
            }
        }

        return retVal;
    }

    /**
     * Never returns null: null or "" gives an empty array. String.split drops trailing empty
     * strings, so ["a", ""] formats to "a, " and parses back as ["a"], and [""] comes back as an
     * empty array.
     */
    public static String[] parseTags(String tags) {
        String[] retVal;
        if (!TextUtils.isEmpty(tags)) {
            retVal = tags.split(TAG_SEPARATOR);
        }
        else {
            retVal = new String[0];
        }

        return retVal;
    }

    /**
     * Copies unconditionally while a policy is set, so any flag assigned directly is replaced on
     * the next can* call or dump. With no policy, the flags are left untouched.
     */
    private void initFromPolicy() {
        if (mPolicy != null) {
            mCanAddToLibrary = mPolicy.mCanAddToLibrary;
            mCanShareToAGroup = mPolicy.mCanShareToAGroup;
            mCanShareExternal = mPolicy.mCanShareExternal;
            mCanSaveToDevice = mPolicy.mCanSaveToDevice;
            mCanAddToAlbum = mPolicy.mCanAddToAlbum;
            mCanDelete = mPolicy.mCanDelete;
            mCanDisplayDescription = mPolicy.mCanDisplayDescription;
            mCanDisplayDate = mPolicy.mCanDisplayDate;
            mCanDisplayLocation = mPolicy.mCanDisplayLocation;
            mCanDisplayAvatar = mPolicy.mCanDisplayAvatar;
        }
    }

    /**
     * Each with* method checks its argument before calling init(), so a rejected value throws
     * IllegalArgumentException before the builder is touched. createInstance supplies the new
     * Photo that AbstractBuilder builds on.
     */
    public static class Builder extends AbstractBuilder<Photo> {
        
        public Builder() {
            super();
        }

        @Override
        public Photo createInstance() {
            return new Photo();
        }

        /**
         * Zero is accepted and negative ids are rejected.
         */
        public Builder withPhotoId(int photoId) {
            if (photoId < 0) {
                throw new IllegalArgumentException("photoId");
            }
            init();
            mBuilt.mPhotoId = photoId;
            return this;
        }
        /**
         * Null and empty strings are both rejected here and in the other string setters, since
         * TextUtils.isEmpty covers both.
         */
        public Builder withUriOriginalLocal(String uriOriginalLocal) {
            if (TextUtils.isEmpty(uriOriginalLocal)) {
                throw new IllegalArgumentException("uriOriginalLocal");
            }
            init();
            mBuilt.mUriOriginalLocal = uriOriginalLocal;
            return this;
        }

        public Builder withUriOriginalRemote(String uriOriginalRemote) {
            if (TextUtils.isEmpty(uriOriginalRemote)) {
                throw new IllegalArgumentException("uriOriginalRemote");
            }
            init();
            mBuilt.mUriOriginalRemote = uriOriginalRemote;
            return this;
        }

        public Builder withUriThumbnailLocal(String uriThumbnailLocal) {
            if (TextUtils.isEmpty(uriThumbnailLocal)) {
                throw new IllegalArgumentException("uriThumbnailLocal");
            }
            init();
            mBuilt.mUriThumbnailLocal = uriThumbnailLocal;
            return this;
        }

        public Builder withUriThumbnailRemote(String uriThumbnailRemote) {
            if (TextUtils.isEmpty(uriThumbnailRemote)) {
                throw new IllegalArgumentException("uriThumbnailRemote");
            }
            init();
            mBuilt.mUriThumbnailRemote = uriThumbnailRemote;
            return this;
        }

        public Builder withStorageKey(String storageKey) {
            if (TextUtils.isEmpty(storageKey)) {
                throw new IllegalArgumentException("storageKey");
            }
            init();
            mBuilt.mStorageKey = storageKey;
            return this;
        }

        /**
         * No check is made, so passing null clears any policy and leaves the flags to be used as
         * they are.
         */
        public Builder withPolicy(PhotoPolicy policy) {
            init();
            mBuilt.mPolicy = policy;
            return this;
        }
    }

    /**
     * The string values serve both as SQL column names and as ContentValues keys. Extending
     * BaseColumns brings in _ID, which is "_id".
     */
    public interface IColumns extends BaseColumns {
        public static final String PHOTO_ID = "photo_id";
        public static final String PROCESSING_STATE = "processing_state";
        public static final String STORAGE_KEY = "storage_key";
        public static final String URI_ORIGINAL_LOCAL = "uri_original_local";
        public static final String URI_THUMBNAIL_LOCAL = "uri_thumbnail_local";
        public static final String URI_PREVIEW_LOCAL = "uri_preview_local";
        public static final String URI_ORIGINAL_REMOTE = "uri_original_remote";
        public static final String URI_THUMBNAIL_REMOTE = "uri_thumbnail_remote";
        public static final String URI_IMAGE_SMALL = "uri_image_small";
        public static final String ORIENTATION = "orientation";
        public static final String CREATED_DATE = "created_date";
        public static final String TAKEN_DATE = "taken_date";
        public static final String RECIPE = "recipe";
        public static final String DESCRIPTION = "description";
        public static final String LOCATION_LATITUDE = "location_latitude";
        public static final String LOCATION_LONGITUDE = "location_longitude";
        public static final String LOCATION_NAME = "location_name";
        public static final String TAGS = "tags";
        public static final String LOCKED = "locked";

        // Policy flags are stored as columns of their own.
        public static final String CAN_DELETE = "can_delete";
        public static final String CAN_ADD_TO_LIBRARY = "can_add_to_library";
        public static final String CAN_SHARE_TO_A_GROUP = "can_share_to_a_group";
        public static final String CAN_SHARE_EXTERNAL = "can_share_external";
        public static final String CAN_SAVE_TO_DEVICE = "can_save_to_device";
        public static final String CAN_ADD_TO_ALBUM = "can_add_to_album";
        public static final String CAN_DISPLAY_DESCRIPTION = "can_display_description";
        public static final String CAN_DISPLAY_DATE = "can_display_date";
        public static final String CAN_DISPLAY_LOCATION = "can_display_location";
        public static final String CAN_DISPLAY_AVATAR = "can_display_avatar";

        public static final String PHOTO_OWNER_ID = "photo_owner_id";
        public static final String PHOTO_OWNER_USERNAME = "photo_owner_username";
        public static final String PHOTO_OWNER_NAME = "photo_owner_name";
        public static final String PHOTO_OWNER_AVATAR_URL = "photo_owner_avatar_url";

        public static final String MODIFIED_DATE = "modified_date";
    }

    /**
     * Latitude and longitude are primitive doubles, so a Location with nothing set holds 0.0 for
     * both, and that is what gets stored.
     */
    public static class Location {
        @Expose @SerializedName("latitude")
        public double mLatitude;
        @Expose @SerializedName("longitude")
        public double mLongitude;
        @Expose @SerializedName("name")
        public String mName;
    }

    /**
     * Every flag is a primitive boolean defaulting to false, so a flag the server payload leaves
     * out stays false and, through initFromPolicy, turns that permission off.
     */
    public static class PhotoPolicy {
        @Expose @SerializedName("can_add")
        public boolean mCanAddToLibrary;
        @Expose @SerializedName("can_share_to_group")
        public boolean mCanShareToAGroup;
        @Expose @SerializedName("can_share_external")
        public boolean mCanShareExternal;
        @Expose @SerializedName("can_save_to_device")
        public boolean mCanSaveToDevice;
        @Expose @SerializedName("can_add_to_album")
        public boolean mCanAddToAlbum;
        @Expose @SerializedName("can_delete")
        public boolean mCanDelete;
        @Expose @SerializedName("can_display_description_in_spv")
        public boolean mCanDisplayDescription;
        @Expose @SerializedName("can_display_date_in_spv")
        public boolean mCanDisplayDate;
        @Expose @SerializedName("can_display_location_in_spv")
        public boolean mCanDisplayLocation;
        @Expose @SerializedName("can_display_avatar_in_spv")
        public boolean mCanDisplayAvatar;
    }

    /**
     * Known processing-state strings. mProcessingState is a String that may be null, so compare it
     * against these with equals, not ==.
     */
    public interface IPhotoProcessingState {
        public static final String PHOTO_PROCESSING_STATE_PROCESSING = "processing";
        public static final String PHOTO_PROCESSING_STATE_READY = "ready";
    }
}
