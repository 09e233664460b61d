/*
 * Keeps feature flags in a map keyed by name, treating any unregistered name as enabled;
 * registering a name again overwrites its earlier value.
 */
package io.heirloom.app.features;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

public class InMemoryFeatureProvider implements IFeatureProvider {

    private HashMap<String, Boolean> mFeaturesByName = new HashMap<String, Boolean>();


    public InMemoryFeatureProvider() {
        super();
    }

    public void registerFeature(String featureName, boolean enabled) {
        if(TextUtils.isEmpty(featureName)) throw new IllegalStateException("featureName");

        mFeaturesByName.put(featureName, enabled);
    }

    @Override
    public boolean isFeatureEnabled(Context context, String featureName) {
        boolean result = true;
        // The containsKey check guards the unboxing, since get returns null for an unknown name.
        if(mFeaturesByName.containsKey(featureName)) {
            result = mFeaturesByName.get(featureName);
        }

        return result;
    }
}
