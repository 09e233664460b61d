/*
 * Inflates a layout with sign-up and login buttons and turns each click into an intent from
 * LoginActivity.IntentBuilder, which the host activity sends as a broadcast. A click that arrives
 * after the fragment has detached is dropped, because getActivity then returns null and no intent
 * is built.
 */
package io.heirloom.app.regwall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.heirloom.app.R;
import io.heirloom.app.activities.LoginActivity;
import io.heirloom.app.fragments.BaseFragment;

public class RegWallAuthButtonsFragment extends BaseFragment {

    @Override
    public int getTitleResourceId() {
        // Returns 0 rather than a string resource id, so this fragment supplies no title.
        return 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; passing true would add it twice.
        View retVal = inflater.inflate(R.layout.fragment_reg_wall_auth_buttons, container, false);

        View signupView = retVal.findViewById(R.id.fragment_reg_wall_auth_buttons_sign_up);

        signupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSignUpClicked();
            }
        });

        View loginView = retVal.findViewById(R.id.fragment_reg_wall_auth_buttons_login);

        loginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginClicked();
            }
        });

        return retVal;
    }

    private void onSignUpClicked() {
        Activity activity = this.getActivity();

        // Guards against clicks delivered after the fragment is detached, when there is no
        // activity to send from.
        if(activity != null) {
            LoginActivity.IntentBuilder intentBuilder = new LoginActivity.IntentBuilder();
            Intent intent = intentBuilder.buildIntentShowSignUp();

            // The intent is broadcast rather than started as an activity, so it reaches whichever
            // receiver is registered for its action.
            activity.sendBroadcast(intent);
        }
    }

    private void onLoginClicked() {
        Activity activity = this.getActivity();

        if(activity != null) {
            LoginActivity.IntentBuilder intentBuilder = new LoginActivity.IntentBuilder();
            Intent intent = intentBuilder.buildIntentShowLogin();

            activity.sendBroadcast(intent);
        }
    }

}
