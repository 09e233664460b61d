/*
 * Shared base activity. On each start it sends a Google Analytics screen hit named after the
 * concrete class. It tracks whether the activity is paused so that exception dialogs are held back
 * while it is in the background. It also closes the activity on the action bar home button, shows
 * the review prompt after a native share returns, and offers a cancelable delayed finish that
 * holds the activity only by a weak reference. There are also helpers for the action bar, the soft
 * keyboard and Mixpanel events.
 */
package io.heirloom.app.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.heirloom.app.AppHandles;
import io.heirloom.app.analytics.AnalyticsEvent;
import io.heirloom.app.analytics.MixPanelManager;
import io.heirloom.app.common.ExceptionPresenter;
import io.heirloom.app.events.GATrackerManager;
import io.heirloom.app.fragments.ReviewPromptDialogFragment;
import io.heirloom.app.images.CacheBitmapUtils;
import io.heirloom.fonts.fonts.FontUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

public class BaseActivity extends ActionBarActivity {

    private static final String LOG_TAG = BaseActivity.class.getSimpleName();

    private static final boolean DEBUG = false;

    /**
     * Request codes for startActivityForResult; only NATIVE_SHARE_REQUEST_CODE is handled in this
     * class.
     */
    public static final int NATIVE_SHARE_REQUEST_CODE = 0x01;
    public static final int PICK_GOOGLE_ACCOUNT_REQUEST_CODE = 7002;
    public static final int RECOVER_FROM_GOOGLE_ERROR_REQUEST_CODE = 7003;
    public static final int UPDATE_GOOGLE_PLAY_SERVICES = 7004;

    // delay finish duration
    //

    private static final int DELAYED_FINISH_DURATION_MS = 2000;

    // instance
    //

    private boolean mPaused = false;

    // utils
    //

    private ExceptionPresenter mExceptionPresenter = new ExceptionPresenter();

    private Handler mHandler = new Handler();

    /**
     * The pending delayed finish, if any; onDestroy cancels it and onDelayedFinish clears it.
     */
    private DelayedFinishRunnable mFinishRunnable = null;


