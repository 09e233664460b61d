/*
 * Base for picker screens that hand a selection back to the caller through an in-app broadcast
 * instead of an activity result. A caller builds the launch intent with
 * PickerIntentBuilder.buildIntent, which writes a Config into the extras; onCreate reads that
 * Config back and later gives it to the hosted fragment if the fragment implements
 * IPickerFragment. The activity also registers a receiver for the builder's picked action. When a
 * matching broadcast arrives (one made by buildIntentPicked), onIntent checks it and calls
 * onIntentPhotosPicked, which finishes by default. Subclasses supply the builder, and the builder
 * supplies the activity class, fragment class and action string.
 */
package io.heirloom.app.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import java.util.UUID;

import io.heirloom.app.common.GenericBroadcastReceiver;
import io.heirloom.app.common.IntentExtrasSerializable;
import io.heirloom.app.common.model.IBundleModel;

public abstract class AbstractPickerActivity extends FragmentContainerActivity implements GenericBroadcastReceiver.IListener {

    // instance
    //

    private BroadcastReceiver mReceiver = null;

    // config
    //

    private Config mConfig = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The Config is read from the launch intent only on a fresh start; after recreation from
        // saved state mConfig stays null, and that null is what later reaches the picker fragment.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                final PickerIntentBuilder pickerIntentBuilder = createPickerIntentBuilder();
                mConfig = pickerIntentBuilder.getConfig(intent);
            }
        }
        // mConfig is assigned before super.onCreate, so it is already set if the fragment is built
        // during that call.
        super.onCreate(savedInstanceState);

        // The receiver is owned by this activity instance: it is registered once here and
        // unregistered in onDestroy.
        if (mReceiver == null) {
            final PickerIntentBuilder intentBuilder = createPickerIntentBuilder();
            mReceiver = intentBuilder.registerBroadcastReceiver(this, this);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering and clearing the field keeps a destroyed activity from getting picked
        // broadcasts and avoids a second unregister.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
        super.onDestroy();
    }

    // event dispatch
    //

    protected void onIntentPhotosPicked(Context context, Intent intent) {
        finish();
    }

    // IListener
    //

    @Override
    public void onIntent(Context context, Intent intent) {
        final PickerIntentBuilder intentBuilder = createPickerIntentBuilder();
        // Broadcasts with the right action but without this process's picked token are ignored.
        if (intentBuilder.isIntentPicked(intent)) {
            onIntentPhotosPicked(context, intent);
        }
    }

    @Override
    protected Fragment buildFragmentForIntent(Intent intent) {
        final Fragment retVal = super.buildFragmentForIntent(intent);

        // A null fragment means the intent did not name a buildable fragment; failing here is
        // preferred to showing an empty container.
        if (retVal == null) {
            throw new IllegalStateException("Could not build fragment for intent");
        }

        // Only fragments implementing IPickerFragment receive the Config; any other fragment is
        // returned as is.
        if (IPickerFragment.class.isAssignableFrom(retVal.getClass())) {
            final IPickerFragment pickerFragment = (IPickerFragment) retVal;
            pickerFragment.setPickerConfig(mConfig);
        }

        return retVal;
    }

    // abstract methods
    //

    public abstract PickerIntentBuilder createPickerIntentBuilder();

    // static
    //

    public static class Config implements IBundleModel, IntentExtrasSerializable {

        /**
         * Keys are prefixed with the class's simple name, e.g. "Config.TITLE", so they cannot
         * collide with unprefixed extras on the same intent.
         */
        private static class IColumns {
            private static final String PASS_THROUGH_IDS = Config.class.getSimpleName() + ".PASS_THROUGH_IDS";
            private static final String SUPPORTS_MULTI_CLICK = Config.class.getSimpleName() + ".SUPPORTS_MULTI_CLICK";
            private static final String MULTI_CLICK_ENABLED_BY_DEFAULT = Config.class.getSimpleName() + ".MULTI_CLICK_ENABLED_BY_DEFAULT";
            private static final String SELECTED_IDS = Config.class.getSimpleName() + ".SELECTED_IDS";
            private static final String TITLE = Config.class.getSimpleName() + ".TITLE";
        }

        // vars
        //

        private boolean mSupportsMultiClick = true;
        private boolean mMultiClickEnabledByDefault = false;
        /**
         * Null means no preselection; the array is stored by reference, not copied.
         */
        private int[] mSelectedIds = null;
        /**
         * IDs the caller wants returned unchanged with the result, such as the album ID read back
         * in AddPhotosForAlbumPhotoPickerActivity.
         */
        private int[] mPassThroughIds = null;

        /**
         * Zero means no title resource was given; it is also the value read back when the key is
         * missing.
         */
        private int mTitleResId = 0;

        // api
        //

        public Config() {
            super();
        }

        public Config withMultiClick(boolean supportsMultiClick) {
            mSupportsMultiClick = supportsMultiClick;
            return this;
        }

        public Config withMultiClickEnabledByDefault(boolean multiClickEnabledByDefault) {
            mMultiClickEnabledByDefault = multiClickEnabledByDefault;
            return this;
        }

        public Config withSelectedIds(int[] selectedIds) {
            mSelectedIds = selectedIds;
            return this;
        }

        public Config withPassThroughIds(int[] passThroughIds){
            mPassThroughIds=passThroughIds;
            return this;
        }

        public Config withTitle(int titleResId) {
            mTitleResId = titleResId;
            return this;
        }

        public boolean supportsMultiClick() {
            return mSupportsMultiClick;
        }

        public boolean isMultiClickEnabledByDefault() {
            return mMultiClickEnabledByDefault;
        }

        public int[] getPassThroughIds() {
            return mPassThroughIds;
        }

        public int[] getSelectedIds() {
            return mSelectedIds;
        }

        public int getTitle() {
            return mTitleResId;
        }

        // diagnostic
        //

        public void dump(String logTag, String prefix) {
            Log.d(logTag, prefix + " dump: [" + Config.class.getSimpleName() + "] - start");
            Log.d(logTag, prefix + " dump: mSupportsMultiClick=[" + mSupportsMultiClick + "]");
            Log.d(logTag, prefix + " dump: mMultiClickEnabledByDefault=[" + mMultiClickEnabledByDefault + "]");
            Log.d(logTag, prefix + " dump: mPassThroughIds=[" + join(",", mPassThroughIds) + "]");
            Log.d(logTag, prefix + " dump: mSelectedIds=[" + join(",", mSelectedIds) + "]");
            Log.d(logTag, prefix + " dump: mTitleResId=[" + mTitleResId + "]");
            Log.d(logTag, prefix + " dump: [" + Config.class.getSimpleName() + "] - end");
        }

        /**
         * Builds the separator-joined text by hand: {3, 7, 9} with "," gives "3,7,9", an empty
         * array gives "", and null gives "null".
         */
        private String join(String sep, int[] vals) {
            final String s;
            if (vals == null) {
                s = "null";
            } else {
                final StringBuilder stringBuilder = new StringBuilder();

                for (int i = 0; i < vals.length; i++) {
                    if (i != 0) {
                        stringBuilder.append(sep);
                    }
                    stringBuilder.append(vals[i]);
                }

                s = stringBuilder.toString();
            }
            return s;
        }

        // IBundleModel
        //

        @Override
        public void toBundle(Bundle bundle) {
            bundle.putBoolean(IColumns.SUPPORTS_MULTI_CLICK, mSupportsMultiClick);
            bundle.putBoolean(IColumns.MULTI_CLICK_ENABLED_BY_DEFAULT, mMultiClickEnabledByDefault);
            bundle.putIntArray(IColumns.SELECTED_IDS, mSelectedIds);
            bundle.putIntArray(IColumns.PASS_THROUGH_IDS, mPassThroughIds);
            bundle.putInt(IColumns.TITLE, mTitleResId);
        }

        @Override
        public void fromBundle(Bundle bundle) {
            // Missing boolean keys read back as true for both multi-click flags, and missing
            // arrays read back as null.
            mSupportsMultiClick = bundle.getBoolean(IColumns.SUPPORTS_MULTI_CLICK, true);
            mMultiClickEnabledByDefault = bundle.getBoolean(IColumns.MULTI_CLICK_ENABLED_BY_DEFAULT, true);
            mSelectedIds = bundle.getIntArray(IColumns.SELECTED_IDS);
            mPassThroughIds = bundle.getIntArray(IColumns.PASS_THROUGH_IDS);
            mTitleResId = bundle.getInt(IColumns.TITLE);
        }

        // IntentExtrasSerializable
        //

        @Override
        public void serialize(Intent intent) {
            intent.putExtra(IColumns.SUPPORTS_MULTI_CLICK, mSupportsMultiClick);
            intent.putExtra(IColumns.MULTI_CLICK_ENABLED_BY_DEFAULT, mMultiClickEnabledByDefault);
            intent.putExtra(IColumns.SELECTED_IDS, mSelectedIds);
            intent.putExtra(IColumns.PASS_THROUGH_IDS, mPassThroughIds);
            intent.putExtra(IColumns.TITLE, mTitleResId);
        }

        @Override
        public void deserialize(Intent intent) {
            // Defaults match fromBundle: both booleans become true when absent, the arrays null
            // and the title 0.
            mSupportsMultiClick = intent.getBooleanExtra(IColumns.SUPPORTS_MULTI_CLICK, true);
            mMultiClickEnabledByDefault = intent.getBooleanExtra(IColumns.MULTI_CLICK_ENABLED_BY_DEFAULT, true);
            mSelectedIds = intent.getIntArrayExtra(IColumns.SELECTED_IDS);
            mPassThroughIds = intent.getIntArrayExtra(IColumns.PASS_THROUGH_IDS);
            mTitleResId = intent.getIntExtra(IColumns.TITLE, 0);
        }
    }

    /**
     * Implemented by fragments that need the launch Config; buildFragmentForIntent makes the call.
     */
    public interface IPickerFragment {
        public abstract void setPickerConfig(Config config);
    }

    /**
     * Builds both the intent that opens a picker and the broadcast that reports a pick, and
     * registers the receiver for that broadcast. Subclasses only name the activity, fragment and
     * action.
     */
    public static abstract class PickerIntentBuilder extends IntentBuilder {

        private static final String EXTRA_PICKED_TOKEN = PickerIntentBuilder.class.getSimpleName() + ".PICKED_TOKEN";
        /**
         * Created once per process when the class loads. Only broadcasts built by
         * buildIntentPicked in this same process carry it, so isIntentPicked rejects outside
         * senders of the same action.
         */
        private static final String PICKED_TOKEN = UUID.randomUUID().toString();

        // api
        //

        public Intent buildIntent(Context context, Config config) {

            final Class<? extends ActionBarActivity> activityClass = getActivityClass();
            final Class<? extends Fragment> fragmentClass = getFragmentClass();
            // Building the intent is delegated to IntentBuilder.buildIntentForFragment; a null
            // result is turned into an exception.
            final Intent retVal = buildIntentForFragment(context, activityClass, fragmentClass);
            if (retVal == null) {
                throw new IllegalStateException("Could not build fragment");
            }

            // store config
            //
            config.serialize(retVal);

            return retVal;
        }

        public boolean isIntentPicked(Intent intent) {
            final String action = getPickedAction();
            // Both checks must pass: the action must equal this builder's picked action, and the
            // token extra must equal PICKED_TOKEN. If the extra is missing, getStringExtra returns
            // null and the result is false.
            return action.equals(intent.getAction()) && PICKED_TOKEN.equals(intent.getStringExtra(EXTRA_PICKED_TOKEN));
        }

        public Config getConfig(Intent intent) {
            // A fresh Config is filled from the extras, so any key that is missing gets the
            // defaults listed in deserialize.
            final Config retVal = new Config();
            retVal.deserialize(intent);
            return retVal;
        }

        public BroadcastReceiver registerBroadcastReceiver(Context context, GenericBroadcastReceiver.IListener listener) {
            final BroadcastReceiver retVal = new GenericBroadcastReceiver(listener);
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(getPickedAction());
            // Registered on the given context; the caller must later unregister it on that
            // context, as onDestroy does.
            context.registerReceiver(retVal, intentFilter);
            return retVal;
        }

        protected Intent buildIntentPicked(Context context, Config config) {
            // The package is set to this app's package, which limits delivery of the broadcast to
            // this app.
            final Intent intent = new Intent(getPickedAction());
            intent.setPackage(context.getPackageName());
            intent.putExtra(EXTRA_PICKED_TOKEN, PICKED_TOKEN);
            // The result Config is written with the same keys as the launch Config, so receivers
            // read it with getConfig.
            config.serialize(intent);
            return intent;
        }

        // abstract methods
        //

        protected abstract Class<? extends ActionBarActivity> getActivityClass();

        protected abstract Class<? extends Fragment> getFragmentClass();

        protected abstract String getPickedAction();
    }
}
