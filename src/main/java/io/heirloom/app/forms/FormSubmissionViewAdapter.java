/*
 * Binds a form-submission view model to a layout holding a submit button and an error label. It
 * asks ViewHolder.from for a holder of the root and creates one over the two view IDs when none
 * comes back. It then sets the button text and shows or hides the error.
 */
package io.heirloom.app.forms;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import io.heirloom.app.R;
import io.heirloom.app.common.ViewHolder;

public class FormSubmissionViewAdapter {

    public int[] VIEW_IDS = {
            R.id.form_submission_error,
            R.id.form_submission_submit};

    public FormSubmissionViewAdapter() {
        super();
    }

    public void bindView(View root, FormSubmissionViewModel model) {
        if (root == null) throw new IllegalArgumentException("parent");
        if (model == null) throw new IllegalArgumentException("model");

        ViewHolder viewHolder = ViewHolder.from(root);
        if (viewHolder == null) {
            viewHolder = new ViewHolder(root, VIEW_IDS);
        }

        bindView(viewHolder, model);
    }

    private void bindView(ViewHolder viewHolder, FormSubmissionViewModel model) {

        bindViewSubmitButton(viewHolder, model);
        bindViewError(viewHolder, model);
    }

    private void bindViewSubmitButton(ViewHolder viewHolder, FormSubmissionViewModel model) {

        TextView submitButtonView = (TextView)viewHolder.findViewById(R.id.form_submission_submit);

        submitButtonView.setText(model.mSubmitButtonText);
    }

    private void bindViewError(ViewHolder viewHolder, FormSubmissionViewModel model) {

        TextView errorMessageView = (TextView)viewHolder.findViewById(R.id.form_submission_error);

        errorMessageView.setText(model.mErrorMessageText);

        // Null or empty error text sets GONE so the label takes no space; rebinding after
        // withNoError therefore hides a previously shown error.
        errorMessageView.setVisibility(TextUtils.isEmpty(model.mErrorMessageText) ? View.GONE : View.VISIBLE);
    }
}
