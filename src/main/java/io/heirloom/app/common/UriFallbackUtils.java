package io.heirloom.app.common;

import android.text.TextUtils;

/**
 * @see FallbackUtils
 */
public class UriFallbackUtils extends FallbackUtils<String> {

    /**
     * If String is empty, then we shouldn't use it
     */
    @Override
    protected boolean shouldUse(String fallbackOption) {
        // Null and empty strings are skipped as fallback options.
        return !TextUtils.isEmpty(fallbackOption);
    }
}
