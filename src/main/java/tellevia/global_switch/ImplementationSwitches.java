/*
 * Process-wide settings read through PropertyReader into one lazily created instance. instance()
 * builds it on the first call and returns that same object afterwards, so values changed later are
 * never seen. Each getter returns a field fixed in the constructor.
 */
package tellevia.global_switch;

import tellevia.auth.PermissionType;
import tellevia.util.PropertyReader;

/**
 * Switches chosen by the settings. They are read once, when instance is first called.
 */
public class ImplementationSwitches {

	public static enum BackendDBType { MySQL, PostGIS }

	private static ImplementationSwitches instance = null;

	private final BackendDBType backendDBType;
	private final String mySQLHost;
	private final int mySQLPort;
	private final PermissionType authDefaultRule;
	private final int netTimeoutMSec;
	private final boolean enableGeometryConversion;
	private final boolean allowConversionToLowerDimension;
	private final boolean allowConversionToUpperDimension;

	private ImplementationSwitches() {
		// Only the exact value "postgis" picks PostGIS; any other value, including "PostGIS",
		// falls back to MySQL.
		backendDBType = PropertyReader.getProperty("tellevia.backend", "mysql").equals("postgis")
			? BackendDBType.PostGIS : BackendDBType.MySQL;
		mySQLHost = PropertyReader.getProperty("tellevia.mysql.host", "localhost");
		// A non-numeric value throws NumberFormatException out of instance(), which leaves
		// instance null, so the next call tries again.
		mySQLPort = Integer.parseInt(PropertyReader.getProperty("tellevia.mysql.port", "3306"));
		// valueOf needs the exact constant name, e.g. "Allow"; "allow" throws
		// IllegalArgumentException.
		authDefaultRule = PermissionType.valueOf(PropertyReader.getProperty("tellevia.auth_default_rule", "Allow"));
		netTimeoutMSec = Integer.parseInt(PropertyReader.getProperty("tellevia.net_timeout_msec", "0"));
		enableGeometryConversion = isTrue("tellevia.geometry_conversion");
		allowConversionToLowerDimension = isTrue("tellevia.allow_conversion_to_lower_dimension");
		allowConversionToUpperDimension = isTrue("tellevia.allow_conversion_to_upper_dimension");
	}

	private static boolean isTrue(String key) {
		// Only the exact, case-sensitive "true" turns a switch on; a missing key reads as false.
		return PropertyReader.getProperty(key, "false").equals("true");
	}

	public static synchronized ImplementationSwitches instance() {
		// The check runs under the class lock, so concurrent first calls construct just one
		// instance.
		if (instance == null) {
			instance = new ImplementationSwitches();
		}
		return instance;
	}

	public BackendDBType getBackendDBType() {
		return backendDBType;
	}

	public boolean isMySQLBackend() {
		return backendDBType == BackendDBType.MySQL;
	}

	public boolean isPostGISBackend() {
		return backendDBType == BackendDBType.PostGIS;
	}

	public String getMySQLHost() {
		return mySQLHost;
	}

	public int getMySQLPort() {
		return mySQLPort;
	}

	public PermissionType getAuthDefaultRule() {
		return authDefaultRule;
	}

	/**
	 * Zero or less leaves the socket timeout as it is.
	 */
	public int getNetTimeoutMSec() {
		return netTimeoutMSec;
	}

	public boolean getEnableGeometryConversion() {
		return enableGeometryConversion;
	}

	public boolean getAllowConversionToLowerDimension() {
		return allowConversionToLowerDimension;
	}

	public boolean getAllowConversionToUpperDimension() {
		return allowConversionToUpperDimension;
	}
}
