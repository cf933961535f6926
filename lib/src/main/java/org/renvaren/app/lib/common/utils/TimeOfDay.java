package org.renvaren.app.lib.common.utils;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hour (0-23) and minute (0-59) within one day, with no date, so comparisons and differences wrap
 * at midnight.
 */
public class TimeOfDay
{
	private int mHour;
	private int mMinute;

	// Constructor
	public TimeOfDay()
	{
		// Set to current time
		Calendar c = Calendar.getInstance();
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);
	}

	/**
	 * Values are stored as given with no range check; addMinutes and minutesUntil assume hour 0-23
	 * and minute 0-59.
	 */
	public TimeOfDay(int hour, int minute)
	{
		mHour = hour;
		mMinute = minute;
	}

	/**
	 * Blank text or text with no "dd:dd" gives 00:00. The first match is used, so "at 9:05" fails
	 * but "2024 10:30" finds "10:30".
	 */
	public TimeOfDay(String timeStr)
	{
		mHour = 0;
		mMinute = 0;
		if (StringUtils.isNotBlank(timeStr))
		{
			// Parse the text to extract hours and minutes
			Pattern pattern = Pattern.compile("(\\d\\d):(\\d\\d)");
			Matcher m = pattern.matcher(timeStr);
			if (m.find())
			{
				int hour = StringUtils.getIntFromString(m.group(1));
				// Out-of-range parts are clamped, not rejected: "25:75" becomes 23:59.
				mHour = Math.min(hour, 23);
				int min = StringUtils.getIntFromString(m.group(2));
				mMinute = Math.min(min, 59);
			}
		}
	}

	public int compareTo(TimeOfDay otherTime)
	{
		if (mHour < otherTime.mHour)
		{
			return -1;
		}
		if (mHour > otherTime.mHour)
		{
			return 1;
		}
		if (mMinute < otherTime.mMinute)
		{
			return -1;
		}
		if (mMinute > otherTime.mMinute)
		{
			return 1;
		}
		return 0;
	}

	public boolean isBefore(TimeOfDay otherTime)
	{
		return (compareTo(otherTime) < 0);
	}

	public boolean isAfter(TimeOfDay otherTime)
	{
		return (compareTo(otherTime) > 0);
	}

	public int minutesUntil(TimeOfDay targetTime)
	{
		// Calculate the number of minutes from this time to the target time.
		int thisTotalMinutes = mHour * 60 + mMinute;
		int targetTotalMinutes = targetTime.mHour * 60 + targetTime.mMinute;
		int minutesDifference = targetTotalMinutes - thisTotalMinutes;
		// A target earlier in the day is taken as the next day: 23:00 to 01:00 gives -1320 + 1440
		// = 120.
		if (minutesDifference < 0)
		{
			minutesDifference += 24 * 60; // 24 hours later
		}
		return minutesDifference;
	}

	public int getHour()
	{
		return mHour;
	}

	public void setHour(int hour)
	{
		mHour = hour;
	}

	public int getMinute()
	{
		return mMinute;
	}

	public void setMinute(int minute)
	{
		mMinute = minute;
	}

	public void addMinutes(int minutes)
	{
		// TODO: This handles negatives, but can't handle going backwards more than an entire day
		// Calculate the total minutes since the start of the day
		int totalMinutes = mHour * 60 + mMinute;

		// Add (or subtract) the given minutes to the total
		totalMinutes += minutes;

		// Wrap around to account for the boundaries of a 24-hour day
		totalMinutes = (totalMinutes + (24 * 60)) % (24 * 60);

		// Update hour and minute
		mHour = totalMinutes / 60;
		mMinute = totalMinutes % 60;
	}
}
