/*
 * Shows a dialog for picking a date and how precise it is (year only, year and month, or full
 * date), editing a PhotoDate object in place. The date can be supplied before or after the view
 * exists, and updatePhotoDate syncs the radio group, the picker's values and which picker columns
 * are visible only once both are present. Each picker change writes straight into the date's
 * calendar through onDateChanged. Each radio click rewrites the display mode and re-hides columns.
 * The Done view calls the listener, which reads the edited object through getPhotoDate, and then
 * dismisses.
 */
package io.heirloom.app.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import java.util.Calendar;

import io.heirloom.app.R;
import io.heirloom.app.content.PhotoDate;

import net.simonvt.datepicker.DatePicker;

public class DatePickerDialogFragment extends DialogFragment implements DatePicker.OnDateChangedListener {
	static final boolean DEBUG = false;
	static final String LOG_TAG = DatePickerDialogFragment.class.getSimpleName();

	/**
	 * Inflated dialog content; it stays null until onCreateDialog runs, and while it is null
	 * updatePhotoDate does nothing.
	 */
	private View mView = null;
	private IListener mListener = null;
	/**
	 * The date being edited; its calendar and display mode are changed directly by the picker and
	 * the radio buttons.
	 */
	private PhotoDate mPhotoDate = null;

    public interface IListener {
        void onDone(DatePickerDialogFragment fragment);
    }

