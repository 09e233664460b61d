/*
 * Shows the settings screen: a header with the signed-in user's name, username and avatar, a
 * preference list loaded from XML, and a "profile" category that is rebuilt for the current login
 * state. onCreate loads the XML, builds the profile entries and attaches click handlers.
 * onCreateView binds the header. onActivityCreated starts watching the login manager's content
 * URI. Each login change calls onContentChange, which rebinds the header and rebuilds the profile
 * category. Name, username and email edits update the screen at once and are undone if the save
 * fails. Logging out or signing in finishes the host activity with RESULT_LOGOUT and opens the
 * login screen.
 */
package io.heirloom.app.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.activities.AppOverviewActivity;
import io.heirloom.app.activities.CaptureActivity;
import io.heirloom.app.activities.ChangeUserAvatarActivity;
import io.heirloom.app.activities.ChangeUserPasswordActivity;
import io.heirloom.app.activities.LoginActivity;
import io.heirloom.app.activities.WebActivity;
import io.heirloom.app.analytics.AnalyticsEvent;
import io.heirloom.app.analytics.MixPanelManager;
import io.heirloom.app.authentication.LoginManager;
import io.heirloom.app.authentication.User;
import io.heirloom.app.authentication.UserNotAuthenticatedException;
import io.heirloom.app.authentication.UserUtil;
import io.heirloom.app.common.FeedbackManager;
import io.heirloom.app.common.GenericContentObserver;
import io.heirloom.app.content.Photo;
import io.heirloom.app.images.NetworkOrLocalImageView;
import io.heirloom.app.settings.DevelopmentSettingsEasterEgg;

import java.util.ArrayList;

public class SettingsFragment extends PreferenceFragment implements GenericContentObserver.IObserver {
    private static final String LOG_TAG = SettingsFragment.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static final String DEFAULT_PRIVACY_POLICY = "http://www.vendor.example/privacy";
    private static final String DEFAULT_END_USER_LICENSE_AGREEMENT = "http://www.vendor.example/terms";
    private static final String DEFAULT_FAQ_URL = "http://www.vendor.example/faq";
    /**
     * Request code for the avatar capture screen; onActivityResult only acts on results that carry
     * this code.
     */
    private static final int REQUEST_CREATE_AVATAR = 1;

    public static final int REQUEST_SETTINGS = 107;
    /**
     * Result code set on the host activity in showSignIn just before it finishes, so the caller
     * knows the user left through sign-in or logout.
     */
    public static final int RESULT_LOGOUT = 108;

    /**
     * Non-null exactly while registered for login changes; registerForAuthenticationChanges and
     * unregisterForAuthenticationChanges both test it, so repeated calls do not register twice or
     * unregister twice.
     */
    private ContentObserver mAuthenticationContentObserver = null;
    /**
     * Handler made on the thread that registers the observer, so change callbacks run on that
     * thread and may touch views.
     */
    private Handler mHandler = null;
    private DevelopmentSettingsEasterEgg mDevelopmentSettingsEasterEgg;

    private static final boolean SHOULD_SHOW_CHANGE_AVATAR =  false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The header is bound here, not in onCreate, because bindUserInfo needs the inflated view
        // to find its text and image views.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        bindUserInfo(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every key looked up below must exist in this XML: findPreference returns null for an
        // unknown key, and the setOnPreferenceClickListener call right after it would then throw.
        addPreferencesFromResource(R.xml.preferences);
        // Must run after addPreferencesFromResource, because it looks up the profile category that
        // the XML creates.
        adaptView(); //designate signin / logout

        PreferenceScreen preferenceScreen = getPreferenceScreen();
        mDevelopmentSettingsEasterEgg = new DevelopmentSettingsEasterEgg();
        mDevelopmentSettingsEasterEgg.register(preferenceScreen);

