/*
 * Models one row of the PlatformOptions SQLite table: a named option with a unique uri, selection
 * and delete flags, a type and sort position, storage and analytics credentials, and uploader
 * settings. getCreateTable and getDropTable supply the schema. toContentValues is the write path,
 * while initFrom (which fills this object) and fromCursor (which returns a new one) are the read
 * paths. getColumnNames and getColumnValues return index-aligned arrays of the same fifteen
 * columns. The nested Builder assembles instances in memory, rejects empty strings, and draws ids
 * from a counter shared across the process that starts above 10000.
 */
package io.heirloom.app.config;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import io.heirloom.app.common.AbstractBuilder;
import io.heirloom.app.common.model.IContentProviderModel;

public class PlatformOption implements IContentProviderModel {
    /**
     * Every field is public and mutable and maps to the IColumns entry of the same meaning. The
     * three selection flags are stored as integer columns holding 1 or 0. mId stays 0 until
     * initFrom, fromCursor or the Builder's withAutoIncrementId sets it.
     */
    public int     mId                        = 0;
    public String  mName                      = null;
    public String  mUri                       = null;
    public boolean mCanDelete                 = false;
    public boolean mCanSelect                 = false;
    /**
     * Holds an ITypes value; the default 0 equals ITypes.PLATFORM and matches the column default.
     */
    public int     mType                      = 0;
    public boolean mDefaultSelected           = false;
    public int     mOrderIndex                = 0;
    public String  mStorageAccessKey          = null;
    public String  mStorageSecretKey          = null;
    public String  mStorageBucket             = null;
    public String  mMixPanelToken             = null;
    public boolean mUploaderEnabled           = false;
    public int     mUploaderChunkSizeDefault  = 0;
    public String  mUploaderEndpointUrl       = null;

    /**
     * Extending BaseColumns supplies _ID, the primary key column used by the create statement,
     * initFrom, fromCursor and getColumnNames.
     */
    public interface IColumns extends BaseColumns {
        String NAME                     = "name";
        String URI                      = "uri";
        String CAN_DELETE               = "can_delete";
        String CAN_SELECT               = "can_select";
        String TYPE                     = "type";
        String DEFAULT_SELECTED         = "default_selected";
        String ORDER_INDEX              = "order_index";
        String STORAGE_ACCESS_KEY       = "storage_access_key";
        String STORAGE_SECRET_KEY       = "storage_secret_key";
        String STORAGE_BUCKET           = "storage_bucket";
        String MIX_PANEL_TOKEN          = "mix_panel_token";
        String UPLOADER_ENABLED         = "uploader_enabled";
        String UPLOADER_CHUNK_SIZE_DEFAULT= "uploader_chunk_size_default";
        String UPLOADER_ENDPOINT_URL      = "uploader_endpoint_url";
    }

    /**
     * Values for mType; the type column has no constraint, so other integers can still be stored.
     */
    public interface ITypes {
        int PLATFORM                = 0;
        int NEW_OPTION              = 1;
    }

    @Override
    public String getTableName() {
        return "PlatformOptions";
    }

