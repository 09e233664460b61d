/*
 * Provides a dialog where the user types a place name and picks one of up to three geocoded
 * suggestions. Each edit restarts a short timer, and only when it expires is a GeocoderAsyncTask
 * started, so typing quickly produces one lookup for the final text. The timer flag and the
 * running task are shared state, read and written only through synchronized methods; at most one
 * task runs at a time, and a timer that fires while one is in flight re-posts itself. Results are
 * drawn into the suggestion rows only if no newer timer is pending. Tapping a row stores its
 * Address, and Done notifies the listener and dismisses.
 */
package io.heirloom.app.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import io.heirloom.app.R;

import java.io.IOException;
import java.util.List;

public class LocationDialogFragment extends DialogFragment implements TextWatcher {

	static final String LOG_TAG = LocationDialogFragment.class.getSimpleName();
	static final boolean DEBUG = false;

	public interface IListener {
		public void onDone(LocationDialogFragment fragment);
	}
	
	private IListener mListener = null;
	private View mDialogView = null;
	private Geocoder mGeocoder = null;
	private Address mAddress = null;
	private String mDisplayAddress = null;
	
	private boolean mLookupTimerRunning = false;
	private GeocoderAsyncTask mLocationLookupTask = null;
	private Handler mHandler = new Handler();

	
	/**
	 * Debounce window: typing "Par" then "Pari" within 250 ms cancels the first post, so only
	 * "Pari" is looked up, 250 ms after the last keystroke.
	 */
	static final int ADDRESS_LOOKUP_DELAY_MS = 250;
	/**
	 * Used both as the geocoder result cap and as the number of row children read from the
	 * suggestions container, so that container needs at least this many children.
	 */
	static final int MAX_ADDRESS_SUGGESTIONS = 3;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mDialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_location, null);
		mGeocoder = new Geocoder(getActivity());
		
		View doneButton = mDialogView.findViewById(R.id.dialog_location_done);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Drops any queued lookup so it cannot start a geocoder task after the dialog is
				// closed.
				mHandler.removeCallbacksAndMessages(null);
				if(mListener != null) {
					mListener.onDone(LocationDialogFragment.this);
				}
				LocationDialogFragment.this.dismiss();
			}
		});

		// Called before the watcher is attached on the next lines, so filling in the initial text
		// does not trigger a lookup.
		updateAddress();
		TextView searchTextView = (TextView) mDialogView.findViewById(R.id.location_text);
		searchTextView.addTextChangedListener(this);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_DARK);
		builder.setView(mDialogView);
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		return dialog;
	}

	public void setListener(IListener listener) {
		mListener = listener;
	}

	public Address getAddress() {
		return mAddress;
	}
	
	public String getDisplayAddress() {
		TextView searchTextView = null;
		if(mDialogView != null) {
			searchTextView = (TextView) mDialogView.findViewById(R.id.location_text);
		}
		// Before the dialog view exists, the text given to setAddress is returned instead of the
		// live field contents.
		return searchTextView != null? searchTextView.getText().toString() : mDisplayAddress;
	}
	
	public void setAddress(Address address, String displayAddress) {
		mAddress = address;
		mDisplayAddress = displayAddress;
		updateAddress();
	}
	
	private void updateAddress() {
		TextView searchTextView = null;
		if(mDialogView != null) {
			searchTextView = (TextView) mDialogView.findViewById(R.id.location_text);
		}
		if(searchTextView != null) {
			// Clearing first and then appending replaces any previous text; a null display address
			// leaves the field empty.
			searchTextView.setText("");
			if(mDisplayAddress != null) {
				searchTextView.append(mDisplayAddress);
			}
		}
	}
	
	
	/* TextWatcher implementation */
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	@Override
	public void afterTextChanged(Editable s) {
		runLookupTimer(s.toString());
	}

	private void updateAddressSuggestions(List<Address> suggestions) {
		// A failed lookup yields null and leaves the existing rows as they were, while an empty
		// list hides every row through the second loop.
		if(suggestions != null) {
			for(Address address : suggestions) {}
			ViewGroup[] suggestionRows = getSuggestionRows();
			int i;
			for(i=0;i<suggestions.size();i++) {
				updateSuggestionRow(suggestionRows[i], suggestions.get(i));
			}
			// Hides the rows the geocoder did not fill. For example, two results fill rows 0 and
			// 1, and row 2 is set to GONE.
			for(;i<MAX_ADDRESS_SUGGESTIONS;i++) {
				updateSuggestionRow(suggestionRows[i], null);
			}
		}
	}
	
	private ViewGroup[] getSuggestionRows() {
		ViewGroup suggestionViewContainer = (ViewGroup) mDialogView.findViewById(R.id.dialog_location_suggestions_container);
		ViewGroup[] suggestionRows = new ViewGroup[MAX_ADDRESS_SUGGESTIONS];
		for(int i=0;i<MAX_ADDRESS_SUGGESTIONS;i++) {
			suggestionRows[i] = (ViewGroup) suggestionViewContainer.getChildAt(i);
		}
		return suggestionRows;
	}
	
	private void updateSuggestionRow(ViewGroup row, Address suggestion) {
		if(suggestion == null) {
			updateSuggestionRow(row, null, null);
		} else {
			// The listener captures this row's Address, so each tap reports the suggestion that
			// was drawn into the row at that time.
			final Address clickedSuggestion = suggestion;
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onSuggestionClicked(clickedSuggestion);
				}
			});
			updateSuggestionRow(row, suggestion.getAddressLine(0), suggestion.getAddressLine(1));
		}
	}
	
	private void onSuggestionClicked(Address suggestion) {
		mAddress = suggestion;
		
		TextView searchTextView = (TextView) mDialogView.findViewById(R.id.location_text);
		if((suggestion != null) && (searchTextView != null)) {
			ViewGroup[] suggestionRows = getSuggestionRows();
			for(ViewGroup viewGroup : suggestionRows) {
				viewGroup.setVisibility(View.GONE);
			}
			// The watcher is detached while the chosen text is written, so the write does not
			// start a new lookup that would bring the hidden rows back.
			searchTextView.removeTextChangedListener(this);
			String displayedAddress = getFormattedAddress(suggestion);
			searchTextView.setText(displayedAddress);
			searchTextView.addTextChangedListener(this);
		}
	}
	
	private void updateSuggestionRow(ViewGroup row, String line1, String line2) {
		// An Address without a first line is treated like an empty row and hidden.
		if(line1 == null) {
			row.setVisibility(View.GONE);
		} else {
			TextView textViewLine1 = (TextView) row.findViewById(R.id.address_line_1);
			TextView textViewLine2 = (TextView) row.findViewById(R.id.address_line_2);
			textViewLine1.setText(line1);
			textViewLine2.setText(line2);
			row.setVisibility(View.VISIBLE);
		}
	}
	
	private static String getFormattedAddress(Address address) {
		String retVal = "";
		if(address != null) {
			// getMaxAddressLineIndex() is the last index, not the count
			int numLines = address.getMaxAddressLineIndex() + 1;
			for(int i=0;i<numLines;i++) {
				retVal += address.getAddressLine(i);
				if(i < (numLines - 1)) {
					retVal += ", ";
				}
			}
		}
		return retVal;
	}
	
	private synchronized void runLookupTimer(String text) {
		// A pending timer is cancelled, so only the newest text survives;
		// removeCallbacksAndMessages(null) clears every message on this handler.
		if(mLookupTimerRunning) {
			mHandler.removeCallbacksAndMessages(null);
		}
		final String locationText = text;
		mLookupTimerRunning = true;
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				onLookupTimer(locationText);
			}
		}, ADDRESS_LOOKUP_DELAY_MS);
	}

	private synchronized void onLookupTimer(String text) {
		mLookupTimerRunning = false;
		if(mLocationLookupTask == null) {
			mLocationLookupTask = new GeocoderAsyncTask();
			mLocationLookupTask.execute(text);
		} else {
			// Re-posting rather than dropping keeps the latest text, so it is looked up once the
			// running task clears itself in onPostExecute.
			runLookupTimer(text); // wait for lookup task to complete before continuing
		}
	}
	
	private synchronized void setLocationLookupTask(GeocoderAsyncTask task) {
		mLocationLookupTask = task;
	}


	private synchronized boolean isLookupTimerRunning() {
		return mLookupTimerRunning;
	}
	
	private class GeocoderAsyncTask extends AsyncTask<String,Void,List<Address>> {

		@Override
		protected List<Address> doInBackground(String... params) {
			List<Address> suggestions = null;
			try {
				suggestions = mGeocoder.getFromLocationName(params[0], MAX_ADDRESS_SUGGESTIONS);
			} catch (IOException e) {}
			return suggestions;
		}
		
		@Override
	    protected void onPostExecute(List<Address> suggestions) {
			// Clearing the task first lets the next timer start a new lookup even when these
			// results are discarded.
			setLocationLookupTask(null);
			// If a newer timer is pending, these results are for older text, and the upcoming
			// lookup will replace them.
			if(!isLookupTimerRunning()) {
				updateAddressSuggestions(suggestions);
			}
		}
	}
	
}
