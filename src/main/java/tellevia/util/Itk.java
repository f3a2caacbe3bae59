package tellevia.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Small shared helpers.
 */
public class Itk {

	private Itk() {
	}

	public static String getCurrentTimeStr() {
		// Uses the JVM's default time zone with no offset, unlike ISO8601DateFormat, which writes
		// UTC.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}

	/**
	 * A new random URI on every call, used as a transaction URI.
	 */
	public static String genUriRandom() {
		return "urn:uuid:" + UUID.randomUUID();
	}
}
