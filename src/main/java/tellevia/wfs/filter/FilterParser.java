/*
 * Validates a DOM Filter element and builds the predicate it describes, through static methods
 * only. The element must be a MISP Filter with exactly one child element, and that child must be
 * in the MISP namespace. The child's local name then selects the outcome. Names accepted by
 * IntegratedPredicateDescription build a predicate. Known but unsupported comparison and spatial
 * names, and unknown names, each raise an XMLParseErrorException with their own message.
 */
package tellevia.wfs.filter;

import tellevia.geometry.TransformationContext;
import tellevia.storage_manager.StorageManager;
import tellevia.storage_manager.type_definition.TypeDefinition;
import tellevia.storage_manager.type_definition.TypeName;
import tellevia.wfs.filter.predicates.IntegratedPredicateDescription;
import tellevia.xml.Lexicon;
import tellevia.xml.URI;
import tellevia.xml.util.ElementUtil;
import tellevia.xml.util.PrefixMap;
import tellevia.xml.util.XMLParseErrorException;

import java.util.List;

import org.w3c.dom.Element;

public class FilterParser {

	/**
	 * The private constructor keeps the class from being instantiated.
	 */
	private FilterParser() {
	}

	public static PredicateDescription parseFilter(Element filterElement,
			TypeName typeName, TypeDefinition type,
			TransformationContext trans, StorageManager storage,
			PrefixMap prefixMap) throws XMLParseErrorException {

		// The string is context used in the error message when the element is not a Filter.
		Lexicon.MispFilter.matchesOrXmlException(filterElement,
				"in GetFeature/Query");

		List<Element> filterContentElements = ElementUtil
				.getChildElements(filterElement);

		// Exactly one child element is allowed: zero means no filter was given, and two (for
		// example two comparison elements side by side) is rejected below.
		if (filterContentElements.size() == 0) {
			throw new XMLParseErrorException(
					"Filter tag doesn't have child element,"
							+ " filter specification not found");
		}

		if (filterContentElements.size() >= 2) {
			throw new XMLParseErrorException(
					"too many filter specifications,"
							+ " Filter tag must only have one child element");
		}

		Element filter = filterContentElements.get(0);

		// check filter namespace
		if (filter.getNamespaceURI() == null
				|| !filter.getNamespaceURI().equals(URI.MISP)) {
			throw new XMLParseErrorException("filter \"" + filter.getLocalName()
					+ "\"" + " does not in namespace " + URI.MISP);
		}
		// Integrated Predicates
		else if (IntegratedPredicateDescription.isAcceptablePredicate(filter
				.getLocalName())) {
			return new IntegratedPredicateDescription(filter, typeName, type,
					trans, storage);
		}
		// Filter is not implemented yet
		else if (filter.getLocalName().equals("PropertyIsBetween")
				|| filter.getLocalName().equals("PropertyIsLike")
				|| filter.getLocalName().equals("PropertyIsNull")) {
			throw new XMLParseErrorException("sorry, filter \""
					+ filter.getLocalName() + "\""
					+ " has not implemented yet");
		}
		// Spatial Filter which has not implemented yet
		else if (filter.getLocalName().equals("DWithin")
				|| filter.getLocalName().equals("Beyond")) {
			throw new XMLParseErrorException("sorry, filter \""
					+ filter.getLocalName() + "\"" + " has not supported yet");
		}
		// unknown filter
		else {
			throw new XMLParseErrorException("cannot handle filter \""
					+ filter.getLocalName() + "\"");
		}

	}
}
