/*
 * Collects the string constants used as analytics event names, parameter names and parameter
 * values, nested by screen or feature so callers write paths such as
 * IEventNames.Menu.Actions.CAMERA. Interface fields are implicitly public static final, so each is
 * a compile-time constant. Only the string values are what an AnalyticsEvent carries, so renaming
 * a constant is harmless while editing a value changes the name that gets recorded.
 */
package io.heirloom.app.analytics;

public interface IEventNames {

    public interface Landing {
        public interface Actions {
            /**
             * Most values follow a Feature.Group.action pattern that mirrors the nesting path, as
             * this one does.
             */
            public static final String LAUNCH = "Landing.Actions.launch";
        }
    }

    public interface Registration {
        public interface Actions {
            public static final String SUBMIT = "Registration.Actions.submit";
            public static final String SIGN_UP = "Registration.Actions.signup";
            public static final String SIGN_IN = "Registration.Actions.signin";
            public static final String SIGN_OUT = "Registration.Actions.signout";
            public static final String BACK = "Registration.Actions.back";

            public interface SignIn {
                /**
                 * Its value is "Registration.Signin.done", which has no "Actions" segment, so it
                 * does not mirror the nesting path; search by the string, not the path.
                 */
                public static final String DONE = "Registration.Signin.done";
            }
        }
    }

    public interface Menu {
        public interface Actions {
            public static final String CAMERA = "Menu.Actions.camera";
            public static final String MOMENTS = "Menu.Actions.moments";
            public static final String GROUPS = "Menu.Actions.groups";
            public static final String ALBUMS = "Menu.Actions.albums";
            public static final String PROFILE = "Menu.Actions.profile";
            public static final String TRY_APP = "Menu.Actions.tryapp";
            public static final String INVITES = "Menu.Actions.invites";
        }
    }

    public interface Capture {
        public interface Actions {
            public static final String SHUTTER = "Capture.Actions.shutter";
            public static final String RETAKE = "Capture.Actions.retake";
            public static final String SAVE = "Capture.Actions.save";
            public static final String BYPASS = "Capture.Actions.bypass";
        }

        /**
         * The singular Action group sits beside Actions, yet both use the "Capture.Actions."
         * prefix, and CANCEL's value ends in "close".
         */
        public interface Action {
            public static final String SHARE = "Capture.Actions.share";
            public static final String CANCEL = "Capture.Actions.close";
        }
    }

    public interface Moments {
        public interface Single {
            public static final String SHARE = "Moments.Single.share";
            public static final String EDIT = "Moments.Single.edit";
        }

        public interface SelectedPhotos {
            public static final String SHARE = "Moments.SelectedPhotos.share";
        }

        public interface Refresh {
            /**
             * Capitalized segments here, unlike the lowercase actions above; these strings compare
             * case-sensitively.
             */
            public static final String RETRIES_NEEDED = "Moments.Refresh.RetriesNeeded";
            public static final String RETRIES_EXHAUSTED = "Moments.Refresh.RetriesExhausted";
        }
    }

    public interface Albums {
        /**
         * Singular Action group whose value still uses the plural "Albums.Actions." prefix.
         */
        public interface Action {
            public static final String CREATE = "Albums.Actions.create";
        }

        public interface Create {
            public static final String DONE = "Albums.Create.done";
        }

        public interface Select {
            public static final String SHARE = "Albums.Select.share";
        }
    }

    public interface Groups {
        public interface Action {
            public static final String CREATE = "Groups.Actions.create";
            public static final String ADD_PEOPLE = "Groups.Actions.addpeople";
            public static final String GROUPS_LIST = "Groups.Actions.grouplist";
            /**
             * Ends in capital "Post"; a lowercase spelling would be a different string.
             */
            public static final String POST = "Groups.Actions.Post";

            public interface AddAlbum {
                public static final String SHARE = "Groups.Actions.AddAlbum.share";
            }

            public interface AddPhoto {
                public static final String SHARE = "Groups.Actions.AddPhoto.share";
            }
        }
    }



    public interface Invites {
        public interface Email {
            public static final String TAB = "Invites.Email.tab";
            public static final String SYNC = "Invites.Email.sync";
        }

        public interface Sms {
            public static final String TAB = "Invites.Sms.tab";
        }

        public interface Phone {
            public static final String SYNC = "Invites.Phone.sync";
        }

        /**
         * Three events under one group: TAB, USE and LAUNCH each have their own string.
         */
        public interface Fbmessenger {
            public static final String TAB = "Invites.Fbmessenger.tab";
            public static final String USE = "Invites.Fbmessenger.use";
            public static final String LAUNCH = "Invites.Fbmessenger.launch";
        }

    }

    public interface TryApp {
        public interface Actions {
            public static final String BETA = "TryApp.Actions.beta";
            public static final String DOWNLOAD = "TryApp.Actions.download";
        }
    }

    public interface MylestonedAlert {
        public interface Actions {
            /**
             * Value segments here use CamelCase rather than the lowercase actions used in most
             * other groups.
             */
            public static final String TAKE_ME_TO_MYLESTONED = "MylestonedAlert.Actions.TakeMeToMylestoned";
            public static final String NO_THANK_YOU = "MylestonedAlert.Actions.NoThankYou";
        }
    }

    /**
     * Holds parameter names and values rather than event names; every one is non-empty, so each
     * passes the checks AnalyticsEvent makes on parameter names and values.
     */
    public interface IParameters {
        public static final String UPLOAD_TIME = "UploadTime";
        public static final String RETRIES = "retries";
        public static final String FAILURE_REASON = "FailureReason";

        public static final String KEY_SHARE = "share";
        public static final String VALUE_EXTERNAL = "external";
        public static final String VALUE_INTERNAL = "internal";
    }

    public interface Upload {
        /**
         * Flat names with no dot path, unlike the nested groups above.
         */
        public static final String START_UPLOAD = "StartUpload";
        public static final String UPLOAD_SUCCESS = "UploadSuccess";
        public static final String UPLOAD_FAILURE = "UploadFailure";
    }

    /**
     * Mixes one event name, two parameter names and the status strings in a single group; all are
     * plain constants, with no link between them enforced here.
     */
    public interface DeviceRegistration {
        public static final String DEVICE_REGISTRATION = "DeviceRegistration";
        public static final String STATUS_PARAMETER = "Status";
        public static final String PLAYER_ID_PARAMETER = "player_id";

        public static final String STATUS_ATTEMPT = "ATTEMPT";
        public static final String STATUS_SUCCESS = "SUCCESS";
        public static final String STATUS_DUPLICATE = "DUPLICATE";
        public static final String STATUS_UNCHANGED = "UNCHANGED";
        public static final String STATUS_FAILED = "FAILED";
        public static final String STATUS_FAILED_NONETWORKRESPONSE = "FAILED_NO_NETWORKRESPONSE";
        public static final String STATUS_FAILED_NOERROR = "FAILED_NO_ERROR";
    }
}
