// Stand-in for SimonVT's net.simonvt.datepicker.DatePicker (a date picker widget), which is not
// served: three NumberPickers (year, month, day) under the app's ids R.id.year, R.id.month and
// R.id.day; changing any of them reports the new date, the day clamped to the month's length.
package net.simonvt.datepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Arrays;
import java.util.Calendar;

public class DatePicker extends LinearLayout {
    private static final int MIN_YEAR = 1800;
    private static final int MAX_YEAR = 2100;

    private final NumberPicker mYearPicker;
    private final NumberPicker mMonthPicker;
    private final NumberPicker mDayPicker;
    private OnDateChangedListener mOnDateChangedListener = null;

    public interface OnDateChangedListener {
        void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth);
    }

    public DatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);

        NumberPicker.OnValueChangeListener onValueChangeListener = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                onDateChanged();
            }
        };
        mYearPicker = addPicker("year", onValueChangeListener);
        mMonthPicker = addPicker("month", onValueChangeListener);
        mDayPicker = addPicker("day", onValueChangeListener);

        mMonthPicker.setMinValue(0);
        mMonthPicker.setMaxValue(11);
        mMonthPicker.setDisplayedValues(Arrays.copyOf(new DateFormatSymbols().getShortMonths(), 12));
        mDayPicker.setMinValue(1);
        mDayPicker.setMaxValue(31);
    }

    public void init(int year, int monthOfYear, int dayOfMonth, OnDateChangedListener onDateChangedListener) {
        // Unlike the library's picker, which keeps its date within a set minimum and maximum date
        // and clamps a date outside that range, this stub widens the year range to take in any
        // year it is given.
        mYearPicker.setMinValue(Math.min(MIN_YEAR, year));
        mYearPicker.setMaxValue(Math.max(MAX_YEAR, year));
        mYearPicker.setValue(year);
        mMonthPicker.setValue(monthOfYear);
        mDayPicker.setMaxValue(getDaysInMonth(year, monthOfYear));
        mDayPicker.setValue(dayOfMonth);
        mOnDateChangedListener = onDateChangedListener;
    }

    private NumberPicker addPicker(String idName, NumberPicker.OnValueChangeListener listener) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setId(getResources().getIdentifier(idName, "id", getContext().getPackageName()));
        picker.setOnValueChangedListener(listener);
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    private void onDateChanged() {
        int year = mYearPicker.getValue();
        int month = mMonthPicker.getValue();
        // Lowering the maximum also lowers a day past the month's end.
        mDayPicker.setMaxValue(getDaysInMonth(year, month));
        if (mOnDateChangedListener != null) {
            mOnDateChangedListener.onDateChanged(this, year, month, mDayPicker.getValue());
        }
    }

    private static int getDaysInMonth(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }
}
