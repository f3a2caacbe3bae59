package tellevia.sql;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Writes dates as SQL timestamp literals in the time zone of DatabaseCalendarConfig.
 */
public class SQLTimeFormatConverter {

	private SQLTimeFormatConverter() {
	}

	public static String convertDateToString(Date date) {
		// A new format per call, since SimpleDateFormat is not thread-safe; milliseconds match the
		// datetime(3) and timestamp(3) columns.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		f.setTimeZone(TimeZone.getTimeZone(DatabaseCalendarConfig.TIME_ZONE));
		return f.format(date);
	}
}
