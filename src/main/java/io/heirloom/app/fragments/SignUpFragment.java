/*
 * Collects username, name, email and password for a new account, checks them, and hands the
 * sign-up to LoginActivity through a broadcast. onStart registers the content observer, a
 * FormValidator over the fields, and input filters; onStop undoes the first two in reverse order.
 * On submit, the password length is checked here. The user row for the email is then looked up or
 * inserted, updated with username and name, and broadcast together with the password.
 * Field-specific failures passed to adaptFieldError appear on the matching field. The field texts
 * and the user URI are saved in instance state and restored once the activity is created.
 */
package io.heirloom.app.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import io.heirloom.app.R;
import io.heirloom.app.activities.LoginActivity;
import io.heirloom.app.analytics.AnalyticsEvent;
import io.heirloom.app.authentication.AuthenticationContentProvider;
import io.heirloom.app.authentication.FailureFieldType;
import io.heirloom.app.authentication.User;
import io.heirloom.app.common.model.ContentProviderModelUtils;
import io.heirloom.app.common.model.IBundleModel;
import io.heirloom.app.forms.FormValidator;

public class SignUpFragment extends AuthenticationFragment implements IBundleModel {
  private static final String LOG_TAG = SignUpFragment.class.getSimpleName();
  private static final boolean DEBUG = false;
  /**
   * Passwords shorter than this are rejected before anything is sent; 8 characters pass and 7 do
   * not.
   */
  private static final int MIN_PASSWORD_LENGTH = 8;
  /**
   * Fields the validator requires to be non-empty; the same four are saved to and restored from
   * the bundle.
   */
  private static final int[] NON_EMPTY_FIELD_VIEWS = {
          R.id.fragment_signup_username,
          R.id.fragment_signup_name,
          R.id.fragment_signup_email,
          R.id.fragment_signup_password };
  /**
   * Created in onStart and set back to null in onStop, so it is null while the fragment is
   * stopped.
   */
  private FormValidator mFormValidator = null;

  public SignUpFragment() {
    super();
  }

