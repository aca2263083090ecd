/*
 * Formats dates into one shared, fixed-width text pattern and reads such text back, using the
 * start position of each field within the pattern. The default pattern is "dd/MM/yyyy HH:mm:ss",
 * which is 19 characters long. All state is static, so a change to a separator or the pattern
 * affects every caller at once. Parsing reads each field by position through extractField, not by
 * splitting on separators. Only setDatePattern recomputes the stored field positions, so a new
 * separator must keep the old length for the positions to stay right.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public final class DateFormatter {
	private static String dateSeparator = "/";
	private static String timeSeparator = ":";
	private static String datePattern = "dd";
	static {
		// Builds the default pattern from the separator fields, giving "dd/MM/yyyy HH:mm:ss".
		datePattern += dateSeparator;
		datePattern += "MM";
		datePattern += dateSeparator;
		datePattern += "yyyy";
		datePattern += " ";
		datePattern += "HH";
		datePattern += timeSeparator;
		datePattern += "mm";
		datePattern += timeSeparator;
		datePattern += "ss";
	}
	// Starting index of respective date field within given date format
	private static int dayIndex = 0;
	/**
	 * These positions match the default pattern: dd at 0, MM at 3, yyyy at 6, HH at 11, mm at 14
	 * and ss at 17.
	 */
	private static int monthIndex = 3;
	private static int yearIndex = 6;
	private static int hourIndex = 11;
	private static int minuteIndex = 14;
	private static int secondIndex = 17;


	/**
	 * The match is case-sensitive, so "MM" is the month and "mm" is the minute; any other token
	 * gives -1.
	 */
	public static int indexOfField(final String field) {
		int fieldIndex = -1;

		if (field.equals("dd")) {
			fieldIndex = dayIndex;
		} else if (field.equals("MM")) {
			fieldIndex = monthIndex;
		} else if (field.equals("yyyy")) {
			fieldIndex = yearIndex;
		} else if (field.equals("HH")) {
			fieldIndex = hourIndex;
		} else if (field.equals("mm")) {
			fieldIndex = minuteIndex;
		} else if (field.equals("ss")) {
			fieldIndex = secondIndex;
		}

		return fieldIndex;
	}

	/**
	 * Returns the field's fixed-width substring: two characters, or four for "yyyy". An unknown
	 * token gives "", and text that is not a number gives "-1".
	 */
	private static String extractField(final String field, final String dateStr) {
		int fieldIndex = -1;
		int fieldLen = 0;
		String value = null;

		if (field.equals("dd")) {
			fieldIndex = DateFormatter.dayIndex;
			fieldLen = 2;
		} else if (field.equals("MM")) {
			fieldIndex = monthIndex;
			fieldLen = 2;
		} else if (field.equals("yyyy")) {
			fieldIndex = yearIndex;
			fieldLen = 4;
		} else if (field.equals("HH")) {
			fieldIndex = hourIndex;
			fieldLen = 2;
		} else if (field.equals("mm")) {
			fieldIndex = minuteIndex;
			fieldLen = 2;
		} else if (field.equals("ss")) {
			fieldIndex = secondIndex;
			fieldLen = 2;
		}

		// Transform value's index within date pattern into index within string
		// if applicable
		if (getDatePattern().length() >= dateStr.length() && fieldIndex >= 0) {
			// Shifts time fields when the input is shorter than the pattern, as with a time-only
			// string. For the 19-character pattern and "12:34:56" (length 8), the hour index 11
			// becomes |11 - 11| = 0, the minute index 14 becomes 3, and the second index 17
			// becomes 6.
			final int offset = Math.abs((getDatePattern().length() - dateStr.length()) - fieldIndex);
			// Only fields from index 9 on are moved, and only when they would fall past the end of
			// the string, so date fields in a full-length string keep their positions.
			if (fieldIndex >= 9 && (offset > dateStr.length() || fieldIndex > dateStr.length())) {
				fieldIndex = offset;
			}
		}

		// Get value's substring from date string
		if (fieldIndex >= 0) {
			// Throws StringIndexOutOfBoundsException when the string ends before the field does;
			// the isValid methods catch this.
			value = dateStr.substring(fieldIndex, fieldIndex + fieldLen);
		} else {
			value = "";
		}

		// Check that number is numeric
		if (value.length() > 0) {
			try {
				// Trimming lets a field padded with spaces, such as " 5", count as numeric.
				Integer.parseInt(value.trim());
			} catch (final Throwable t) { // NOPMD
				t.printStackTrace();
				// not a number: -1 is out of every field's range, so the checks refuse it
				value = "-1";
			}
		}

		return value;
	}

	/**
	 * Starts from the current time in the default time zone and overwrites each field. Calendar is
	 * lenient by default, so out-of-range values roll over; for example, day 32 moves into the
	 * next month.
	 */
	public static long toMillis(final String dateStr) {
		Calendar cal = null;
		long dateInMillis = 0;

		int fieldValue = 0;

		cal = Calendar.getInstance();
		fieldValue = Integer.parseInt(extractField("dd", dateStr));
		cal.set(Calendar.DATE, fieldValue);
		fieldValue = Integer.parseInt(extractField("MM", dateStr));
		// For example, "03" sets Calendar.MONTH to 2, which is March.
		cal.set(Calendar.MONTH, fieldValue - 1); // Zero-based
		fieldValue = Integer.parseInt(extractField("yyyy", dateStr));
		cal.set(Calendar.YEAR, fieldValue);
		fieldValue = Integer.parseInt(extractField("HH", dateStr));
		cal.set(Calendar.HOUR_OF_DAY, fieldValue);
		fieldValue = Integer.parseInt(extractField("mm", dateStr));
		cal.set(Calendar.MINUTE, fieldValue);
		fieldValue = Integer.parseInt(extractField("ss", dateStr));
		cal.set(Calendar.SECOND, fieldValue);

		// Calculate milliseconds if applicable
		cal.set(Calendar.MILLISECOND, 0);
		// Milliseconds are read only when the pattern holds "SSS"; otherwise they stay 0.
		if (getDatePattern().indexOf("SSS") >= 0) {
			fieldValue = Integer.parseInt(extractField("SSS", dateStr));
			cal.set(Calendar.MILLISECOND, fieldValue);
		}

		dateInMillis = cal.getTime().getTime();

		return dateInMillis;
	}

	/**
	 * Uses the device's default time zone.
	 */
	public final String format(final Date date) {
		return formatInZone(date, null);
	}

	private static String formatInZone(final Date date, final String timezone) {
		Calendar cal = null;
		// Each value goes in the slot at its field's start position. Nineteen slots hold every
		// index of a 19-character pattern.
		final String[] values = new String[19];
		String formattedStr = null;

		if (timezone == null || timezone.trim().equals("")) {
			cal = Calendar.getInstance();
		} else {
			cal = Calendar.getInstance(TimeZone.getTimeZone(timezone));
		}
		cal.setTime(date);

		// Format values into standard schema
		values[DateFormatter.dayIndex] = StringUtil.padString(String.valueOf(cal.get(Calendar.DATE)), 2, "D", "0");
		values[DateFormatter.monthIndex] = StringUtil.padString(String.valueOf(cal.get(Calendar.MONTH) + 1), 2, "D", "0"); // Zero-based
		values[DateFormatter.yearIndex] = StringUtil.padString(String.valueOf(cal.get(Calendar.YEAR)), 4, "D", "0");
		values[DateFormatter.hourIndex] = StringUtil.padString(String.valueOf(cal.get(Calendar.HOUR_OF_DAY)), 2, "D", "0");
		values[DateFormatter.minuteIndex] = StringUtil.padString(String.valueOf(cal.get(Calendar.MINUTE)), 2, "D", "0");
		values[DateFormatter.secondIndex] = StringUtil.padString(String.valueOf(cal.get(Calendar.SECOND)), 2, "D", "0");

		// Replace format pattern symbols with calculated date field components
		formattedStr = getDatePattern();
		// The tokens are replaced one after another. Since the inserted values are digits, an
		// earlier replacement cannot create a token that a later one matches.
		formattedStr = StringUtil.replace(formattedStr, "dd", values[DateFormatter.dayIndex]);
		formattedStr = StringUtil.replace(formattedStr, "MM", values[DateFormatter.monthIndex]);
		formattedStr = StringUtil.replace(formattedStr, "yyyy", values[DateFormatter.yearIndex]);
		formattedStr = StringUtil.replace(formattedStr, "HH", values[DateFormatter.hourIndex]);
		formattedStr = StringUtil.replace(formattedStr, "mm", values[DateFormatter.minuteIndex]);
		formattedStr = StringUtil.replace(formattedStr, "ss", values[DateFormatter.secondIndex]);

		return formattedStr;
	}

	public static void setDateSeparator(final String separator) {
		// The pattern must be rewritten before the field is reassigned, because the old separator
		// is needed to find what to replace.
		datePattern = StringUtil.replace(datePattern, DateFormatter.dateSeparator, separator);
		DateFormatter.dateSeparator = separator;
	}

	public static String getDateSeparator() {
		return DateFormatter.dateSeparator;
	}

	public static void setTimeSeparator(final String separator) {
		datePattern = StringUtil.replace(datePattern, DateFormatter.timeSeparator, separator);
		DateFormatter.timeSeparator = separator;
	}

	public static String getTimeSeparator() {
		return DateFormatter.timeSeparator;
	}

	public static String getDatePattern() {
		return datePattern;
	}

	/**
	 * Formats of any length other than 19 are ignored without notice. A token missing from the
	 * format gets index -1, so extractField then returns "" for it.
	 */
	public static void setDatePattern(final String format) {
		if (format.length() == 19) {
			DateFormatter.dayIndex = format.indexOf("dd");
			DateFormatter.monthIndex = format.indexOf("MM");
			DateFormatter.yearIndex = format.indexOf("yyyy");
			DateFormatter.hourIndex = format.indexOf("HH");
			DateFormatter.minuteIndex = format.indexOf("mm");
			DateFormatter.secondIndex = format.indexOf("ss");

			datePattern = format;
		}
	}

	/**
	 * A date passes when it is 10 characters or longer (after trimming), no longer than the
	 * pattern, and does not start with a separator. It must also have a year of at least 1, a
	 * month from 1 to 12, a day that fits that month (leap years included), and at least two date
	 * separators. Any exception gives false.
	 */
	public static boolean isValidDate(final String toBeValidated) {
		int year = 0;
		int month = 0;
		int day = 0;
		boolean isValid = true;

		try {
			// Ensure date to be validated is not null
			if (toBeValidated == null // no date at all
					|| toBeValidated.trim().length() < 10 // date too short
					|| toBeValidated.indexOf(DateFormatter.dateSeparator) == 0 // date
																				// starts
																				// with
																				// a
																				// separator
					|| toBeValidated.length() > getDatePattern().length()) { // date
																				// too
																				// long
				isValid = false;
			} else {
				// Extract date components
				year = Integer.parseInt(extractField("yyyy", toBeValidated));
				month = Integer.parseInt(extractField("MM", toBeValidated));
				// For example, "29/02/2023" reads day 29 and month 2, and 2023 is not a leap year,
				// so the date is rejected.
				day = Integer.parseInt(extractField("dd", toBeValidated));

				// Ensure year greater than 0, month > 0, month < 13,
				// day > 0, day < 32, day < 30 for Feb, leap year for
				// day 29 for Feb, day < 31 for Apr, Jun, Sep, Nov
				if (year < 1 || month < 1 || month > 12 || day < 1 || day > 31 || (day > 29 && month == 2) || (day > 28 && month == 2 && !isLeapYear(year))
						|| (day > 30 && (month == 4 || month == 6 || month == 9 || month == 11))) {
					isValid = false;
				} else if (StringUtil.countOccurrences(toBeValidated, DateFormatter.dateSeparator) < 2) {
					// Ensure date string contains two field separators
					isValid = false;
				}
			}
		} catch (final Throwable t) { // NOPMD
			isValid = false;
		}

		return isValid;
	}

	/**
	 * Follows the Gregorian rule: 2024 and 2000 are leap years, while 1900 is not.
	 */
	private static boolean isLeapYear(final int year) {
		if (year % 4 != 0 || (year % 100 == 0 && year % 400 != 0)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Accepts time-only strings of at least 8 characters, found through the offset shift in
	 * extractField. For example, "23:59:59" passes, while "24:00:00" fails the hour check.
	 */
	public static boolean isValidTime(final String toBeValidated) {
		int hour = 0;
		int minute = 0;
		int second = 0;
		int milli = 0;
		boolean isValid = true;

		try {
			// Ensure time to be validated is not null
			if (toBeValidated == null // no time at all
					|| toBeValidated.trim().length() < 8 // time too short
					|| toBeValidated.indexOf(DateFormatter.timeSeparator) == 0 // time
																				// starts
																				// with
																				// a
																				// separator
					|| toBeValidated.length() > getDatePattern().length()) { // time
																				// too
																				// long
				isValid = false;
			} else {
				// Extract time components
				hour = Integer.parseInt(extractField("HH", toBeValidated));
				minute = Integer.parseInt(extractField("mm", toBeValidated));
				second = Integer.parseInt(extractField("ss", toBeValidated));
				// When the pattern has no "SSS", milli stays 0, which always passes the range
				// check.
				if (getDatePattern().indexOf("SSS") >= 0) {
					milli = Integer.parseInt(extractField("SSS", toBeValidated));
				}

				// Ensure -- in this order -- hour 0-23, minute 0-59, second
				// 0-59, millisecond 0-999
				if (hour < 0 || hour > 23 || minute < 0 || minute > 59 || second < 0 || second > 59 || milli < 0 || milli > 999) {
					isValid = false;
				} else if (StringUtil.countOccurrences(toBeValidated, DateFormatter.timeSeparator) < 2) {
					// Ensure time string contains two field separators
					isValid = false;
				}
			}
		} catch (final Throwable t) { // NOPMD
			isValid = false;
		}

		return isValid;
	}

}
