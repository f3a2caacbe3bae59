/*
 * Wraps a child element declaration and hands all column work to the wrapped type. Before
 * delegating, it extends the column prefix with the element's universal-name ID and passes this
 * element down as the parent. addColumns finds the single matching child in content. appendContent
 * creates the child, lets the type fill it, and removes it if none of its columns held a value.
 */
package tellevia.storage_manager.type_definition;

import tellevia.sql.TableColumn;
import tellevia.sql.TableColumnDefinition;
import tellevia.storage_manager.StorageManager;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An element declared inside a content model. Its content goes into columns prefixed with the
 * element's ID. An element that may occur more than once in a sequence is held by a
 * MultipleOccursElementTypeDefinition instead.
 */
public class XMLSchemaElementDefinition extends TypeDefinition {
	private TypeDefinition type;
	private ElementName elementName;
	private TypeName typeName;
	private long minOccurs;
	private long maxOccurs;
	private boolean indexed;

	/**
	 * @param maxOccurs -1 for unbounded
	 */
	public XMLSchemaElementDefinition(TypeDefinition type, ElementName elementName, TypeName typeName,
			long minOccurs, long maxOccurs, boolean indexed) {
		this.type = type;
		this.elementName = elementName;
		this.typeName = typeName;
		this.minOccurs = minOccurs;
		this.maxOccurs = maxOccurs;
		this.indexed = indexed;
	}

	/**
	 * -1 stands for unbounded and passes for every n. For example, maxOccurs 1 passes n=1 but not
	 * n=2.
	 */
	public boolean maxOccursIsGraterEquals(long n) {
		return maxOccurs == -1 || maxOccurs >= n;
	}

	public TypeName getTypeName() {
		return typeName;
	}

	public ElementName getElementName() {
		return elementName;
	}

	public long getMinOccurs() {
		return minOccurs;
	}

	public long getMaxOccurs() {
		return maxOccurs;
	}

	public boolean isIndexed() {
		return indexed;
	}

	@Override
	public boolean isXMLComplexType() {
		return type.isXMLComplexType();
	}

	@Override
	public List<TableColumnDefinition> getCompositeSQLDataType(StorageManager storage, String columnPrefix,
			ElementName parentElementName) throws TypeException {
		// With prefix id7 and element ID id9, the wrapped type's columns are named under id7_id9.
		// With a null prefix, the ID alone is the prefix.
		return type.getCompositeSQLDataType(storage,
			ColumnNameFactory.genColumnName(columnPrefix, ColumnNameFactory.getID(elementName, storage)), elementName);
	}

	@Override
	public void addColumns(Element content, StorageManager storage, String columnPrefix, String tableName,
			List<TableColumn> columns) throws TypeException {
		Element child = null;
		// A null content leaves child null, so the type is asked for the columns of absent
		// content.
		for (Node n = content == null ? null : content.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && new ElementName((Element) n).equals(elementName)) {
				// A second child with the same name throws, because one set of columns holds one
				// occurrence.
				if (child != null) {
					throw new TypeException("element " + elementName + " occurs more than once");
				}
				child = (Element) n;
			}
		}
		type.addColumns(child, storage,
			ColumnNameFactory.genColumnName(columnPrefix, ColumnNameFactory.getID(elementName, storage)),
			tableName, columns);
	}

	/**
	 * The element is kept only when one of its columns had a value.
	 */
	@Override
	public void appendContent(Element content, TypedInstanceSet.Reader reader) throws TypeException {
		Element child = reader.createElement(content, elementName);
		// The child is attached before it is filled, so that prefix lookups for elements and
		// attributes created below it can see the namespaces bound on content and its ancestors.
		content.appendChild(child);
		int before = reader.getValueCount();
		type.appendContent(child, reader);
		// Comparing non-NULL counts before and after shows whether this element had any data. For
		// example, a count of 4 before and 4 after means all its columns were NULL, so the empty
		// child is removed.
		if (reader.getValueCount() == before) {
			content.removeChild(child);
		}
	}

	@Override
	public String toString() {
		return "element " + elementName + " of type " + typeName;
	}
}