    // life cycle
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        delegateHardwareOptionMenuToActionbar();
    }

    /**
     * Delegate the Hardware Option Menu to ActionBar.
     */
    private void delegateHardwareOptionMenuToActionbar() {
        // Uses reflection to set the ViewConfiguration field so the device reports no hardware
        // menu key and menu items appear in the action bar. Any failure, such as the field not
        // existing, is silently ignored.
        try {
            final ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            // Ignore
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling marks the runnable so that, if the Handler still runs it, it will not finish
        // an activity that is already destroyed.
        if (mFinishRunnable != null) {
            mFinishRunnable.cancel();
            mFinishRunnable = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // publish google analytics
        //
        final GATrackerManager trackerManager = AppHandles.getGATrackerManager(this);
        final Tracker tracker = trackerManager.getTracker(this, GATrackerManager.TrackerName.APP_TRACKER);
        tracker.setScreenName(getClass().getCanonicalName());
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onPause() {
        super.onPause();
        mPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        mPaused = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean retVal;

        // A subclass returning false hands every item, home included, to the default handling.
        if (!supportsBackOnHomeOptionsMenuItemSelected()) {
            retVal = super.onOptionsItemSelected(item);

        } else if (item.getItemId() == android.R.id.home) {
            finish();
            retVal = true;

        } else {
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After the native share flow returns, whatever the result code, the review prompt
        // fragment is told that a share happened.
        if (requestCode == NATIVE_SHARE_REQUEST_CODE) {
            // Handle Share
            //
            switch (requestCode) {
                case NATIVE_SHARE_REQUEST_CODE:
                    final ReviewPromptDialogFragment reviewFragment = new ReviewPromptDialogFragment();
                    reviewFragment.userPerformedShareAction(this);
                    break;
            }
        }
    }

    // api
    //

    protected boolean supportsBackOnHomeOptionsMenuItemSelected() {
        return true;
    }

    public void showException(Exception e) {
        // Exceptions raised while the activity is paused are dropped, not queued; the default rule
        // is in shouldShowException.
        if (shouldShowException(e)) {
            mExceptionPresenter.present(this, e);
        }
    }

    public boolean isActionBarShowing() {
        final boolean retVal;
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            retVal = actionBar.isShowing();
        } else {
            retVal = false;
        }
        return retVal;
    }

    public void hideActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    public void showActionBar() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
    }

    public void setActionBarTitle(String title) {
        // An empty or null title is rejected before the action bar is checked, so it throws even
        // when there is no action bar.
        if (TextUtils.isEmpty(title)) {
            throw new IllegalArgumentException("title");
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            FontUtil fontUtil = new FontUtil();
            // The title is passed as a styled spannable from FontUtil, not as plain text.
            actionBar.setTitle(fontUtil.getActionBarTitleStyledSpannable(this, title));
        }
    }

    public void setActionBarIconUri(String iconUri) {
        if (TextUtils.isEmpty(iconUri)) {
            throw new IllegalArgumentException("iconUri");
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            final CacheBitmapUtils cbu = new CacheBitmapUtils();
            // The icon is loaded through CacheBitmapUtils; if no bitmap is returned, the current
            // icon is left unchanged.
            Bitmap bitmap = cbu.getBitmap(this, iconUri);

            if (bitmap != null) {
                Drawable icon = new BitmapDrawable(getResources(), bitmap);
                actionBar.setIcon(icon);
            }

        }

    }

    public void trackAnalyticsEvent(AnalyticsEvent event) {
        final MixPanelManager mixPanelManager = AppHandles.getMixPanelManager(this);
        mixPanelManager.track(event);
    }

    public void trackAnalyticsEvent(String eventName) {
        AnalyticsEvent event = new AnalyticsEvent.Builder().withName(eventName).build();
        trackAnalyticsEvent(event);
    }

    /**
     * The string is resolved only when an action bar exists; the String overload then rejects an
     * empty resource string.
     */
    public void setActionBarTitle(int titleId) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            setActionBarTitle(getString(titleId));
        }
    }

    public void hideSoftKeyBoard() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // The keyboard is hidden only when the input method is taking text and some view has
        // focus, because its window token is needed.
        if (imm.isAcceptingText()) {
            final View currentFocus = getCurrentFocus();
            if (currentFocus != null) {
                imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }

    }

    /**
     * Finishes the activity 2000 ms later on the main thread's Handler unless onDestroy cancels it
     * first.
     */
    public void delayedFinish() {
        mFinishRunnable = new DelayedFinishRunnable(this);
        mHandler.postDelayed(mFinishRunnable, DELAYED_FINISH_DURATION_MS);
    }

    // static
    //

    public static BaseActivity from(Object obj) {
        // Returns obj cast to BaseActivity when it is one (subclasses included); for null or any
        // other type it returns null.
        return obj == null ? null : BaseActivity.class.isAssignableFrom(obj.getClass()) ? (BaseActivity) obj : null;
    }

    // methods
    //

    protected boolean shouldShowException(Exception e) {
        // Subclasses may override this to filter by exception type; by default only the paused
        // state decides.
        return !mPaused;
    }

    private void onDelayedFinish() {
        mFinishRunnable = null;
        finish();
    }

    // helper classes
    //

    private static class DelayedFinishRunnable implements Runnable {

        // vars
        //

        private WeakReference<BaseActivity> mActivityRef = null;
        private boolean mCancelled = false;

        // life cycle
        //

        public DelayedFinishRunnable(BaseActivity activity) {
            mActivityRef = new WeakReference<BaseActivity>(activity);
        }


        // api
        //

        public void cancel() {
            mCancelled = true;
        }

        // Runnable
        //

        @Override
        public void run() {
            // It does nothing if it was cancelled or if the activity has already been collected.
            if (!mCancelled) {
                final BaseActivity activity = mActivityRef.get();
                if (activity != null) {
                    activity.onDelayedFinish();
                }
            }
        }
    }
}
