/*
 * Shows a confirmation dialog with a custom-message field and send and cancel buttons. Send
 * notifies the registered IListener and then dismisses the dialog, while cancel only dismisses it.
 * The listener can read the typed text through getMessage, which returns null until onCreateDialog
 * has inflated the view.
 */
package io.heirloom.app.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import io.heirloom.app.R;

/**
 * Displays a dialog for customizing an invitation. If the user accepts then look for the
 * customized message using getMessage().
 */
public class      ConfirmInvitationDialogFragment extends DialogFragment {
    public interface IListener {
        void onSend();
    }

    /**
     * Kept so that getMessage can find the message field after the dialog is built.
     */
    private View        mDialogView;
    private IListener   mListener = null;

    public ConfirmInvitationDialogFragment() {
        super();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mDialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_invitation_confirm, null);

        View sendButton = mDialogView.findViewById(R.id.invites_confirm_positive_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is optional. With none set, send simply closes the dialog.
                if (null != mListener) {
                    // Called before dismiss, so the listener runs while the dialog is still open
                    // and can call getMessage.
                    mListener.onSend();
                }
                dismiss();
            }
        });

        View cancelButton = mDialogView.findViewById(R.id.invites_confirm_negative_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        AlertDialog.Builder   builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);
        builder.setView(mDialogView);

        AlertDialog dialog = builder.create();
        // Touching outside the dialog closes it without calling the listener, just like cancel.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public void setListener(IListener listener) {
        mListener = listener;
    }

    /**
     * Returns null before onCreateDialog has run or when the field is not found in the layout.
     * Otherwise it returns the current text, which may be empty.
     */
    public String getMessage() {
        String retVal = null;
        TextView messageText = null;

        if (null != mDialogView) {
            messageText = (TextView) mDialogView.findViewById(R.id.invitation_custom_message);
        }

        if (null != messageText) {
            retVal = messageText.getText().toString();
        }

        return retVal;
    }
}
