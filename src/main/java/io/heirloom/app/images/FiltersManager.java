/*
 * Reads the filters raw resource into a string. When the string is non-empty, it passes it to the
 * ImageInterface's initFilters, and it returns the string either way.
 */
package io.heirloom.app.images;

import android.content.Context;
import android.text.TextUtils;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.common.RawResourceReader;
import io.heirloom.app.imaging.ImageInterface;

import java.io.IOException;

public class FiltersManager {

    private static final boolean DEBUG = false;

    private static final String LOG_TAG = FiltersManager.class.getSimpleName();

    private static final int FILTER_CONFIG_RESOURCE_ID = R.raw.filters;

    public String fetchFiltersAndInit(Context context) {
        final String retVal = fetchFilters(context);
        // A failed read returns null and an empty resource returns an empty string; both skip
        // initialisation and go back to the caller unchanged.
        if (!TextUtils.isEmpty(retVal)) {
            initFilters(context, retVal);
        }
        return retVal;
    }

    private String fetchFilters(Context context) {
        final RawResourceReader rawResourceReader = new RawResourceReader();
        String retVal = null;
        try {
            retVal = rawResourceReader.readResourceToString(context, FILTER_CONFIG_RESOURCE_ID);
        } catch (IOException ioex) {
            // TODO - reporting
        }
        return retVal;
    }

    private void initFilters(Context context, String recipeData) {
        // Filters are initialised on the instance AppHandles returns for this context, the same
        // source EditController uses.
        final ImageInterface imageInterface = AppHandles.getImageInterface(context);
        imageInterface.initFilters(recipeData);
    }
}
