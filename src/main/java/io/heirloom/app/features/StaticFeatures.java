/*
 * Feature-name constants passed to the feature providers; each string is the key a feature is
 * registered and looked up under.
 */
package io.heirloom.app.features;

public interface StaticFeatures {

    public interface Conversations {

        static final String ENABLED = "StaticFeatures.Conversations.ENABLED";
    }

    public interface Sharing {

        static final String ENABLED = "StaticFeatures.Sharing.ENABLED";
    }
}
