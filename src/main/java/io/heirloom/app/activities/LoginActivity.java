/*
 * Runs the sign-in screen, which hosts an overview pager, a login form and a sign-up form, and
 * drives authentication through broadcasts. While the activity is started, one receiver listens
 * for "show" actions and for user actions whose data is a user content URI, and onIntent
 * dispatches each one. Login and sign-up requests go through LoginManager; failures write an error
 * message back into the stored user record, and success saves the user, sets analytics values and
 * finishes the activity. The last reported overview page is kept so the back key can step the
 * pager backwards. A one-time notice dialog appears on every resume until either of its buttons is
 * pressed.
 */
package io.heirloom.app.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.MainActivity;
import io.heirloom.app.R;
import io.heirloom.app.analytics.AnalyticsEvent;
import io.heirloom.app.analytics.MixPanelManager;
import io.heirloom.app.authentication.AuthenticationContentProvider;
import io.heirloom.app.authentication.CreateUserError;
import io.heirloom.app.authentication.IAuthenticationError;
import io.heirloom.app.authentication.LoginError;
import io.heirloom.app.authentication.LoginManager;
import io.heirloom.app.authentication.User;
import io.heirloom.app.common.GenericBroadcastReceiver;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.contacts.UserContactsManager;
import io.heirloom.app.fragments.AuthenticationFragment;
import io.heirloom.app.fragments.LoginFragment;
import io.heirloom.app.fragments.SignUpFragment;
import io.heirloom.app.net.VolleyErrorResponseParser;
import io.heirloom.app.regwall.RegWallOverviewFragment;

import java.lang.ref.WeakReference;

/**
 * Implements the receiver's listener interface so that broadcasts matched by the filters in
 * registerBroadcastReceiver are dispatched in onIntent.
 */
public class LoginActivity extends FragmentContainerActivity implements GenericBroadcastReceiver.IListener {
	private static final String LOG_TAG = LoginActivity.class.getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * Non-null exactly while registered, so repeated onStart/onStop calls never register or
	 * unregister twice.
	 */
	private BroadcastReceiver mBroadcastReceiver = null;
	/**
	 * Created on first use in getAuthenticationErrorFromVolley and reused afterwards.
	 */
	private VolleyErrorResponseParser mVolleyErrorResponseParser = null;
	/**
	 * Last page index reported by a page-changed broadcast; starts at 0, the first page, and
	 * drives back-key handling and the overview's start page.
	 */
	private int mCurrentOverviewPageIndex = 0;
	/**
	 * Non-null only while the notice is showing; either button or onPause clears it.
	 */
	private AlertDialog sunsetAlertDialog = null;

	/**
	 * Builds and recognises every broadcast this activity handles; the action and extra names are
	 * private, so senders and this activity must both go through it.
	 */
	public static class IntentBuilder extends FragmentContainerActivity.IntentBuilder {
		private static final String AUTHORITY = "io.heirloom.app.";
		private static final String ACTION_SIGN_UP_USER = AUTHORITY + "SIGN_UP_USER";
		private static final String ACTION_LOGIN_USER = AUTHORITY + "LOGIN_USER";
		private static final String ACTION_SHOW_LOGIN = AUTHORITY + "SHOW_LOGIN";
		private static final String ACTION_SHOW_SIGN_UP = AUTHORITY + "SHOW_SIGN_UP";
		private static final String ACTION_PAGE_CHANGED = "ACTION_PAGE_CHANGED";

		private static final String EXTRA_EMAIL_OR_USER_NAME = "EXTRA_EMAIL_OR_USER_NAME";
		private static final String EXTRA_PASS = "EXTRA_PASS";
		private static final String EXTRA_PAGE_INDEX = "EXTRA_PAGE_INDEX";

		/**
		 * User actions carry a user URI as data, so they get their own filter with a MIME type;
		 * the data-less show actions go in a separate filter because a filter naming a data type
		 * would not match them.
		 */
		public String[] getUserActions() {
			return new String[] {
					ACTION_SIGN_UP_USER,
					ACTION_LOGIN_USER
			};
		}
		public String[] getShowActions() {
			return new String[] {
					ACTION_SHOW_LOGIN,
					ACTION_SHOW_SIGN_UP,
					ACTION_PAGE_CHANGED,
			};
		}

