/*
 * Base for activities that show one fragment chosen by the launching Intent. An IntentBuilder
 * writes the fragment class's canonical name into an extra. On first create the activity reads
 * that name back, instantiates the class by reflection with its no-argument constructor, and
 * places it in the container view tagged with the same name. Subclasses override
 * buildFragmentForIntent to configure the built fragment, and getFragmentForClass finds it later
 * by that tag.
 */
package io.heirloom.app.activities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;

import io.heirloom.app.R;
import io.heirloom.app.common.GenericBroadcastReceiver;
import io.heirloom.app.common.IntentExtrasSerializable;

public class FragmentContainerActivity extends BaseActivity {
    private static final String LOG_TAG = FragmentContainerActivity.class.getSimpleName();
    private static final boolean DEBUG = false;

    //---------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before showFragment, which replaces into the container view named
        // by getFragmentContainerId.
        setContentView(getContentViewLayout());

        // Only on a fresh start; after recreation the FragmentManager restores the earlier
        // fragment, and skipping this keeps it and its state from being replaced by a new one.
        if (savedInstanceState == null) {
            Intent intent = this.getIntent();
            initFromIntent(intent);
        }
    }

    /**
     * Subclasses may return their own layout, which must contain the view id returned by
     * getFragmentContainerId.
     */
    protected int getContentViewLayout() {
        return R.layout.activity_fragment_container;
    }

    //---------------------------------------------------------------------------------------

    protected Fragment buildFragmentForIntent(Intent intent) {
        IntentBuilder intentBuilder = new IntentBuilder();

        Fragment retVal;
        // Reflection failures are logged and turned into null. showFragment then throws
        // IllegalArgumentException, while the overriding subclasses throw IllegalStateException
        // before that.
        try {
            retVal = intentBuilder.buildFragmentForIntent(this, intent);
        } catch (ClassNotFoundException e) {
            retVal = null;
            Log.e(LOG_TAG, "buildFragmentForIntent: ClassNotFoundException [" + Log.getStackTraceString(e) + "]");
        } catch (IllegalAccessException e) {
            retVal = null;
            Log.e(LOG_TAG, "buildFragmentForIntent: IllegalAccessException [" + Log.getStackTraceString(e) + "]");
        } catch (InstantiationException e) {
            retVal = null;
            Log.e(LOG_TAG, "buildFragmentForIntent: InstantiationException [" + Log.getStackTraceString(e) + "]");
        }

        return retVal;
    }

    //---------------------------------------------------------------------------------------

    protected int getFragmentContainerId() {
        return R.id.activity_fragment_container_container;
    }

    /**
     * Looks the fragment up by the tag showFragment uses, the class's canonical name; returns null
     * if no such fragment was added.
     */
    protected Fragment getFragmentForClass(Class<? extends Fragment> fragmentClass) {
        FragmentManager fm = this.getSupportFragmentManager();
        return fm.findFragmentByTag(fragmentClass.getCanonicalName());
    }

    //---------------------------------------------------------------------------------------

    private void showFragment(Fragment fragment) {
        if (fragment == null)
            throw new IllegalArgumentException("Could not build fragment for intent");

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        // replace removes whatever is in the container first, so it holds only this fragment;
        // commit is asynchronous, so the fragment is not yet attached when onCreate returns.
        fragmentManager.beginTransaction()
                .replace(getFragmentContainerId(), fragment, fragment.getClass().getCanonicalName())
                .commit();
    }

    private void initFromIntent(Intent intent) {
        Fragment fragment = buildFragmentForIntent(intent);
        showFragment(fragment);
    }

    //---------------------------------------------------------------------------------------
    // IntentBuilder

    public static class IntentBuilder {
        /**
         * Key for the fragment's canonical name; showFragment uses the same name as the fragment
         * tag.
         */
        private static final String CANONICAL_NAME_EXTRA = "CANONICAL_NAME_EXTRA";

        //---------------------------------------------------------------------------------------

        protected Intent buildIntentForFragment(Context context, Class<? extends ActionBarActivity> activityClass, Class<? extends Fragment> fragmentClass) {
            if (context == null) throw new IllegalArgumentException("context");
            if (activityClass == null) throw new IllegalArgumentException("activityClass");
            if (fragmentClass == null) throw new IllegalArgumentException("fragmentClass");

            Intent retVal = new Intent();
            retVal.setClass(context, activityClass);
            // Class.forName in buildFragmentForIntent accepts this name unchanged only for
            // top-level classes, since a nested class's binary name uses '$'.
            retVal.putExtra(CANONICAL_NAME_EXTRA, fragmentClass.getCanonicalName());
            return retVal;
        }

        public Fragment buildFragmentForIntent(Context context, Intent intent) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
            String fragmentCanonicalName = intent.getStringExtra(CANONICAL_NAME_EXTRA);
            // A missing or empty extra throws IllegalArgumentException, which the activity's catch
            // blocks do not handle.
            if (TextUtils.isEmpty(fragmentCanonicalName))
                throw new IllegalArgumentException("Fragment name is empty");

            Class fragmentClass = Class.forName(fragmentCanonicalName);
            if (fragmentClass == null)
                throw new IllegalArgumentException("Could not find fragment for [" + fragmentCanonicalName + "]");
            // The subtype check stops the name of a class that is not a fragment from being cast
            // and shown.
            if (!Fragment.class.isAssignableFrom(fragmentClass))
                throw new IllegalArgumentException("Class is not a Fragment [" + fragmentCanonicalName + "]");

            // newInstance needs an accessible no-argument constructor; otherwise
            // IllegalAccessException or InstantiationException goes to the caller.
            return (Fragment) fragmentClass.newInstance();
        }

        protected boolean isIntentForAction(Intent intent, String action) {
            // A null intent or empty action is rejected; otherwise the result is true only when
            // the intent's action matches exactly.
            if (intent == null) throw new IllegalArgumentException("intent");
            if (TextUtils.isEmpty(action)) throw new IllegalArgumentException("action");

            return action.equals(intent.getAction());
        }

        /**
         * Creates clazz through its no-argument constructor and then fills it from the Intent with
         * deserialize.
         */
        protected IntentExtrasSerializable getExtraSerializable(Intent intent, Class<? extends IntentExtrasSerializable> clazz) {
            IntentExtrasSerializable retVal = null;
            try {
                retVal = clazz.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
            }
            retVal.deserialize(intent);

            return retVal;
        }

        /**
         * One receiver object is registered once for each action, each time with its own
         * single-action filter, and returned so the caller can unregister it; with no actions it
         * is created but never registered.
         */
        protected GenericBroadcastReceiver registerBroadcastReceiver(Context context, GenericBroadcastReceiver.IListener listener, String... actions) {
            GenericBroadcastReceiver retVal = new GenericBroadcastReceiver(listener);
            for (String action : actions) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(action);
                GenericBroadcastReceiver.register(context, retVal, intentFilter);
            }
            return retVal;
        }

    }

}
