/*
 * Collects a SortBy element into a DOM through the superclass, then at document end validates it
 * and builds an SQL ORDER BY clause. Each SortProperty must hold a PropertyName, optionally
 * followed by a SortOrder of ASC or DESC. The property path is converted to a column name.
 * isSortableColumn then rejects columns with no known SQL type and geometry columns. Every error
 * is reported to the observer and thrown, so the first invalid property stops processing.
 * getSQLExpression stays null until xEndDocument has processed at least one property.
 */
package tellevia.wfs.filter;

import tellevia.sql.SQLDataType;
import tellevia.sql.TableColumnDefinition;
import tellevia.storage_manager.StorageManager;
import tellevia.storage_manager.type_definition.TypeDefinition;
import tellevia.storage_manager.type_definition.TypeException;
import tellevia.xml.SAXExceptionObserver;
import tellevia.xml.URI;
import tellevia.xml.UniversalName;
import tellevia.xml.handler.XSAXDOMCreateHandler;
import tellevia.xml.util.ElementUtil;
import tellevia.xml.util.XMLParseErrorException;

import java.io.OutputStream;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class SortByHandler extends XSAXDOMCreateHandler {

	private TypeDefinition specifiedElementType;
	private StorageManager storage;
	private SAXExceptionObserver errorReceiver;
	/**
	 * Stays null until the first sort property is appended, then grows by one entry per property.
	 */
	private String sqlExpression = null;

	public SortByHandler(OutputStream out, XMLReader parser,
			boolean isTopLevelHandler, TypeDefinition specifiedElementType,
			StorageManager storage, SAXExceptionObserver errorReceiver) {
		super(out, parser, isTopLevelHandler);
		this.specifiedElementType = specifiedElementType;
		this.storage = storage;
		this.errorReceiver = errorReceiver;
	}

	@Override
	public void xEndDocument() throws SAXException {

		Element sortByElement = super.getDocumentElement();
		// Calling equals on the constant also covers a null namespace.
		if (!URI.MISP.equals(sortByElement.getNamespaceURI())
				|| !sortByElement.getLocalName().equals("SortBy")) {
			// Each throwError overload throws, so nothing after a failed check runs.
			throwError("invalid " + sortByElement.getLocalName() + " element.");
		}

		List<Element> sortProperties = ElementUtil
				.getChildElements(sortByElement);
		if (sortProperties.size() == 0) {
			throwError("SortProperty element not found in "
					+ sortByElement.getLocalName() + " element.");
		}

		for (Element prop : sortProperties) {

			if (!URI.MISP.equals(prop.getNamespaceURI())
					|| !prop.getLocalName().equals("SortProperty")) {

				throwError("unexpected element ["
						+ new UniversalName(prop)
						+ "], "
						+ "expected was SortProperty in namespace "
						+ URI.MISP + ".");
			}

			List<Element> propSortDescription = ElementUtil
					.getChildElements(prop);
			// Ascending is used when no SortOrder child is present.
			boolean isSortOrderAscending = true;
			// One child means only PropertyName, two means PropertyName then SortOrder, and three
			// or more are rejected.
			if (propSortDescription.size() == 0) {
				throwError("empty " + prop.getLocalName() + " element.");
			} else if (propSortDescription.size() == 1
					|| propSortDescription.size() == 2) {
				// default sort order is ascending
				// following is OK.
			} else {
				throwError("too many elements in " + prop.getLocalName()
						+ " element.");
			}

			// The first child must be PropertyName, so a SortOrder placed first is rejected even
			// when a PropertyName follows it.
			Element propertyNameElement = propSortDescription.get(0);
			if (!URI.MISP.equals(propertyNameElement.getNamespaceURI())
					|| !propertyNameElement.getLocalName().equals(
							"PropertyName")) {
				throwError("invalid child of "
						+ prop.getLocalName()
						+ " element,"
						+ " expected was PropertyName.");
			}

			if (propSortDescription.size() >= 2) {

				Element sortOrderElement = propSortDescription.get(1);
				if (!URI.MISP.equals(sortOrderElement.getNamespaceURI())
						|| !sortOrderElement.getLocalName().equals("SortOrder")) {
					throwError("invalid child of " + prop.getLocalName()
							+ " element," + " expected was SortOrder.");
				} else {
					String sortOrderString = ElementUtil
							.getChildNodesWholeText(sortOrderElement);
					// The text is compared exactly, so "asc" is rejected.
					if (sortOrderString.equals("ASC")) {
						isSortOrderAscending = true;
					} else if (sortOrderString.equals("DESC")) {
						isSortOrderAscending = false;
					} else {

						throwError("invalid sort order [" + sortOrderString
								+ "], " + "expected was " + "\"ASC\" or "
								+ "\"DESC\".");
					}
				}
			}

			String propertyPath = ElementUtil
					.getChildNodesWholeText(propertyNameElement);
			String sqlColumnName = null;

			try {
				// The converted short path is used directly as the SQL column name.
				sqlColumnName = PropertyPathConverter
						.convertPropertyPathToShortXPath(propertyPath,
								propertyNameElement, storage);

				if (!isSortableColumn(sqlColumnName)) {
					throwError("Can't sort by property [" + propertyPath
							+ "].");
				}

			} catch (XMLParseErrorException e) {
				// Wrapped so the message is kept and the locator position is added.
				throwError(e);
			}

			// For example, properties converted to columns a ascending and b descending yield
			// "ORDER BY a ASC,b DESC".
			if (sqlExpression == null) {
				sqlExpression = "ORDER BY ";
			} else {
				sqlExpression += ",";
			}
			sqlExpression += sqlColumnName + " "
					+ (isSortOrderAscending ? "ASC" : "DESC");
		}

	}

	private boolean isSortableColumn(String columnName)
			throws XMLParseErrorException {

		// When the type maps to a single SQL type, that type decides the result whatever the
		// column name is. Otherwise the composite column list is searched by name, and the first
		// match supplies the type.
		SQLDataType sqlType = specifiedElementType.getSingleSQLDataType();
		if (sqlType == null) {
			List<TableColumnDefinition> columns;
			try {
				// A TypeException here is rethrown as an XMLParseErrorException, which the caller
				// turns into a SAX error.
				columns = specifiedElementType.getCompositeSQLDataType(storage,
						null, null);
			} catch (TypeException e) {
				throw new XMLParseErrorException("type definition error", e);
			}
			for (TableColumnDefinition c : columns) {
				if (c.getColumnName().equals(columnName)) {
					sqlType = c.getSQLDataType();
					break;
				}
			}
		}

		// A column name that was not found leaves the type null, so it is not sortable; a geometry
		// base type is not sortable either.
		if (sqlType == null) {
			return false;
		} else if (sqlType.getSQLBaseDataTypeString().equals("geometry")) {
			return false;
		} else {
			return true;
		}

	}

	public String getSQLExpression() {
		return sqlExpression;
	}

	/**
	 * Both overloads build a SAXParseException at the current locator and pass it to the one that
	 * notifies the observer and throws.
	 */
	private void throwError(String errorMessage) throws SAXException {
		throwError(new SAXParseException(errorMessage, super.getLocator()));
	}

	private void throwError(Exception e) throws SAXException {
		throwError(new SAXParseException(e.getMessage(), super.getLocator(), e));
	}

	private void throwError(SAXParseException e) throws SAXException {
		errorReceiver.notifyError(e);
		throw e;
	}

}
