/*
 * Shows a fixed error dialog, inflated from a layout, whose single button closes it. The dialog
 * built in onCreateDialog is kept in mDialog so the button's click handler, created before the
 * dialog exists, can dismiss it.
 */
package io.heirloom.app.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;

import io.heirloom.app.R;

public class UploadErrorDialogFragment extends DialogFragment {
    private static final String LOG_TAG = ReviewPromptDialogFragment.class.getSimpleName();
    private static final boolean DEBUG = false;
    private Dialog mDialog = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.upload_error_dialog, null);

        View button = dialogView.findViewById(R.id.upload_error_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mDialog != null) {
                    mDialog.dismiss();
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 2);
        builder.setView(dialogView);
        // Assigned here; by the time the button can be clicked, the listener above finds it set.
        mDialog = builder.create();

        return mDialog;
    }
}
