package tellevia.storage_manager.type_definition;

import tellevia.storage_manager.StorageException;
import tellevia.storage_manager.StorageManager;
import tellevia.xml.SimpleXPath;
import tellevia.xml.UniversalName;

/**
 * Names of element-table columns. A property's column is the universal-name IDs of its path below
 * the feature element joined with "_", e.g. id7_id9 for the attribute id9 of the element id7.
 */
public class ColumnNameFactory {

	private ColumnNameFactory() {
	}

	/**
	 * The column of an element that is kept in one column, and of each sub-table value.
	 */
	public static String getTopLevelElementColumnName() {
		return "_value_";
	}

	public static String genColumnName(String columnPrefix, String id) {
		// A null prefix starts a name: (null, "id7") gives "id7", and ("id7", "id9") gives
		// "id7_id9".
		return columnPrefix == null ? id : columnPrefix + "_" + id;
	}

	public static String genSubTableName(String parentTable, String columnName) {
		// For example, table id3 and column id7_id9 give sub table id3_id7_id9.
		return parentTable + "_" + columnName;
	}

	/**
	 * The ID of a name, which must be registered.
	 */
	public static String getID(UniversalName name, StorageManager storage) throws TypeException {
		try {
			String id = storage.getUniversalNameID(name);
			// A missing ID fails here rather than producing a column named "null".
			if (id == null) {
				throw new TypeException(name + " is not registered");
			}
			return id;
		} catch (StorageException e) {
			throw new TypeException(e.getMessage(), e);
		}
	}

	/**
	 * The column of the property at path (an attribute as the last step).
	 */
	public static String genColumnName(SimpleXPath path, StorageManager storage) throws TypeException {
		// An empty path with no attribute leaves the result null.
		String name = null;
		for (UniversalName step : path.path) {
			name = genColumnName(name, getID(step, storage));
		}
		// The attribute's ID always comes last, after all element steps.
		if (path.isAttribute()) {
			name = genColumnName(name, getID(path.getAttributeName(), storage));
		}
		return name;
	}
}
