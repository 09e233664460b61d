/*
 * Holds a date whose precision is year only, year and month, or a full day. It is parsed from and
 * written back to a hyphen-separated compact form such as "1987-03". mDisplayMode records how many
 * components are meaningful. The shouldShow methods use it to gate each field in both the compact
 * string and the locale-aware display string.
 */
package io.heirloom.app.content;

import java.util.Calendar;
import java.util.Locale;

public class PhotoDate {
    private static final boolean DEBUG = false;
    private static final String LOG_TAG = PhotoDate.class.getSimpleName();

    public static final int DISPLAY_NONE = 0;
    public static final int DISPLAY_YEAR = 1;
    public static final int DISPLAY_YEAR_MONTH = 2;
    public static final int DISPLAY_YEAR_MONTH_DAY = 3;

    /**
     * The DISPLAY_ values 0 to 3 equal the number of parsed components, so the constructor stores
     * the component count directly. More than three components gives a mode above 3, which still
     * shows year, month and day.
     */
    public int mDisplayMode = DISPLAY_NONE;
    public Calendar mCalendar = null;

    /**
     * Defaults to the current date and time at full-day precision.
     */
    public PhotoDate() {
        mDisplayMode = DISPLAY_YEAR_MONTH_DAY;
        mCalendar = Calendar.getInstance();
    }

    public PhotoDate(String compactDate) {
        // A null input leaves zero components, giving DISPLAY_NONE with the calendar at now. A
        // non-numeric component, including the single empty piece that splitting "" yields, makes
        // the Integer constructor throw NumberFormatException.
        String[] dateComponents = new String[0];

        if (compactDate != null) {
            dateComponents = compactDate.split("-");
        }

        mDisplayMode = dateComponents.length;
        // Fields that are not parsed keep the current date's values, except that the day starts
        // at 1 once a month is parsed.
        mCalendar = Calendar.getInstance();

        if (dateComponents.length >= 1) {
            mCalendar.set(Calendar.YEAR, new Integer(dateComponents[0]));
        }
        if (dateComponents.length >= 2) {
            // Resetting the day before changing the month keeps the current day from overflowing
            // the new month. For example, on the 31st, parsing "2010-02" would otherwise resolve
            // February 31 leniently to March 3.
            mCalendar.set(Calendar.DAY_OF_MONTH, 1);
            // Calendar months are zero-based, so "03" is stored as 2. toCompactString adds the 1
            // back.
            mCalendar.set(Calendar.MONTH, new Integer(dateComponents[1]) - 1);
        }
        if (dateComponents.length >= 3) {
            mCalendar.set(Calendar.DAY_OF_MONTH, new Integer(dateComponents[2]));
        }
    }

    public boolean shouldShowYear() {
        return mDisplayMode >= DISPLAY_YEAR;
    }

    public boolean shouldShowMonth() {
        return mDisplayMode >= DISPLAY_YEAR_MONTH;
    }

    public boolean shouldShowDay() {
        return mDisplayMode >= DISPLAY_YEAR_MONTH_DAY;
    }

    public String toCompactString() {
        String retVal = "";

        if (shouldShowYear()) {
            retVal += mCalendar.get(Calendar.YEAR);
        }
        if (shouldShowMonth()) {
            // Pads to two digits: a stored month of 2 prints as "03".
            retVal += "-" + String.format("%02d", mCalendar.get(Calendar.MONTH) + 1);
        }
        if (shouldShowDay()) {
            retVal += "-" + String.format("%02d", mCalendar.get(Calendar.DAY_OF_MONTH));
        }

        return retVal;
    }

    /**
     * Orders the parts as month, day, year. In an English locale, mode 3 gives "March 5, 1987",
     * mode 2 gives "March, 1987", and mode 1 gives "1987". DAY_OF_MONTH and YEAR have no text
     * names in Calendar, so getDisplayName returns null and the numeric value is used instead.
     */
    public String toDisplayString() {
        String retVal = "";

        if (shouldShowMonth()) {
            retVal += mCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
        }
        if (shouldShowDay()) {
            if (!retVal.isEmpty()) {
                retVal += " ";
            }
            String day = mCalendar.getDisplayName(Calendar.DAY_OF_MONTH, Calendar.LONG, Locale.getDefault());
            if (day == null) {
                day = new Integer(mCalendar.get(Calendar.DAY_OF_MONTH)).toString();
            }
            retVal += day;
        }
        if (shouldShowYear()) {
            if (!retVal.isEmpty()) {
                retVal += ", ";
            }

            String year = mCalendar.getDisplayName(Calendar.YEAR, Calendar.LONG, Locale.getDefault());
            if (year == null) {
                year = new Integer(mCalendar.get(Calendar.YEAR)).toString();
            }
            retVal += year;
        }

        return retVal;
    }
}
