/*
 * Stores an element that can repeat as one VARCHAR column in the parent row plus a sub table with
 * one row per occurrence, each row holding that occurrence serialized as XML. addColumns collects
 * the matching children of the content element and names the sub table after the parent table and
 * the column. appendContent reads that name back, fetches the values stored for the reader's
 * current ID, and parses and appends each one in order. The type name and occurrence bounds only
 * feed toString here.
 */
package tellevia.storage_manager.type_definition.types;

import tellevia.sql.SQLDataTypeConstant;
import tellevia.sql.TableColumn;
import tellevia.sql.TableColumnDefinition;
import tellevia.storage_manager.StorageException;
import tellevia.storage_manager.StorageManager;
import tellevia.storage_manager.type_definition.ColumnNameFactory;
import tellevia.storage_manager.type_definition.ElementName;
import tellevia.storage_manager.type_definition.TypeDefinition;
import tellevia.storage_manager.type_definition.TypeException;
import tellevia.storage_manager.type_definition.TypeName;
import tellevia.storage_manager.type_definition.TypedInstanceSet;
import tellevia.xml.util.XMLFormatConverter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An element that may occur more than once in a sequence. Its main-table column names a sub table
 * that holds each occurrence as serialized XML, one row per occurrence.
 */
public class MultipleOccursElementTypeDefinition extends TypeDefinition {
	private TypeName typeName;
	private ElementName elementName;
	/**
	 * Occurrence bounds as given; -1 for maxOccurs means unbounded.
	 */
	private long minOccurs;
	private long maxOccurs;

	/**
	 * @param maxOccurs -1 for unbounded
	 */
	public MultipleOccursElementTypeDefinition(TypeName typeName, ElementName elementName, long minOccurs,
			long maxOccurs) {
		this.typeName = typeName;
		this.elementName = elementName;
		this.minOccurs = minOccurs;
		this.maxOccurs = maxOccurs;
	}

	@Override
	public boolean isXMLComplexType() {
		return true;
	}

	/**
	 * The prefix joined with the storage-provided ID of the element name; the same name serves the
	 * layout, the written column and the sub-table name.
	 */
	private String columnName(String columnPrefix, StorageManager storage) throws TypeException {
		return ColumnNameFactory.genColumnName(columnPrefix, ColumnNameFactory.getID(elementName, storage));
	}

	private TableColumnDefinition columnDefinition(String columnPrefix, StorageManager storage) throws TypeException {
		return new TableColumnDefinition(columnName(columnPrefix, storage), SQLDataTypeConstant.VARCHAR, true);
	}

	@Override
	public List<TableColumnDefinition> getCompositeSQLDataType(StorageManager storage, String columnPrefix,
			ElementName parentElementName) throws TypeException {
		List<TableColumnDefinition> ret = new ArrayList<TableColumnDefinition>();
		ret.add(columnDefinition(columnPrefix, storage));
		return ret;
	}

	@Override
	public void addColumns(Element content, StorageManager storage, String columnPrefix, String tableName,
			List<TableColumn> columns) throws TypeException {
		List<String> occurrences = new ArrayList<String>();
		// Only direct children whose element name equals this definition's are collected, in
		// document order, and other children are left for other definitions; a null content yields
		// no occurrences.
		for (Node n = content == null ? null : content.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && new ElementName((Element) n).equals(elementName)) {
				try {
					// Each matching child is serialized as a whole element, so appendContent can
					// parse each string back into one element.
					occurrences.add(XMLFormatConverter.toString(n, false));
				} catch (TransformerException e) {
					throw new TypeException("can't serialize " + elementName, e);
				}
			}
		}
		TableColumnDefinition def = columnDefinition(columnPrefix, storage);
		// With no occurrence the column holds null and no sub table is named, which appendContent
		// takes as nothing to append; otherwise the column holds the sub-table name and the
		// occurrence strings are handed to the TableColumn along with it.
		String subTable = occurrences.isEmpty() ? null : ColumnNameFactory.genSubTableName(tableName, def.getColumnName());
		columns.add(new TableColumn(def, subTable, occurrences));
	}

	@Override
	public void appendContent(Element content, TypedInstanceSet.Reader reader) throws TypeException {
		// Exactly one value is consumed, the sub-table name, matching the single column of the
		// layout.
		String subTable = reader.next();
		if (subTable == null) {
			return;
		}
		try {
			// Each value is parsed and then imported into the content's owning document, since DOM
			// won't append a node that belongs to another document.
			for (String v : reader.getStorage().getSubTableValues(subTable, reader.getID())) {
				content.appendChild(content.getOwnerDocument().importNode(XMLFormatConverter.stringToDOMElement(v), true));
			}
		} catch (StorageException e) {
			throw new TypeException(e.getMessage(), e);
		} catch (TransformerException e) {
			throw new TypeException("can't read " + elementName + " from " + subTable, e);
		}
	}

	@Override
	public String toString() {
		// A negative maxOccurs prints as unbounded, e.g. "occurring 0 to unbounded times".
		return "element " + elementName + " of type " + typeName + " occurring " + minOccurs + " to "
			+ (maxOccurs < 0 ? "unbounded" : Long.toString(maxOccurs)) + " times";
	}
}
