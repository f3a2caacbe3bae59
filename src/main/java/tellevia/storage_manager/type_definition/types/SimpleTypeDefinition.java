/*
 * Maps a simple type to one column of a fixed SQL type whose value is the element's text. On the
 * way in, createColumn runs normalize, which trims the text and checks numbers, booleans and dates
 * by the Java class of the SQL type, and may rewrite the value. On the way out, appendContent
 * turns a stored value back into a text node. Subclasses narrow the check by overriding normalize,
 * and ComplexTypeDefinition reuses createColumn for attribute values.
 */
package tellevia.storage_manager.type_definition.types;

import tellevia.sql.SQLDataType;
import tellevia.sql.TableColumn;
import tellevia.sql.TableColumnDefinition;
import tellevia.storage_manager.StorageManager;
import tellevia.storage_manager.type_definition.ColumnNameFactory;
import tellevia.storage_manager.type_definition.ElementName;
import tellevia.storage_manager.type_definition.TypeDefinition;
import tellevia.storage_manager.type_definition.TypeException;
import tellevia.storage_manager.type_definition.TypedInstanceSet;
import tellevia.util.ISO8601DateFormat;

import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A simple type kept in one column of its SQL type; the text of the element is its value.
 * Numbers, booleans and dates are checked on the way in.
 */
public class SimpleTypeDefinition extends TypeDefinition {
	/**
	 * Fixed at construction; it decides both the column type and which checks normalize applies.
	 */
	private SQLDataType sqlDataType;

	public SimpleTypeDefinition(SQLDataType sqlDataType) {
		this.sqlDataType = sqlDataType;
	}

	@Override
	public SQLDataType getSingleSQLDataType() {
		return sqlDataType;
	}

	@Override
	public boolean isXMLComplexType() {
		return false;
	}

	/**
	 * A null prefix takes the top-level element column name from ColumnNameFactory; otherwise the
	 * prefix itself is the column name.
	 */
	private String columnName(String columnPrefix) {
		return columnPrefix == null ? ColumnNameFactory.getTopLevelElementColumnName() : columnPrefix;
	}

	@Override
	public List<TableColumnDefinition> getCompositeSQLDataType(StorageManager storage, String columnPrefix,
			ElementName elementName) {
		List<TableColumnDefinition> ret = new ArrayList<TableColumnDefinition>();
		ret.add(new TableColumnDefinition(columnName(columnPrefix), sqlDataType, false));
		return ret;
	}

	@Override
	public void addColumns(Element content, StorageManager storage, String columnPrefix, String tableName,
			List<TableColumn> columns) throws TypeException {
		// getTextContent joins the text of all descendants; a null element stores null.
		columns.add(createColumn(columnName(columnPrefix), content == null ? null : content.getTextContent()));
	}

	/**
	 * The column holding value (null for none), checked against this type.
	 */
	public TableColumn createColumn(String columnName, String value) throws TypeException {
		// Null skips normalization, so an absent value is stored as NULL without a check.
		if (value != null) {
			value = normalize(value);
		}
		return new TableColumn(new TableColumnDefinition(columnName, sqlDataType, false), value, null);
	}

	/**
	 * The value as it is stored; throws when it is not a value of this type.
	 */
	protected String normalize(String value) throws TypeException {
		Class<?> c = sqlDataType.getJavaClass();
		// Checks run on the trimmed text; with a Long type " 42 " is stored as "42" and "007" as
		// "7".
		String v = value.trim();
		try {
			if (c == Long.class) {
				return Long.toString(Long.parseLong(v));
			} else if (c == Double.class || c == Float.class) {
				// A floating value is only checked, and the trimmed text is stored as written, so
				// "1e3" stays "1e3".
				Double.parseDouble(v);
				return v;
			}
		} catch (NumberFormatException e) {
			throw new TypeException("\"" + value + "\" is not a number");
		}
		// Only these four spellings are accepted, stored as "true" or "false"; "TRUE" or "yes"
		// throws.
		if (c == Boolean.class) {
			if (v.equals("true") || v.equals("1")) {
				return "true";
			} else if (v.equals("false") || v.equals("0")) {
				return "false";
			}
			throw new TypeException("\"" + value + "\" is not a boolean");
		} else if (Date.class.isAssignableFrom(c)) {
			// The index check requires the whole trimmed text to parse, rejecting trailing text
			// that the parser would accept as a valid prefix; the trimmed text is what is stored.
			ParsePosition pos = new ParsePosition(0);
			Date d = new ISO8601DateFormat().parse(v, pos);
			if (d == null || pos.getIndex() != v.length()) {
				throw new TypeException("\"" + value + "\" is not a dateTime");
			}
			return v;
		}
		// Any other class, such as a string, keeps the original untrimmed value.
		return value;
	}

	@Override
	public void appendContent(Element content, TypedInstanceSet.Reader reader) throws TypeException {
		String v = reader.next();
		if (v != null) {
			// For a boolean type a stored "1" or "true" reads back as "true" and any other value
			// as "false".
			if (sqlDataType.getJavaClass() == Boolean.class) {
				v = (v.equals("1") || v.equals("true")) ? "true" : "false";
			}
			content.appendChild(content.getOwnerDocument().createTextNode(v));
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + sqlDataType.getSQLBaseDataTypeString() + ")";
	}
}
