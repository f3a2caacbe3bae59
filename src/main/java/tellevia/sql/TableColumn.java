package tellevia.sql;

import java.util.List;

/**
 * A column with its value: the lexical value, or for an external column the sub table name with
 * the serialized occurrences as sub values. A null value leaves the column NULL.
 */
public class TableColumn {
	private TableColumnDefinition definition;
	private String value;
	private List<String> subValues;

	public TableColumn(TableColumnDefinition definition, String value, List<String> subValues) {
		this.definition = definition;
		this.value = value;
		this.subValues = subValues;
	}

	/**
	 * Sub values are not consulted, so an external column with a null value is empty whatever its
	 * sub values hold.
	 */
	public boolean isEmptyColumn() {
		return value == null;
	}

	public TableColumnDefinition getDefinition() {
		return definition;
	}

	public String getValue() {
		return value;
	}

	public List<String> getSubValues() {
		return subValues;
	}
}
