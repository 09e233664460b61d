/*
 * Lets the user enter and confirm a new password, then sends it in one of two modes. With a token
 * set, it resets the password through a password PATCH request that carries the token. Without
 * one, it changes the password for the signed-in user through a registration PATCH request. Submit
 * is enabled only when the form validator passes and both fields match, and a single error line
 * shows the highest-priority problem. On success, the stored login is cleared and the app returns
 * to LoginActivity; the token survives recreation through the saved-instance bundle.
 */
package io.heirloom.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.activities.LoginActivity;
import io.heirloom.app.authentication.LoginManager;
import io.heirloom.app.authentication.User;
import io.heirloom.app.authentication.UserNotAuthenticatedException;
import io.heirloom.app.common.model.IBundleModel;
import io.heirloom.app.forms.FormValidator;
import io.heirloom.app.net.ContentProviderOperationsListener;
import io.heirloom.app.net.RequestBuilder;
import io.heirloom.app.net.request.PatchPasswordRequest;
import io.heirloom.app.net.request.PatchRegistrationRequest;
import io.heirloom.app.net.response.EmptyResponse;

public class ChangeUserPasswordFragment extends BaseFragment implements FormValidator.ITextChangedListener,
	IBundleModel {
	private static final boolean DEBUG = false;
	private static final String LOG_TAG = ChangeUserPasswordFragment.class.getSimpleName();
	/**
	 * Passwords of 1 to 7 characters show the too-short error; an empty field shows none.
	 */
	private static final int MIN_PASSWORD_LENGTH = 8;

	private FormValidator mFormValidator = null;
	/**
	 * Last request failure. It is cleared on each submit so an old error does not remain on screen
	 * during a new attempt.
	 */
	private VolleyError mVolleyError = null;
	/**
	 * A non-empty value means reset mode; null or empty means change mode.
	 */
	private String mToken = null;
	private Handler mHandler = new Handler();

	private interface IBundleColumns {
		/**
		 * Prefixed with the class's canonical name to keep the key apart from other entries in the
		 * same bundle.
		 */
		public String TOKEN = ChangeUserPasswordFragment.class.getCanonicalName() + ".TOKEN";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Restores the token before onStart, so its title and mode checks see the saved value.
			fromBundle(savedInstanceState);
		}

		View retVal = inflater.inflate(R.layout.fragment_change_user_password, container, false);

		View submitView = retVal.findViewById(R.id.fragment_change_user_password_submit);
		submitView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onSubmitViewClicked();
			}
		});

		return retVal;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		toBundle(outState);
	}

	@Override
	public void onStart() {
		super.onStart();

		initActionBarTitle();
		// Must follow view creation because the validator binds to getView(). The null guard keeps
		// a repeated onStart from building a second validator.
		registerFormValidator();

		adaptView();
	}

	@Override
	public void onDestroy() {
		// The validator lives from the first onStart until onDestroy, not only while the fragment
		// is started.
		unregisterFormValidator();

		super.onDestroy();
	}

	@Override
	public int getTitleResourceId() {
		return 0;
	}

	/**
	 * Must be set before onStart for the reset title to appear; set later, it only changes which
	 * request submit sends.
	 */
	public void setToken(final String token) {
		mToken = token;
	}

	private void initActionBarTitle() {
		final Context context = getActivity();

		if (isResettingPassword()) {
			setActionBarTitle(context.getString(R.string.activity_title_reset_password));
		}
	}


	//////////////////////////////////////////////////////////////////////
	// ITextChangedListener
	//

	@Override
	public void onFormTextChanged(FormValidator validator, View view) {
		adaptView();
	}


	//////////////////////////////////////////////////////////////////////
	// IBundleModel
	//

	@Override
	public void toBundle(Bundle bundle) {
		bundle.putString(IBundleColumns.TOKEN, mToken);
	}

	@Override
	public void fromBundle(Bundle bundle) {
		mToken = bundle.getString(IBundleColumns.TOKEN);
	}

	private void onSubmitViewClicked() {
		final View rootView = getView();
		if (rootView != null) {
			final Activity context = getActivity();
			if (context != null) {
				// The old request error is cleared before adaptView so it is not redrawn for the
				// new attempt.
				mVolleyError = null;
				adaptView();
				// Progress stays visible until onPasswordSuccess or onPasswordError hides it.
				showProgress();
				EditText passEditText = (EditText) rootView.findViewById(R.id.fragment_change_user_password_pass);
				String pass = passEditText.getText().toString();

				if (isResettingPassword()) {
					resetPassword(context, pass);
				} else {
					changePassword(context, pass);
				}
			}
		}
	}

	private void resetPassword(final Context context, final String newPass) {
		final RequestBuilder requestBuilder = AppHandles.getRequestBuilder(context);
		PatchPasswordRequest request = requestBuilder.buildRequestPatchPassword(context, newPass, mToken,
				new Response.Listener<EmptyResponse>() {
					@Override
					public void onResponse(EmptyResponse emptyResponse) {
						onPasswordSuccess();
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						onPasswordError(volleyError);
					}
				},
				new ContentProviderOperationsListener(context));

		if (request != null) {
			RequestQueue requestQueue = AppHandles.getRequestQueue(context);
			requestQueue.add(request);
		}
	}

	private void changePassword(final Context context, final String newPass) {
		final RequestBuilder requestBuilder = AppHandles.getRequestBuilder(context);
		PatchRegistrationRequest request = null;

		try {
			request = requestBuilder.buildRequestPatchRegistration(context, newPass,
					new Response.Listener<User>() {
						@Override
						public void onResponse(User user) {
							onPasswordSuccess();
						}
					},
					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError volleyError) {
							onPasswordError(volleyError);
						}
					},
					new ContentProviderOperationsListener(context));
		} catch (UserNotAuthenticatedException unae) {
			// Wrapping the exception makes the not-signed-in case show the same generic error as a
			// failed request. request stays null, so nothing is queued.
			onPasswordError(new VolleyError(unae));
		}

		if (request != null) {
			RequestQueue requestQueue = AppHandles.getRequestQueue(context);
			requestQueue.add(request);
		}
	}

	private boolean isResettingPassword() {
		return !TextUtils.isEmpty(mToken);
	}

	private void onPasswordSuccess() {
		final Activity context = getActivity();
		if (context != null) {
			// runOnUiThread ensures the progress, keyboard and toast work runs on the main thread.
			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideProgress();
					hideSoftKeyBoard();
					Toast.makeText(context, R.string.fragment_change_user_password_success_toast, Toast.LENGTH_SHORT).show();
					delayedFinish();
				}
			});
		}
	}

	@Override
	public void delayedFinish() {
		// The 1 ms post lets the current UI work and the toast go out before the activity is
		// finished and replaced.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onDelayedFinish();
			}
		}, 1);
	}

	private void onDelayedFinish() {
		final Activity activity = getActivity();

		if (activity != null) {
			final LoginManager loginManager = AppHandles.getLoginManager(activity);
			// The login is cleared before LoginActivity starts, so it opens with no stored login.
			loginManager.clear(activity);

			LoginActivity.IntentBuilder intentBuilder = new LoginActivity.IntentBuilder();
			Intent intent = intentBuilder.buildIntent(activity);
			activity.startActivity(intent);
			activity.finish();
		}
	}

	private void onPasswordError(final VolleyError volleyError) {
		hideProgress();
		mVolleyError = volleyError;
		adaptViewError();
	}

	private void adaptView() {
		adaptViewSubmitButton();
		adaptViewError();
	}

	private void adaptViewSubmitButton() {
		View rootView = getView();
		if (rootView != null) {
			boolean enabled = isValidFormInput();
			View submitView = rootView.findViewById(R.id.fragment_change_user_password_submit);
			submitView.setEnabled(enabled);
		}
	}

	private boolean isValidFormInput() {
		boolean retVal = false;

		if (mFormValidator != null) {
			retVal = mFormValidator.isValid();
		}

		// Matching is checked only after the validator passes. A null validator (before onStart or
		// after onDestroy) keeps submit disabled.
		if (retVal) {
			retVal = doPasswordsMatch();
		}

		return retVal;
	}

	private boolean doPasswordsMatch() {
		boolean retVal = false;

		View rootView = getView();
		if (rootView != null) {
			EditText passEditText = (EditText) rootView.findViewById(R.id.fragment_change_user_password_pass);
			String pass = passEditText.getText().toString();

			EditText confirmEditText = (EditText) rootView.findViewById(R.id.fragment_change_user_password_confirm);
			String confirm = confirmEditText.getText().toString();

			// Two empty fields would compare equal, so emptiness is rejected first and counts as
			// no match.
			if (!TextUtils.isEmpty(pass) && !TextUtils.isEmpty(confirm)) {
				retVal = pass.equals(confirm);
			}
		}

		return retVal;
	}

	private void registerFormValidator() {
		if (mFormValidator == null) {
			mFormValidator = new FormValidator()
					.addPasswordField(R.id.fragment_change_user_password_pass)
					.addPasswordField(R.id.fragment_change_user_password_confirm)
					.register(getView());
			mFormValidator.addTextChangedListener(this);
		}
	}

	private void unregisterFormValidator() {
		if (mFormValidator != null) {
			mFormValidator.unregister();
			mFormValidator = null;
		}
	}

	/**
	 * Shows at most one message, in priority order: too short, then mismatch, then request error;
	 * if none applies, the error view is hidden. Example: "abc" in the first field shows the
	 * too-short error even when the confirm field differs.
	 */
	private void adaptViewError() {
		boolean adapted = adaptViewErrorPasswordTooShort();

		if (!adapted) {
			adapted = adaptViewErrorPasswordsDoNotMatch();
		}

		if (!adapted) {
			adapted = adaptViewVolleyError();
		}

		if (!adapted) {
			adaptViewErrorNone();
		}
	}

	private boolean adaptViewErrorPasswordTooShort() {
		boolean retVal = false;

		View rootView = getView();
		if (rootView != null) {
			EditText passEditText = (EditText) rootView.findViewById(R.id.fragment_change_user_password_pass);
			String pass = passEditText.getText().toString();

			// Example: length 5 is above 0 and below 8, so the message shows. Lengths 0 and 8 both
			// fall through to the next check.
			if (pass.length() > 0 && pass.length() < MIN_PASSWORD_LENGTH) {
				adaptViewErrorMsg(R.string.fragment_change_user_password_error_password_too_short);
				retVal = true;
			} else {
				retVal = false;
			}
		}

		return retVal;
	}

	private boolean adaptViewErrorPasswordsDoNotMatch() {
		boolean retVal = false;

		// A mismatch is reported only once the validator accepts both fields, so a half-filled
		// form shows no mismatch error.
		if (mFormValidator != null && mFormValidator.isValid()) {
			if (!doPasswordsMatch()) {
				adaptViewErrorMsg(R.string.fragment_change_user_password_error_password_do_not_match);
				retVal = true;
			}
		}

		return retVal;
	}

	private boolean adaptViewVolleyError() {
		boolean retVal = false;

		if (mVolleyError != null) {
			adaptViewErrorMsg(R.string.fragment_change_user_password_error);
			retVal = true;
		}

		return retVal;
	}

	private void adaptViewErrorMsg(int errorResId) {
		final View rootView = getView();
		if (rootView != null) {
			TextView textView = (TextView) rootView.findViewById(R.id.fragment_change_user_password_error);
			textView.setText(errorResId);
			textView.setVisibility(View.VISIBLE);
		}
	}

	private void adaptViewErrorNone() {
		final View rootView = getView();
		if (rootView != null) {
			((TextView) rootView.findViewById(R.id.fragment_change_user_password_error)).setVisibility(View.GONE);
		}
	}

	private void showProgress() {
		setProgressVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		setProgressVisibility(View.GONE);
	}

	/**
	 * Does nothing when the view is gone, so a callback that arrives after the view is destroyed
	 * has no effect.
	 */
	private void setProgressVisibility(int visibility) {
		View rootView = getView();
		if (rootView != null) {
			View progressView = rootView.findViewById(R.id.fragment_change_user_password_progress);
			progressView.setVisibility(visibility);
		}
	}
}
