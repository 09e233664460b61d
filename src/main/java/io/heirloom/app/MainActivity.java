/*
 * Hosts the app's main screen: a navigation drawer whose selected item swaps the fragment in the
 * content container, plus work tied to the activity lifecycle. onCreate handles deep links and
 * shared images on fresh launches only, then sizes and sets up the drawer. onStart starts Branch,
 * starts the filter fetch, registers the push player id and updates Mixpanel. onResume fetches the
 * app config and shows the sunset notice, which onPause dismisses. Drawer items are read from
 * NavDrawerContentProvider, matched by id, and turned into fragments by FragmentUtils, while flags
 * such as mFetchingAppConfig and the static mUpdatingPlayerId keep asynchronous requests from
 * being started twice.
 */
package io.heirloom.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.onesignal.OneSignal;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;
import io.fabric.sdk.android.Fabric;
import io.heirloom.app.activities.BaseActivity;
import io.heirloom.app.activities.CaptureActivity;
import io.heirloom.app.activities.MylestonedAlertActivity;
import io.heirloom.app.activities.SettingsActivity;
import io.heirloom.app.analytics.AnalyticsEvent;
import io.heirloom.app.analytics.MixPanelManager;
import io.heirloom.app.authentication.LoginManager;
import io.heirloom.app.authentication.User;
import io.heirloom.app.authentication.UserNotAuthenticatedException;
import io.heirloom.app.authentication.UserUtil;
import io.heirloom.app.common.AsyncTaskExecutor;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.config.AppConfigManager;
import io.heirloom.app.deeplinks.DeepLinkProcessor;
import io.heirloom.app.fragments.BaseFragment;
import io.heirloom.app.fragments.FragmentUtils;
import io.heirloom.app.fragments.PushNotificationDialogFragment;
import io.heirloom.app.fragments.SettingsFragment;
import io.heirloom.app.images.FetchAndInitFiltersAsyncTask;
import io.heirloom.app.navigationdrawer.NavDrawerContentProvider;
import io.heirloom.app.navigationdrawer.NavigationDrawerItemModel;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.RequestBuilder;
import io.heirloom.app.net.response.AppConfigResponse;
import io.heirloom.app.sharedimages.SharedImageImporter;
import io.heirloom.app.uploads.UploadChunkConsumer;
import io.heirloom.fonts.fonts.FontUtil;

import org.json.JSONObject;

/**
 * Implements the drawer callback so item taps arrive in onNavigationDrawerItemSelected, and the
 * filter task listener so a finished FetchAndInitFiltersAsyncTask can clear its reference.
 */
public class MainActivity extends BaseActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        FetchAndInitFiltersAsyncTask.IListener {

    private static final boolean DEBUG = false;
    private final static boolean DEBUG_FILTERS = false;

    /**
     * Lower bound for the drawer width in dp; getDrawerWidthDp never returns less than this.
     */
    private static final int MIN_DRAWER_WIDTH_AS_PER_GOOGLE_GUIDELINES_DP = 240;
    /**
     * Share of the screen width, in dp, given to the drawer before the 240 dp floor is applied.
     */
    private static final float DRAWER_WIDTH_PERCENTAGE = 0.75f;

    /**
     * Together with the user id key, records the last player id the server accepted, so
     * configurePushNotifications only sends again when either value changes.
     */
    private static final String CURRENT_PLAYER_ID_PREFERENCE_KEY = "CURRENT_PLAYER_ID_PREFERENCE_KEY";
    private static final String CURRENT_USER_ID_PREFERENCE_KEY = "CURRENT_USER_ID_PREFERENCE_KEY";
    private static final String CURRENT_ACTION_BAR_TITLE = "CURRENT_ACTION_BAR_TITLE";

