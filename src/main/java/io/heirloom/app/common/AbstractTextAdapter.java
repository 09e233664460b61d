package io.heirloom.app.common;

import android.text.TextUtils;

/**
 * Base of the adapters that turn a model into display text.
 */
public abstract class AbstractTextAdapter {

    /**
     * The separator goes only between values; a null value is written as "null".
     */
    protected String join(CharSequence separator, String... values) {
        return TextUtils.join(separator, values);
    }
}
