/*
 * Implements the login screen. Its three buttons lead to sign-up, login and forgot-password
 * handling. Sign-up and login are sent as broadcasts built by LoginActivity.IntentBuilder, and
 * forgot-password starts an activity. onStart attaches a form validator, a content observer and a
 * tap counter on the email field, and onStop detaches them in the reverse order. The typed email
 * or username, the password and the current user's content URI go into the saved-instance Bundle,
 * and are written back into the fields and mUser in onActivityCreated once the view exists.
 */
package io.heirloom.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import io.heirloom.app.R;
import io.heirloom.app.activities.ForgotPasswordActivity;
import io.heirloom.app.activities.LoginActivity;
import io.heirloom.app.analytics.AnalyticsEvent;
import io.heirloom.app.authentication.AuthenticationContentProvider;
import io.heirloom.app.authentication.FailureFieldType;
import io.heirloom.app.authentication.User;
import io.heirloom.app.common.ViewHolder;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.common.model.IBundleModel;
import io.heirloom.app.forms.FormValidator;

import java.lang.ref.WeakReference;

public class LoginFragment extends AuthenticationFragment implements IBundleModel {

	/**
	 * The set of view ids handed to ViewHolder when the login button is pressed.
	 */
	private static final int[] VIEW_IDS = {
		R.id.fragment_login_button,
		R.id.fragment_login_signup,
		R.id.fragment_login_password,
		R.id.fragment_login_forgot_password,
		R.id.fragment_login_email_or_username,
		R.id.authentication_fragment_error,
	};
	
	/**
	 * Keys under which toBundle stores state and fromBundle reads it back.
	 */
	public interface IBundleColumns {
    	public static final String START_EMAIL_OR_USERNAME = "START_EMAIL_OR_USERNAME";
		public static final String START_PASS = "START_PASS";
    	public static final String START_USER_URI = "START_USER_URI";
	}
	
	/**
	 * Fields the validator is told must not be empty before the login button counts as
	 * submittable.
	 */
	private static final int[] NON_EMPTY_TEXT_FIELDS = {
		R.id.fragment_login_email_or_username,	
		R.id.fragment_login_password
	};

	private FormValidator mFormValidator = null;
	private LoginEasterEgg mEasterEgg = null;
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View retVal = inflater.inflate(R.layout.fragment_login, container, false);
    	