    @Override
    public String getCreateTable() {
        // The column defaults apply only to inserts that leave a column out. toContentValues puts
        // every column except _ID, and a null field put there inserts NULL rather than the
        // default. In practice only _ID is left to SQLite, which assigns a rowid to an INTEGER
        // PRIMARY KEY when none is given.
        String retVal = "CREATE TABLE " + getTableName() + " (";
        retVal += IColumns._ID + " INTEGER NOT NULL PRIMARY KEY, ";
        retVal += IColumns.NAME + " TEXT NOT NULL, ";
        // UNIQUE means a second row with the same uri violates the constraint; how that is
        // resolved depends on the caller's insert conflict handling.
        retVal += IColumns.URI + " TEXT NOT NULL UNIQUE, ";
        retVal += IColumns.CAN_DELETE + " INTEGER DEFAULT 1, ";
        retVal += IColumns.CAN_SELECT + " INTEGER DEFAULT 0, ";
        retVal += IColumns.TYPE + " INTEGER DEFAULT 0, ";
        retVal += IColumns.DEFAULT_SELECTED + " INTEGER DEFAULT 0, ";
        retVal += IColumns.ORDER_INDEX + " INTEGER DEFAULT 0, ";
        retVal += IColumns.STORAGE_ACCESS_KEY + " TEXT,";
        retVal += IColumns.STORAGE_SECRET_KEY + " TEXT,";
        retVal += IColumns.STORAGE_BUCKET + " TEXT,";
        retVal += IColumns.MIX_PANEL_TOKEN + " TEXT,";
        retVal += IColumns.UPLOADER_ENABLED + " INTEGER DEFAULT 0, ";
        retVal += IColumns.UPLOADER_CHUNK_SIZE_DEFAULT + " TEXT, ";
        retVal += IColumns.UPLOADER_ENDPOINT_URL + " TEXT)";

        return retVal;
    }

    @Override
    public String getDropTable() {
        // IF EXISTS lets this run on a database where the table was never created without raising
        // an error.
        return "DROP TABLE IF EXISTS " + getTableName();
    }

    @Override
    public ContentValues toContentValues() {
        // _ID is deliberately not put, so mId never reaches an insert or update made with these
        // values.
        ContentValues retVal = new ContentValues();
        retVal.put(IColumns.NAME, mName);
        retVal.put(IColumns.URI, mUri);
        // Booleans become 1 or 0 so they fit the INTEGER columns and round-trip through the != 0
        // checks in initFrom and fromCursor.
        retVal.put(IColumns.CAN_DELETE, mCanDelete ? 1 : 0);
        retVal.put(IColumns.CAN_SELECT, mCanSelect ? 1 : 0);
        retVal.put(IColumns.TYPE, mType);
        retVal.put(IColumns.DEFAULT_SELECTED, mDefaultSelected ? 1 : 0);
        retVal.put(IColumns.ORDER_INDEX, mOrderIndex);
        retVal.put(IColumns.STORAGE_ACCESS_KEY, mStorageAccessKey);
        retVal.put(IColumns.STORAGE_SECRET_KEY, mStorageSecretKey);
        retVal.put(IColumns.STORAGE_BUCKET, mStorageBucket);
        retVal.put(IColumns.MIX_PANEL_TOKEN, mMixPanelToken);
        // Unlike the other flags, this is put as a Boolean. getAsString on it yields "true", which
        // is why both readers also accept that text besides "1".
        retVal.put(IColumns.UPLOADER_ENABLED, mUploaderEnabled);
        retVal.put(IColumns.UPLOADER_CHUNK_SIZE_DEFAULT, mUploaderChunkSizeDefault);
        retVal.put(IColumns.UPLOADER_ENDPOINT_URL, mUploaderEndpointUrl);

        return retVal;
    }

