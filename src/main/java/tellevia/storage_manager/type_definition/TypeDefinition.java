package tellevia.storage_manager.type_definition;

import tellevia.sql.SQLDataType;
import tellevia.sql.TableColumn;
import tellevia.sql.TableColumnDefinition;
import tellevia.storage_manager.StorageManager;

import java.util.List;

import org.w3c.dom.Element;

/**
 * An XML Schema type and how its instances are kept in table columns. The columns of an element's
 * content are named from the universal-name IDs of the path below the feature element (see
 * ColumnNameFactory); the three column methods walk the type in the same order.
 */
public abstract class TypeDefinition {

	/**
	 * The type of the one column that holds an element of this type, or null when the element
	 * needs several columns.
	 */
	public SQLDataType getSingleSQLDataType() {
		// Null is the default, so a subclass that fits in one column must override this.
		// getCompositeSQLDataType, addColumns and appendContent must list columns in the same
		// order, because TypedInstanceSet hands values back by position.
		return null;
	}

	/**
	 * Whether this is an XML Schema complex type, as opposed to a simple type.
	 */
	public abstract boolean isXMLComplexType();

	/**
	 * The columns of content of this type.
	 * @param columnPrefix column name of the property holding the content; null for the content of
	 * the feature element itself
	 * @param elementName the element of that property; null for the feature element
	 */
	public abstract List<TableColumnDefinition> getCompositeSQLDataType(StorageManager storage,
		String columnPrefix, ElementName elementName) throws TypeException;

	/**
	 * Appends the columns of content to columns, one for each of getCompositeSQLDataType.
	 * @param content the element holding the content, or null when it is absent
	 * @param tableName the table of the feature element, which names its sub tables
	 */
	public abstract void addColumns(Element content, StorageManager storage, String columnPrefix,
		String tableName, List<TableColumn> columns) throws TypeException;

	/**
	 * Rebuilds content from the column values the reader gives, in the same order.
	 */
	public abstract void appendContent(Element content, TypedInstanceSet.Reader reader) throws TypeException;
}