		/**
		 * Launch intent that opens this activity with the overview fragment first.
		 */
		public Intent buildIntent(Context context) {
			return buildIntentForFragment(context, LoginActivity.class, RegWallOverviewFragment.class);
		}
		/**
		 * Returns null when the intent has no password extra.
		 */
		public String getPassForIntent(Intent intent) {
			String retVal = intent.getStringExtra(EXTRA_PASS);
			return retVal;
		}
		public boolean isIntentLoginUser(Intent intent) {
			return isIntentForAction(intent, ACTION_LOGIN_USER);
		}
		/**
		 * The user must already be stored under the URI built from user.mId, because the receiving
		 * side reloads it from that URI rather than from extras.
		 */
		public Intent buildIntentLoginUser(User user, String emailOrUsername, String pass) {
			Intent retVal = new Intent(ACTION_LOGIN_USER);
			Uri data = AuthenticationContentProvider.buildContentUriUser(user.mId);
			retVal.setData(data);

			retVal.putExtra(EXTRA_EMAIL_OR_USER_NAME, emailOrUsername);
			retVal.putExtra(EXTRA_PASS, pass);

			return retVal;
		}
		public boolean isIntentSignUpUser(Intent intent) {
			return isIntentForAction(intent, ACTION_SIGN_UP_USER);
		}
		/**
		 * Unlike the login intent, this carries only the password beside the user URI.
		 */
		public Intent buildIntentSignUpUser(User user, String pass) {
			Intent retVal = new Intent(ACTION_SIGN_UP_USER);
			Uri data = AuthenticationContentProvider.buildContentUriUser(user.mId);
			retVal.setData(data);

			retVal.putExtra(EXTRA_PASS, pass);

			return retVal;
		}
		public boolean isIntentShowLogin(Intent intent) {
			return isIntentForAction(intent, ACTION_SHOW_LOGIN);
		}
		public Intent buildIntentShowLogin() {
			Intent retVal = new Intent(ACTION_SHOW_LOGIN);
			return retVal;
		}
		public boolean isIntentShowSignUp(Intent intent) {
			return isIntentForAction(intent, ACTION_SHOW_SIGN_UP);
		}
		public Intent buildIntentShowSignUp() {
			Intent retVal = new Intent(ACTION_SHOW_SIGN_UP);
			return retVal;
		}

		/**
		 * Sent as the overview pager changes page; the new index travels in an int extra.
		 */
		public Intent buildIntentOverviewPageScrolled(int newPage) {
			Intent retVal = new Intent(ACTION_PAGE_CHANGED);
			retVal.putExtra(EXTRA_PAGE_INDEX, newPage);
			return retVal;
		}
		public boolean isIntentPageScrolled(Intent intent) {
			String action = intent.getAction();
			return ACTION_PAGE_CHANGED.equals(action);
		}
		/**
		 * A missing extra reads as 0, the first page.
		 */
		public int getPageForIntent(Intent intent) {
			int retVal = intent.getIntExtra(EXTRA_PAGE_INDEX, 0);
			return retVal;
		}
	}

	/**
	 * Receiver is tied to onStart/onStop, so broadcasts are handled only while the activity is
	 * visible.
	 */
	@Override
	public void onStart() {
		super.onStart();
		registerBroadcastReceiver();
	}
	@Override
	public void onStop() {
		unregisterBroadcastReceiver();
		super.onStop();
	}

	/**
	 * Shows the notice on every resume; onPause dismisses it, so an unanswered notice comes back
	 * on the next resume.
	 */
	@Override
	public void onResume() {
		super.onResume();
		showSunsetAlert();
	}

	@Override
	public void onPause() {
		super.onPause();
		hideSunsetAlert();
	}

