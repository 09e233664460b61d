/*
 * Dialog that edits a single text value: it shows a title and the current text, and on save passes
 * the edited text to a callback supplied by the caller. setDialogData must be called before the
 * dialog is shown. These values are not kept across recreation, so onCreate closes the dialog when
 * no callback is present. Save dismisses first and then calls the callback; cancel only dismisses.
 */
package io.heirloom.app.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.heirloom.app.R;

public class EditSettingsDialogFragment extends DialogFragment {
	private final static boolean DEBUG = false;
	private final static String LOG_TAG = EditSettingsDialogFragment.class.getSimpleName();

    private String mHeaderTitle;
    private String mCurrentText;
    private ISaveCallback mSaveCallback;
    
    /**
     * Kept so that dismissDialog can close the dialog; it is null until onCreateDialog runs.
     */
    private Dialog mDialog = null;

    /**
     * Values are read later in onCreateDialog; the callback must be non-null or the save click
     * will fail.
     */
    public void setDialogData(String headerTitle, String currentText, ISaveCallback actionType) {
        mHeaderTitle = headerTitle;
        mCurrentText = currentText;
        mSaveCallback = actionType;
    }

    /**
     * After a restart the system rebuilds this fragment without its data or callback, so the
     * dialog is closed instead of shown again.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mSaveCallback == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.edit_settings_dialog, null);
        
        View cancelButton = dialogView.findViewById(R.id.edit_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNegativeClick();
            }
        });

        final EditText data = (EditText) dialogView.findViewById(R.id.edit_settings_text_data);
        data.setText(mCurrentText);
        // Places the cursor after the existing text so typing continues from its end.
        data.setSelection(data.getText().length());

        final TextView title = (TextView) dialogView.findViewById(R.id.edit_settings_title);
        title.setText(mHeaderTitle);

        View saveButton = dialogView.findViewById(R.id.edit_save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback runs, so the callback sees it
                // already closing.
                dismissDialog();

                final Editable text = data.getText();
                // A null Editable is passed on as an empty string, so the callback never receives
                // null.
                mSaveCallback.onSave(text != null ? text.toString() : "");
            }
        });

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
        builder.setView(dialogView);

        mDialog = builder.create();
        
        return mDialog;
    }
    
    public void onNegativeClick() {
    	dismissDialog();
    }
    
    private void dismissDialog() {

    	// Guards against a click arriving before onCreateDialog has built the dialog.
    	if (mDialog != null) {
    		mDialog.dismiss();
    	}
    }
    
    public interface ISaveCallback {
    	public void onSave(String newText);
    }
}
