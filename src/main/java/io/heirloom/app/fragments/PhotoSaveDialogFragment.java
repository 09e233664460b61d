/*
 * Shows a dark-themed dialog asking where to save a photo and reports the choice to an optional
 * listener. The moments and device buttons call the matching listener method and then dismiss;
 * cancel only dismisses. The listener is a plain field, and nothing here restores it when the
 * fragment is recreated, so setListener has to be called again.
 */
package io.heirloom.app.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import io.heirloom.app.R;

public class PhotoSaveDialogFragment extends DialogFragment {

    //
    // INTERFACES
    //

    public interface IPhotoSaveDialogListener {
        void onPhotoSaveDevice();
        void onPhotoSaveMoments();
    }

    //
    // PRIVATE MEMBERS
    //

    private IPhotoSaveDialogListener mListener = null;

    //
    // PUBLIC METHODS
    //

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        // inflate the view
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        // The view is inflated with a null parent because the AlertDialog provides its container
        // through setView.
        View view = inflater.inflate(R.layout.dialog_save_photo_picker, null);

        // click to save to moments
        View button = view.findViewById(R.id.dialog_save_photo_moments);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is optional; without one the button still closes the dialog.
                if (mListener != null) {
                    mListener.onPhotoSaveMoments();
                }
                dismiss();
            }
        });

        // click to save to device
        button = view.findViewById(R.id.dialog_save_photo_device);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onPhotoSaveDevice();
                }
                dismiss();
            }
        });

        //click cancel
        button = view.findViewById(R.id.dialog_save_photo_cancel);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


        // The buttons live inside the custom view, so the builder adds no positive or negative
        // buttons of its own.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
        builder.setView(view);
        return builder.create();
    }

    public void setListener(final IPhotoSaveDialogListener listener) {
        mListener = listener;
    }
}