    @Override
    public void initFrom(ContentValues cv) {
        // Precondition: _ID and every integer key read below must be present and numeric.
        // getAsInteger returns null otherwise, and unboxing that null into these int fields throws
        // NullPointerException.
        mId = cv.getAsInteger(IColumns._ID);
        mName = cv.getAsString(IColumns.NAME);
        mUri = cv.getAsString(IColumns.URI);
        // Any nonzero value reads as true, so a stored 2 also sets the flag.
        mCanDelete = cv.getAsInteger(IColumns.CAN_DELETE) != 0 ? true : false;
        mCanSelect = cv.getAsInteger(IColumns.CAN_SELECT) != 0 ? true : false;
        mType = cv.getAsInteger(IColumns.TYPE);
        mDefaultSelected = cv.getAsInteger(IColumns.DEFAULT_SELECTED) != 0 ? true : false;
        mOrderIndex = cv.getAsInteger(IColumns.ORDER_INDEX);
        mStorageAccessKey = cv.getAsString(IColumns.STORAGE_ACCESS_KEY);
        mStorageSecretKey = cv.getAsString(IColumns.STORAGE_SECRET_KEY);
        mStorageBucket = cv.getAsString(IColumns.STORAGE_BUCKET);
        mMixPanelToken = cv.getAsString(IColumns.MIX_PANEL_TOKEN);
        // The string "true" or the stored integer 1 enables the uploader. Anything else, including
        // null or a missing key, reads as false.
        final String uploaderEnabled = cv.getAsString(IColumns.UPLOADER_ENABLED);
        mUploaderEnabled = "true".equals(uploaderEnabled) || "1".equals(uploaderEnabled);
        // Like the other integer reads, this throws on a missing key, unlike the uploader flag
        // above, which falls back to false.
        mUploaderChunkSizeDefault = cv.getAsInteger(IColumns.UPLOADER_CHUNK_SIZE_DEFAULT);
        mUploaderEndpointUrl = cv.getAsString(IColumns.UPLOADER_ENDPOINT_URL);
    }

