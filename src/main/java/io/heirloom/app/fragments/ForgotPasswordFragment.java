/*
 * Shows a single email field and a submit button, sends the address as a password request through
 * the app's request queue, and on success shows a confirmation toast and finishes the hosting
 * activity. The typed email survives recreation in three steps: onSaveInstanceState writes it to
 * the saved-state bundle, onCreateView reads it back into mEmail, and onStart copies it into the
 * field once the view exists. A form validator is built against the root view in each onStart and
 * torn down in onStop, so it never outlives the view it was registered on.
 */
package io.heirloom.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.heirloom.app.AppHandles;
import io.heirloom.app.R;
import io.heirloom.app.common.model.IBundleModel;
import io.heirloom.app.forms.FormValidator;
import io.heirloom.app.net.RequestBuilder;
import io.heirloom.app.net.request.PostPasswordRequest;
import io.heirloom.app.net.response.EmptyResponse;
import io.heirloom.app.net.VolleyErrorUtils;

public class ForgotPasswordFragment extends BaseFragment implements IBundleModel
{
    /**
     * Email read from a saved-state bundle. It is held here because the edit text does not exist
     * yet when the bundle is read, and onStart applies it to the field.
     */
    private String  mEmail          = null;
    /**
     * Non-null only between onStart and onStop. The null check in registerFormValidator prevents a
     * second registration.
     */
    private FormValidator mFormValidator = null;
    private Handler mHandler = new Handler();

    @Override
    public void onStart()
    {
        super.onStart();

        // Register the form validator
        registerFormValidator();

        // Did we hang on to a temp email?
        if (!TextUtils.isEmpty(mEmail))
        {
            // Set the email
            EditText    emailEditText;
            emailEditText = (EditText)getView().findViewById(R.id.fragment_forgot_password_email);
            emailEditText.setText(mEmail);
        }
    }

    @Override
    public void onStop()
    {
        // Unregister the form validator
        unregisterFormValidator();

        // From Base
        super.onStop();
    }

