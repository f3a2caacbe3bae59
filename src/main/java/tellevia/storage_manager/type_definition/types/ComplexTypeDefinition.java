/*
 * Maps a complex type to table columns: first the columns of its content definition, then one
 * column per attribute. Layout, writing and reading all walk the content first and then the
 * attributes in insertion order. That shared order makes the values appendContent takes from the
 * reader line up with the columns that getCompositeSQLDataType and addColumns produced. Attributes
 * are added through addAttributeDefinition, which rejects duplicates and non-simple types.
 */
package tellevia.storage_manager.type_definition.types;

import tellevia.sql.SQLDataType;
import tellevia.sql.TableColumn;
import tellevia.sql.TableColumnDefinition;
import tellevia.storage_manager.StorageManager;
import tellevia.storage_manager.type_definition.AttributeDefinition;
import tellevia.storage_manager.type_definition.ColumnNameFactory;
import tellevia.storage_manager.type_definition.ElementName;
import tellevia.storage_manager.type_definition.TypeDefinition;
import tellevia.storage_manager.type_definition.TypeException;
import tellevia.storage_manager.type_definition.TypedInstanceSet;
import tellevia.xml.UniversalName;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A complex type: the columns of its content followed by one column for each attribute.
 */
public class ComplexTypeDefinition extends TypeDefinition {
	/**
	 * Definition of the element content; its columns always come before every attribute column.
	 */
	private TypeDefinition content;
	/**
	 * Insertion order fixes the position of each attribute column, so changing it would misalign
	 * stored values with the reader.
	 */
	private List<AttributeDefinition> attributes = new ArrayList<AttributeDefinition>();

	public ComplexTypeDefinition(TypeDefinition content) {
		this.content = content;
	}

	/**
	 * Rejects a second attribute with an equal name and any attribute whose type is not a
	 * SimpleTypeDefinition; the latter is what lets addColumns cast the type and
	 * getCompositeSQLDataType ask it for a single SQL type.
	 */
	public void addAttributeDefinition(AttributeDefinition attribute) throws TypeException {
		for (AttributeDefinition a : attributes) {
			if (a.getAttributeName().equals(attribute.getAttributeName())) {
				throw new TypeException("attribute " + attribute.getAttributeName() + " multiply defined");
			}
		}
		if (!(attribute.getType() instanceof SimpleTypeDefinition)) {
			throw new TypeException("type of attribute " + attribute.getAttributeName() + " is not simple");
		}
		attributes.add(attribute);
	}

	/**
	 * Simple content without attributes is kept in one column like a simple type.
	 */
	@Override
	public SQLDataType getSingleSQLDataType() {
		// With any attribute the type spans several columns, so there is no single SQL type and
		// null is returned; without attributes the content decides.
		return attributes.isEmpty() ? content.getSingleSQLDataType() : null;
	}

	@Override
	public boolean isXMLComplexType() {
		return true;
	}

	/**
	 * The column name is the prefix joined with an ID that ColumnNameFactory obtains for the
	 * attribute's name through the storage manager.
	 */
	private String attributeColumnName(String columnPrefix, AttributeDefinition a, StorageManager storage)
			throws TypeException {
		return ColumnNameFactory.genColumnName(columnPrefix, ColumnNameFactory.getID(a.getAttributeName(), storage));
	}

	@Override
	public List<TableColumnDefinition> getCompositeSQLDataType(StorageManager storage, String columnPrefix,
			ElementName elementName) throws TypeException {
		// The content's list is extended in place, so the attribute columns follow its columns.
		List<TableColumnDefinition> ret = content.getCompositeSQLDataType(storage, columnPrefix, elementName);
		for (AttributeDefinition a : attributes) {
			ret.add(new TableColumnDefinition(attributeColumnName(columnPrefix, a, storage),
				a.getType().getSingleSQLDataType(), false));
		}
		return ret;
	}

	@Override
	public void addColumns(Element element, StorageManager storage, String columnPrefix, String tableName,
			List<TableColumn> columns) throws TypeException {
		content.addColumns(element, storage, columnPrefix, tableName, columns);
		for (AttributeDefinition a : attributes) {
			UniversalName n = a.getAttributeName();
			// An absent attribute, or no element at all, gives null, which createColumn stores
			// without any check; a present value is normalized and may throw a TypeException.
			String value = element != null && element.hasAttributeNS(n.getNamespace(), n.getLocalName())
				? element.getAttributeNS(n.getNamespace(), n.getLocalName()) : null;
			columns.add(((SimpleTypeDefinition) a.getType()).createColumn(attributeColumnName(columnPrefix, a, storage), value));
		}
	}

	@Override
	public void appendContent(Element element, TypedInstanceSet.Reader reader) throws TypeException {
		// The content consumes its columns from the reader first, then one value is read per
		// attribute in the order addColumns wrote them; a null value means the attribute was
		// absent, so none is set.
		content.appendContent(element, reader);
		for (AttributeDefinition a : attributes) {
			String value = reader.next();
			if (value != null) {
				reader.setAttribute(element, a.getAttributeName(), value);
			}
		}
	}
}