    @Override
    public IContentProviderModel fromCursor(Cursor cursor) {
        // Builds a fresh instance from the cursor's current row and leaves this object unchanged,
        // so the cursor must already be positioned on a row.
        PlatformOption retVal = new PlatformOption();
        // getColumnIndexOrThrow raises IllegalArgumentException when a column is absent, so the
        // cursor's projection must include every column listed in getColumnNames.
        retVal.mId = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns._ID));
        retVal.mName = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.NAME));
        retVal.mUri = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.URI));
        retVal.mCanDelete = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.CAN_DELETE)) != 0 ? true : false;
        retVal.mCanSelect = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.CAN_SELECT)) != 0 ? true : false;
        retVal.mType = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.TYPE));
        retVal.mDefaultSelected = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.DEFAULT_SELECTED)) != 0 ? true : false;
        retVal.mOrderIndex = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.ORDER_INDEX));
        retVal.mStorageAccessKey = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.STORAGE_ACCESS_KEY));
        retVal.mStorageSecretKey = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.STORAGE_SECRET_KEY));
        retVal.mStorageBucket = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.STORAGE_BUCKET));
        retVal.mMixPanelToken = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.MIX_PANEL_TOKEN));
        // The string "true" or the stored integer 1 enables the uploader.
        final String uploaderEnabled = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.UPLOADER_ENABLED));
        retVal.mUploaderEnabled = "true".equals(uploaderEnabled) || "1".equals(uploaderEnabled);
        retVal.mUploaderChunkSizeDefault = cursor.getInt(cursor.getColumnIndexOrThrow(IColumns.UPLOADER_CHUNK_SIZE_DEFAULT));
        retVal.mUploaderEndpointUrl = cursor.getString(cursor.getColumnIndexOrThrow(IColumns.UPLOADER_ENDPOINT_URL));

        return retVal;
    }

    @Override
    public void dump(final String logTag, final String logPrefixBase) {
        // For example, logPrefixBase "Sync" gives lines such as "Sync dump: mId=[3]", bracketed by
        // "start" and "end" lines so one dump can be found in the log.
        final String logPrefix = logPrefixBase + " dump: ";

        Log.d(logTag, logPrefix + "start");
        Log.d(logTag, logPrefix + "mId=[" + mId + "]");
        Log.d(logTag, logPrefix + "mName=[" + mName + "]");
        Log.d(logTag, logPrefix + "mUri=[" + mUri + "]");
        Log.d(logTag, logPrefix + "mCanDelete=[" + mCanDelete + "]");
        Log.d(logTag, logPrefix + "mCanSelect=[" + mCanSelect + "]");
        Log.d(logTag, logPrefix + "mType=[" + mType + "]");
        Log.d(logTag, logPrefix + "mDefaultSelected=[" + mDefaultSelected + "]");
        Log.d(logTag, logPrefix + "mOrderIndex=[" + mOrderIndex + "]");
        Log.d(logTag, logPrefix + "mStorageAccessKey=[" + mStorageAccessKey + "]");
        // the secret itself is never written to the log
        Log.d(logTag, logPrefix + "mStorageSecretKey=[" + (mStorageSecretKey != null ? "***" : null) + "]");
        Log.d(logTag, logPrefix + "mStorageBucket=[" + mStorageBucket + "]");
        Log.d(logTag, logPrefix + "mMixPanelToken=[" + mMixPanelToken + "]");
        Log.d(logTag, logPrefix + "mUploaderEnabled=[" + mUploaderEnabled + "]");
        Log.d(logTag, logPrefix + "mUploaderChunkSizeDefault=[" + mUploaderChunkSizeDefault + "]");
        Log.d(logTag, logPrefix + "mUploaderEndpointUrl=[" + mUploaderEndpointUrl + "]");
        Log.d(logTag, logPrefix + "end");
    }

    /**
     * Unlike toContentValues, this includes _ID. The order must stay in step with getColumnValues,
     * because the two arrays are matched by index.
     */
    public String[] getColumnNames() {
        return new String[]{
                IColumns._ID,
                IColumns.NAME,
                IColumns.URI,
                IColumns.CAN_DELETE,
                IColumns.CAN_SELECT,
                IColumns.TYPE,
                IColumns.DEFAULT_SELECTED,
                IColumns.ORDER_INDEX,
                IColumns.STORAGE_ACCESS_KEY,
                IColumns.STORAGE_SECRET_KEY,
                IColumns.STORAGE_BUCKET,
                IColumns.MIX_PANEL_TOKEN,
                IColumns.UPLOADER_ENABLED,
                IColumns.UPLOADER_CHUNK_SIZE_DEFAULT,
                IColumns.UPLOADER_ENDPOINT_URL
        };
    }

    /**
     * Each entry sits at the same index as its name in getColumnNames. The three selection flags
     * become 1 or 0, but the uploader flag stays a Boolean, which both readers accept through its
     * text "true".
     */
    public Object[] getColumnValues() {
        return new Object[]{
                mId,
                mName,
                mUri,
                mCanDelete ? 1 : 0,
                mCanSelect ? 1 : 0,
                mType,
                mDefaultSelected ? 1 : 0,
                mOrderIndex,
                mStorageAccessKey,
                mStorageSecretKey,
                mStorageBucket,
                mMixPanelToken,
                mUploaderEnabled,
                mUploaderChunkSizeDefault,
                mUploaderEndpointUrl
        };
    }

    /**
     * Each setter calls init() from AbstractBuilder before writing to mBuilt. createInstance is
     * the factory that supplies the PlatformOption being built.
     */
    static public class Builder extends AbstractBuilder<PlatformOption> {
        /**
         * Floor for generated ids. Ids made by withAutoIncrementId start just above it, at 10001.
         */
        private static final int DEFAULT_PRECONFIGURED_OPTION_INDEX = 10000;

        /**
         * Static, so every Builder in the process shares one sequence, and the count restarts only
         * when the class is loaded again.
         */
        private static int mPreconfiguredOptionIndex = DEFAULT_PRECONFIGURED_OPTION_INDEX;
        /**
         * Increments before returning, so the first call returns 10001, the next 10002, and so on.
         */
        private static int incrementPreconfiguredOptionIndex() {
            mPreconfiguredOptionIndex++;
            // After Integer.MAX_VALUE the increment wraps to Integer.MIN_VALUE, which is below the
            // floor. The counter is then reset and that call returns 10000, the only time 10000
            // itself is handed out.
            if (mPreconfiguredOptionIndex < DEFAULT_PRECONFIGURED_OPTION_INDEX) {
                mPreconfiguredOptionIndex = DEFAULT_PRECONFIGURED_OPTION_INDEX;
            }

            return mPreconfiguredOptionIndex;
        }

        public Builder() {
        }

        /**
         * This is the only public way to set an id, because withId is private. A caller cannot
         * choose a specific id through the Builder.
         */
        public Builder withAutoIncrementId() {
            return withId(incrementPreconfiguredOptionIndex());
        }

        public Builder withName(String name) {
            // TextUtils.isEmpty is true for both null and "", so either one throws
            // IllegalArgumentException carrying the parameter name. The check runs before init(),
            // so a rejected value leaves mBuilt untouched.
            if(TextUtils.isEmpty(name))
                throw new IllegalArgumentException("name");
            init();
            mBuilt.mName = name;
            return this;
        }

        public Builder withUri(String uri) {
            if(TextUtils.isEmpty(uri))
                throw new IllegalArgumentException("uri");
            init();
            mBuilt.mUri = uri;
            return this;
        }

        public Builder withCanDelete(boolean canDelete) {
            init();
            mBuilt.mCanDelete = canDelete;
            return this;
        }

        public Builder withCanSelect(boolean canSelect) {
            init();
            mBuilt.mCanSelect = canSelect;
            return this;
        }

        public Builder withType(int type) {
            init();
            mBuilt.mType = type;
            return this;
        }

        public Builder withDefaultSelected(boolean defaultSelected) {
            init();
            mBuilt.mDefaultSelected = defaultSelected;
            return this;
        }

        public Builder withOrderIndex(int orderIndex) {
            init();
            mBuilt.mOrderIndex = orderIndex;
            return this;
        }

        public Builder withStorageAccessKey(String storageAccessKey) {
            if(TextUtils.isEmpty(storageAccessKey))
                throw new IllegalArgumentException("storageAccessKey");
            init();
            mBuilt.mStorageAccessKey = storageAccessKey;
            return this;
        }

        public Builder withStorageSecretKey(String storageSecretKey) {
            if(TextUtils.isEmpty(storageSecretKey))
                throw new IllegalArgumentException("storageSecretKey");
            init();
            mBuilt.mStorageSecretKey = storageSecretKey;
            return this;
        }

        /**
         * The same null-or-empty check applies to every String setter; the boolean and int setters
         * accept any value, including 0 and negatives.
         */
        public Builder withStorageBucket(String storageBucket) {
            if(TextUtils.isEmpty(storageBucket))
                throw new IllegalArgumentException("storageBucket");
            init();
            mBuilt.mStorageBucket = storageBucket;
            return this;
        }

        public Builder withMixPanelToken(String token) {
            if(TextUtils.isEmpty(token))
                throw new IllegalArgumentException("token");
            init();
            mBuilt.mMixPanelToken = token;
            return this;
        }

        public Builder withUploaderEnabled(boolean uploaderEnabled) {
            init();
            mBuilt.mUploaderEnabled = uploaderEnabled;
            return this;
        }

        public Builder withUploaderChunkSizeDefault(int uploaderChunkSizeDefault) {
            init();
            mBuilt.mUploaderChunkSizeDefault = uploaderChunkSizeDefault;
            return this;
        }

        public Builder withUploaderEndpointUrl(String uploaderEndpointUrl) {
            if(TextUtils.isEmpty(uploaderEndpointUrl))
                throw new IllegalArgumentException("uploaderEndpointUrl");
            init();
            mBuilt.mUploaderEndpointUrl = uploaderEndpointUrl;
            return this;
        }

        /**
         * Private and reached only through withAutoIncrementId, so every id the Builder assigns
         * comes from the shared counter.
         */
        private Builder withId(int id) {
            init();
            mBuilt.mId = id;
            return this;
        }

        @Override
        public PlatformOption createInstance() {
            return new PlatformOption();
        }
    }
}
