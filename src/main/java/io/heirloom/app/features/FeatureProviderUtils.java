/*
 * Asks the feature provider that AppHandles returns for the context whether a named feature is
 * enabled.
 */
package io.heirloom.app.features;

import android.content.Context;

import io.heirloom.app.AppHandles;

public class FeatureProviderUtils {

    public static boolean isFeatureEnabled(Context context, String featureName) {
        IFeatureProvider featureProvider = AppHandles.getFeatureProvider(context);

        boolean result = featureProvider.isFeatureEnabled(context, featureName);

        return result;
    }
}
