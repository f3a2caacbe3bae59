package tellevia.sql;

import tellevia.storage_manager.type_definition.ColumnNameFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The data columns of an element table, in definition order.
 */
public class TableDefinition {
	private List<TableColumnDefinition> columns;

	/**
	 * The list is kept, not copied, so later changes to it show in every string built here.
	 */
	public TableDefinition(List<TableColumnDefinition> columns) {
		this.columns = columns;
	}

	/**
	 * "name type,name type,..." for CREATE TABLE.
	 */
	public String getTableDefinitionString() {
		StringBuilder buf = new StringBuilder();
		for (TableColumnDefinition c : columns) {
			// A comma goes before every column but the first; with no columns the result has no
			// text.
			if (buf.length() > 0) {
				buf.append(",");
			}
			buf.append(c.getColumnName()).append(" ").append(c.getSQLDataType().getSQLBaseDataTypeString());
		}
		return buf.toString();
	}

	/**
	 * The sub tables of the external columns, named as TypedInstance names them.
	 */
	public List<String> getSubTables(String parentTable) {
		List<String> ret = new ArrayList<String>();
		for (TableColumnDefinition c : columns) {
			if (c.isExternalTable()) {
				// Same naming ElementUpdator uses, so both agree on which sub table belongs to a
				// column.
				ret.add(ColumnNameFactory.genSubTableName(parentTable, c.getColumnName()));
			}
		}
		return ret;
	}

	/**
	 * The select list, with geometries read as text.
	 */
	public String getCommaSeparatedColumnNamesForRawSQLString() {
		StringBuilder buf = new StringBuilder();
		for (TableColumnDefinition c : columns) {
			if (buf.length() > 0) {
				buf.append(",");
			}
			// Uses the retrieve form, e.g. AsText(col) on MySQL, so this is not a list of bare
			// column names.
			buf.append(c.getSQLDataType().getSQLRetrieveColumnString(c.getColumnName()));
		}
		return buf.toString();
	}
}
