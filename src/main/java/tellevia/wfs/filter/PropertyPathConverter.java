package tellevia.wfs.filter;

import tellevia.storage_manager.StorageManager;
import tellevia.storage_manager.type_definition.ColumnNameFactory;
import tellevia.storage_manager.type_definition.TypeException;
import tellevia.xml.QName;
import tellevia.xml.SimpleXPath;
import tellevia.xml.UniversalName;
import tellevia.xml.util.ElementUtil;
import tellevia.xml.util.XMLParseErrorException;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Maps a property path, such as "app:address/app:street" or "app:address/@code", relative to the
 * feature element, to the column of that property (the short XPath). The prefixes resolve where
 * the context element stands; a step without prefix is in no namespace, as in XPath.
 */
public class PropertyPathConverter {

	/**
	 * Management columns, which are named as they are.
	 */
	private static final List<String> SYSTEM_COLUMNS =
		Arrays.asList("_id_", "_transaction_id_", "_create_time_", "_update_time_");

	private PropertyPathConverter() {
	}

	public static SimpleXPath convertPropertyPathToSimpleXPath(String propertyPath, Element nsContext)
			throws XMLParseErrorException {
		SimpleXPath ret = new SimpleXPath();
		// The limit -1 keeps empty steps, such as the last one of "a/" or the first of "/a", so
		// they reach the isValid check instead of being dropped.
		String[] steps = propertyPath.trim().split("/", -1);
		for (int i = 0; i < steps.length; i++) {
			String step = steps[i].trim();
			boolean attribute = step.startsWith("@");
			QName q = new QName(attribute ? step.substring(1) : step);
			// An attribute may only be the last step: "a/@b" passes, "@b/c" is refused.
			if (!q.isValid() || attribute && i != steps.length - 1) {
				throw new XMLParseErrorException("invalid property path [" + propertyPath + "]");
			}
			// An unprefixed step stays in no namespace. The default namespace of nsContext is
			// never applied here.
			String ns = null;
			if (q.getPrefix() != null) {
				ns = nsContext.lookupNamespaceURI(q.getPrefix());
				if (ns == null) {
					throw new XMLParseErrorException("prefix of [" + step + "] in property path is not declared");
				}
			}
			if (attribute) {
				ret.addAttribute(new UniversalName(ns, q.getLocalName()));
			} else {
				ret.add(new UniversalName(ns, q.getLocalName()));
			}
		}
		return ret;
	}

	public static String convertPropertyPathToShortXPath(String propertyPath, Element nsContext,
			StorageManager storage) throws XMLParseErrorException {
		String path = propertyPath.trim();
		// Matched after trim and before any prefix resolution. "_id_" comes back unchanged, but
		// "app:_id_" is not treated as a system column.
		if (SYSTEM_COLUMNS.contains(path)) {
			return path;
		}
		try {
			return ColumnNameFactory.genColumnName(convertPropertyPathToSimpleXPath(path, nsContext), storage);
		} catch (TypeException e) {
			// A path that names no column becomes a parse error, keeping the TypeException as
			// cause.
			throw new XMLParseErrorException("property [" + path + "] not found", e);
		}
	}

	public static String convertPropertyElementToShortXPath(Element propertyNameElement, StorageManager storage)
			throws XMLParseErrorException {
		// The element gives both the path text and the place where its prefixes resolve.
		return convertPropertyPathToShortXPath(ElementUtil.getChildNodesWholeText(propertyNameElement),
			propertyNameElement, storage);
	}
}
