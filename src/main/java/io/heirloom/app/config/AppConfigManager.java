/*
 * Stores and reads named configuration values as ConfigItem rows through the config content
 * provider, each row holding a name, a type label and a string value. Single writes are upserts
 * keyed by name, while importConfigItems batch-inserts. The typed getters read the first row
 * matching a name and return the caller's default when no row exists. The stored last-fetch
 * timestamp and fetch interval feed the check that decides whether a new config fetch is due.
 */
package io.heirloom.app.config;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.content.SQLSelectionBuilder;

import java.util.ArrayList;

public class AppConfigManager {
    private static final String LOG_TAG = AppConfigManager.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * 1000 * 60 * 60 * 12 = 43,200,000 ms, which fits in an int; this is an instance field despite
     * its constant-style name.
     */
    private int DEFAULT_NUM_MSECS_BEFORE_NEXT_FETCH = 1000 * 60 * 60 * 12; // 12 hours

    public AppConfigManager() {
    }

    /**
     * A null selection removes every row, including the last-fetch timestamp, so the next
     * shouldFetchNewConfig(Context) call sees 0 and returns true.
     */
    public void clear(Context context) {
        final Uri configItemsUri = ConfigContentProvider.buildContentUriConfigItems();
        final ContentResolver cr = context.getContentResolver();

        cr.delete(configItemsUri, null, null);
    }

    /**
     * Walks every row in provider order and lets each ConfigItem log itself; the finally block
     * closes the cursor even if a row fails to convert.
     */
    public void dump(Context context, String logTag, String prefix) {
        final ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;

        final Uri uri = ConfigContentProvider.buildContentUriConfigItems();
        try {
            cursor = cr.query(uri, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                do
                {
                    ConfigItem item = ContentProviderModelUtils.fromCursor(cursor, ConfigItem.class);
                    item.dump(logTag, prefix);
                } while (cursor.moveToNext());
            }
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Both stored values fall back to defaults, 0 for the timestamp and 12 hours for the interval,
     * so an empty store always yields true.
     */
    public boolean shouldFetchNewConfig(Context context) {
        long lastFetchTime = getLastTimeConfigWasFetched(context);
        long mSecsBeforeNextFetch = getNumMSecsBeforeNextFetch(context);

        long now = System.currentTimeMillis();

        return shouldFetchNewConfig(lastFetchTime, now, mSecsBeforeNextFetch);
    }

    /**
     * A timestamp later than now gives false, 0 or less means "never fetched" and gives true, and
     * otherwise it gives true once the elapsed time reaches the interval. For example, with last =
     * 1,000 and an interval of 43,200,000, now = 43,200,999 gives false and now = 43,201,000 gives
     * true.
     */
    public boolean shouldFetchNewConfig(long lastTimeConfigWasFetched, long now, long mSecsBeforeNextFetch) {
        boolean shouldFetch = true;

        if (lastTimeConfigWasFetched > now) {
            shouldFetch = false;
        } else if (lastTimeConfigWasFetched > 0 && (now - lastTimeConfigWasFetched) < mSecsBeforeNextFetch) {
            shouldFetch = false;
        }

        return shouldFetch;
    }

    /**
     * Stored with the type label "Long" and the value as a decimal string, under the same key that
     * getLastTimeConfigWasFetched reads.
     */
    public void setLastTimeConfigWasFetched(Context context, long dateTime) {
        setAppConfigValue(context, "AppConfig.Session.timeLastConfigWasFetched", dateTime);
    }

    private long getLastTimeConfigWasFetched(Context context) {
        return getAppConfigValueAsLong(context, "AppConfig.Session.timeLastConfigWasFetched", 0L);
    }

    private int getNumMSecsBeforeNextFetch(Context context) {
        return getAppConfigValueAsInteger(context, "AppConfig.Session.numMSecsBeforeNextFetch", DEFAULT_NUM_MSECS_BEFORE_NEXT_FETCH);
    }

    public void setAppConfigValue(Context context, String name, long val) {
        setAppConfigValue(context, name, "Long", String.valueOf(val));
    }

    /**
     * An update by name runs first, and an insert follows only when no row changed, so repeated
     * calls keep one row per name.
     */
    public void setAppConfigValue(Context context, String name, String type, String val) {
        ConfigItem item = new ConfigItem();

        item.mName = name;
        item.mType = type;
        item.mValue = val;

        // update the row if it already exists
        SQLSelectionBuilder builder = new SQLSelectionBuilder();
        // The name goes in as a selection argument rather than into the SQL text, and the column
        // is qualified with the ConfigItem table name.
        String selection = builder.appendTableColumnValue(item.getTableName(), "name", "?").build();

        final ContentResolver cr = context.getContentResolver();
        final Uri configItemsUri = ConfigContentProvider.buildContentUriConfigItems();

        int numUpdated = cr.update(configItemsUri, item.toContentValues(), selection, new String[] { name });

        // Zero updated rows means no row has this name yet, so the same values are inserted as a
        // new row.
        if (numUpdated <= 0) {
            cr.insert(configItemsUri, item.toContentValues());
        }
    }

    public String getAppConfigValueAsString(Context context, String name, String defaultValue) {
        String retVal = defaultValue;

        ConfigItem item = getConfigItemForName(context, name);
        if (item != null) {
            retVal = item.asString();
        }

        return retVal;
    }

    public boolean getAppConfigValueAsBoolean(Context context, String name, boolean defaultValue) {
        boolean retVal = defaultValue;

        ConfigItem item = getConfigItemForName(context, name);
        if (item != null) {
            retVal = item.asBoolean(defaultValue);
        }

        return retVal;
    }

    public long getAppConfigValueAsLong(Context context, String name, long defaultValue) {
        long retVal = defaultValue;

        ConfigItem item = getConfigItemForName(context, name);
        if (item != null) {
            retVal = item.asLong(defaultValue);
        }

        return retVal;
    }

    public int getAppConfigValueAsInteger(Context context, String name, int defaultValue) {
        int retVal = defaultValue;

        ConfigItem item = getConfigItemForName(context, name);
        if (item != null) {
            retVal = item.asInteger(defaultValue);
        }

        return retVal;
    }

    /**
     * Each item becomes a plain insert, unlike the update-then-insert of setAppConfigValue; yield
     * points let the provider pause between operations, and an empty array applies an empty batch.
     */
    public void importConfigItems(Context context, ConfigItem[] configItems) throws RemoteException, OperationApplicationException {
        Uri configItemsUri = ConfigContentProvider.buildContentUriConfigItems();

        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        for (ConfigItem configItem : configItems) {
            ContentProviderOperation operation = ContentProviderOperation.newInsert(configItemsUri)
                    .withValues(configItem.toContentValues())
                    .withYieldAllowed(true).build();
            operations.add(operation);
        }

        context.getContentResolver().applyBatch("io.heirloom.config", operations);
    }

    /**
     * Throws IllegalArgumentException for a null context or an empty name, and returns null when
     * no row matches; when several rows match, only the first one the cursor returns is used.
     */
    private ConfigItem getConfigItemForName(Context context, String name) {
        if(context == null) {
            throw new IllegalArgumentException("context");
        }

        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("name");
        }

        ConfigItem retVal = null;

        Uri itemsUri = ConfigContentProvider.buildContentUriConfigItems();
        String selection = "name=?";
        String[] selectionArgs = { name };

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(itemsUri, null, selection, selectionArgs, null);

            if(cursor != null && cursor.moveToFirst()) {
                retVal = ContentProviderModelUtils.fromCursor(cursor, ConfigItem.class);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return retVal;
    }
}