	@Override
	public Dialog onCreateDialog(Bundle bundle) {
		final LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		final ContextThemeWrapper themeWrapper = new ContextThemeWrapper(getActivity(), R.style.HeirloomDarkTheme);
		mView = layoutInflater.cloneInContext(themeWrapper).inflate(R.layout.dialog_date_picker, null);

		if (mPhotoDate == null) {
			// setPhotoDate should be called before onCreateDialog; fall back
			// to a default date otherwise.
			mPhotoDate = new PhotoDate();
		}
		// A display mode numerically below DISPLAY_YEAR is raised to it before the views are
		// synced, so the dialog opens in at least year-only mode.
		if (mPhotoDate.mDisplayMode < PhotoDate.DISPLAY_YEAR) {
			mPhotoDate.mDisplayMode = PhotoDate.DISPLAY_YEAR;
		}

		final View doneView = mView.findViewById(R.id.dialog_date_picker_done);
		doneView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (mListener != null) {
					mListener.onDone(DatePickerDialogFragment.this);
				}
				DatePickerDialogFragment.this.dismiss();
			}
		});

        // Done here because mView now exists; a setPhotoDate call made before this point returned
        // early at the null check.
        updatePhotoDate();

		addRadioButtonListeners();

        AlertDialog.Builder builder = new AlertDialog.Builder(themeWrapper);
		builder.setView(mView);

		final Dialog retVal = builder.create();
		// Tapping outside closes the dialog without calling onDone, but changes already written
		// into mPhotoDate stay in that object.
		retVal.setCanceledOnTouchOutside(true);
		return retVal;
	}

	public void setListener(IListener listener) {
		this.mListener = listener;
	}
	
	public PhotoDate getPhotoDate() {
		return mPhotoDate;
	}

	/**
	 * Keeps the caller's reference rather than a copy, so edits in the dialog change the caller's
	 * PhotoDate directly.
	 */
	public void setPhotoDate(PhotoDate photoDate) {
		this.mPhotoDate = photoDate;
		updatePhotoDate();
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		// The picker was initialised with Calendar.MONTH, which is zero-based, so the month comes
		// back in the same form; hour and minute fields are left as they were.
		this.mPhotoDate.mCalendar.set(year, month, day);
	}

	/**
	 * All three buttons share one listener, which reads the group's checked id instead of looking
	 * at the clicked view.
	 */
	private void addRadioButtonListeners() {
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onRadioButtonClicked();
			}
		};
		
		View clickView = mView.findViewById(R.id.date_picker_show_year_month_day);
		clickView.setOnClickListener(onClickListener);
		
		clickView = mView.findViewById(R.id.date_picker_show_year_month);
		clickView.setOnClickListener(onClickListener);

		clickView = mView.findViewById(R.id.date_picker_show_year_only);
		clickView.setOnClickListener(onClickListener);
	}

    private void updatePhotoDate() {
        // Covers setPhotoDate being called before the dialog is built, and a null date.
        if (mView == null || mPhotoDate == null) { return; }
        updateRadioButtons();
        updateDatePicker();
        updatePickerVisibility();
    }

	/**
	 * Picks the most detailed button the date allows: a shown day selects the full date, otherwise
	 * a shown month selects year and month, and anything else selects year only.
	 */
	private void updateRadioButtons() {
		final RadioGroup radioGroup = (RadioGroup) mView.findViewById(R.id.date_picker_show_radio_group);

		int whichRadio;
		if(mPhotoDate.shouldShowDay()) {
			whichRadio = R.id.date_picker_show_year_month_day;
		} else if (mPhotoDate.shouldShowMonth()) {
			whichRadio = R.id.date_picker_show_year_month;
		} else {
			whichRadio = R.id.date_picker_show_year_only;
		}
		
		radioGroup.check(whichRadio);
	}

	private void updateDatePicker() {
		final int year = mPhotoDate.mCalendar.get(Calendar.YEAR);
		final int month = mPhotoDate.mCalendar.get(Calendar.MONTH);
		final int day = mPhotoDate.mCalendar.get(Calendar.DATE);
		final DatePicker datePicker = (DatePicker) mView.findViewById(R.id.dialog_date_picker);
        // Passing this registers the fragment as the change listener, so every scroll of the
        // picker updates mPhotoDate.
        datePicker.init(year, month, day, this);
	}
	
	private void updatePickerVisibility() {
		// The year column is always shown; only the month and day columns depend on the display
		// mode.
		updatePickerVisibility(IPickers.YEAR, true);
		updatePickerVisibility(IPickers.MONTH, mPhotoDate.shouldShowMonth());
		updatePickerVisibility(IPickers.DAY, mPhotoDate.shouldShowDay());
	}
	
	private void updatePickerVisibility(int whichPicker, boolean shouldShow) {
		View pickerView = getPicker(whichPicker);
		
		// A column id that the picker does not contain is ignored instead of failing.
		if (pickerView != null) {
			pickerView.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
		}
	}

	private void onRadioButtonClicked() {
		final RadioGroup radioGroup = (RadioGroup) mView.findViewById(R.id.date_picker_show_radio_group);

		// When no button is checked the group returns -1, which falls through to the year-only
		// mode.
		int whichButton = radioGroup.getCheckedRadioButtonId();
		if (whichButton == R.id.date_picker_show_year_month_day) {
			mPhotoDate.mDisplayMode = PhotoDate.DISPLAY_YEAR_MONTH_DAY;
		} else if(whichButton == R.id.date_picker_show_year_month) {
			mPhotoDate.mDisplayMode = PhotoDate.DISPLAY_YEAR_MONTH;
		} else {
			mPhotoDate.mDisplayMode = PhotoDate.DISPLAY_YEAR;
		}
		
		// Only column visibility is refreshed; the picker's date values are left as they are.
		updatePickerVisibility();
	}

	/**
	 * Searches for the column inside the DatePicker widget and returns null if either the widget
	 * or the column is missing.
	 */
	private View getPicker(int which) {
		final View retVal;
		final DatePicker datePicker = (DatePicker) mView.findViewById(R.id.dialog_date_picker);
		if (datePicker != null) {
			retVal = datePicker.findViewById(which);
		} else {
			retVal = null;
		}

		return retVal;
	}

    // ---- Local types

	protected interface IPickers {
	    /**
	     * Ids of the year, month and day columns inside the DatePicker; getPicker looks them up.
	     */
	    public final int YEAR = R.id.year;
	    public final int MONTH = R.id.month;
	    public final int DAY = R.id.day;
	}
}
