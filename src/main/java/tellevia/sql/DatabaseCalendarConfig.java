package tellevia.sql;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Date and time values are stored in UTC.
 */
public class DatabaseCalendarConfig {
	/**
	 * Package-private so SQLTimeFormatConverter formats in the same zone the calendar uses.
	 */
	static final String TIME_ZONE = "UTC";

	private DatabaseCalendarConfig() {
	}

	/**
	 * A new calendar on every call, since a Calendar is not thread-safe.
	 */
	public static Calendar getCalendar() {
		return new GregorianCalendar(TimeZone.getTimeZone(TIME_ZONE));
	}
}
