package io.heirloom.app.common.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;

public class ContentProviderModelUtils {
    private static final String LOG_TAG = ContentProviderModelUtils.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Cache of one instance per model class, keyed by canonical name and reused for every
     * fromCursor call on that class. A class that fails to instantiate is never cached, so it is
     * retried on each call.
     */
    private static HashMap<String, IContentProviderModel> mLightWeightsByClassName = null;

    static {
        mLightWeightsByClassName = new HashMap<String, IContentProviderModel>();
    }

    /**
     * Throws IllegalArgumentException for a null cursor, a null class, or a class that does not
     * implement IContentProviderModel. The caller positions the cursor on a row first; both query
     * here and AppConfigManager move to a row before calling.
     */
    public static <T extends IContentProviderModel> T fromCursor(Cursor cursor, Class<T> modelClass) {
        if (cursor == null) {
            throw new IllegalArgumentException("cursor");
        }
        if (modelClass == null) {
            throw new IllegalArgumentException("modelClass");
        }
        if (!IContentProviderModel.class.isAssignableFrom(modelClass)) {
            throw new IllegalArgumentException("modelClass not IContentProviderModel [" + modelClass.getCanonicalName() + "]");
        }

        // from the given modelClass, we need to find the singleton lightweight IContentProviderModel instance that implements
        // that type so that we can call fromCursor() and actually create the new model; because the lightweight instances
        // are considered singletons, we do not want the caller exposing them; the alternative would be to create a new
        // instance of IContentProviderModel on each invocation, but that isn't very efficient.

        IContentProviderModel lightWeight = mLightWeightsByClassName.get(modelClass.getCanonicalName());
        if (lightWeight == null) {
            try {
                // Needs an accessible no-arg constructor. If instantiation fails, lightWeight
                // stays null and is reported below as an unsupported class.
                lightWeight = (IContentProviderModel)modelClass.newInstance();
                mLightWeightsByClassName.put(modelClass.getCanonicalName(), lightWeight);
            } catch(java.lang.InstantiationException ie) {
                lightWeight = null;
            } catch (IllegalAccessException iae) {
                lightWeight = null;
            }
        }

        if (lightWeight == null) {
            throw new IllegalArgumentException("Unsupported class [" + modelClass.getCanonicalName() + "]");
        }

        return (T) lightWeight.fromCursor(cursor);
    }

    /**
     * Builds a model from the first row only. Returns null when the resolver gives no cursor or no
     * rows. The cursor is always closed, even if fromCursor throws.
     */
    public static <T extends IContentProviderModel> T query(Context context, Uri contentUri, Class<T> modelClass) {
        T retVal = null;
        Cursor cursor = null;

        ContentResolver cr = context.getContentResolver();
        try {
            cursor = cr.query(contentUri, null, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    retVal = fromCursor(cursor, modelClass);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return retVal;
    }

    /**
     * The selection is null, so the URI alone decides which rows change. Returns the resolver's
     * updated-row count.
     */
    public static int update(Context context, Uri contentUri, IContentProviderModel model) {
        ContentResolver cr = context.getContentResolver();
        return cr.update(contentUri, model.toContentValues(), null, null);
    }
}