    @Override
    public View onCreateView(
            LayoutInflater  layoutInflater,
            ViewGroup       parent,
            Bundle          savedInstanceState)
    {
        // Bring in the state if we have one
        if (savedInstanceState != null)
        {
            // Only stores the value in mEmail. The view is inflated below, so the field is filled
            // later, in onStart.
            fromBundle(savedInstanceState);
        }

        // Create the view
        View    retVal;
        retVal = layoutInflater.inflate(R.layout.fragment_forgot_password, parent, false);

        // Find the submit button
        View    submitView;
        submitView = retVal.findViewById(R.id.fragment_forgot_password_submit);
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                onSubmitViewClicked();
            }
        });

        // All done
        return retVal;
    }

    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        // From Base
        super.onSaveInstanceState(outState);

        // Persist the state
        toBundle(outState);
    }

    @Override
    public int getTitleResourceId()
    {
        return R.string.fragment_forgot_password;
    }

    @Override
    public void toBundle(Bundle bundle)
    {
        // Get the root view, may not be valid any more if we have been removed from view
        View    rootView;
        rootView = getView();
        if (rootView != null)
        {
            // Find the edit text in its current view
            EditText    emailEditText;
            emailEditText = (EditText)rootView.findViewById(R.id.fragment_forgot_password_email);
            String  email;
            email = emailEditText.getText().toString();
            // Nothing is written when the view is gone, so a later fromBundle reads null and
            // onStart leaves the field as inflated.
            bundle.putString(IBundleColumns.EMAIL, email);
        }
    }

    @Override
    public void fromBundle(Bundle bundle)
    {
        // Get the values
        mEmail = bundle.getString(IBundleColumns.EMAIL);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private
    ///////////////////////////////////////////////////////////////////////////

    private void onSubmitViewClicked()
    {
        // Get the context
        Context context;
        // The fragment may already be detached when the click arrives. Without an activity or a
        // root view, no request is built.
        context = getActivity();
        if (context != null)
        {
            // Get the root view
            View    rootView;
            rootView = getView();
            if (rootView != null)
            {
                // Get the email
                EditText emailEditText;
                emailEditText = (EditText) rootView.findViewById(R.id.fragment_forgot_password_email);
                String email;
                email = emailEditText.getText().toString();

                // build the post password request

                RequestBuilder requestBuilder;
                requestBuilder = AppHandles.getRequestBuilder(context);
                // Both listeners call back into this fragment, and each handler checks getActivity
                // again, so a response that arrives after detach is dropped without touching the
                // UI.
                PostPasswordRequest request = requestBuilder.buildRequestPostPassword(
                    context,
                    email,
                    new Response.Listener<EmptyResponse>() {
                        @Override
                        public void onResponse(EmptyResponse response)
                        {
                            onPostPasswordSuccess();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {
                            onPostPasswordError(error);
                        }
                    }
                );

                // And off it goes
                if (request != null)
                {
                    // Get the queue
                    RequestQueue queue;
                    // When the builder returns null, nothing is queued and the user sees no
                    // feedback.
                    queue = AppHandles.getRequestQueue(context);

                    // And execute it
                    queue.add(request);
                }
            }
        }
    }

    private void onPostPasswordSuccess()
    {
        // Say something
        Context context;
        context = getActivity();
        if (context != null)
        {
            // Make a message
            String  message;
            // The message reads the email from the field again rather than reusing the one that
            // was sent. If the view is gone the message is null, and then neither the toast nor
            // the finish happens.
            message = createConfirmationMessage(context);
            if (!TextUtils.isEmpty(message))
            {
                // Show a toast
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

                // Finish shortly after showing the toast
                mHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Runs on the handler after a 1 ms delay, so the activity finishes while
                        // the short toast is still on screen.
                        onConfirmationToastDismissed();
                    }
                }, 1);
            }
        }
    }

    private void onConfirmationToastDismissed()
    {
        // Go back to the previous screen
        Activity    activity;
        activity = getActivity();
        if (activity != null)
        {
            // Finishing the whole activity, rather than removing this fragment, is what returns to
            // the previous screen.
            activity.finish();
        }
    }

    private String createConfirmationMessage(Context    context)
    {
        // Get the email for this fragment
        String  retVal;
        View    rootView;
        rootView = getView();
        if (rootView == null)
        {
            retVal = null;
        }
        else
        {
            EditText emailEditText;
            emailEditText = (EditText) rootView.findViewById(R.id.fragment_forgot_password_email);
            String email;
            email = emailEditText.getText().toString();

            // Make the string
            retVal = context.getString(R.string.forgot_password_email_confirmation, email);
        }

        return retVal;
    }

    private void onPostPasswordError(VolleyError error)
    {
        // Say something, the form stays so the user can submit again
        Context context;
        context = getActivity();
        if (context != null)
        {
            String  message;
            // The text comes from the Volley error when it yields one. An empty result falls back
            // to a generic string resource.
            message = VolleyErrorUtils.getErrorMessage(error);
            if (TextUtils.isEmpty(message))
            {
                message = context.getString(R.string.exception_presenter_error);
            }
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private - Form Validation
    ///////////////////////////////////////////////////////////////////////////

    private void registerFormValidator()
    {
        // Configure
        if (mFormValidator == null)
        {
            View    rootView;
            rootView = getView();
            if (rootView != null)
            {
                // The validator is given view ids that are resolved against rootView in register,
                // so it must be built after onCreateView has produced the view.
                mFormValidator = new FormValidator()
                        .addEmailField(R.id.fragment_forgot_password_email)
                        .addSubmitView(R.id.fragment_forgot_password_submit);
                mFormValidator.register(rootView);
            }
        }
    }

    private void unregisterFormValidator()
    {
        // Cancel the form validator if we have one
        if (mFormValidator != null)
        {
            // Stop tracking
            mFormValidator.unregister();
            // Clearing the reference lets the next onStart build and register a new validator,
            // possibly for a new view.
            mFormValidator = null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private - IBundleColumns
    ///////////////////////////////////////////////////////////////////////////

    private static class IBundleColumns
    {
        /**
         * Prefixing the key with the class's canonical name keeps it apart from keys that other
         * classes put into the same saved-state Bundle.
         */
        public static final String EMAIL = ForgotPasswordFragment.class.getCanonicalName() + ".EMAIL";
    }
}