    	View signUpView = retVal.findViewById(R.id.fragment_login_signup);
    	signUpView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onSignUpClicked();
			}
		});

    	View loginButton = retVal.findViewById(R.id.fragment_login_button);
    	loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onLoginButtonClicked();
			}
		});

    	
    	View forgotPasswordButton = retVal.findViewById(R.id.fragment_login_forgot_password);
    	forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onForgotPasswordButtonClicked();
			}
		});

    	return retVal;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Only restores on recreation. A first launch has no Bundle, and fromBundle would throw on
		// a null one.
		if(savedInstanceState != null) {
			fromBundle(savedInstanceState);
		}		
	}

	@Override
	public void onStart() {
		super.onStart();
		registerFormValidator();
		registerContentObserver();
		registerEasterEgg();
	}

	@Override
	protected void clearFieldErrors() {}
	
	@Override
	protected void adaptFieldError(FailureFieldType failureFieldType,
			String displayMessage) {}
	
	@Override
	public void onStop() {
		unregisterEasterEgg();
		unregisterContentObserver();
		unregisterFormValidator();
		super.onStop();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		toBundle(outState);
	}

	@Override
	public int getTitleResourceId() {
		return 0;
	}
	
	/* IBundleModel Implementation */

	@Override
	public void toBundle(Bundle bundle) {
		View rootView = getView();
		// Field text is saved only while the view exists, while the user URI is saved regardless.
		if (rootView != null) {
			EditText emailOrUsernameEdit = (EditText) rootView.findViewById(R.id.fragment_login_email_or_username);
			String emailOrUsername = emailOrUsernameEdit.getText().toString();
			bundle.putString(IBundleColumns.START_EMAIL_OR_USERNAME, emailOrUsername);
			
			EditText passwordEdit = (EditText) rootView.findViewById(R.id.fragment_login_password);
			String pass = passwordEdit.getText().toString();
			bundle.putString(IBundleColumns.START_PASS, pass);
		}

    	if(mUser != null) {
    		// The user is stored as its content URI built from mId, not as an object, and
    		// fromBundle queries it back from that URI.
    		String uri = AuthenticationContentProvider.buildContentUriUser(mUser.mId).toString();
    		bundle.putString(IBundleColumns.START_USER_URI, uri);
    	}
    	
	}

	@Override
	public void fromBundle(Bundle bundle) {
		// getView() must be non-null here. That holds when this is called from onActivityCreated,
		// which runs after onCreateView.
		View rootView = getView();
		
		String startEmailOrUsername = bundle.getString(IBundleColumns.START_EMAIL_OR_USERNAME);
		EditText emailOrUsernameEdit = (EditText) rootView.findViewById(R.id.fragment_login_email_or_username);
		// Empty saved values do not overwrite whatever is already in the fields.
		if(!TextUtils.isEmpty(startEmailOrUsername)) {
			emailOrUsernameEdit.setText(startEmailOrUsername);
		}
		
		String startPassword = bundle.getString(IBundleColumns.START_PASS);
		EditText passwordEdit = (EditText) rootView.findViewById(R.id.fragment_login_password);
		if(!TextUtils.isEmpty(startPassword)) {
			passwordEdit.setText(startPassword);
		}
		

    	String userUriStr = bundle.getString(IBundleColumns.START_USER_URI);
    	if(!TextUtils.isEmpty(userUriStr)) {
    		Uri contentUri = Uri.parse(userUriStr);
    		mUser = ContentProviderModelUtils.query(getActivity(), 
    				contentUri,
    				User.class);
    	}
	}

	/* Private Methods */

    private void onForgotPasswordButtonClicked() {
    	Context context = getActivity();
    	// getActivity() is null when the fragment is detached, in which case the tap does nothing.
    	if(context != null) {
			ForgotPasswordActivity.ForgotPasswordIntentBuilder intentBuilder = new ForgotPasswordActivity.ForgotPasswordIntentBuilder();
			Intent intent = intentBuilder.buildIntent(context);
			context.startActivity(intent);
    	}		
    	
	}
    
    private void registerEasterEgg() {
    	// The null guard keeps a repeated onStart from creating a second counter for the same
    	// field.
    	if(mEasterEgg == null) {
    		View emailOrUserNameView = getView().findViewById(R.id.fragment_login_email_or_username);
			mEasterEgg = new LoginEasterEgg(emailOrUserNameView, this);
		}
    }
    
    private void unregisterEasterEgg() {
    	if(mEasterEgg != null) {
    		View emailOrUserNameView = getView().findViewById(R.id.fragment_login_email_or_username);
    		mEasterEgg.unregister(emailOrUserNameView);
    	}
    	// The reference is cleared even when no counter existed, so the next onStart builds a
    	// fresh one with its tap count at zero.
    	mEasterEgg = null;
    }
    
	private void onSignUpClicked() {
		// The event is tracked before the broadcast that asks the host to show sign-up.
		trackSignUp();
		LoginActivity.IntentBuilder intentBuilder = new LoginActivity.IntentBuilder();
		Intent intent = intentBuilder.buildIntentShowSignUp();
		getActivity().sendBroadcast(intent);
	}
    
    private void onLoginButtonClicked() {
    	Context context = getActivity();
    	ViewHolder viewHolder = new ViewHolder(getView(), VIEW_IDS);
    	
    	// disable the log-in button
    	getView().findViewById(R.id.fragment_login_button).setEnabled(false);

    	EditText emailOrUsernameEdit = (EditText) viewHolder.findViewById(R.id.fragment_login_email_or_username);
    	String emailOrUsername = emailOrUsernameEdit.getText().toString();

    	// The user is resolved from the typed text before the broadcast. The same mUser is carried
    	// in the intent and later saved by toBundle.
    	mUser = queryOrInsertUserForEmail(emailOrUsername);
    	
    	EditText passwordEdit = (EditText) viewHolder.findViewById(R.id.fragment_login_password);
    	String pass = passwordEdit.getText().toString();
    	
    	LoginActivity.IntentBuilder intentBuilder = new LoginActivity.IntentBuilder();
    	Intent intent = intentBuilder.buildIntentLoginUser(mUser, emailOrUsername, pass);
    	context.sendBroadcast(intent);
    }
    
    private void onEasterEggActivated() {
    	View rootView = getView();
    	Activity activity = getActivity();
    	EditQuickRegFragment.SharedPreferencesManager preferencesManager = new EditQuickRegFragment.SharedPreferencesManager();

		String username = preferencesManager.getUsername(activity);
		// The fields are filled only when a stored username exists; otherwise the fields are left
		// as typed.
		if(!TextUtils.isEmpty(username)) {
			EditText emailOrUsernameEdit = (EditText) rootView.findViewById(R.id.fragment_login_email_or_username);
			emailOrUsernameEdit.setText(preferencesManager.getUsername(activity));			
			EditText passwordEdit = (EditText) rootView.findViewById(R.id.fragment_login_password);
			passwordEdit.setText(preferencesManager.getPass(activity));	
		}
		
    }

    private void registerFormValidator() {
		if(mFormValidator == null) {
			// The validator is built once per start with both text fields and the login button as
			// its submit view, and is bound to the current root view.
			mFormValidator = new FormValidator()
				.addNonEmptyTextFields(NON_EMPTY_TEXT_FIELDS)
				.addSubmitView(R.id.fragment_login_button)
				.register(getView());
		}
	}
    
    private void unregisterFormValidator() {
		if(mFormValidator != null) {
			mFormValidator.unregister();
			mFormValidator = null;
		}
	}
    
    /* Analytics methods */
    
    private void trackSignUp() {
    	AnalyticsEvent event = new AnalyticsEvent.Builder()
    		.withName("Registration.Actions.signup")
    		.build();
    	trackAnalyticsEvent(event);
    }

    /**
     * Builds the sign-in event in the same way trackSignUp builds the sign-up event, and passes it
     * to trackAnalyticsEvent.
     */
    private void trackSignIn() {
    	AnalyticsEvent event = new AnalyticsEvent.Builder()
    		.withName("Registration.Actions.signin")
    		.build();
    	trackAnalyticsEvent(event);
    }
    
    
    /* Inner Classes */
    
    private static class LoginEasterEgg {

    	/**
    	 * Every fifth tap triggers the callback: taps 1 to 4 do nothing, tap 5 fires and resets
    	 * the count, and tap 10 fires again.
    	 */
    	private static final int NUMBER_OF_CLICKS_BEFORE_ACTIVE = 5;
    	private static final Boolean SHOULD_REGISTER_LOGIN_EASTER_EGG = false;
    	
    	private int mClicks = 0;
    	/**
    	 * The fragment is held weakly, so the counter does not keep it reachable; if it has been
    	 * collected, the fifth tap only resets the count.
    	 */
    	private WeakReference<LoginFragment> mFragmentRef = null;
    	private boolean mRegistered = false;
    	
    	/**
    	 * Both arguments are required, and registration happens immediately in the constructor.
    	 */
    	public LoginEasterEgg(View view, LoginFragment fragment) {
    		if(view == null) {
    			throw new IllegalArgumentException("view");
    		}
    		if(fragment == null) {
    			throw new IllegalArgumentException("fragment");
    		}
    		mFragmentRef = new WeakReference<LoginFragment>(fragment);
    		register(view);
    	}
    	
    	public void unregister(View view) {
    		// The listener is cleared only if register set one, so a view whose listener was never
    		// replaced is left untouched.
    		if(mRegistered) {
    			view.setOnClickListener(null);
    		}
    	}
    	
    	private void register(View view) {
    		// The click listener is attached only when this flag is true. Otherwise mRegistered
    		// stays false and taps are never counted.
    		if(SHOULD_REGISTER_LOGIN_EASTER_EGG) {
    			mRegistered = true;
        		view.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View view) {
    					onViewClicked();
    				}
    			});
    		}
    	}
    	
    	private void onViewClicked() {
    		mClicks += 1;
    		if(mClicks >= NUMBER_OF_CLICKS_BEFORE_ACTIVE) {
    			LoginFragment fragment = mFragmentRef.get();
    			if(fragment != null) {
    				fragment.onEasterEggActivated();
    			}
    			reset();
    		}
    	}
    	
    	private void reset() {
    		mClicks = 0;
    	}
    }
}
