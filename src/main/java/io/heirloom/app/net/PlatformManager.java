package io.heirloom.app.net;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;

import io.heirloom.app.BuildConfig;
import io.heirloom.app.R;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.config.ConfigContentProvider;
import io.heirloom.app.config.PlatformOption;
import io.heirloom.app.content.SelectedPlatformOption;

import java.util.ArrayList;

/**
 * The platforms (servers) the app can talk to. The preconfigured option, built on
 * BuildConfig.PLATFORM_URI, always exists and is selected by default; options created in the
 * platform picker are stored in ConfigContentProvider's platforms table, and the selection is the
 * one row of its platforms/selected table, holding the selected option's uri.
 */
public class PlatformManager {

    private static final String LOG_TAG = PlatformManager.class.getSimpleName();
    private static final boolean DEBUG = false;

    private Context mContext = null;

    private boolean mDebug = false;

    public PlatformManager(Context context) {
        this(context, DEBUG);
    }

    public PlatformManager(Context context, boolean debug) {
        mContext = context.getApplicationContext();
        mDebug = debug;
    }

    /**
     * The uri of the selected platform, to which the request paths are appended.
     */
    public String getBaseUri(Context context) {
        return getSelectedPlatform(context).mUri;
    }

    public ArrayList<PlatformOption> buildPreconfiguredPlatformOptions() {
        Resources resources = mContext.getResources();

        ArrayList<PlatformOption> retVal = new ArrayList<PlatformOption>();
        retVal.add(new PlatformOption.Builder()
                .withAutoIncrementId()
                .withName(resources.getString(R.string.platform_preconfigured_name))
                .withUri(BuildConfig.PLATFORM_URI)
                .withType(PlatformOption.ITypes.PLATFORM)
                .withCanDelete(false)
                .withCanSelect(true)
                .withDefaultSelected(true)
                .withStorageAccessKey(resources.getString(R.string.platform_preconfigured_storage_access_key))
                .withStorageSecretKey(resources.getString(R.string.platform_preconfigured_storage_secret_key))
                .withStorageBucket(resources.getString(R.string.platform_preconfigured_storage_bucket))
                .withMixPanelToken(resources.getString(R.string.platform_preconfigured_mix_panel_token))
                .build());
        return retVal;
    }

    /**
     * Never null: without a valid selection the default preconfigured option is returned.
     */
    public PlatformOption getSelectedPlatform(Context context) {
        PlatformOption retVal = null;

        SelectedPlatformOption selection = ContentProviderModelUtils.query(
                context, ConfigContentProvider.buildContentUriPlatformOptionsSelection(), SelectedPlatformOption.class);
        if (selection != null) {
            retVal = getPlatformOptionForUri(context, selection.mPlatformOptionUri);
        }
        if (retVal == null) {
            retVal = getDefaultPlatformOption();
        }

        if (mDebug) {
            retVal.dump(LOG_TAG, "getSelectedPlatform");
        }
        return retVal;
    }

    /**
     * Looks in the preconfigured options, then in the stored ones. Returns null when none has the
     * uri.
     */
    public PlatformOption getPlatformOptionForUri(Context context, String uri) {
        for (PlatformOption option : buildPreconfiguredPlatformOptions()) {
            if (option.mUri.equals(uri)) {
                return option;
            }
        }

        PlatformOption retVal = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    ConfigContentProvider.buildContentUriPlatformOptions(),
                    null,
                    PlatformOption.IColumns.URI + "=?",
                    new String[] { uri },
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                retVal = ContentProviderModelUtils.fromCursor(cursor, PlatformOption.class);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return retVal;
    }

    /**
     * Stores a new option. The picker gives only a name and a uri: the storage and analytics
     * settings it lacks are those of the default option.
     */
    public void addPlatformOption(Context context, PlatformOption option, boolean select) {
        PlatformOption defaults = getDefaultPlatformOption();
        if (option.mStorageAccessKey == null) {
            option.mStorageAccessKey = defaults.mStorageAccessKey;
        }
        if (option.mStorageSecretKey == null) {
            option.mStorageSecretKey = defaults.mStorageSecretKey;
        }
        if (option.mStorageBucket == null) {
            option.mStorageBucket = defaults.mStorageBucket;
        }
        if (option.mMixPanelToken == null) {
            option.mMixPanelToken = defaults.mMixPanelToken;
        }

        context.getContentResolver().insert(
                ConfigContentProvider.buildContentUriPlatformOptions(), option.toContentValues());

        if (select) {
            selectPlatformOption(context, option);
        }
    }

    /**
     * Deletes a stored, deletable option; if it was selected, the default option is selected
     * again.
     */
    public void deletePlatformOption(Context context, PlatformOption option) {
        ContentResolver cr = context.getContentResolver();
        String[] selectionArgs = new String[] { option.mUri };

        cr.delete(ConfigContentProvider.buildContentUriPlatformOptionsWithCreate(),
                PlatformOption.IColumns.URI + "=?", selectionArgs);
        cr.delete(ConfigContentProvider.buildContentUriPlatformOptionsSelection(),
                SelectedPlatformOption.IColumns.PLATFORM_OPTION_URI + "=?", selectionArgs);
    }

    public void selectPlatformOption(Context context, PlatformOption option) {
        ContentResolver cr = context.getContentResolver();
        Uri selectionUri = ConfigContentProvider.buildContentUriPlatformOptionsSelection();

        SelectedPlatformOption selection = new SelectedPlatformOption();
        selection.mPlatformOptionUri = option.mUri;

        cr.delete(selectionUri, null, null);
        cr.insert(selectionUri, selection.toContentValues());
    }

    /**
     * Removes the stored options and the selection, leaving the default option selected.
     */
    public void clear(Context context) {
        ContentResolver cr = context.getContentResolver();
        cr.delete(ConfigContentProvider.buildContentUriPlatformOptions(), null, null);
        cr.delete(ConfigContentProvider.buildContentUriPlatformOptionsSelection(), null, null);
    }

    private PlatformOption getDefaultPlatformOption() {
        PlatformOption retVal = null;
        for (PlatformOption option : buildPreconfiguredPlatformOptions()) {
            if (option.mDefaultSelected) {
                retVal = option;
                break;
            }
        }
        return retVal;
    }
}