	private void showSunsetAlert() {
		// Defaults to true, so the notice keeps appearing until a button stores false under this
		// key.
		boolean showAlert = getSharedPreferences().getBoolean("SHOW_SUNSET_ALERT_PREFERENCE_KEY", true);

		if (showAlert) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
			builder.setTitle("Notice");
			builder.setMessage("The Heirloom app will be shutting down on August 1, 2017.  Please save your photos.");
			builder.setPositiveButton("Learn More", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// User clicked OK button

					SharedPreferences prefs = getSharedPreferences();
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("SHOW_SUNSET_ALERT_PREFERENCE_KEY", false);
					// commit writes synchronously, so the flag is saved before the browser is
					// started.
					editor.commit();

					// Clear reference
					sunsetAlertDialog = null;

					// Launch the browser to go to the HeirloomApp site.

					String appStoreUrl = "https://vendor.example/app";

					// ACTION_VIEW with a web URL lets the system choose an app to open the page.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(appStoreUrl));
					startActivity(intent);
				}
			});

			// Cancel also stores false, so either button turns the notice off for good.
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// User canceled
					SharedPreferences prefs = getSharedPreferences();
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("SHOW_SUNSET_ALERT_PREFERENCE_KEY", false);
					editor.commit();

					// Clear reference
					sunsetAlertDialog = null;
				}
			});

			sunsetAlertDialog = builder.create();
			// Touching outside doesn't close it; the back key still can, without writing the flag,
			// so the notice returns on the next resume.
			sunsetAlertDialog.setCanceledOnTouchOutside(false);
			sunsetAlertDialog.show();
		}
	}

	/**
	 * Dismisses and forgets the dialog; does nothing when no notice is showing.
	 */
	private void hideSunsetAlert() {
		if (sunsetAlertDialog != null) {
			sunsetAlertDialog.dismiss();
			sunsetAlertDialog = null;
		}
	}

	/**
	 * Reads the private preferences file named by MainActivity's constant, so the notice flag is
	 * shared with code that uses the same name.
	 */
	private SharedPreferences getSharedPreferences() {
		return this.getSharedPreferences(
				MainActivity.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * With the login or sign-up form found, back gets default handling, which pops the back stack.
	 * Otherwise the overview is showing and back first steps the pager one page back; only on page
	 * 0 does it fall through to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		final boolean retVal;
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK: {
				AuthenticationFragment fragment = getFragment();
				if (fragment != null) {
					retVal = super.onKeyDown(keyCode, event);
				} else {
					boolean backHandled = onProcessBackForOverview();
					if (!backHandled) {
						retVal = super.onKeyDown(keyCode, event);
					} else {
						retVal = backHandled;
					}
				}
				} break;
			default: {
				retVal = super.onKeyDown(keyCode, event);
			} break;
		}
		return retVal;
	}

	/**
	 * Example: index 2 gives newIndex 1, the pager scrolls to page 1 and back is consumed; index 0
	 * gives -1, so false is returned.
	 */
	private boolean onProcessBackForOverview() {
		boolean retVal = false;
		int newIndex = mCurrentOverviewPageIndex - 1;
		if (newIndex >= 0) {
			// Looked up by the tag showFragment uses, the class's canonical name.
			RegWallOverviewFragment fragment = getRegWallOverviewFragment();
			fragment.onScrollBackToPage(newIndex);
			retVal = true;
		}
		
		return retVal;
	}

	@Override
	protected int getContentViewLayout() {
		return R.layout.activity_login;
	}

	/**
	 * User actions are tested before show actions; any other action throws
	 * IllegalArgumentException.
	 */
	@Override
	public void onIntent(Context context, Intent intent) {
		IntentBuilder intentBuilder = new IntentBuilder();
		if (intentBuilder.isIntentSignUpUser(intent)) {
			User user = getUserForIntent(intent);
			String pass = intentBuilder.getPassForIntent(intent);
			onCreateUser(user, pass);
		} else if (intentBuilder.isIntentLoginUser(intent)) {
			User user = getUserForIntent(intent);
			String pass = intentBuilder.getPassForIntent(intent);
			onLoginUser(user, pass);
		} else if (intentBuilder.isIntentShowLogin(intent)) {
			onShowLogin();
		} else if (intentBuilder.isIntentShowSignUp(intent)) {
			onShowSignUp();
		} else if (intentBuilder.isIntentPageScrolled(intent)) {
			int newPageIndex = intentBuilder.getPageForIntent(intent);
			onPageScrolled(newPageIndex);
		} else {
			throw new IllegalArgumentException("unsupported intent ["+intent.getAction()+"]");
		}
	}

	@Override
	public void showException(Exception e) {

	}

	/**
	 * Only records the index; the pager has already moved itself.
	 */
	private void onPageScrolled(int newPageIndex) {
		mCurrentOverviewPageIndex = newPageIndex;
	}

	private void onShowLogin() {
		showFragment(LoginFragment.class);
	}
	private void onShowSignUp() {
		showFragment(SignUpFragment.class);
	}
	/**
	 * Creates the fragment by reflection, so it needs a public no-argument constructor; if
	 * creation fails the trace is printed and nothing is shown.
	 */
	private void showFragment(Class<? extends Fragment> fragmentClass) {
		Fragment fragment = null;
		{
			try {
				fragment = fragmentClass.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		if (fragment != null) {
			// An overview fragment created here resumes at the page last reported by broadcast.
			if (RegWallOverviewFragment.class.isAssignableFrom(fragmentClass)) {
				RegWallOverviewFragment regWallOverviewFragment = (RegWallOverviewFragment)fragment;
				regWallOverviewFragment.setStartPage(mCurrentOverviewPageIndex);
			}

			FragmentManager fm = getSupportFragmentManager();
			// The four animations are enter and exit for the forward move, then popEnter and
			// popExit for going back.
			fm.beginTransaction()
					.setCustomAnimations(
							R.anim.translate_from_right, R.anim.translate_to_left,
							R.anim.translate_from_left, R.anim.translate_to_right
					)
					.replace(R.id.activity_fragment_container_container, fragment, fragmentClass.getCanonicalName())
					.addToBackStack(null)
					.commit()
			;
			// Runs the commit at once, so getFragment and tag lookups see the new fragment right
			// away.
			fm.executePendingTransactions();
		}
	}

	/**
	 * Checks the login tag first, then the sign-up tag, and returns null when neither is found;
	 * callers read null as the overview being on screen. The cast requires both forms to be
	 * AuthenticationFragment subclasses.
	 */
	public AuthenticationFragment getFragment() {
		AuthenticationFragment retVal = null;

		String[] fragmentTags = new String[] {
				LoginFragment.class.getCanonicalName(),
				SignUpFragment.class.getCanonicalName(),
		};
		FragmentManager fm = getSupportFragmentManager();
		for (String fragmentTag : fragmentTags) {
			retVal = (AuthenticationFragment)fm.findFragmentByTag(fragmentTag);
			if (retVal != null) {
				break;
			}
		}
		return retVal;
	}

	/**
	 * Throws IllegalArgumentException when the intent has no data URI; otherwise loads the User
	 * from that URI through the content provider.
	 */
	private User getUserForIntent(Intent intent) {
		Uri userUri = intent.getData();
		if (userUri == null) {
			throw new IllegalArgumentException("Invalid intent data");
		}
		User retVal = ContentProviderModelUtils.query(this, userUri, User.class);
		return retVal;
	}

	/**
	 * Shows progress on the current form, then starts the request; success goes to
	 * onCreateUserSuccess and failure to a listener holding this same user.
	 */
	private void onCreateUser(User user, String password) {
		AuthenticationFragment fragment = getFragment();
		if (fragment != null) {
			fragment.showProgress();
		}

		LoginManager loginManager = AppHandles.getLoginManager(this);
		loginManager.createUser(this,
				user,
				password,
				new Response.Listener<User>() {
					@Override
					public void onResponse(User user) {
						onCreateUserSuccess(user);
					}
				},
				new CreateUserErrorListener(this, user)
		);
	}
	/**
	 * Writes the user back to its row keyed by mId; both success data and error fields are
	 * persisted this way.
	 */
	private void updateUser(User user) {
		Uri uri = AuthenticationContentProvider.buildContentUriUser(user.mId);
		ContentProviderModelUtils.update(this, uri, user);
	}

	/**
	 * The parser maps the Volley error into the given error class; callers allow for a null
	 * result.
	 */
	private IAuthenticationError getAuthenticationErrorFromVolley(VolleyError error, Class<? extends IAuthenticationError> clazz) {
		if (mVolleyErrorResponseParser == null) {
			mVolleyErrorResponseParser = new VolleyErrorResponseParser();
		}
		IAuthenticationError authError = (IAuthenticationError)mVolleyErrorResponseParser.parse(error, clazz);
		return authError;
	}
	private void onCreateUserFailed(User user, VolleyError error) {
		AuthenticationFragment fragment = getFragment();
		if (fragment != null) {
			fragment.hideProgress();
		}

		IAuthenticationError authenticationErrorFromVolley = getAuthenticationErrorFromVolley(error, CreateUserError.class);
		// Example: when the parser returns null, the message comes from the generic
		// could-not-create string and the failure field below becomes null.
		user.mAuthenticationError = (authenticationErrorFromVolley != null) ? authenticationErrorFromVolley.getErrorMsg() : getString(R.string.auth_error_could_not_create_user);
		user.mAuthenticationErrorField = (authenticationErrorFromVolley != null) ? authenticationErrorFromVolley.getFailureFieldType() : null;

		updateUser(user);
	}
	/**
	 * Initialises the session count, then registers mUserId, not the row key mId used in content
	 * URIs, with the analytics manager before finishing.
	 */
	private void onCreateUserSuccess(User user) {
		MylestonedAlertActivity.initSessionCount(this);

		// register the new user id with mixpanel
		MixPanelManager mixPanelManager = AppHandles.getMixPanelManager(this);
		mixPanelManager.registerUserId(String.valueOf(user.mUserId));

		completeUserLogin(user);
	}

	/**
	 * Only the login path records the sign-in event; sign-up goes straight to completion.
	 */
	private void onLoginUserSuccess(User user) {
		trackLoginUserSuccess();
		completeUserLogin(user);
	}

	/**
	 * Shared end of both success paths: hide progress, store the returned user, set analytics
	 * values, then finish and return to the caller.
	 */
	private void completeUserLogin(User user) {
		AuthenticationFragment fragment = getFragment();
		if (fragment != null) {
			fragment.hideProgress();
		}
		
		// save user details in local db
		updateUser(user);

		// set user analytics properties
		handleUserPrefs(user);

		// Finishing the activity is the only step that leaves the screen after success.
		finish();
	}

	private void handleUserPrefs(User user) {
		SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		setMixpanelUserSuperProperty( user );
	}


	private boolean haveContactsPermission() {
		final boolean retVal;
		
 		int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
 		retVal = (permissionStatus == PackageManager.PERMISSION_GRANTED);
 		
 		return retVal;
	}
	
	private void syncDeviceContacts() {
		final Activity activity = this;
		UserContactsManager.IDeviceSyncListener syncListener = new UserContactsManager.IDeviceSyncListener() {
			@Override
			public void onDone() {
				Toast.makeText(activity, R.string.invites_syncing_done, Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onError() {
				Toast.makeText(activity, R.string.invites_send_to_server_error, Toast.LENGTH_LONG).show();
			}
		};
		
		Toast.makeText(this, R.string.invites_syncing_device, Toast.LENGTH_SHORT).show();
	    new UserContactsManager(this)
	    	.withListener(syncListener)
	    	.syncAddressBookContacts();
	}

	private void onLoginUserFailed(User user, VolleyError error) {
		AuthenticationFragment fragment = getFragment();
		if (fragment != null) {
			fragment.hideProgress();
		}

		// Unlike sign-up, only the message is set; mAuthenticationErrorField keeps whatever value
		// it already had.
		IAuthenticationError authenticationErrorFromVolley = getAuthenticationErrorFromVolley(error, LoginError.class);
		user.mAuthenticationError = (authenticationErrorFromVolley != null) ? authenticationErrorFromVolley.getErrorMsg() : getString(R.string.auth_error_could_not_login);

		updateUser(user);
	}

	/**
	 * Same flow as onCreateUser but via LoginManager.login, with success going to
	 * onLoginUserSuccess.
	 */
	private void onLoginUser(User user, String password) {
		AuthenticationFragment fragment = getFragment();
		if (fragment != null) {
			fragment.showProgress();
		}

		LoginManager loginManager = AppHandles.getLoginManager(this);
		loginManager.login(this,
				user,
				password,
				new Response.Listener<User>() {
					@Override
					public void onResponse(User user) {
						onLoginUserSuccess(user);
					}
				},
				new LoginErrorListener(this, user)
		);
	}

	/**
	 * One action entry per show action; no data type, so it matches the data-less show intents.
	 */
	private IntentFilter createShowIntentFilter(IntentBuilder intentBuilder) {
		IntentFilter retVal = new IntentFilter();
		String[] showActions = intentBuilder.getShowActions();
		for (String showAction : showActions) {
			retVal.addAction(showAction);
		}
		return retVal;
	}
	private RegWallOverviewFragment getRegWallOverviewFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		RegWallOverviewFragment retVal = (RegWallOverviewFragment)fragmentManager.findFragmentByTag(RegWallOverviewFragment.class.getCanonicalName());
		return retVal;
	}

	/**
	 * Id 0 only serves to build a user URI whose MIME type the provider reports; addDataType
	 * throws MalformedMimeTypeException for an invalid type.
	 */
	private IntentFilter createUserFilter(IntentBuilder intentBuilder) throws IntentFilter.MalformedMimeTypeException {
		IntentFilter retVal = new IntentFilter();
		
		Uri userUri = AuthenticationContentProvider.buildContentUriUser(0);
		String dataType = getContentResolver().getType(userUri);
		retVal.addDataType(dataType);
		
		String[] userActions = intentBuilder.getUserActions();
		for (String userAction : userActions) {
			retVal.addAction(userAction);	
		}
		
		
		return retVal;
	}
	/**
	 * Registers one receiver under two filters, the show filter first.
	 */
	private void registerBroadcastReceiver() {
		if (mBroadcastReceiver == null) {
			IntentBuilder intentBuilder = new IntentBuilder();

			mBroadcastReceiver = new GenericBroadcastReceiver(this);

			IntentFilter showFilter = createShowIntentFilter(intentBuilder);
			GenericBroadcastReceiver.register(this, mBroadcastReceiver, showFilter);

			IntentFilter userFilter = null;
			try {
				userFilter = createUserFilter(intentBuilder);
			} catch (IntentFilter.MalformedMimeTypeException e) {
				// If the user filter can't be built, the show actions stay registered but login
				// and sign-up broadcasts are not received.
				return;
			}
			GenericBroadcastReceiver.register(this, mBroadcastReceiver, userFilter);
		}
	}

	/**
	 * Static listeners hold the activity only weakly, so a pending request doesn't keep it alive;
	 * if it has been collected, the error is dropped. mUser is the record that receives the error.
	 */
	private abstract static class AuthenticationErrorListener implements Response.ErrorListener {
		protected WeakReference<LoginActivity> mActivityRef = null;
		protected User mUser = null;

		public AuthenticationErrorListener(LoginActivity activity, User user) {
			mActivityRef = new WeakReference<>(activity);
			mUser = user;
		}
	}
	/**
	 * Routes a failed sign-up to onCreateUserFailed on the activity, if it still exists.
	 */
	private static class CreateUserErrorListener extends AuthenticationErrorListener {

		public CreateUserErrorListener(LoginActivity activity, User user) {
			super(activity, user);
		}
		@Override
		public void onErrorResponse(VolleyError error) {
			LoginActivity activity = mActivityRef.get();
			if (activity != null) {
				activity.onCreateUserFailed(mUser, error);
			}
		}
	}

	/**
	 * Routes a failed login to onLoginUserFailed on the activity, if it still exists.
	 */
	private static class LoginErrorListener extends AuthenticationErrorListener {

		public LoginErrorListener(LoginActivity activity, User user) {
			super(activity, user);
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			LoginActivity activity = mActivityRef.get();
			if (activity != null) {
				activity.onLoginUserFailed(mUser, error);
			}
		}
	}
	/**
	 * Stores the server user id as the "userId" property, in string form, for later analytics
	 * events.
	 */
	private void setMixpanelUserSuperProperty(User user){
		MixPanelManager mixPanelManager = AppHandles.getMixPanelManager(this);
		mixPanelManager.registerSuperProperty("userId",new Integer(user.mUserId).toString());
	}

	/**
	 * Clears the field so the next onStart registers again.
	 */
	private void unregisterBroadcastReceiver() {
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
			mBroadcastReceiver = null;
		}
	}

	/**
	 * Records a fixed-name event through the superclass tracker.
	 */
	private void trackLoginUserSuccess () {


		AnalyticsEvent event = new AnalyticsEvent.Builder()
				.withName("Registration.Signin.done")
				.build();
		trackAnalyticsEvent(event);
	}

}
