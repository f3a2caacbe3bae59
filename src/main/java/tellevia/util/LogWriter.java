package tellevia.util;

/**
 * Writes log lines to standard error. DEBUG lines are written only when tellevia.debug is
 * "true"; the level is read once, so the check on every DEBUG call stays cheap.
 */
public class LogWriter {

	/**
	 * Read once at class initialization, so changing the property later has no effect.
	 */
	private static final boolean debugEnabled =
		PropertyReader.getProperty("tellevia.debug", "false").equals("true");

	private LogWriter() {
	}

	/**
	 * The parts are joined with String.valueOf, so null and primitives print as they are.
	 */
	public static void qwrite(String level, Object... parts) {
		// Only the exact level "DEBUG" is suppressed. Every other level is always written.
		if ("DEBUG".equals(level) && !debugEnabled) {
			return;
		}
		StringBuilder buf = new StringBuilder();
		buf.append(level).append(": ");
		for (Object p : parts) {
			buf.append(String.valueOf(p));
		}
		System.err.println(buf);
	}
}
