/*
 * Shows a sign-up/login choice screen and turns each tap into navigation. onCreateView inflates
 * the layout and wires the two views to private handlers. Each handler first records a named
 * analytics event through the inherited trackAnalyticsEvent, then broadcasts an intent built by
 * LoginActivity.IntentBuilder. The screen has no input fields, so the inherited field-error hooks
 * are left empty.
 */
package io.heirloom.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.heirloom.app.R;
import io.heirloom.app.activities.LoginActivity;
import io.heirloom.app.analytics.AnalyticsEvent;
import io.heirloom.app.authentication.FailureFieldType;

public class RegWallSplashFragment extends AuthenticationFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container; the framework adds the returned view itself.
        View retVal = inflater.inflate(R.layout.fragment_reg_wall_splash, container, false);

        View signUpView = retVal.findViewById(R.id.fragment_reg_wall_splash_signup);
        signUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignUpClicked();
            }
        });

        View loginView = retVal.findViewById(R.id.fragment_reg_wall_splash_login);
        loginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClicked();
            }
        });

        return retVal;
    }

    @Override
    public int getTitleResourceId() {
        return 0;
    }

    @Override
    protected void adaptFieldError(FailureFieldType failureFieldType, String errorMessage) {

        //nothing to do here, we do not expose any fields

    }

    @Override
    protected void clearFieldErrors() {
        //nothing to do here, we do not have any error fields
    }

    /**
     * Tracking runs before the broadcast, so the event is recorded even when the activity then
     * switches screens.
     */
    private void onSignUpClicked() {

        trackSignUp();

        LoginActivity.IntentBuilder intentBuilder = new LoginActivity.IntentBuilder();
        Intent intent = intentBuilder.buildIntentShowSignUp();
        // The switch is requested by broadcast rather than by starting an activity, so this
        // fragment needs no reference to whatever handles it. getActivity() must be non-null here;
        // it is while the fragment's views receive clicks.
        getActivity().sendBroadcast(intent);
    }

    private void onLoginClicked(){

        trackSignIn();

        LoginActivity.IntentBuilder intentBuilder = new LoginActivity.IntentBuilder();
        Intent intent = intentBuilder.buildIntentShowLogin();
        getActivity().sendBroadcast(intent);
    }

    private void trackSignUp() {
        // The event name string is the only thing that tells the sign-up and sign-in events apart.
        AnalyticsEvent event = new AnalyticsEvent.Builder().withName("Registration.Actions.signup").build();
        trackAnalyticsEvent(event);
    }

    private void trackSignIn() {
        AnalyticsEvent event = new AnalyticsEvent.Builder().withName("Registration.Actions.signin").build();
        trackAnalyticsEvent(event);
    }
}
