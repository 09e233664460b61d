/*
 * Holds a form's submit-button label and optional error message, and writes them to and reads them
 * from a Bundle. The builder composes a model from another model, string resources, literal
 * strings, a Volley error or a saved bundle. Every string setter rejects empty text, so clearing
 * the error goes through withNoError.
 */
package io.heirloom.app.forms;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.VolleyError;

import io.heirloom.app.common.AbstractBuilder;
import io.heirloom.app.common.model.IBundleModel;
import io.heirloom.app.net.VolleyErrorUtils;

public class FormSubmissionViewModel implements IBundleModel {

    private interface IBundleColumns {

        /**
         * Keys are built from the simple class name, giving FormSubmissionViewModel_submit and
         * FormSubmissionViewModel_error.
         */
        static final String SUBMIT_BUTTON_TEXT =
                FormSubmissionViewModel.class.getSimpleName() + "_submit";

        static final String ERROR_MESSAGE_TEXT =
                FormSubmissionViewModel.class.getSimpleName() + "_error";
    }

    public String mSubmitButtonText = null;

    public String mErrorMessageText = null;


    public FormSubmissionViewModel() {
        super();
    }

    public static class Builder extends AbstractBuilder<FormSubmissionViewModel> {

        /**
         * Copies the field values, so later assignments to the source model's fields do not reach
         * the built one.
         */
        public Builder withModel(FormSubmissionViewModel model) {
            init();

            mBuilt.mSubmitButtonText = model.mSubmitButtonText;
            mBuilt.mErrorMessageText = model.mErrorMessageText;

            return this;
        }

        public Builder withNoError() {
            mBuilt.mErrorMessageText = null;

            return this;
        }

        public Builder withSubmitTextId(Context context, int textResId) {
            if(textResId < 0) throw new IllegalArgumentException("textResId");

            // Routes through withSubmitText, so a resource whose string is empty is rejected there
            // as well.
            withSubmitText(context.getString(textResId));

            return this;
        }

        public Builder withSubmitText(String text) {
            if(TextUtils.isEmpty(text)) throw new IllegalArgumentException("text");

            init();

            mBuilt.mSubmitButtonText = text;

            return this;
        }

        public Builder withVolleyError(Context context, VolleyError error, int defaultErrorResId) {
            if(error == null) throw new IllegalArgumentException("error");
            if(defaultErrorResId <= 0) throw new IllegalArgumentException("defaultErrorResId");

            String errorMessage = VolleyErrorUtils.getErrorMessage(error);
            // When VolleyErrorUtils returns null or empty, the default resource string is used, so
            // the result passes withErrorText's non-empty check unless that string is itself
            // empty.
            if(TextUtils.isEmpty(errorMessage)) {
                errorMessage = context.getString(defaultErrorResId);
            }

            return withErrorText(errorMessage);
        }

        public Builder withErrorTextId(Context context, int textResId) {
            if(textResId < 0) throw new IllegalArgumentException("textResId");

            withErrorText(context.getString(textResId));

            return this;
        }

        public Builder withErrorText(String text) {
            if(TextUtils.isEmpty(text)) throw new IllegalArgumentException("text");

            init();

            mBuilt.mErrorMessageText = text;

            return this;
        }

        public Builder withBundle(Bundle bundle) {
            if(bundle == null) throw new IllegalArgumentException("bundle");

            init();

            // Overwrites both fields; a key missing from the bundle sets its field to null.
            mBuilt.fromBundle(bundle);

            return this;
        }

        @Override
        public FormSubmissionViewModel createInstance() {
            return new FormSubmissionViewModel();
        }
    }

    @Override
    public void toBundle(Bundle bundle) {

        // putString accepts null, so a model without an error comes back from fromBundle with its
        // error still null.
        bundle.putString(IBundleColumns.SUBMIT_BUTTON_TEXT, mSubmitButtonText);
        bundle.putString(IBundleColumns.ERROR_MESSAGE_TEXT, mErrorMessageText);
    }

    @Override
    public void fromBundle(Bundle bundle) {

        mSubmitButtonText = bundle.getString(IBundleColumns.SUBMIT_BUTTON_TEXT);
        mErrorMessageText = bundle.getString(IBundleColumns.ERROR_MESSAGE_TEXT);
    }
}
