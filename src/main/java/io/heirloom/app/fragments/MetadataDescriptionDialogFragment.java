/*
 * Provides a dialog for editing one block of description text. setDescription stores the value and
 * pushes it into the text field once the dialog view exists, and onCreateDialog replays it, so a
 * value set before the dialog is shown still appears. Done notifies the listener, which can read
 * the live text through getDescription, and then dismisses the dialog. The window keeps the
 * keyboard visible and resizes to fit it.
 */
package io.heirloom.app.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import io.heirloom.app.R;

public class MetadataDescriptionDialogFragment extends DialogFragment {

	public interface IListener {
		public void onDone(MetadataDescriptionDialogFragment fragment);
	}
	
	private IListener mListener = null;
	private View mDialogView = null;
	private String mDescription = null;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mDialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_metadata_description, null);

		updateDescription();
		
		View doneButton = mDialogView.findViewById(R.id.dialog_metadata_description_done);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(mListener != null) {
					mListener.onDone(MetadataDescriptionDialogFragment.this);
				}
				MetadataDescriptionDialogFragment.this.dismiss();
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
		builder.setView(mDialogView);
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		return dialog;
	}

	public void setListener(IListener listener) {
		mListener = listener;
	}
	
	public String getDescription() {
		EditText editText = null;
		if(mDialogView != null) {
			editText = (EditText) mDialogView.findViewById(R.id.metadata_description_text);
		}
		// This returns null until onCreateDialog has inflated the view, not the stored
		// mDescription.
		return editText != null? editText.getText().toString() : null;
	}
	
	public void setDescription(String description) {
		mDescription = description;	
		updateDescription();
	}

	private void updateDescription() {
		EditText editText = null;
		// A null description leaves the field's current text untouched instead of clearing it.
		if(mDialogView != null && mDescription != null) {
			editText = (EditText) mDialogView.findViewById(R.id.metadata_description_text);
		}
		if(editText != null) {
			// Clearing and then appending replaces any earlier text with the stored description.
			editText.setText("");
			editText.append(mDescription);
		}

	}
	

}
