package tellevia.util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ISO 8601 date and time, yyyy-mm-ddThh:mm:ss.sss[+/-]HH:MM. Formatting writes UTC with an
 * explicit +00:00 offset. Parsing accepts optional fractional seconds and a Z or [+/-]HH:MM
 * offset; a time without an offset is read as UTC.
 */
public class ISO8601DateFormat extends DateFormat {
	private static final long serialVersionUID = 0L;

	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	private static final Pattern PATTERN = Pattern.compile(
		"(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})(\\.\\d+)?(Z|([+-])(\\d{2}):(\\d{2}))?");

	public ISO8601DateFormat() {
		this.calendar = new GregorianCalendar(UTC);
		// DateFormat's clone, equals and hashCode use these fields, so they must not be null.
		this.numberFormat = NumberFormat.getIntegerInstance();
	}

	@Override
	public StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition fieldPosition) {
		// A new formatter per call keeps no state shared between calls.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		f.setTimeZone(UTC);
		return toAppendTo.append(f.format(date)).append("+00:00");
	}

	/**
	 * Reads a valid prefix from pos onward and moves pos past it; returns null, with pos
	 * unchanged and its error index set, when no valid date starts there.
	 */
	@Override
	public Date parse(String source, ParsePosition pos) {
		Matcher m = PATTERN.matcher(source);
		// lookingAt anchors the match at pos but does not require reaching the end. Callers check
		// that themselves.
		m.region(pos.getIndex(), source.length());
		if (!m.lookingAt()) {
			pos.setErrorIndex(pos.getIndex());
			return null;
		}
		Calendar c = new GregorianCalendar(UTC);
		// Non-lenient, so a date like February 30 or hour 25 throws at getTimeInMillis instead of
		// rolling over.
		c.setLenient(false);
		c.clear();
		c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
			Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
		if (m.group(7) != null) {
			// The fraction is rounded to milliseconds, for example ".1234" becomes 123.
			c.set(Calendar.MILLISECOND, (int) Math.round(Double.parseDouble("0" + m.group(7)) * 1000));
		}
		long millis;
		try {
			millis = c.getTimeInMillis();
		} catch (IllegalArgumentException e) {
			pos.setErrorIndex(pos.getIndex());
			return null;
		}
		// Group 9 is set only for an explicit offset. Z or no offset leaves the time as UTC.
		if (m.group(9) != null) {
			long offset = (Integer.parseInt(m.group(10)) * 60L + Integer.parseInt(m.group(11))) * 60000L;
			// UTC is local time minus the offset, so 12:00+09:00 becomes 03:00Z.
			millis -= m.group(9).equals("+") ? offset : -offset;
		}
		// pos moves only on success.
		pos.setIndex(m.end());
		return new Date(millis);
	}
}
