/*
 * Contract for deciding whether a named feature is enabled in a context.
 */
package io.heirloom.app.features;

import android.content.Context;

public interface IFeatureProvider {

    boolean isFeatureEnabled(Context context, String featureName);
}
