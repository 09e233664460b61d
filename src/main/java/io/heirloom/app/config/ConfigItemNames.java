/*
 * Holds string key constants grouped by nested interfaces, with no other members. Most values
 * start with the dotted path of the interfaces around them, so a value shows where its constant is
 * declared.
 */
package io.heirloom.app.config;

public class ConfigItemNames {

    /**
     * Fields declared in these interfaces are implicitly public, static and final, so the
     * modifiers written on them change nothing.
     */
    public interface AppConfig {

        public interface Session {

            public static final String timeLastConfigWasFetched = "AppConfig.Session.timeLastConfigWasFetched";
            public static final String numMSecsBeforeNextFetch = "AppConfig.Session.numMSecsBeforeNextFetch";

        }
    }

    public interface Settings {

        public interface Urls {

            public static final String endUserLicenseAgreement = "Settings.Urls.endUserLicenseAgreement";
            public static final String privacyPolicyAgreement = "Settings.Urls.privacyPolicyAgreement";
        }

        public interface Uploader {

            public static final String uploaderEndpointUrl    = "Settings.Uploader.EndpointUrl";
            public static final String uploaderChunkSizeDefault  = "Settings.Uploader.ChunkSizeDefault";
            public static final String uploaderEnabled  = "Settings.Uploader.Enabled";
        }

        public interface Mylestoned {

            public static final String googleAppStoreUrl = "Settings.Mylestoned.GoogleAppStoreUrl";

            public interface Promo {

                /**
                 * This value equals the Promo interface's own path, and the five keys below extend
                 * it with one more segment.
                 */
                public static final String promo = "Settings.Mylestoned.Promo";

                public static final String nav = "Settings.Mylestoned.Promo.Nav";
                public static final String title = "Settings.Mylestoned.Promo.Title";
                public static final String headline = "Settings.Mylestoned.Promo.Headline";
                public static final String body = "Settings.Mylestoned.Promo.Body";
                public static final String button = "Settings.Mylestoned.Promo.Button";


            }

            public interface Alert {

                public static final String body = "Settings.Mylestoned.Alert.Body";
                public static final String headline = "Settings.Mylestoned.Alert.Headline";
                public static final String button = "Settings.Mylestoned.Alert.Button";
                public static final String androidUrl = "Settings.Mylestoned.Alert.AndroidUrl";

            }
        }

        /**
         * These keys start with "Badges." alone and leave out the "Settings." segment that the
         * other keys nested under Settings carry.
         */
        public interface Badges {

            /**
             * The time that the conversation summary was last fetched.
             */
            public static final String timeLastConversationsSummaryWasFetched = "Badges.timeLastConversationsSummaryWasFetched";

            /**
             * How often the conversation summary should be fetched.
             */
            public static final String numMSecsBetweenConversationsSummaryFetch = "Badges.numMSecsBetweenConversationsSummaryFetch";

        }
    }

}
