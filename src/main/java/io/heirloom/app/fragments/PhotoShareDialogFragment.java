/*
 * Shows a dark-themed dialog offering to share a photo externally or with a group, and reports the
 * choice to an optional listener. Each share button calls its listener method first and then
 * dismisses the dialog; cancel only dismisses. Because the listener is kept only in a field, a
 * recreated fragment has none until setListener is called again.
 */
package io.heirloom.app.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import io.heirloom.app.R;

public class PhotoShareDialogFragment extends DialogFragment {

    //
    // INTERFACES
    //

    public interface IPhotoShareDialogListener {
        void onPhotoShareExternal();
        void onPhotoShareGroup();
    }

    //
    // PRIVATE MEMBERS
    //

    private IPhotoShareDialogListener mListener = null;

    //
    // PUBLIC METHODS
    //

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // inflate the view
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        // Passing a null parent is fine here, since the dialog takes the view through setView.
        View view = inflater.inflate(R.layout.dialog_share_photo_picker, null);

        // click for share externally
        View button = view.findViewById(R.id.dialog_share_photo_external);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, tapping a share option just closes the dialog.
                if (mListener != null) {
                    mListener.onPhotoShareExternal();
                }
                dismiss();
            }
        });

        // click for share with group
        button = view.findViewById(R.id.dialog_share_photo_group);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onPhotoShareGroup();
                }
                dismiss();
            }
        });

        //click cancel
        button = view.findViewById(R.id.dialog_share_photo_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


        // All three actions come from the inflated layout, so the dialog is built from the view
        // alone.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
        builder.setView(view);
        return builder.create();
    }

    public void setListener(final IPhotoShareDialogListener listener) {
        mListener = listener;
    }

}
