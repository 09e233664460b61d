/*
 * Shows or hides a development settings entry on a PreferenceScreen, following a boolean stored in
 * the default SharedPreferences. Five clicks on the version preference toggle that boolean.
 * register must be called first: it sets the screen and preferences that every other method reads,
 * syncs the entry, then attaches the click listener. A toggle only writes the flag; the entry
 * actually changes when the resulting preference-change callback runs refresh.
 */
package io.heirloom.app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import io.heirloom.app.R;

/**
 * This enables the easter egg for development settings (version 5-click listener).
 */
public class DevelopmentSettingsEasterEgg implements SharedPreferences.OnSharedPreferenceChangeListener {

  private static final String DEVELOPMENT_SETTINGS_KEY = "DEVELOPMENT_SETTINGS";
  private static final String KEY_SHOULD_SHOW_DEVELOPMENT_SETTINGS = "SHOULD_SHOW_DEVELOPMENT_SETTINGS";
  private static final int EASTER_EGG_VERSION_CLICK_COUNT = 5;
  /**
   * Mirrors whether the entry is on screen, so repeated show or hide calls add or remove it at
   * most once.
   */
  private boolean mShowingDevelopmentSettings = false;
  private SharedPreferences mSharedPreferences = null;
  /**
   * Held only in memory, so a partial count is lost with this object.
   */
  private int mVersionClickCount = 0;
  private PreferenceScreen mPreferenceScreen = null;

  public void register(PreferenceScreen preferenceScreen) {
    mPreferenceScreen = preferenceScreen;
    mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(preferenceScreen.getContext());
    mSharedPreferences.registerOnSharedPreferenceChangeListener(this);
    refresh();
    registerEasterEgg();
  }

  private boolean shouldShowDevelopmentSettings() {
    boolean retVal = mSharedPreferences.getBoolean(KEY_SHOULD_SHOW_DEVELOPMENT_SETTINGS, false);
    return retVal;
  }

  private void showDevelopmentSettings() {
    if (!mShowingDevelopmentSettings) {
      Preference pref = buildDevelopmentSettingsPreference();
      mPreferenceScreen.addPreference(pref);
      mShowingDevelopmentSettings = true;
    }
  }

  private Preference buildDevelopmentSettingsPreference() {
    Context context = mPreferenceScreen.getContext();
    Preference retVal = new Preference(context);
    retVal.setKey(DEVELOPMENT_SETTINGS_KEY);
    retVal.setTitle(R.string.preferences_development);

    DevSettingsActivity.IntentBuilder intentBuilder = new DevSettingsActivity.IntentBuilder();
    retVal.setIntent(intentBuilder.buildIntent(context));

    return retVal;
  }

  private void hideDevelopmentSettings() {
    if (mShowingDevelopmentSettings) {
      // Looked up by key because the Preference built in showDevelopmentSettings is not kept.
      Preference developmentPreferences = mPreferenceScreen.findPreference(DEVELOPMENT_SETTINGS_KEY);
      if (developmentPreferences != null) {
        mPreferenceScreen.removePreference(developmentPreferences);
      }
      mShowingDevelopmentSettings = false;
    }
  }

  private void refresh() {
    if (shouldShowDevelopmentSettings()) {
      showDevelopmentSettings();
    } else {
      hideDevelopmentSettings();
    }
  }

  private void registerEasterEgg() {
    registerVersionListener();
  }

  private void registerVersionListener() {
    // If the screen has no preference with this key, no listener is attached and the toggle can
    // never fire.
    final String aboutKey = "screen_preference_version";
    Preference versionPreference = mPreferenceScreen.findPreference(aboutKey);
    if (versionPreference != null) {
      versionPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
          onPreferenceClickVersion();
          return false;
        }
      });
    }
  }

  private void onPreferenceClickVersion() {
    mVersionClickCount++;
    // Equality suffices because apply resets the count: clicks 1 to 4 do nothing, click 5 toggles,
    // and click 10 toggles back.
    if (mVersionClickCount == EASTER_EGG_VERSION_CLICK_COUNT) {
      apply();
    }
  }

  private void apply() {
    // The new flag inverts what is on screen now, not the stored value.
    boolean shouldShow = !mShowingDevelopmentSettings;
    SharedPreferences.Editor editor = mSharedPreferences.edit();
    editor.putBoolean(KEY_SHOULD_SHOW_DEVELOPMENT_SETTINGS, shouldShow);
    editor.apply();
    mVersionClickCount = 0;
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    // Every key change triggers refresh, but refresh reads only its own flag, so unrelated changes
    // leave the screen as it is.
    refresh();
  }
}
