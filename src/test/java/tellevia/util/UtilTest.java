/*
 * Checks ISO8601DateFormat parsing and formatting, including offsets, optional zones and partial
 * parses, along with TextUtil's matrix reading and StringSplitter's last non-empty element.
 */
package tellevia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.text.ParsePosition;
import java.util.Date;

import org.junit.Test;

public class UtilTest {

	@Test
	public void iso8601ParsesOffsetsAndFormatsUtc() throws Exception {
		ISO8601DateFormat f = new ISO8601DateFormat();
		Date d = f.parse("2024-03-05T21:04:05.250+09:00");
		// 21:04 at +09:00 is 12:04 UTC, which format always writes with a +00:00 offset.
		assertEquals("2024-03-05T12:04:05.250+00:00", f.format(d));
		// A fraction of .25 is read as 250 ms, and Z stands for UTC.
		assertEquals(d, f.parse("2024-03-05T12:04:05.25Z"));
		// A time with no offset is read as UTC.
		assertEquals(f.parse("2024-03-05T12:04:05Z"), f.parse("2024-03-05T12:04:05"));
		// a valid prefix is read from the given position onward
		ParsePosition pos = new ParsePosition(0);
		assertEquals(f.parse("2024-03-05T12:04:05Z"), f.parse("2024-03-05T12:04:05Z trailing", pos));
		// The position stops right after the Z, 20 characters in, and the trailing text is left
		// unread.
		assertEquals(20, pos.getIndex());
	}

	@Test
	public void iso8601RejectsBadDates() {
		ISO8601DateFormat f = new ISO8601DateFormat();
		// The ParsePosition form returns null for an out-of-range month and day instead of
		// throwing.
		assertNull(f.parse("2024-13-45T10:00:00Z", new ParsePosition(0)));
		assertNull(f.parse("yesterday", new ParsePosition(0)));
		try {
			f.parse("2024-03-05 12:04:05");
			fail("a date without T must be refused");
		} catch (java.text.ParseException expected) {
		}
	}

	@Test
	public void matrixIsReadRowByRow() throws Exception {
		// Any whitespace, newlines included, separates values, and the values fill 2 rows of 3 in
		// reading order.
		double[][] m = TextUtil.parseMatrixValue(" 1.0 0.0 5.0\n0.0 2 -7.5 ", 2, 3);
		assertArrayEquals(new double[] { 1, 0, 5 }, m[0], 0);
		assertArrayEquals(new double[] { 0, 2, -7.5 }, m[1], 0);
	}

	@Test
	public void matrixWithWrongCountOrWordFails() {
		// The cases are five values, seven values, a word and empty text; the ParseException
		// caught here is the one in tellevia.util, because java.text's is not imported.
		for (String bad : new String[] { "1 2 3 4 5", "1 2 3 4 5 6 7", "1 2 x 4 5 6", "" }) {
			try {
				TextUtil.parseMatrixValue(bad, 2, 3);
				fail("accepted [" + bad + "]");
			} catch (ParseException expected) {
			}
		}
	}

	@Test
	public void lastNonEmptyElementSkipsTrailingDelimiters() {
		// Trailing delimiters are skipped so the last real segment comes back; text with no
		// delimiter is returned whole, and text made only of delimiters gives an empty string.
		assertEquals("gml", StringSplitter.getLastNonEmptyElement("http://www.opengis.net/gml/", "/"));
		assertEquals("urn:misp", StringSplitter.getLastNonEmptyElement("urn:misp", "/"));
		assertEquals("", StringSplitter.getLastNonEmptyElement("//", "/"));
	}
}
