/*
 * Hosts the platform picker fragment and, while started, handles three broadcast actions that
 * create, delete or select a platform option through the PlatformManager. The nested builder
 * defines the action strings and extras, builds each broadcast intent from a PlatformOption and
 * registers one receiver for all three actions. onStart registers that receiver with this activity
 * as listener and onStop unregisters it, so requests sent while the activity is stopped are not
 * handled here. Each handler checks the intent and throws when the required data is missing.
 */
package io.heirloom.app.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import io.heirloom.app.AppHandles;
import io.heirloom.app.common.GenericBroadcastReceiver;
import io.heirloom.app.config.PlatformOption;
import io.heirloom.app.fragments.PlatformPickerFragment;
import io.heirloom.app.net.PlatformManager;
import io.heirloom.app.net.RequestBuilder;

public class PlatformPickerActivity extends FragmentContainerActivity
                                    implements GenericBroadcastReceiver.IListener
{

  /**
   * Non-null only between onStart and onStop.
   */
  private BroadcastReceiver mBroadcastReceiver = null;
  private PlatformPickerIntentBuilder mIntentBuilder = new PlatformPickerIntentBuilder();

  @Override
  public void onStart() {
    super.onStart();

    if (mBroadcastReceiver == null) {
      // The null check keeps a single registration per start.
      mBroadcastReceiver = mIntentBuilder.registerBroadcaseReceiver(this, this);
    }
  }

  @Override
  public void onStop() {
    if (mBroadcastReceiver != null) {
      unregisterReceiver(mBroadcastReceiver);
      // Cleared so the next onStart registers a fresh receiver.
      mBroadcastReceiver = null;
    }

    super.onStop();
  }

  /**
   * Dispatches on the intent's action; any other action is rejected with an exception, although
   * the registered filter only admits the three known actions.
   */
  @Override
  public void onIntent(Context context, Intent intent) {
    if (mIntentBuilder.isIntentCreatePlatformOption(intent)) {
      onIntentCreatePlatformOption(context, intent);
    }
    else if (mIntentBuilder.isIntentDeletePlatformOption(intent)) {
      onIntentDeletePlatformOption(context, intent);
    }
    else if (mIntentBuilder.isIntentSelectPlatformOption(intent)) {
      onIntentSelectPlatformOption(context, intent);
    }
    else {
      throw new IllegalArgumentException("Unsupported intent");
    }
  }

  /**
   * Builds a deletable, selectable platform option from the name and URI extras; a null or empty
   * value for either throws before anything is added.
   */
  private void onIntentCreatePlatformOption(Context context, Intent intent) {
    String name = mIntentBuilder.getIntentPlatformOptionName(intent);
    if (TextUtils.isEmpty(name)) {
      throw new IllegalStateException("invalid name");
    }

    String uri = mIntentBuilder.getIntentPlatformOptionUri(intent);
    if (TextUtils.isEmpty(uri)) {
      throw new IllegalStateException("invalid uri");
    }

    PlatformOption option = new PlatformOption();
    option.mType = PlatformOption.ITypes.PLATFORM;
    option.mName = name;
    option.mUri = uri;
    option.mCanDelete = true;
    option.mCanSelect = true;

    PlatformManager platformManager = getPlatformManager(context);

    platformManager.addPlatformOption(context, option, true);
  }

  /**
   * Looks the option up by the URI extra; if no option has that URI, this throws instead of doing
   * nothing.
   */
  private void onIntentDeletePlatformOption(Context context, Intent intent) {
    PlatformOption option = getPlatformOptionForIntent(context, intent);
    if (option != null) {
      PlatformManager platformManager = getPlatformManager(context);

      platformManager.deletePlatformOption(context, option);
    }
    else {
      throw new IllegalStateException("Could not find platform option");
    }
  }

  /**
   * Same lookup as delete, but the found option is made the selected one.
   */
  private void onIntentSelectPlatformOption(Context context, Intent intent) {
    PlatformOption option = getPlatformOptionForIntent(context, intent);
    if (option != null) {
      PlatformManager platformManager = getPlatformManager(context);

      platformManager.selectPlatformOption(context, option);
    }
    else {
      throw new IllegalStateException("Could not find platform option");
    }
  }

  /**
   * The manager is reached through the app's request builder on each call rather than being held
   * in a field.
   */
  private PlatformManager getPlatformManager(Context context) {
    RequestBuilder requestBuilder = AppHandles.getRequestBuilder(context);
    return requestBuilder.getPlatformManager();
  }

  /**
   * Returns whatever the manager finds for the URI extra, which may be null; both callers treat
   * null as an error.
   */
  private PlatformOption getPlatformOptionForIntent(Context context, Intent intent) {
    String uri = mIntentBuilder.getIntentPlatformOptionUri(intent);

    PlatformManager platformManager = getPlatformManager(context);

    PlatformOption retVal = platformManager.getPlatformOptionForUri(context, uri);
    return retVal;
  }

  /**
   * Sender and receiver share these action and extra names, so an intent built here passes the
   * matching is-check in onIntent.
   */
  public static class PlatformPickerIntentBuilder extends FragmentContainerActivity.IntentBuilder {

    private static final String ACTION_CREATE_PLATFORM_OPTION = "CREATE_PLATFORM_OPTION";
    private static final String ACTION_DELETE_PLATFORM_OPTION = "DELETE_PLATFORM_OPTION";
    private static final String ACTION_SELECT_PLATFORM_OPTION = "SELECT_PLATFORM_OPTION";

    private static final String EXTRA_PLATFORM_OPTION_NAME = "PLATFORM_OPTION_NAME";
    private static final String EXTRA_PLATFORM_OPTION_URI = "PLATFORM_OPTION_URI";

    public Intent buildIntent(Context context) {
      Intent retVal =
          buildIntentForFragment(context, PlatformPickerActivity.class, PlatformPickerFragment.class);

      return retVal;
    }

    public String getIntentPlatformOptionName(Intent intent) {
      String retVal = intent.getStringExtra(EXTRA_PLATFORM_OPTION_NAME);
      return retVal;
    }

    public String getIntentPlatformOptionUri(Intent intent) {
      String retVal = intent.getStringExtra(EXTRA_PLATFORM_OPTION_URI);
      return retVal;
    }

    /**
     * Creation carries both name and URI; delete and select carry only the URI, which is what
     * getPlatformOptionForIntent uses to find the option.
     */
    public Intent buildIntentCreatePlatformOption(Context context, PlatformOption option) {
      Intent retVal = new Intent(ACTION_CREATE_PLATFORM_OPTION);
      retVal.putExtra(EXTRA_PLATFORM_OPTION_NAME, option.mName);
      retVal.putExtra(EXTRA_PLATFORM_OPTION_URI, option.mUri);

      return retVal;
    }

    public boolean isIntentCreatePlatformOption(Intent intent) {
      return isIntentForAction(intent, ACTION_CREATE_PLATFORM_OPTION);
    }

    public Intent buildIntentDeletePlatformOption(Context context, PlatformOption option) {
      Intent retVal = new Intent(ACTION_DELETE_PLATFORM_OPTION);
      retVal.putExtra(EXTRA_PLATFORM_OPTION_URI, option.mUri);

      return retVal;
    }

    public boolean isIntentDeletePlatformOption(Intent intent) {
      return isIntentForAction(intent, ACTION_DELETE_PLATFORM_OPTION);
    }

    public Intent buildIntentSelectPlatformOption(Context context, PlatformOption option) {
      Intent retVal = new Intent(ACTION_SELECT_PLATFORM_OPTION);
      retVal.putExtra(EXTRA_PLATFORM_OPTION_URI, option.mUri);

      return retVal;
    }

    public boolean isIntentSelectPlatformOption(Intent intent) {
      return isIntentForAction(intent, ACTION_SELECT_PLATFORM_OPTION);
    }

    /**
     * Builds one filter covering all three actions so that a single receiver handles them,
     * registers it on the given context, and returns it for the caller to unregister later.
     */
    public GenericBroadcastReceiver registerBroadcaseReceiver(Context context,
                                                              GenericBroadcastReceiver.IListener listener)
    {

      String[] actions =
          new String[] {
              ACTION_CREATE_PLATFORM_OPTION,
              ACTION_DELETE_PLATFORM_OPTION,
              ACTION_SELECT_PLATFORM_OPTION
          };

      GenericBroadcastReceiver retVal = new GenericBroadcastReceiver(listener);

      IntentFilter filter = new IntentFilter();
      for (String action: actions) {
        filter.addAction(action);
      }

      GenericBroadcastReceiver.register(context, retVal, filter);

      return retVal;
    }
  }
}
