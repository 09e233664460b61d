/*
 * Shows a push-notification message in a dialog with a dismiss control. setMessage may be called
 * before or after the dialog exists: the text is stored in mMessage and is applied only once
 * mDialogView has been inflated. The fragment is retained across configuration changes.
 */
package io.heirloom.app.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import io.heirloom.app.R;

public class PushNotificationDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mDialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_push_notification, null);

        setMessageText();

        View dismiss = mDialogView.findViewById(R.id.push_notification_dismiss);
        if (dismiss != null) {
            dismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        builder.setView(mDialogView);

        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        setRetainInstance(true);
        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message on a retained instance stops the dialog from sending that
        // message when its view is torn down.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    private View mDialogView;
    private String mMessage = null;

    public void setMessage(String message) {
        mMessage = message;
        setMessageText();
    }

    private void setMessageText() {
        TextView textView = null;
        if (mDialogView != null) {
            textView = (TextView)mDialogView.findViewById(R.id.push_notification_message);
        }
        if (textView != null) {
            textView.setText(mMessage);
        }
    }
}
