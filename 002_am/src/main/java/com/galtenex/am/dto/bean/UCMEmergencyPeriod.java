package com.galtenex.am.dto.bean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The emergency period of UCM: time ranges for each day of the week (0 for Sunday to 6 for
 * Saturday) and for holidays (day HOLIDAY), and the holiday dates. Stored as JSON through
 * JSONSerializer.
 */
public class UCMEmergencyPeriod implements IJsonableTO {

	private static final long serialVersionUID = 1L;

	/**
	 * Day whose time ranges apply on holidays.
	 */
	public static final int HOLIDAY = 100;

	private static final String HOLIDAY_DATE_FORMAT = "yyyyMMdd";

	/**
	 * Time ranges keyed by day, the day as a string.
	 */
	@Property(type = HashMap.class, recordActualType = true)
	private Map<String, List<TimeRange>> timeRanges = new HashMap<String, List<TimeRange>>();

	/**
	 * Labels of the holidays keyed by date (yyyyMMdd).
	 */
	@Property(type = HashMap.class)
	private Map<String, String> holidays = new HashMap<String, String>();

	public UCMEmergencyPeriod() {
	}

	/**
	 * Adds a time range to the given day: 0 (Sunday) to 6 (Saturday), or HOLIDAY.
	 */
	public void addTimeRange(int day, TimeRange timeRange) {
		// Keys are the day's decimal string, e.g. "3" for Wednesday and "100" for HOLIDAY.
		// getTimeRanges must build the same form.
		String key = String.valueOf(day);
		List<TimeRange> ranges = timeRanges.get(key);
		if (ranges == null) {
			ranges = new ArrayList<TimeRange>();
			timeRanges.put(key, ranges);
		}
		ranges.add(timeRange);
	}

	/**
	 * Returns the stored list itself, or null when the day has no ranges.
	 */
	public List<TimeRange> getTimeRanges(int day) {
		return timeRanges.get(String.valueOf(day));
	}

	/**
	 * Marks the day of the given date as a holiday, with a label for it.
	 */
	public void addHoliday(Date date, String label) {
		// Uses the same key format as isHoliday, so only the calendar day counts, not the time. A
		// new SimpleDateFormat is made per call so no instance is shared between threads. Both
		// methods format in the default time zone.
		holidays.put(new SimpleDateFormat(HOLIDAY_DATE_FORMAT).format(date), label);
	}

	public boolean isHoliday(Date date) {
		return holidays.containsKey(new SimpleDateFormat(HOLIDAY_DATE_FORMAT).format(date));
	}

	/**
	 * Whether the time falls in one of the time ranges of its day; on a holiday the ranges of
	 * HOLIDAY apply.
	 */
	public boolean isEmergencyPeriod(Date time) {
		// Default time zone, the same one the holiday key is formatted in.
		Calendar cal = Calendar.getInstance();
		cal.setTime(time);
		// A holiday replaces the weekday's ranges instead of adding to them. DAY_OF_WEEK runs from
		// SUNDAY (1) to SATURDAY (7), so subtracting SUNDAY gives 0 to 6.
		int day = isHoliday(time) ? HOLIDAY : cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		List<TimeRange> ranges = getTimeRanges(day);
		if (ranges != null) {
			// Seconds are dropped: 14:30:59 gives 14 * 60 + 30 = 870.
			int minuteOfDay = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
			for (TimeRange range : ranges) {
				if (range.contains(minuteOfDay)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * A time range within a day, from hour:minute to hour:minute, both ends included.
	 */
	public static class TimeRange implements IJsonableTO {

		private static final long serialVersionUID = 1L;

		@Property
		private int fromHour;

		@Property
		private int fromMinute;

		@Property
		private int toHour;

		@Property
		private int toMinute;

		public TimeRange() {
		}

		public TimeRange(int fromHour, int fromMinute, int toHour, int toMinute) {
			this.fromHour = fromHour;
			this.fromMinute = fromMinute;
			this.toHour = toHour;
			this.toMinute = toMinute;
		}

		public int getFromHour() {
			return fromHour;
		}

		public int getFromMinute() {
			return fromMinute;
		}

		public int getToHour() {
			return toHour;
		}

		public int getToMinute() {
			return toMinute;
		}

		boolean contains(int minuteOfDay) {
			// Both ends count: 09:00 to 17:30 covers minutes 540 to 1050, so 17:30 is in and 17:31
			// is not.
			return minuteOfDay >= fromHour * 60 + fromMinute && minuteOfDay <= toHour * 60 + toMinute;
		}
	}
}
