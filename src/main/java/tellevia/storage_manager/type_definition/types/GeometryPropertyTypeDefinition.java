/*
 * Stores a GML geometry property as two columns, the geometry as WKT in a geometry column and its
 * srsName in a string column, and rebuilds the GML element from them. addColumns parses the
 * property's single child element, converts it to WKT and pairs the result with the column
 * definitions from getCompositeSQLDataType. appendContent reads the same two values in that order
 * and appends the rebuilt geometry element. A non-null column prefix is required, since both
 * column names are derived from it.
 */
package tellevia.storage_manager.type_definition.types;

import tellevia.geometry.DrmGeometry;
import tellevia.geometry.GeometryException;
import tellevia.geometry.GeometryFormatConverter;
import tellevia.sql.SQLDataTypeConstant;
import tellevia.sql.TableColumn;
import tellevia.sql.TableColumnDefinition;
import tellevia.storage_manager.StorageManager;
import tellevia.storage_manager.type_definition.ElementName;
import tellevia.storage_manager.type_definition.TypeDefinition;
import tellevia.storage_manager.type_definition.TypeException;
import tellevia.storage_manager.type_definition.TypedInstanceSet;
import tellevia.xml.util.ElementUtil;
import tellevia.xml.util.XMLParseErrorException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A GML geometry property: its one child geometry is kept in a geometry column named by the
 * property's column, its srsName in the column with the suffix "_srs".
 */
public class GeometryPropertyTypeDefinition extends TypeDefinition {

	/**
	 * The prefix is used unchanged as the geometry column name; with prefix "loc" the columns are
	 * "loc" and, from the next method, "loc_srs".
	 */
	public static String convertShortXPathToColumnName(String shortXPath) {
		return shortXPath;
	}

	public static String convertShortXPathToSrsColumnName(String shortXPath) {
		return shortXPath + "_srs";
	}

	@Override
	public boolean isXMLComplexType() {
		return true;
	}

	@Override
	public List<TableColumnDefinition> getCompositeSQLDataType(StorageManager storage, String columnPrefix,
			ElementName elementName) throws TypeException {
		// A null prefix leaves no column name to derive, so it is rejected.
		if (columnPrefix == null) {
			throw new TypeException("a geometry property must be a property of a feature");
		}
		List<TableColumnDefinition> ret = new ArrayList<TableColumnDefinition>();
		ret.add(new TableColumnDefinition(convertShortXPathToColumnName(columnPrefix), SQLDataTypeConstant.GEOMETRY, false));
		ret.add(new TableColumnDefinition(convertShortXPathToSrsColumnName(columnPrefix), SQLDataTypeConstant.STRING, false));
		return ret;
	}

	@Override
	public void addColumns(Element content, StorageManager storage, String columnPrefix, String tableName,
			List<TableColumn> columns) throws TypeException {
		// The definitions are recomputed so the two columns get the same names and order as the
		// table layout; this also throws for a null prefix before any parsing.
		List<TableColumnDefinition> defs = getCompositeSQLDataType(storage, columnPrefix, null);
		String wkt = null;
		String srsName = null;
		if (content != null) {
			try {
				// The geometry is taken from the property's single child element; parse and
				// geometry failures are rethrown as TypeException with the same message.
				DrmGeometry g = GeometryFormatConverter.parseFromGMLElement(ElementUtil.getSingleChildElement(content));
				wkt = GeometryFormatConverter.convertGeometryToWKTString(g, true, true);
				// A geometry the converter can't express as WKT gives null, which is rejected
				// rather than stored as an empty property.
				if (wkt == null) {
					throw new TypeException("geometry in " + new ElementName(content) + " can't be stored");
				}
				srsName = g.getSrsName();
			} catch (XMLParseErrorException e) {
				throw new TypeException(e.getMessage(), e);
			} catch (GeometryException e) {
				throw new TypeException(e.getMessage(), e);
			}
		}
		// With no element both columns get null, which appendContent reads as no geometry.
		columns.add(new TableColumn(defs.get(0), wkt, null));
		columns.add(new TableColumn(defs.get(1), srsName, null));
	}

	@Override
	public void appendContent(Element content, TypedInstanceSet.Reader reader) throws TypeException {
		// Both values are read before the null check, so the reader moves past both columns even
		// when there is no geometry; otherwise the next definition would read the srs value as its
		// own.
		String wkt = reader.next();
		String srsName = reader.next();
		if (wkt == null) {
			return;
		}
		try {
			DrmGeometry g = GeometryFormatConverter.parseFromWKTString(wkt);
			g.setSrsName(srsName);
			// The srsName is set before the geometry is passed through reader.transform, and the
			// resulting GML element is appended to the property element.
			content.appendChild(GeometryFormatConverter.convertToGMLElement(content.getOwnerDocument(), reader.transform(g)));
		} catch (GeometryException e) {
			throw new TypeException(e.getMessage(), e);
		}
	}
}