  @Override
  public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View retVal = inflater.inflate(R.layout.fragment_signup, container, false);
    View signUpButton = retVal.findViewById(R.id.fragment_signup_button);
    signUpButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onSignUpButtonClicked();
      }
    });
    View showLoginView = retVal.findViewById(R.id.fragment_signup_show_login);
    showLoginView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onShowLoginClicked();
      }
    });
    return retVal;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Runs after super.onStart, when getView() already returns the inflated layout that the
    // validator and the filters look fields up in.
    registerContentObserver();
    registerFormValidator();
    addFormFilters();
  }

  @Override
  protected void clearFieldErrors() {
    // Clears the error marker on all four fields; does nothing if the view is gone.
    View rootView = getView();
    if (rootView != null) {
      EditText emailField = (EditText) rootView.findViewById(R.id.fragment_signup_email);
      EditText usernameField = (EditText) rootView.findViewById(R.id.fragment_signup_username);
      EditText nameField = (EditText) rootView.findViewById(R.id.fragment_signup_name);
      EditText passField = (EditText) rootView.findViewById(R.id.fragment_signup_password);
      emailField.setError(null);
      usernameField.setError(null);
      nameField.setError(null);
      passField.setError(null);
    }
  }

  @Override
  protected void adaptFieldError(FailureFieldType failureFieldType, String message) {
    View rootView = getView();
    if (rootView != null) {
      EditText textField = null;
      // A failure type with no case here leaves textField null, so no field shows the message.
      switch (failureFieldType) {
        case Username:
          textField = (EditText) rootView.findViewById(R.id.fragment_signup_username);
          break;
        case Password:
          textField = (EditText) rootView.findViewById(R.id.fragment_signup_password);
          break;
        case Email:
          textField = (EditText) rootView.findViewById(R.id.fragment_signup_email);
          break;
        case Name:
          textField = (EditText) rootView.findViewById(R.id.fragment_signup_name);
          break;
      }
      if (textField != null) {
        textField.setError(message);
      }
    }
  }

  @Override
  public void onStop() {
    // Undoes onStart's registrations in reverse order before the base class stops.
    unregisterFormValidator();
    unregisterContentObserver();
    super.onStop();
  }

  @Override
  public int getTitleResourceId() {
    return 0;
  }

  private void addFormFilters() {
    View rootView = getView();
    if (rootView != null) {
      // One filter array is shared by the email and username fields; setFilters replaces any
      // earlier filters, so running this on every onStart does not stack them, and name and
      // password get no filter.
      InputFilter[] filters = { new LoginFilter.UsernameFilterGeneric() };
      EditText emailField = (EditText) rootView.findViewById(R.id.fragment_signup_email);
      Editable emailText = emailField.getText();
      emailText.setFilters(filters);
      EditText usernameField = (EditText) rootView.findViewById(R.id.fragment_signup_username);
      Editable usernameText = usernameField.getText();
      usernameText.setFilters(filters);
    }
  }

  private void registerFormValidator() {
    // Rebuilt on each start, because onStop sets it back to null.
    if (mFormValidator == null) {
      mFormValidator = new FormValidator()
              .addNonEmptyTextFields(NON_EMPTY_FIELD_VIEWS)
              .addEmailField(R.id.fragment_signup_email)
              .addUserNameField(R.id.fragment_signup_username)
              .addUserNameField(R.id.fragment_signup_name)
              .addPasswordField(R.id.fragment_signup_password)
              .addSubmitView(R.id.fragment_signup_button)
              .register(getView());
    }
  }

  private void unregisterFormValidator() {
    if (mFormValidator != null) {
      mFormValidator.unregister();
      mFormValidator = null;
    }
  }

  private void onShowLoginClicked() {
    LoginActivity.IntentBuilder intentBuilder = new LoginActivity.IntentBuilder();
    Intent intent = intentBuilder.buildIntentShowLogin();
    // Asks for the login screen by broadcasting the intent instead of starting an activity.
    getActivity().sendBroadcast(intent);
  }

  private void trackSignUp() {
    AnalyticsEvent event = new AnalyticsEvent.Builder()
            .withName("Registration.Actions.submit")
            .build();
    trackAnalyticsEvent(event);
  }

  private boolean isValidPassword() {
    boolean retVal = false;
    View rootView = getView();
    if (rootView != null) {
      EditText editText = (EditText) rootView.findViewById(R.id.fragment_signup_password);
      String pass = editText.getText().toString();
      // Example: "pass1234" has 8 characters and passes; "pass123" has 7 and fails.
      if (!TextUtils.isEmpty(pass) && pass.length() >= MIN_PASSWORD_LENGTH) {
        retVal = true;
      }
    }
    return retVal;
  }

  private void showError(int errorResourceId) {
    View rootView = getView();
    if (rootView != null) {
      TextView textView = (TextView) rootView.findViewById(R.id.authentication_fragment_error);
      // Shows the message in the shared error view and makes it visible; nothing in this file
      // hides it again.
      textView.setText(errorResourceId);
      textView.setVisibility(View.VISIBLE);
    }
  }

  private void onSignUpButtonClicked() {
    // Only the password length is checked here; the other field rules are left to the
    // FormValidator.
    if (!isValidPassword()) {
      showError(R.string.fragment_signup_error_invalid_password);
    } else {
      trackSignUp();
      final Context context = getActivity();
      final View rootView = getView();

      // The submit button is disabled before the validator reset and the broadcast; getView() is
      // taken as non-null because the click came from this view.
      rootView.findViewById(R.id.fragment_signup_button).setEnabled(false);
      // Relies on onStart having created the validator.
      mFormValidator.reset();

      EditText emailEdit = (EditText) rootView.findViewById(R.id.fragment_signup_email);
      String email = emailEdit.getText().toString();

      // The returned user's id is used both for the provider update below and for the user URI
      // saved in toBundle.
      mUser = queryOrInsertUserForEmail(email);

      EditText usernameEdit = (EditText) rootView.findViewById(R.id.fragment_signup_username);
      mUser.mUsername = usernameEdit.getText().toString();
      EditText nameEdit = (EditText) rootView.findViewById(R.id.fragment_signup_name);
      mUser.mName = nameEdit.getText().toString();

      // The row is written with the new username and name before the broadcast, so the stored user
      // matches the one in the intent; the password is not stored in the row.
      ContentProviderModelUtils.update(context, AuthenticationContentProvider.buildContentUriUser(mUser.mId), mUser);

      EditText passEdit = (EditText) rootView.findViewById(R.id.fragment_signup_password);
      String password = passEdit.getText().toString();

      // Progress is shown before the broadcast, so it is already visible when the sign-up is
      // handed off.
      showProgress();

      LoginActivity.IntentBuilder intentBuilder = new LoginActivity.IntentBuilder();
      Intent intent = intentBuilder.buildIntentSignUpUser(mUser, password);
      context.sendBroadcast(intent);
    }
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Only a re-created fragment has saved state; onCreateView has already run, so fromBundle can
    // write into the fields.
    if (savedInstanceState != null) {
      fromBundle(savedInstanceState);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // toBundle runs after the base class has written its own state.
    toBundle(outState);
  }

  @Override
  public void toBundle(Bundle bundle) {
    final View rootView = getView();
    if (rootView != null) {
      // All four field texts, including the password, are written as plain strings.
      bundle.putString(IBundleColumns.EMAIL, ((EditText) rootView.findViewById(R.id.fragment_signup_email)).getText().toString());
      bundle.putString(IBundleColumns.USERNAME, ((EditText) rootView.findViewById(R.id.fragment_signup_username)).getText().toString());
      bundle.putString(IBundleColumns.NAME, ((EditText) rootView.findViewById(R.id.fragment_signup_name)).getText().toString());
      bundle.putString(IBundleColumns.PASSWORD, ((EditText) rootView.findViewById(R.id.fragment_signup_password)).getText().toString());
    }
    // The user is saved only as its content URI and queried back in fromBundle.
    if (mUser != null) {
      bundle.putString(IBundleColumns.USER_URI, AuthenticationContentProvider.buildContentUriUser(mUser.mId).toString());
    }
  }

  @Override
  public void fromBundle(Bundle bundle) {
    // Unlike toBundle, this does not check for a missing view, so it must only run after
    // onCreateView.
    final View rootView = getView();
    final String startEmail = bundle.getString(IBundleColumns.EMAIL);
    final EditText emailEdit = (EditText) rootView.findViewById(R.id.fragment_signup_email);
    // A missing key gives null, which setText shows as an empty field.
    emailEdit.setText(startEmail);
    final String startUserName = bundle.getString(IBundleColumns.USERNAME);
    final EditText usernameEdit = (EditText) rootView.findViewById(R.id.fragment_signup_username);
    usernameEdit.setText(startUserName);
    final String startName = bundle.getString(IBundleColumns.NAME);
    final EditText nameEdit = (EditText) rootView.findViewById(R.id.fragment_signup_name);
    nameEdit.setText(startName);
    final String startPassword = bundle.getString(IBundleColumns.PASSWORD);
    final EditText passEdit = (EditText) rootView.findViewById(R.id.fragment_signup_password);
    passEdit.setText(startPassword);
    String userIdStr = bundle.getString(IBundleColumns.USER_URI);
    // A missing or empty URI leaves mUser unchanged.
    if (!TextUtils.isEmpty(userIdStr)) {
      Uri uri = Uri.parse(userIdStr);
      mUser = ContentProviderModelUtils.query(getActivity(), uri, User.class);
    }
  }

  /**
   * Keys shared by toBundle and fromBundle; changing one stops state saved under the old key from
   * being restored.
   */
  public interface IBundleColumns {
    String EMAIL = "EMAIL";
    String USERNAME = "USERNAME";
    String NAME = "NAME";
    String PASSWORD = "PASSWORD";
    String USER_URI = "USER_URI";
  }
}
