/*
 * Combines several feature providers with a logical AND: a feature is enabled only if no provider
 * reports it disabled, so with no providers every feature is enabled. Features registered directly
 * go to an in-memory provider, which is created on the first registration and appended to the
 * chain at that point.
 */
package io.heirloom.app.features;

import android.content.Context;

import java.util.ArrayList;

public class FeatureProvider implements IFeatureProvider {

    private ArrayList<IFeatureProvider> mProviders = new ArrayList<IFeatureProvider>();

    private InMemoryFeatureProvider mInMemoryFeatureProvider = null;


    public FeatureProvider() {
        super();
    }

    public synchronized void add(IFeatureProvider provider) {
        mProviders.add(provider);
    }

    public void registerFeature(String featureName, boolean enabled) {
        initInMemoryFeatureProvider();

        mInMemoryFeatureProvider.registerFeature(featureName, enabled);
    }

    private synchronized void initInMemoryFeatureProvider() {
        if(mInMemoryFeatureProvider == null) {
            mInMemoryFeatureProvider = new InMemoryFeatureProvider();
            add(mInMemoryFeatureProvider);
        }
    }

    @Override
    public synchronized boolean isFeatureEnabled(Context context, String featureName) {
        boolean result = true;

        for(IFeatureProvider provider : mProviders) {
            boolean providerValue = provider.isFeatureEnabled(context, featureName);
            // Stops at the first false, so later providers are not asked.
            if(!providerValue) {
                result = false;
                break;
            }
        }

        return result;
    }
}
