package tellevia.sql;

import tellevia.geometry.DrmGeometry;
import tellevia.global_switch.ImplementationSwitches;

import java.util.Date;

/**
 * The SQL types the storage uses.
 */
public class SQLDataTypeConstant {
	/**
	 * Read once at class load, so the backend must be configured before this class is first used.
	 */
	private static final boolean MYSQL = ImplementationSwitches.instance().isMySQLBackend();

	public static final SQLDataType STRING = new SQLDataType("text", String.class);
	/**
	 * 64-bit on both backends, bound as Long.
	 */
	public static final SQLDataType INTEGER = new SQLDataType("bigint", Long.class);
	public static final SQLDataType DOUBLE = new SQLDataType("double precision", Double.class);
	public static final SQLDataType FLOAT = new SQLDataType("real", Float.class);
	public static final SQLDataType BOOLEAN = new SQLDataType("boolean", Boolean.class);
	/**
	 * Date and time with milliseconds, kept in UTC (see SQLTimeFormatConverter).
	 */
	public static final SQLDataType DATETIME = new SQLDataType(MYSQL ? "datetime(3)" : "timestamp(3)", Date.class);
	/**
	 * Unlike DATETIME, no fractional seconds, and the same type name on both backends.
	 */
	public static final SQLDataType TIMESTAMP = new SQLDataType("timestamp", Date.class);
	public static final SQLDataType GEOMETRY = new SQLDataType("geometry", DrmGeometry.class);
	/**
	 * The value column of a sub table.
	 */
	public static final SQLDataType BLOB = new SQLDataType(MYSQL ? "blob" : "text", String.class);
	/**
	 * A main-table column naming the sub table of an element that occurs more than once.
	 */
	public static final SQLDataType VARCHAR = new SQLDataType("varchar(255)", String.class);

	private SQLDataTypeConstant() {
	}
}