    private static final String PRIVACY_LICENSE_ALERT_SHOWN_PREF_KEY = "PRIVACY_LICENSE_ALERT_SHOWN_PREF_KEY";
    /**
     * Kept in the SHARED_PREFERENCES_NAME file; when absent it reads as true, and either button of
     * the sunset dialog writes false so the dialog is not shown again.
     */
    public static final String SHOW_SUNSET_ALERT_PREFERENCE_KEY = "SHOW_SUNSET_ALERT_PREFERENCE_KEY";
    /**
     * Canonical class name, so this activity's preferences live in a file named after the class
     * rather than in the default preferences.
     */
    public static final String SHARED_PREFERENCES_NAME  = MainActivity.class.getCanonicalName();

    private static final String LOG_TAG = MainActivity.class.getSimpleName();

    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Used to store the last screen title. For use in {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;

    /**
     * Set in onCreate from DeepLinkProcessor; while true, shouldShowException hides
     * UserNotAuthenticatedException errors.
     */
    private boolean mProcessingDeepLink = false;
    /**
     * When true at onStart, a PushNotificationDialogFragment with mPushNotificationMessage is
     * shown once and the flag is cleared.
     */
    private boolean mProcessingPushNotification = false;
    private String mPushNotificationMessage = null;

    private AsyncTaskExecutor mAsyncTaskExecutor = new AsyncTaskExecutor();

    /**
     * Non-null while a filter fetch is running; fetchFiltersConfigIfNeeded starts one only when
     * this is null, and the listener or onDestroy clears it.
     */
    private FetchAndInitFiltersAsyncTask mFetchAndInitFiltersAsyncTask = null;

    private UploadChunkConsumer mUploadChunkConsumer = null;

    private AlertDialog privacyAndLicenseAlertDialog = null;
    private AlertDialog sunsetAlertDialog = null;

    /**
     * True between queuing the config request and either of its callbacks, so repeated resumes
     * don't queue duplicate requests.
     */
    private boolean mFetchingAppConfig = false;
    /**
     * Static, so the guard holds across activity instances, such as one rebuilt by recreate();
     * raised before the player id request is sent and lowered in both of its callbacks.
     */
    private static boolean mUpdatingPlayerId = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this,
                new Crashlytics()
        );

        Intent intent = null;

        // The intent is only handled on a fresh launch; after a configuration change
        // savedInstanceState is non-null, so the same deep link or shared images are not processed
        // twice.
        if (savedInstanceState == null) {
            intent = this.getIntent();
        }

        if (intent != null) {
            Context context = MainActivity.this;

            DeepLinkProcessor deepLinkProcessor = new DeepLinkProcessor();
            // The result feeds shouldShowException, which keeps authentication errors quiet while
            // the link is handled.
            mProcessingDeepLink = deepLinkProcessor.process(context, intent);
        }

        if (intent != null) {
            Context context = MainActivity.this;

            SharedImageImporter sharedImageImporter = new SharedImageImporter();

            sharedImageImporter.importImagesFromIntent(intent, context);
        }

        setContentView(R.layout.activity_main);

        // Looked up only after setContentView, which inflates the layout that holds the drawer
        // fragment.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        // mTitle is empty on a fresh creation, so the app name is shown until a drawer item
        // supplies its own title.
        if (TextUtils.isEmpty(mTitle)) {
            mTitle = getString(R.string.app_name_all_caps);
        }

        View innerFragmentView = mNavigationDrawerFragment.getView();
        ViewGroup.LayoutParams layoutParams = innerFragmentView.getLayoutParams();

        // The width is worked out in dp from the screen size and converted back to pixels for the
        // layout parameters; see getDrawerWidthDp for an example.
        layoutParams.width = dipToPixel(getDrawerWidthDp());

        innerFragmentView.setLayoutParams(layoutParams);

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        // Tracked on every onCreate, including recreation after a configuration change or a
        // logout.
        trackAnalyticsEventLaunch();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume; the fetch itself is skipped while a request is pending or when
        // AppConfigManager reports that none is needed.
        fetchAppConfigIfNeeded();

