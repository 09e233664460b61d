/*
 * Converts dates to and from epoch milliseconds and a fixed UTC timestamp string. It also turns an
 * event time into a short relative phrase such as just now, minutes, hours, today, yesterday or
 * days, or else a full localized date. adaptRelativeFromNow measures the absolute gap between now
 * and the event and passes it to one private helper per range. Each helper reads a string resource
 * through the given Context. One static timestamp formatter is shared by all instances.
 */
package io.heirloom.app.common;

import android.content.Context;
import android.text.format.DateUtils;

import io.heirloom.app.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HeirloomDateFormatter
{
    /**
     * Created once in the static initializer below and shared by every instance of the class.
     */
    private static SimpleDateFormat mDateFormat = null;

    /**
     * The 'Z' is a quoted literal, so it only means UTC because the static block sets the
     * formatter's zone to UTC. A single 'S' prints milliseconds without padding, so epoch 0
     * formats as "1970-01-01T00:00:00.0Z".
     */
    private static final String DATE_FORMAT_STR = "yyyy-MM-dd'T'HH:mm:ss.S'Z'";

    static
    {
        mDateFormat = new SimpleDateFormat(DATE_FORMAT_STR, Locale.US);
        mDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

	public Date fromLong(long val)
	{
	    return new Date(val);
	}

	/**
	 * A null date maps to 0, the same value an epoch date gives.
	 */
	public long longValueOf(Date date)
	{	
	    return (date == null)
	            ? 0
	            : date.getTime();
	}

	/**
	 * A null date yields null, not an empty string.
	 */
	public String stringValueOf(Date date)
	{
		return (date == null)
				? null
				: mDateFormat.format(date);
	}

    public String getDateFormat()
    {
        return DATE_FORMAT_STR;
    }

	/**
	 * Date.getTime is epoch milliseconds, which does not depend on any time zone, so no conversion
	 * is needed here.
	 */
	private long getNowGMT()
    {
        Date currentTime = new Date();
        long result = currentTime.getTime();
        return result;
    }

    private static final long SECOND = 1000l;
    private static final long MINUTE = SECOND * 60;
    private static final long HOUR   = MINUTE * 60;
    private static final long DAY    = HOUR * 24;

    /**
     * Gap limits checked in order: under 5 minutes reads as just now, under 60 minutes as minutes,
     * and under 8 hours as hours. Under 3 days is used only for events that fall neither today nor
     * yesterday.
     */
    private static final long LOWER_BOUND_NOW     = 5  * MINUTE;
    private static final long LOWER_BOUND_MINUTES = 60 * MINUTE;
    private static final long LOWER_BOUND_HOURS   = 8  * HOUR;
    private static final long LOWER_BOUNDS_DAYS   = 3  * DAY;

    public String adaptRelativeFromNow(Context context, Date eventDate)
    {
        long now = getNowGMT();
        long eventDateTime = eventDate.getTime();
        // The absolute value makes an event in the future read the same as one equally far in the
        // past.
        long diff = Math.abs(now - eventDateTime);

        String s;

        if (diff < LOWER_BOUND_NOW)
        {
            s = adaptRelativeJustNow(context);
        }
        else if (diff < LOWER_BOUND_MINUTES)
        {
            s = adaptRelativeMinutes(context, diff);
        }
        else if (diff < LOWER_BOUND_HOURS)
        {
            s = adaptRelativeHours(context, diff);
        }
        else if	(DateUtils.isToday(eventDate.getTime()))
        {
            s = adaptRelativeToday(context);
        }
        else
        {
            // Shifting the event forward one day and asking whether that lands today picks out
            // events on the previous calendar day, e.g. yesterday 23:00 plus 24 hours is today
            // 23:00.
            long checkForYesterday = eventDate.getTime() + DAY;
            if (DateUtils.isToday(checkForYesterday))
            {
                s = adaptRelativeYesterday(context);
            }
            else
            {
                // Example: a gap of 50 hours, two days back, gives numDays 2 and the plural days
                // string.
                if (diff < LOWER_BOUNDS_DAYS)
                {
                    s = adaptRelativeDays(context, diff);
                }
                else
                {
                    s = adaptRelativeLongTime(context, eventDate);
                }
            }
        }

        return s;
    }

    private String adaptRelativeJustNow(Context context)
    {
        return context.getString(R.string.relative_date_now);
    }

    private String adaptRelativeMinutes(Context context, long diff)
    {
        // Integer division truncates, so 59 minutes 59 seconds reads as 59. Here the gap is at
        // least 5 minutes.
        long numMinutes = (diff / MINUTE);
        return context.getString(
                R.string.relative_date_minutes, numMinutes);
    }

    private String adaptRelativeHours(Context context, long diff)
    {
        long numHours = (diff / HOUR);
        // The gap is at least an hour here, so numHours is 1 to 7. Exactly 1 uses the singular
        // resource.
        return (numHours == 1)
                ? context.getString(R.string.relative_date_hour)
                : context.getString(R.string.relative_date_hours, numHours);
    }

    private String adaptRelativeDays(Context context, long diff)
    {
        // Truncation can give 0, e.g. for an event 10 hours ahead on tomorrow's date. That case
        // falls through to the plural resource with 0.
        long numDays = (diff / DAY);
        return (numDays == 1)
                ? context.getString(R.string.relative_date_day)
                : context.getString(R.string.relative_date_days, numDays);
    }

    private String adaptRelativeToday(Context context)
    {
        return context.getString(R.string.relative_date_today);
    }

    private String adaptRelativeYesterday(Context context)
    {
        return context.getString(R.string.relative_date_yesterday);
    }

    private String adaptRelativeLongTime(Context context, Date eventDate)
    {
        // Month names follow the Context's configured locale, while the date is shown in the
        // device's default zone, not UTC.
        Locale currentLocale = context.getResources().getConfiguration().locale;
        DateFormat format = new SimpleDateFormat("MMMM d, yyyy", currentLocale);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(eventDate);
    }
}
