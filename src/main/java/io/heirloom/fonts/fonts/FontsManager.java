/*
 * Loads typefaces from the app's assets and caches them by asset path, so each font file is read
 * once per FontsManager instance. loadTypeface is synchronized, which keeps concurrent calls from
 * racing on the shared HashMap.
 */
package io.heirloom.fonts.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;

import java.util.HashMap;

public class FontsManager {

    private static final boolean DEBUG = false;
    private static final String LOG_TAG = FontsManager.class.getSimpleName();

    private HashMap<String,Typeface> mTypefacesKeyedByName = new HashMap<String, Typeface>();

    public synchronized Typeface loadTypeface(final Context context, final String fontPath) {
        Typeface retVal = null;

        if (context == null) {
            throw new IllegalArgumentException("context");
        }

        if (TextUtils.isEmpty(fontPath)) {
            throw new IllegalArgumentException("fontPath");
        }

        retVal = mTypefacesKeyedByName.get(fontPath);

        if (retVal == null) {
            // A failed load is not cached, so a later call for the same path tries the asset
            // again.
            try {
                retVal = Typeface.createFromAsset(context.getAssets(), fontPath);
            } catch (Exception ex) {
                // A missing or unreadable font asset yields no typeface
                retVal = null;
            }
        }

        if (retVal != null) {
            // On a cache hit this stores the same typeface again, leaving the map unchanged.
            String mapKeyValue = fontPath;

            mTypefacesKeyedByName.put(mapKeyValue, retVal);
        }

        return retVal;
    }

    /**
     * Paths relative to the assets folder, used both as createFromAsset arguments and as cache
     * keys.
     */
    public interface IFonts {
        public static final String BRANDON_LIGHT = "fonts/BrandonText-Light.otf";
        public static final String BRANDON_MEDIUM = "fonts/BrandonText-Medium.otf";
        public static final String BRANDON_REGULAR = "fonts/BrandonText-Regular.otf";
        public static final String BRANDON_BOLD = "fonts/BrandonText-Bold.otf";
    }
}
