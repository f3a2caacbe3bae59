package tellevia.sql;

/**
 * One column of an element table. An external column holds the name of a sub table.
 */
public class TableColumnDefinition {
	private String columnName;
	private SQLDataType sqlDataType;
	/**
	 * When true, ElementUpdator replaces this column's rows in the sub table that
	 * ColumnNameFactory.genSubTableName names.
	 */
	private boolean externalTable;

	public TableColumnDefinition(String columnName, SQLDataType sqlDataType, boolean externalTable) {
		this.columnName = columnName;
		this.sqlDataType = sqlDataType;
		this.externalTable = externalTable;
	}

	public String getColumnName() {
		return columnName;
	}

	public SQLDataType getSQLDataType() {
		return sqlDataType;
	}

	public boolean isExternalTable() {
		return externalTable;
	}
}