        Preference privacyPolicyPref = findPreference("PREF_PRIVACY_POLICY");
        // Each listener returns the handler's result; true tells the framework that the click has
        // been handled.
        privacyPolicyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return onPrivacyPolicyClicked();
            }
        });

        Preference endUserLicenseAgreementPref = findPreference("PREF_END_USER_LICENSE_AGREEMENT");
        endUserLicenseAgreementPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return onEndUserLicenseAgreementClicked();
            }
        });

        Preference feedbackPref = findPreference("PREF_FEEDBACK");
        feedbackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return onFeedbackClicked();
            }
        });

        Preference regWallTutorialPref = findPreference("PREFERENCES_TUTORIALS_REG_WALL");
        regWallTutorialPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return onTutorialsRegWallClicked();
            }
        });

        Preference captureTutorialPref = findPreference("PREFERENCES_FAQ");
        captureTutorialPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return onFAQClicked();
            }
        });

        Preference pushNotificationsPref = findPreference("PREF_PUSH_NOTIFICATIONS");
        pushNotificationsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                return onPushNotificationsClicked();
            }
        });
    }

    /**
     * Skips binding when the fragment is detached or its activity is finishing, because the user
     * lookup needs a live context.
     */
    private void bindUserInfo(View view) {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // May be null when nobody is signed in; each bind method then clears its field or leaves
        // the avatar views as they are.
        final User authUser = getAuthenticatedUser(activity);
        bindName(view, authUser);
        bindUsername(view, authUser);
        bindUserImage(view, authUser);
    }

    private void bindUsername(View view, final User authUser) {
        TextView username = (TextView) view.findViewById(R.id.settings_profile_username);
        username.setText(authUser != null ? authUser.mUsername : null);
    }

    private void bindUserImage(View view, final User authUser) {
        // A signed-out user gets no initials, no avatar and no click handler; the views keep
        // whatever the layout or an earlier bind gave them.
        if (authUser != null) {
            TextView textView = (TextView) view.findViewById(R.id.user_icon_initials);
            textView.setVisibility(View.VISIBLE);

            NetworkOrLocalImageView imageView = (NetworkOrLocalImageView) view.findViewById(R.id.user_icon);

            Photo avatarPhoto = authUser.mAvatarPhoto;
            // If the user has no avatar photo, the initials view stays visible and no image is
            // loaded.
            if (avatarPhoto != null) {
                String imageUrl = avatarPhoto.getXSmallPhotoUrl();
                bindUrlToImageView(textView, imageView, imageUrl);
            }

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CaptureActivity.IntentBuilder intentBuilder = new CaptureActivity.IntentBuilder();
                    Intent intent = intentBuilder.buildIntent(v.getContext());
                    // The extra asks the capture screen for avatar mode. The result comes back to
                    // onActivityResult under REQUEST_CREATE_AVATAR.
                    intent.putExtra("bundled_extra_avatar_mode", true);
                    startActivityForResult(intent, REQUEST_CREATE_AVATAR);
                }
            });
        }
    }

    private void bindUrlToImageView(TextView textView, NetworkOrLocalImageView imageView, String imageUrl) {
        // The initials are hidden only once a real URL has been handed to the image view. An empty
        // or null URL loads nothing and keeps the initials, so the header never shows a blank
        // avatar.
        if (imageView != null && !TextUtils.isEmpty(imageUrl)) {
            imageView.setImageUrl(imageUrl);

            if (textView != null) {
                textView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        View view = getView();
        Activity activity = getActivity();
        // Results that arrive after the view or activity has gone are dropped, because updatePhoto
        // needs an activity for the user lookup and the save.
        if(view != null && activity != null) {
            // Acts only on the avatar request and only when the returned intent carries a
            // non-empty "result_image_url" extra; cancelled captures or other request codes change
            // nothing.
            if (requestCode == REQUEST_CREATE_AVATAR &&
                    data != null && !TextUtils.isEmpty(data.getStringExtra("result_image_url"))) {
                String resultImageUrl = data.getStringExtra("result_image_url");
                updatePhoto(activity, resultImageUrl);
            }
        }
    }

    /**
     * Replaces the current user's avatar with a Photo built from the returned URL and hands the
     * whole user to UserUtil.updateUser.
     */
    private void updatePhoto(Activity activity, String resultImageUrl) {
        User user = getAuthenticatedUser(activity);
        Photo photo = new Photo().createPhotoFromAvatarUrl(resultImageUrl);
        user.mAvatarPhoto = photo;
        UserUtil.updateUser(activity, user);
    }

    private void bindName(View view, User authUser) {
        TextView name = (TextView) view.findViewById(R.id.settings_profile_name);
        name.setText(authUser != null ? authUser.mName : null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registration happens here, after the view exists, so that onContentChange always has a
        // view to rebind. It pairs with the unregister in onDestroyView, so each new view
        // registers again.
        registerForAuthenticationChanges();
        // Asks for a fresh copy of the current user. If the login data then changes, the observer
        // fires and the screen rebinds.
        UserUtil.refreshCurrentUser(getActivity());
    }

    @Override
    public void onDestroyView() {
        // Unregisters before super.onDestroyView, while getActivity still returns the activity
        // whose content resolver holds the registration.
        unregisterForAuthenticationChanges();
        super.onDestroyView();
    }

    private void registerForAuthenticationChanges() {
        if (mAuthenticationContentObserver == null) {
            mHandler = new Handler();
            Context context = getActivity();
            ContentResolver cr = context.getContentResolver();
            mAuthenticationContentObserver = new GenericContentObserver(mHandler, this);
            Uri uri = AppHandles.getLoginManager(context).createContentObserverUri();
            // Passing false for descendants means only a notify on this exact URI wakes the
            // observer, not one on a child URI.
            cr.registerContentObserver(uri, false, mAuthenticationContentObserver);
        }
    }

    private void unregisterForAuthenticationChanges() {
        if (mAuthenticationContentObserver != null) {
            Context context = getActivity();
            ContentResolver cr = context.getContentResolver();
            cr.unregisterContentObserver(mAuthenticationContentObserver);
            mAuthenticationContentObserver = null;
        }
    }

    private boolean onPrivacyPolicyClicked() {
        Context context = getActivity();
        // The URL comes from app config under "Settings.Urls.privacyPolicyAgreement", and the
        // built-in default is used when that key has no value.
        String uri = AppHandles.getAppConfigManager(getActivity()).getAppConfigValueAsString(context, "Settings.Urls.privacyPolicyAgreement", DEFAULT_PRIVACY_POLICY);
        String title = getString(R.string.web_activity_title_privacy_policy);
        showWebActivity(title, uri);
        return true;
    }

    private boolean onEndUserLicenseAgreementClicked() {
        Context context = getActivity();
        // Same lookup as the privacy policy, under "Settings.Urls.endUserLicenseAgreement", with
        // its own default.
        String uri = AppHandles.getAppConfigManager(getActivity()).getAppConfigValueAsString(context, "Settings.Urls.endUserLicenseAgreement", DEFAULT_END_USER_LICENSE_AGREEMENT);
        String title = getString(R.string.web_activity_title_end_user_license_agreement);
        showWebActivity(title, uri);
        return true;
    }

    private boolean onFeedbackClicked() {
        Context context = getActivity();
        FeedbackManager feedbackManager = new FeedbackManager();
        feedbackManager.showFeedbackForm(context);
        return true;
    }

    private boolean onTutorialsRegWallClicked(){
        final Activity activity = getActivity();
        AppOverviewActivity.AppOverviewIntentBuilder intentBuilder = new AppOverviewActivity.AppOverviewIntentBuilder();
        Intent intent = intentBuilder.buildIntent(activity);//AppOverviewActivity
        activity.startActivity(intent);
        return true;
    }

    private boolean onFAQClicked() {
        // Unlike the policy and terms entries, the FAQ address is fixed and is not read from app
        // config.
        String url = DEFAULT_FAQ_URL;
        String title = getString(R.string.preferences_faq, url);
        showWebActivity(title, url);
        return true;
    }

    private boolean onPushNotificationsClicked() {
        // Returns true, so the click counts as handled and nothing else happens.
        return true;
    }

    private void showWebActivity(String title, String url) {
        Activity activity = getActivity();

        WebActivity.IntentBuilder intentBuilder = new WebActivity.IntentBuilder();
        Intent intent = intentBuilder.buildIntent(activity, title, url);
        activity.startActivity(intent);
    }

    /**
     * Rebuilds the profile category for whoever is signed in now. It clears the category first, so
     * repeated calls, on login changes or after logout, never stack duplicate entries. It does
     * nothing while detached.
     */
    private void adaptView() {
        Activity activity = getActivity();
        if (activity != null) {
            LoginManager loginManager = AppHandles.getLoginManager(activity);
            User user = loginManager.queryForAuthenticatedUser(activity);

            removeAllProfilePreferences();
            ArrayList<Preference> profilePreferences = createProfilePreferences(user);
            addProfilePreferences(profilePreferences);
        }
    }


    private void addProfilePreferences(ArrayList<Preference> preferences) {
        PreferenceCategory category = (PreferenceCategory) findPreference("screen_preferences_profile");
        for(Preference preference : preferences) {
            category.addPreference(preference);
        }
    }

    private void removeAllProfilePreferences() {
        PreferenceCategory category = (PreferenceCategory) findPreference("screen_preferences_profile");
        category.removeAll();
    }

    /**
     * Opens the login screen and closes the settings screen. The result is set before finish() so
     * that RESULT_LOGOUT reaches the caller. SINGLE_TOP reuses a login activity that is already on
     * top instead of stacking a second one.
     */
    private void showSignIn() {
        Activity context = getActivity();
        LoginActivity.IntentBuilder intentBuilder = new LoginActivity.IntentBuilder();
        Intent intent = intentBuilder.buildIntent(context);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        context.setResult(RESULT_LOGOUT);
        context.finish();
        context.startActivity(intent);
    }

    private void onSignInClicked() {
        showSignIn();
    }


    private void onChangePasswordClicked() {
        Context context = getActivity();
        ChangeUserPasswordActivity.ChangeUserPasswordIntentBuilder intentBuilder = new ChangeUserPasswordActivity.ChangeUserPasswordIntentBuilder();
        Intent intent = intentBuilder.buildIntent(context);
        context.startActivity(intent);
    }

    private void onChangeAvatarClicked() {
        Context context = getActivity();
        ChangeUserAvatarActivity.ChangeUserAvatarIntentBuilder intentBuilder = new ChangeUserAvatarActivity.ChangeUserAvatarIntentBuilder();
        Intent intent = intentBuilder.buildIntent(context);
        context.startActivity(intent);
    }

    private void onLogOutClicked(){
        // Tracked before the logout request, so the event is recorded even when logout throws
        // UserNotAuthenticatedException.
        trackLogout();
        Context context = getActivity();
        LoginManager loginManager = AppHandles.getLoginManager(context);
        try {
            loginManager.logout(context,
                    new Response.Listener<User>() {
                        @Override
                        public void onResponse(User response) {
                            onLogoutSuccess();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            onLogoutError();
                        }
                    });
        } catch (UserNotAuthenticatedException e) {
            //ignore
        }
    }

    private void trackLogout() {
        Activity activity = getActivity();
        AnalyticsEvent event = new AnalyticsEvent.Builder()
                .withName("Registration.Actions.signout").build();
        MixPanelManager mixPanelManager = AppHandles.getMixPanelManager(activity);
        mixPanelManager.track(event);
    }

    private void onLogoutSuccess() {
        Context context = getActivity();
        // The logout reply may arrive after the fragment has detached. Without this check,
        // showSignIn would call into a null activity.
        if (context != null) {
            adaptView();
            showSignIn();
        }
    }

    private void onLogoutError() {
        // Rebuilds the profile entries from whatever user the login manager now reports, so the
        // list matches the state after the failed logout. adaptView does nothing if the fragment
        // is detached.
        adaptView();
    }

    /**
     * A null user yields a single "sign in" entry. A signed-in user yields five entries, in this
     * order: name, username, email, change password and log out.
     */
    private ArrayList<Preference> createProfilePreferences(final User user) {
        ArrayList<Preference> retVal = new ArrayList<Preference>();
        if (user == null) {
            addProfilePreference(retVal, R.string.preferences_profile_sign_in, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    onSignInClicked();
                    return true;
                }
            });

        } else {
            // The summary shows the current name. The listener captures this same User object, so
            // edits change it in place.
            addProfilePreference(retVal, R.string.preferences_profile_name, user.mName, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    EditSettingsDialogFragment editSettingsDialogFragment = new EditSettingsDialogFragment();
                    editSettingsDialogFragment.setDialogData(getString(R.string.edit_dialog_edit_name), user.mName, new EditSettingsDialogFragment.ISaveCallback() {
                        @Override
                        public void onSave(String newValue) {
                            // A save that arrives after detach is ignored, because the save call
                            // needs an activity.
                            Activity activity = getActivity();
                            if (activity != null) {
                                // Optimistic edit: the new value is shown and stored on the user
                                // before the save. The error listener puts the previous value
                                // back. For example, renaming "Ann" to "Bo" shows "Bo" at once,
                                // and it reverts to "Ann" if the save fails. No success listener
                                // is passed, so a successful save leaves the screen as it is.
                                final String previousName = user.mName;
                                user.mName = newValue;
                                preference.setSummary(newValue);
                                UserUtil.saveCurrentUser(activity, user, null, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        user.mName = previousName;
                                        preference.setSummary(previousName);
                                    }
                                });
                            }
                        }
                    });

                    // A null tag is passed, so the dialog is not tagged for a later lookup.
                    editSettingsDialogFragment.show(getFragmentManager(), null);

                    return true;
                }
            });
            addProfilePreference(retVal, R.string.preferences_profile_username, user.mUsername, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    EditSettingsDialogFragment editSettingsDialogFragment = new EditSettingsDialogFragment();
                    editSettingsDialogFragment.setDialogData(getString(R.string.edit_dialog_edit_username), user.mUsername, new EditSettingsDialogFragment.ISaveCallback() {
                        @Override
                        public void onSave(String newValue) {
                            Activity activity = getActivity();
                            if (activity != null) {
                                // Same optimistic save-and-revert pattern as the name entry,
                                // applied to the username field.
                                final String prevValue = user.mUsername;

                                user.mUsername = newValue;
                                preference.setSummary(newValue);
                                UserUtil.saveCurrentUser(activity, user, null, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        user.mUsername = prevValue;
                                        preference.setSummary(prevValue);
                                    }
                                });
                            }
                        }
                    });

                    editSettingsDialogFragment.show(getFragmentManager(), null);

                    return true;
                }
            });
            addProfilePreference(retVal, R.string.preferences_profile_email, user.mEmail, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    EditSettingsDialogFragment editSettingsDialogFragment = new EditSettingsDialogFragment();
                    editSettingsDialogFragment.setDialogData(getString(R.string.edit_dialog_edit_email), user.mEmail, new EditSettingsDialogFragment.ISaveCallback() {
                        @Override
                        public void onSave(String newValue) {
                            Activity activity = getActivity();
                            if (activity != null) {
                                // Same optimistic pattern for the email address. On a save error,
                                // both the stored email and the shown summary revert.
                                final String prevEmail = user.mEmail;
                                user.mEmail = newValue;
                                preference.setSummary(newValue);
                                UserUtil.saveCurrentUser(activity, user, null, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        user.mEmail = prevEmail;
                                        preference.setSummary(prevEmail);
                                    }
                                });
                            }
                        }
                    });

                    editSettingsDialogFragment.show(getFragmentManager(), null);

                    return true;
                }
            });
            addProfilePreference(retVal, R.string.preferences_profile_change_password, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    onChangePasswordClicked();
                    return true;
                }
            });
            addProfilePreference(retVal, R.string.preferences_profile_log_out, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    onLogOutClicked();
                    return true;
                }
            });
        }
        return retVal;
    }

    /**
     * Builds a plain Preference with the given title and summary, then appends it to the list
     * rather than to the screen; addProfilePreferences attaches the list later. A null summary
     * shows no second line.
     */
    private Preference addProfilePreference(ArrayList<Preference> preferences, int titleResId, String summary, Preference.OnPreferenceClickListener onItemClickListener) {
        Preference preference = new Preference(getActivity());
        preference.setTitle(titleResId);
        preference.setSummary(summary);
        preferences.add(preference);
        preference.setOnPreferenceClickListener(onItemClickListener);
        return preference;
    }

    /**
     * Looks up the current user through the login manager. Callers here treat a null result as
     * signed out.
     */
    public User getAuthenticatedUser(Context context) {
        return AppHandles.getLoginManager(context).queryForAuthenticatedUser(context);
    }

    @Override
    public void onContentChange(boolean selfChange, Uri uri) {
        View view = getView();
        if (view != null) {
            bindUserInfo(view);
            adaptView();
        }
    }
}
