/*
 * Combines child definitions into a sequence by passing every call to each child in the order the
 * children were added. Each child gets the same prefix, element and column list. Layout, writing
 * and reading all use that one order, so each child consumes from the reader exactly the columns
 * it produced.
 */
package tellevia.storage_manager.type_definition.types;

import tellevia.sql.TableColumn;
import tellevia.sql.TableColumnDefinition;
import tellevia.storage_manager.StorageManager;
import tellevia.storage_manager.type_definition.ElementName;
import tellevia.storage_manager.type_definition.TypeDefinition;
import tellevia.storage_manager.type_definition.TypeException;
import tellevia.storage_manager.type_definition.TypedInstanceSet;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A sequence: the columns of its children, in order.
 */
public class SequenceTypeDefinition extends TypeDefinition {
	/**
	 * Order of addition fixes column order; addChild appends and nothing here removes a child.
	 */
	private List<TypeDefinition> children = new ArrayList<TypeDefinition>();

	public void addChild(TypeDefinition child) {
		children.add(child);
	}

	@Override
	public boolean isXMLComplexType() {
		return true;
	}

	@Override
	public List<TableColumnDefinition> getCompositeSQLDataType(StorageManager storage, String columnPrefix,
			ElementName elementName) throws TypeException {
		List<TableColumnDefinition> ret = new ArrayList<TableColumnDefinition>();
		for (TypeDefinition c : children) {
			// Each child gets the same prefix and element name, and its columns are appended in
			// turn.
			ret.addAll(c.getCompositeSQLDataType(storage, columnPrefix, elementName));
		}
		return ret;
	}

	@Override
	public void addColumns(Element content, StorageManager storage, String columnPrefix, String tableName,
			List<TableColumn> columns) throws TypeException {
		for (TypeDefinition c : children) {
			// Every child sees the same content element, takes what it needs from it and appends
			// to the shared column list.
			c.addColumns(content, storage, columnPrefix, tableName, columns);
		}
	}

	@Override
	public void appendContent(Element content, TypedInstanceSet.Reader reader) throws TypeException {
		for (TypeDefinition c : children) {
			// Each child reads its own values from the shared reader in turn, so this order must
			// match addColumns.
			c.appendContent(content, reader);
		}
	}
}
