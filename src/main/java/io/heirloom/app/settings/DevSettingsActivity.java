/*
 * Developer settings screen that loads R.xml.development_settings and attaches click listeners to
 * preferences looked up by key. The actions dump or clear the time line, dump or clear stored app
 * state, and open the platform picker or the quick-registration editor, using app-wide services
 * from AppHandles. A key missing from the XML is skipped by its null check, so an entry can be
 * dropped from the layout without crashing. Every listener returns false, leaving the click
 * unconsumed for the framework's default handling. IntentBuilder supplies the Intent that opens
 * this activity.
 */
package io.heirloom.app.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.android.volley.toolbox.ImageLoader;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.activities.EditQuickRegActivity;
import io.heirloom.app.activities.PlatformPickerActivity;
import io.heirloom.app.contacts.ContactsManager;
import io.heirloom.app.images.DiskBackedInMemoryImageCache;
import io.heirloom.app.net.RequestBuilder;
import io.heirloom.app.perf.TimeLine;

public class DevSettingsActivity extends PreferenceActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // super.onCreate must run first because PreferenceActivity sets up its preference manager
    // there, and addPreferencesFromResource depends on it.
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.development_settings);

    // findPreference returns null when the key is absent from the loaded XML, hence the guard
    // around every listener below.
    Preference clearLibraryPreference = findPreference("DEV_PREFERENCE_CLEAR_PHOTO_LIBRARY");
    if (clearLibraryPreference != null) {
      clearLibraryPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
          onClearPhotoLibrary();
          return false;
        }
      });
    }

    Preference dumpTimeLineCategoriesPreference = findPreference("DEV_PREFERENCE_DUMP_TIME_LINE_CATEGORIES");
    if (dumpTimeLineCategoriesPreference != null) {
      dumpTimeLineCategoriesPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
          // The category dump and the full dump below share the same tag and source and differ
          // only in which TimeLine method they call.
          TimeLine tl = AppHandles.getTimeLine(DevSettingsActivity.this);
          String tag = DevSettingsActivity.class.getSimpleName();
          String source = "preference";
          tl.dumpCategories(tag, source);
          return false;
        }
      });
    }

    Preference dumpFullTimeLinePreference = findPreference("DEV_PREFERENCE_DUMP_FULL_TIME_LINE");
    if (dumpFullTimeLinePreference != null) {
      dumpFullTimeLinePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
          TimeLine tl = AppHandles.getTimeLine(DevSettingsActivity.this);
          String tag = DevSettingsActivity.class.getSimpleName();
          String source = "preference";
          tl.dump(tag, source);
          return false;
        }
      });
    }

    Preference clearTimeLinePreference = findPreference("DEV_PREFERENCE_CLEAR_TIME_LINE");
    if (clearTimeLinePreference != null) {
      clearTimeLinePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
          TimeLine tl = AppHandles.getTimeLine(DevSettingsActivity.this);
          tl.clear();
          return false;
        }
      });
    }

    Preference dumpDataPreference = findPreference("DEV_PREFERENCE_DUMP_CONTENT");
    if (dumpDataPreference != null) {
      dumpDataPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
          onDumpContent();
          return false;
        }
      });
    }

    Preference changePlatformUriPreference = findPreference("DEV_PREFERENCE_CHANGE_PLATFORM");
    if (changePlatformUriPreference != null) {
      changePlatformUriPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
          onChangePlatform();
          return false;
        }
      });
    }

    Preference changeUserRegistrationPreference = findPreference("DEV_PREFERENCE_LOGIN_EASTER_EGG");
    if (changeUserRegistrationPreference != null) {
      changeUserRegistrationPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
          onChangeUserRegistration();
          return false;
        }
      });
    }

    Preference oneMoreThingPreference = findPreference("DEV_PREFERENCE_ONE_MORE_THING");
    if (oneMoreThingPreference != null) {
      oneMoreThingPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
          onOneMoreThing();
          return false;
        }
      });
    }
  }

  /**
   * Only launches the picker; the platform change itself is made in PlatformPickerActivity.
   */
  private void onChangePlatform() {
    PlatformPickerActivity.PlatformPickerIntentBuilder intentBuilder = new PlatformPickerActivity.PlatformPickerIntentBuilder();
    Intent intent = intentBuilder.buildIntent(this);
    startActivity(intent);
  }

  private void onChangeUserRegistration() {
    EditQuickRegActivity.EditQuickRegIntentBuilder intentBuilder = new EditQuickRegActivity.EditQuickRegIntentBuilder();
    Intent intent = intentBuilder.buildIntent(this);
    startActivity(intent);
  }

  /**
   * Five managers dump their state in turn under one shared tag and source, so their output can be
   * grouped together.
   */
  private void onDumpContent() {
    final String tag = "FIXME_DCC";
    String source = "onDumpContent";
    AppHandles.getLoginManager(this).dump(this, tag, source);
    AppHandles.getPhotoLibrary(this).dump(this, tag, source);
    AppHandles.getAppConfigManager(this).dump(this, tag, source);
    AppHandles.getContactsManager(this).dump(this, tag, source);
    AppHandles.getTasksManager(this).dump(this, tag, source);
  }

  /**
   * Resets more than the photo library: tasks, login, app config, the image cache when it is
   * disk-backed, the platform manager held by the request builder, and contacts.
   */
  private void onClearPhotoLibrary() {
    AppHandles.getPhotoLibrary(this).clear(this);
    AppHandles.getTasksManager(this).clear(this);
    AppHandles.getLoginManager(this).clear(this);
    AppHandles.getAppConfigManager(this).clear(this);

    // Only a disk-backed image cache can be cleared.
    Class<DiskBackedInMemoryImageCache> cacheClass = DiskBackedInMemoryImageCache.class;
    ImageLoader.ImageCache imageCache = AppHandles.getImageCache(this);
    // isAssignableFrom also accepts subclasses of DiskBackedInMemoryImageCache; other ImageCache
    // implementations are left untouched.
    if (cacheClass.isAssignableFrom(imageCache.getClass())) {
      DiskBackedInMemoryImageCache dbImageCache = (DiskBackedInMemoryImageCache) imageCache;
      dbImageCache.clear();
    }

    RequestBuilder builder = AppHandles.getRequestBuilder(this);
    // The platform manager is reached through the request builder rather than through AppHandles
    // directly.
    builder.getPlatformManager().clear(this);

    ContactsManager contactsManager = new ContactsManager();
    contactsManager.clear(this);
  }

  private void onOneMoreThing() {
  }

  /**
   * DevelopmentSettingsEasterEgg uses this to attach the activity's Intent to the development
   * settings entry it adds.
   */
  public static class IntentBuilder {
    public Intent buildIntent(Context context) {
      Intent retVal = new Intent(context, DevSettingsActivity.class);
      return retVal;
    }
  }
}
