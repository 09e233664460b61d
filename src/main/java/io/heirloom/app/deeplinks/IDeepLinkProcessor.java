package io.heirloom.app.deeplinks;

import android.content.Context;
import android.content.Intent;

/**
 * Returning true stops DeepLinkProcessor from trying any later processors.
 */
public interface IDeepLinkProcessor {

    /**
     * Takes an intent and provided context and returns true if the
     * deep link was processed
     */
    public boolean process(Context context, Intent intent);

}
