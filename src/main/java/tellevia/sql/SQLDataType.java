package tellevia.sql;

import tellevia.geometry.DrmGeometry;
import tellevia.global_switch.ImplementationSwitches;

import java.util.Date;

/**
 * The SQL type of a column with the Java class its values are bound as.
 */
public class SQLDataType {
	private String sqlBaseType;
	@SuppressWarnings("rawtypes")
	private Class javaClass;

	@SuppressWarnings("rawtypes")
	public SQLDataType(String sqlBaseType, Class javaClass) {
		this.sqlBaseType = sqlBaseType;
		this.javaClass = javaClass;
	}

	public String getSQLBaseDataTypeString() {
		return sqlBaseType;
	}

	@SuppressWarnings("rawtypes")
	public Class getJavaClass() {
		return javaClass;
	}

	@SuppressWarnings("unchecked")
	public boolean isTimeFamilyType() {
		// True for both DATETIME and TIMESTAMP, which bind as Date.
		return Date.class.isAssignableFrom(javaClass);
	}

	/**
	 * The select expression of a column of this type, which QueryResult.getString can read:
	 * geometries as WKT, numbers and booleans as text.
	 */
	@SuppressWarnings("unchecked")
	public String getSQLRetrieveColumnString(String columnName) {
		// The backend is asked on every call, not cached here.
		boolean postGIS = ImplementationSwitches.instance().isPostGISBackend();
		if (DrmGeometry.class.isAssignableFrom(javaClass)) {
			// PostGIS needs the ST_ prefix; the MySQL side takes AsText.
			return (postGIS ? "ST_AsText(" : "AsText(") + columnName + ")";
		}
		if (Number.class.isAssignableFrom(javaClass) || javaClass == Boolean.class) {
			// Read as text so QueryResult.getString handles every type alike, e.g. a bigint 42
			// comes back as "42".
			return postGIS ? columnName + "::text" : "CAST(" + columnName + " AS CHAR)";
		}
		return columnName;
	}
}