        // Shown on each resume until the user presses one of its buttons.
        showSunsetAlert();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Dismissing here keeps the dialog from outliving the visible activity; if neither button
        // was pressed, the preference stays true and showSunsetAlert runs again on the next
        // resume.
        hideSunsetAlert();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!TextUtils.isEmpty(mTitle)) {
            setActionBarTitle(mTitle.toString());
        }

        // Branch is started on each start and closed in onStop; only a successful init passes its
        // referring parameters on.
        AppHandles.getBranchManager(this).init(this, new Branch.BranchReferralInitListener() {
            @Override
            public void onInitFinished(JSONObject referringParams, BranchError error) {
                if (error == null) {
                    MainActivity.this.onBranchInitFinished(referringParams);
                }
            }
        });

        // Starts the filter fetch unless one from an earlier start is still running.
        fetchFiltersConfigIfNeeded();

        if (mProcessingPushNotification) {
            // Cleared before showing so the dialog appears once per notification, not on every
            // later start.
            mProcessingPushNotification = false;

            PushNotificationDialogFragment dialogFragment = new PushNotificationDialogFragment();

            dialogFragment.setMessage(mPushNotificationMessage);

            dialogFragment.show(getFragmentManager(), null);
        }

        // Does nothing unless a user is logged in.
        configurePushNotifications();

        updateMixPanelSettings();

        MylestonedAlertActivity.incrementSessionCount(this);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Only replaces the intent that getIntent() returns; deep link and shared image handling
        // run in onCreate, so they never see this intent.
        setIntent(intent);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with the init in onStart.
        AppHandles.getBranchManager(this).close();
    }

    @Override
    public void onDestroy() {
        // Cancels a filter fetch that is still running and drops the reference along with it.
        if (mFetchAndInitFiltersAsyncTask != null) {
            mFetchAndInitFiltersAsyncTask.cancelTask();
            mFetchAndInitFiltersAsyncTask = null;
        }

        super.onDestroy();
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        NavigationDrawerItemModel navigationDrawerItemModel = queryNavigationDrawerItemForPosition(position);

        // Positions are matched against item ids, not cursor rows; a position with no matching
        // item throws instead of leaving the content unchanged.
        if (navigationDrawerItemModel == null) {
            final String message = "no model for position [" + position + "]";

            throw new IllegalArgumentException(message);
        }

        {
            // A null fragment, when the item has no URI or its class can't be instantiated, leaves
            // the current content and title as they are; the analytics event below is still sent.
            Fragment fragment = buildFragmentForNavigationDrawerItem(navigationDrawerItemModel);

            if (fragment != null) {
                FragmentManager fragmentManager = getSupportFragmentManager();

                // replace() removes whatever fragment was in the container; commit() runs the
                // transaction later, so the title is set before the new fragment is attached.
                fragmentManager.beginTransaction().replace(R.id.container, fragment).commit();

                // Only BaseFragment subclasses supply a title resource; any other fragment keeps
                // the previous title.
                if (BaseFragment.class.isAssignableFrom(fragment.getClass())) {
                    BaseFragment baseFragment = (BaseFragment) fragment;

                    mTitle = getResources().getString(baseFragment.getTitleResourceId());

                    setActionBarTitle(mTitle.toString());
                }
            }
        }

        // Items without an analytics event name are not tracked.
        if(!TextUtils.isEmpty(navigationDrawerItemModel.mAnalyticsEventName)){
            AnalyticsEvent event = new AnalyticsEvent.Builder()
                    .withName(navigationDrawerItemModel.mAnalyticsEventName)
                    .build();

            trackAnalyticsEvent(event);
        }
    }

    /**
     * Called from onCreateOptionsMenu while the drawer is closed; hides the title area entirely
     * when mTitle is empty, otherwise shows it with the styling from FontUtil.
     */
    public void restoreActionBar() {
        final ActionBar actionBar = getSupportActionBar();

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        final boolean noTitle = TextUtils.isEmpty(mTitle);

        if (noTitle) {
            actionBar.setDisplayShowTitleEnabled(false);
        } else {
            actionBar.setDisplayShowTitleEnabled(true);

            actionBar.setTitle(new FontUtil().getActionBarTitleStyledSpannable(MainActivity.this, mTitle));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean retVal = false;

        // While the drawer is open, the base class builds the menu and the title is left alone.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.main, menu);
            restoreActionBar();

            retVal = true;
        } else {
            retVal = super.onCreateOptionsMenu(menu);
        }

        return retVal;
    }

    @Override
    protected boolean supportsBackOnHomeOptionsMenuItemSelected() {
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        final int id = item.getItemId();

        boolean retVal = true;

        // Settings is started for a result so onActivityResult can react to a logout.
        if (id == R.id.action_settings) {

            final SettingsActivity.IntentBuilder intentBuilder = new SettingsActivity.IntentBuilder();
            final Intent intent = intentBuilder.buildIntent(this);

            startActivityForResult(intent, SettingsFragment.REQUEST_SETTINGS);
        } else if (id == R.id.action_capture) {

            final CaptureActivity.IntentBuilder intentBuilder = new CaptureActivity.IntentBuilder();
            final Intent intent = intentBuilder.buildIntent(this);

            startActivity(intent);
        } else {
            // Any other item is left to BaseActivity.
            retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    @Override
    public boolean shouldShowException(Exception e){
        // The base decision can only be narrowed here: an exception the base class hides stays
        // hidden, and the one case turned off is UserNotAuthenticatedException while
        // mProcessingDeepLink is true. For example, a deep link opened while logged out does not
        // surface an authentication error.
        boolean retVal = super.shouldShowException(e);

        if (retVal) {
            if (UserNotAuthenticatedException.class.isAssignableFrom(e.getClass())) {
                if (mProcessingDeepLink) {
                    // Suppress the not-authenticated error while a deep link is being processed.
                    retVal = false;
                } else {
                    retVal = true;
                }
            } else {
                retVal = true;
            }
        }

        return retVal;
    }

    /**
     * Reads the inviting user's id from the Branch referring parameters, under a key taken from
     * resources.
     */
    private void onBranchInitFinished(JSONObject jsonObject) {
        final String branchUserIdKey = getResources().getString(R.string.branch_user_id_key);

        long userId = 0;

        // A missing key or a non-numeric value throws; the exception is swallowed and userId stays
        // 0.
        try {
            userId = jsonObject.getLong(branchUserIdKey);
        } catch (Exception exception) {
            // nothing we can do about malformed jsonObject
        }

        // Only positive ids are passed on, so the 0 left by a failed parse, or any negative value,
        // sets nothing.
        if (userId > 0) {
            final LoginManager loginManager = AppHandles.getLoginManager(this);

            if (loginManager != null) {
                loginManager.setInvitingUserId(userId);
            }
        }
    }

    private void trackAnalyticsEventLaunch() {
        AnalyticsEvent event = new AnalyticsEvent.Builder()
                .withName("Landing.Actions.launch")
                .build();

        trackAnalyticsEvent(event);
    }

    /**
     * status is one of ATTEMPT, SUCCESS, DUPLICATE, UNCHANGED, FAILED, FAILED_NO_ERROR or
     * FAILED_NO_NETWORKRESPONSE, as sent by configurePushNotifications.
     */
    private void trackAnalyticsEventDeviceRegistration( String playerId, String status ) {
        AnalyticsEvent event = new AnalyticsEvent.Builder()
                .withName("DeviceRegistration")
                .withParamValue("player_id", playerId)
                .withParamValue("Status", status)
                .build();

        trackAnalyticsEvent(event);
    }

    /**
     * Scans the drawer item rows in order and returns the first whose mId equals position, or null
     * if the cursor is null, empty or has no match.
     */
    private NavigationDrawerItemModel queryNavigationDrawerItemForPosition(int position) {
        Cursor cursor = null;
        NavigationDrawerItemModel retVal = null;

        try {
            cursor = this.getContentResolver().query(
                    NavDrawerContentProvider.buildContentUriItems(),
                    null,
                    null,
                    null,
                    null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        NavigationDrawerItemModel candidate = ContentProviderModelUtils.fromCursor(
                                cursor, NavigationDrawerItemModel.class);

                        if (candidate.mId == position) {
                            retVal = candidate;

                            break;
                        } // else we keep looking
                    } while (cursor.moveToNext());
                }
            }
        } finally {
            // Closed in finally so the cursor is released even if fromCursor throws or the loop
            // breaks early.
            if (cursor != null) {
                cursor.close();
            }
        }


        return retVal;
    }

    /**
     * Only a successful response records the fetch time; a failure leaves the previous time in
     * place.
     */
    private void onAppConfigFetchedSuccess() {
        final AppConfigManager manager = AppHandles.getAppConfigManager(this);
        final long now = System.currentTimeMillis();

        manager.setLastTimeConfigWasFetched(this, now);
    }

    private void fetchAppConfigIfNeeded() {
        // Avoids queuing a second request while one is in flight.
        if (!mFetchingAppConfig) {

            final AppConfigManager config = AppHandles.getAppConfigManager(this);

            if (config.shouldFetchNewConfig(this)) {
                final RequestBuilder requestBuilder = AppHandles.getRequestBuilder(this);

                final Request request = requestBuilder.buildRequestQueryAppConfig(
                        this,
                        new Response.Listener<AppConfigResponse>() {
                            @Override
                            public void onResponse(AppConfigResponse response) {
                                mFetchingAppConfig = false;

                                MainActivity.this.onAppConfigFetchedSuccess();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                mFetchingAppConfig = false;
                            }
                        },
                        new ContentProviderOperationsListener(this));

                // Raised before the request is queued; both callbacks lower it again.
                mFetchingAppConfig = true;

                final RequestQueue requestQueue = AppHandles.getRequestQueue(this);

                requestQueue.add(request);
            }
        }
    }

    private void fetchFiltersConfigIfNeeded() {
        // At most one filter task runs at a time; the reference is cleared when the task reports
        // completion or in onDestroy, which lets a later onStart start another.
        if (mFetchAndInitFiltersAsyncTask == null) {
            mFetchAndInitFiltersAsyncTask = new FetchAndInitFiltersAsyncTask(this, this);

            mAsyncTaskExecutor.executeTask(mFetchAndInitFiltersAsyncTask);
        }
    }

    /**
     * Returns null for a null model, for a model without mFragmentIdUri, or when FragmentUtils
     * can't instantiate the fragment class.
     */
    private Fragment buildFragmentForNavigationDrawerItem(NavigationDrawerItemModel model) {
        Fragment retVal = null;

        FragmentUtils fragmentUtils = new FragmentUtils();

        if (model != null) {
            if (model.mFragmentIdUri != null) {
                try {
                    retVal = fragmentUtils.buildFragmentForUri(model.mFragmentIdUri);
                } catch (IllegalAccessException|InstantiationException instantiationException) {
                    // no fragment can be built for this item
                }
            }
        }

        return retVal;
    }

    @Override
    public void onFiltersFetchedAndInited(Context context, FetchAndInitFiltersAsyncTask task, String filtersConfig) {
        // Compared by identity, so only the task this activity is tracking clears the field.
        if (mFetchAndInitFiltersAsyncTask == task) {
            mFetchAndInitFiltersAsyncTask = null;
        }
    }

    /**
     * Takes 75% of the screen width in dp, with a floor of 240 dp. Example: 1080 px at density 3.0
     * is 360 dp; 75% of that is 270 dp, which is above the floor, so 270 is returned and onCreate
     * turns it into 810 px. A 600 px screen at density 2.0 is 300 dp; 75% is 225 dp, so the 240 dp
     * floor is returned.
     */
    public int getDrawerWidthDp() {
        DisplayMetrics displayMetrics = new DisplayMetrics();

        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int widthDp = pixelToDip(displayMetrics.widthPixels);
        int drawerWidthDp = Math.max(
                (int) (widthDp * DRAWER_WIDTH_PERCENTAGE),
                MIN_DRAWER_WIDTH_AS_PER_GOOGLE_GUIDELINES_DP);

        return drawerWidthDp;
    }

    private int pixelToDip(int pixel) {
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        // Adding 0.5 before the int cast rounds to the nearest whole dp for positive values: for
        // example, 1001 px at density 3.0 is 333.67 dp, which becomes 334.
        return (int) ((pixel / displayMetrics.density) + 0.5);
    }

    private int dipToPixel(int dip) {
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();

        // Same rounding in the other direction: 240 dp at density 1.5 is 360.0 px, and adding 0.5
        // still truncates to 360.
        return (int) ((dip * displayMetrics.density) + 0.5);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Checked for any request code; a logout result rebuilds the activity, and recreate()
        // passes a saved state bundle, so onCreate does not handle the launch intent again.
        if (resultCode == SettingsFragment.RESULT_LOGOUT) {
            recreate();
        }
    }

    private void showSunsetAlert() {
        final SharedPreferences sharedPreferences = getSharedPreferences();
        // A missing preference counts as true, so the notice keeps appearing until a button is
        // pressed.
        final boolean show = sharedPreferences.getBoolean(SHOW_SUNSET_ALERT_PREFERENCE_KEY, true);

        if (show) {
            final int themeId = AlertDialog.THEME_HOLO_DARK;

            final AlertDialog.Builder builder = new AlertDialog.Builder(this, themeId);

            builder.setTitle("Notice");
            builder.setMessage("The Heirloom app will be shutting down on August 1, 2017.  Please save your photos.");

            builder.setPositiveButton("Learn More", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final SharedPreferences sharedPreferences = getSharedPreferences();
                    final SharedPreferences.Editor editor = sharedPreferences.edit();

                    // Written with commit, which stores the value synchronously, before another
                    // app is opened for the link.
                    editor.putBoolean(SHOW_SUNSET_ALERT_PREFERENCE_KEY, false);

                    editor.commit();

                    // Cleared so hideSunsetAlert does not dismiss a dialog that is already closing
                    // after the button press.
                    sunsetAlertDialog = null;

                    final String appStoreUrl = "https://sunset-notice.example/app";

                    // Opens the notice page in whichever app handles ACTION_VIEW for that URL.
                    Intent intent = new Intent(Intent.ACTION_VIEW);

                    intent.setData(Uri.parse(appStoreUrl));

                    MainActivity.this.startActivity(intent);
                }

            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final SharedPreferences sharedPreferences = getSharedPreferences();
                    final SharedPreferences.Editor editor = sharedPreferences.edit();

                    // Cancel also stops the notice for good, just like Learn More, only without
                    // opening the page.
                    editor.putBoolean(SHOW_SUNSET_ALERT_PREFERENCE_KEY, false);

                    editor.commit();

                    sunsetAlertDialog = null;
                }

            });

            sunsetAlertDialog = builder.create();

            // Touches outside the dialog don't close it, but the back key still can, since the
            // dialog stays cancelable; that path leaves the preference unset.
            sunsetAlertDialog.setCanceledOnTouchOutside(false);

            sunsetAlertDialog.show();
        }
    }


    private void hideSunsetAlert() {
        if (sunsetAlertDialog != null) {
            sunsetAlertDialog.dismiss();
            sunsetAlertDialog = null;
        }
    }

    /**
     * Every preference this class uses goes to the private file named SHARED_PREFERENCES_NAME, not
     * the default shared preferences.
     */
    private SharedPreferences getSharedPreferences() {
        final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

        return sharedPreferences;
    }

    /**
     * Identifies the logged-in user to Mixpanel by numeric id and copies their profile properties;
     * nothing happens when nobody is logged in.
     */
    private void updateMixPanelSettings() {
        final LoginManager loginManager  = AppHandles.getLoginManager(this);
        final User user = loginManager.queryForAuthenticatedUser(this);

        if (user != null) {
            final MixPanelManager mixPanelManager = AppHandles.getMixPanelManager(this);

            mixPanelManager.identifyUserId(String.valueOf(user.mUserId));
            mixPanelManager.setPeopleProperties(user);
        }
    }

    /**
     * Registers this device's push player id with the server for the logged-in user, sending each
     * player id and user pair once unless a request fails.
     */
    private void configurePushNotifications() {
        final LoginManager loginManager  = AppHandles.getLoginManager(this);
        final User user = loginManager.queryForAuthenticatedUser(this);

        if (user != null) {

        // The flag is checked here and again inside the callback, because idsAvailable reports
        // later and another call may have started a request in between.
        if (mUpdatingPlayerId) {
            Log.d(LOG_TAG, "currently inside updateUserPlayerId");
        } else {
            OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {

                @Override
                public void idsAvailable(String playerId, String registrationId) {
                    Log.d(LOG_TAG, "playerId: " + playerId);
                    if (registrationId != null)
                        Log.d(LOG_TAG, "registrationId: " + registrationId);
                    final SharedPreferences prefs = getSharedPreferences();
                    final String oldPlayerId = prefs.getString(CURRENT_PLAYER_ID_PREFERENCE_KEY, "");
                    // -1 is the user id read when nothing has been stored yet.
                    final int oldUserId = prefs.getInt(CURRENT_USER_ID_PREFERENCE_KEY, -1);
                    boolean needToSendPlayerID = true;

                    // Example: with a stored pair of "p1" and 42, a callback with "p1" for user 42
                    // logs UNCHANGED; the same player id for user 43, or a new player id, is sent
                    // again.
                    if (playerId.equals(oldPlayerId) && user.mUserId == oldUserId) {
                        needToSendPlayerID = false;
                    }

                    if (mUpdatingPlayerId) {
                        Log.d(LOG_TAG, "currently inside updateUserPlayerId: userId = " + playerId);
                    } else if (needToSendPlayerID) {
                        Log.d(LOG_TAG, "calling updateUserPlayerId: userId = " + playerId);
                        trackAnalyticsEventDeviceRegistration( playerId, "ATTEMPT" );

                        // Raised before the request so later starts skip registration until a
                        // callback lowers it.
                        mUpdatingPlayerId = true;

                        UserUtil.updateUserPlayerId(MainActivity.this, playerId,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        Log.d(LOG_TAG, "updateUserPlayerId SUCCESS");
                                        // The pair is saved only after the server accepts it, so a
                                        // failed attempt is tried again on a later start.
                                        final SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString(CURRENT_PLAYER_ID_PREFERENCE_KEY, playerId);
                                        editor.putInt(CURRENT_USER_ID_PREFERENCE_KEY, user.mUserId);
                                        editor.apply();
                                        trackAnalyticsEventDeviceRegistration( playerId, "SUCCESS" );
                                        mUpdatingPlayerId = false;
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        if (error == null) {
                                            Log.d(LOG_TAG, "updateUserPlayerId NO_ERROR");
                                            trackAnalyticsEventDeviceRegistration( playerId, "FAILED_NO_ERROR" );
                                        }
                                        else if (error.networkResponse == null) {
                                            Log.d(LOG_TAG, "updateUserPlayerId NO_NETWORKRESPONSE");
                                            trackAnalyticsEventDeviceRegistration( playerId, "FAILED_NO_NETWORKRESPONSE" );
                                        } else {
                                            // A 422 is treated as already registered: the pair is
                                            // stored just as on success so it isn't sent again,
                                            // and it is tracked as DUPLICATE. Other errors store
                                            // nothing.
                                            if (error.networkResponse.statusCode == 422) {
                                                Log.d(LOG_TAG, "updateUserPlayerId 422 error");
                                                final SharedPreferences.Editor editor = prefs.edit();
                                                editor.putString(CURRENT_PLAYER_ID_PREFERENCE_KEY, playerId);
                                                editor.putInt(CURRENT_USER_ID_PREFERENCE_KEY, user.mUserId);
                                                editor.apply();
                                                trackAnalyticsEventDeviceRegistration( playerId, "DUPLICATE" );
                                            } else {
                                                Log.d(LOG_TAG, "Error registering playerId: " + error.getMessage());
                                                trackAnalyticsEventDeviceRegistration( playerId, "FAILED" );
                                            }
                                        }
                                        // Lowered on every error path so the next start can try
                                        // again.
                                        mUpdatingPlayerId = false;
                                    }
                                });
                    } else {
                        Log.d(LOG_TAG, "userId has not changed");
                        trackAnalyticsEventDeviceRegistration( playerId, "UNCHANGED" );
                    }
                }
            });
        }
        }
    }
}
