/*
 * Builds, once in the constructor, an SQL expression and a tree of child predicates from a filter
 * element. A non-logical element becomes a single child of the first predicate class that accepts
 * its local name, and its SQL is reused as it stands. And, Or and Not recurse into their child
 * elements, join their SQL with the upper-cased operator and wrap it in parentheses. detailedCheck
 * then walks the same children to test a feature node in memory.
 */
package tellevia.wfs.filter.predicates;

import tellevia.geometry.TransformationContext;
import tellevia.storage_manager.StorageManager;
import tellevia.storage_manager.type_definition.TypeDefinition;
import tellevia.storage_manager.type_definition.TypeName;
import tellevia.wfs.filter.PredicateDescription;
import tellevia.xml.Lexicon;
import tellevia.xml.URI;
import tellevia.xml.util.ElementUtil;
import tellevia.xml.util.XMLParseErrorException;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A filter predicate of any kind: And, Or and Not combine the predicates of their child elements,
 * and every other predicate is handed to the class that takes it.
 */
public class IntegratedPredicateDescription extends PredicateDescription {

	private String sqlExpression;

	/**
	 * Only local names are compared here; operands get their namespace checked in the constructor
	 * loop.
	 */
	private static boolean isLogical(String localName) {
		return localName.equals(Lexicon.MispFilterAnd.localname) || localName.equals(Lexicon.MispFilterOr.localname)
			|| localName.equals(Lexicon.MispFilterNot.localname);
	}

	public static boolean isAcceptablePredicate(String localName) {
		return isLogical(localName)
			|| ImmidiateValueBooleanDescription.isAcceptablePredicate(localName)
			|| PropertyComparationPredicateDescription.isAcceptablePredicate(localName)
			|| PropertyIsMaxMinPredicateDescription.isAcceptablePredicate(localName)
			|| GeometryPredicateDescription.isAcceptablePredicate(localName);
	}

	public IntegratedPredicateDescription(Element filter, TypeName typeName, TypeDefinition type,
			TransformationContext trans, StorageManager storage) throws XMLParseErrorException {
		super(storage, typeName, type, trans);
		String localName = filter.getLocalName();
		// Classes are tried in a fixed order, and the first that accepts wins; any other
		// non-logical name falls through to GeometryPredicateDescription without being checked.
		if (!isLogical(localName)) {
			PredicateDescription p;
			if (ImmidiateValueBooleanDescription.isAcceptablePredicate(localName)) {
				p = new ImmidiateValueBooleanDescription(filter, typeName, type, trans, storage);
			} else if (PropertyComparationPredicateDescription.isAcceptablePredicate(localName)) {
				p = new PropertyComparationPredicateDescription(filter, typeName, type, trans, storage);
			} else if (PropertyIsMaxMinPredicateDescription.isAcceptablePredicate(localName)) {
				p = new PropertyIsMaxMinPredicateDescription(filter, typeName, type, trans, storage);
			} else {
				p = new GeometryPredicateDescription(filter, typeName, type, trans, storage);
			}
			// The child is registered so that detailedCheck sees it even in this non-logical case.
			addChild(p);
			sqlExpression = p.getSQLExpression();
			return;
		}

		tagName = localName.equals(Lexicon.MispFilterAnd.localname) ? Lexicon.MispFilterAnd
			: localName.equals(Lexicon.MispFilterOr.localname) ? Lexicon.MispFilterOr : Lexicon.MispFilterNot;
		List<Element> operands = ElementUtil.getChildElements(filter);
		// Not takes exactly one operand, while And and Or take one or more; Not with two children,
		// or an empty And, fails here.
		if (tagName == Lexicon.MispFilterNot ? operands.size() != 1 : operands.isEmpty()) {
			throw new XMLParseErrorException("filter \"" + localName + "\" has invalid number of child elements");
		}
		StringBuilder sql = new StringBuilder();
		for (Element e : operands) {
			// Every operand must be in the misp namespace and have an acceptable local name before
			// it is parsed recursively.
			if (!URI.MISP.equals(e.getNamespaceURI()) || !isAcceptablePredicate(e.getLocalName())) {
				throw new XMLParseErrorException("cannot handle filter \"" + e.getLocalName() + "\" in namespace "
					+ e.getNamespaceURI());
			}
			PredicateDescription p = new IntegratedPredicateDescription(e, typeName, type, trans, storage);
			addChild(p);
			// The first operand gets no separator. With the local name And and operand SQL "a = 1"
			// and "b = 2", this builds "a = 1 AND b = 2".
			sql.append(sql.length() == 0 ? "" : " " + localName.toUpperCase() + " ").append(p.getSQLExpression());
		}
		// The example above becomes "(a = 1 AND b = 2)", and Not over "c > 3" becomes "NOT (c >
		// 3)".
		sqlExpression = (tagName == Lexicon.MispFilterNot ? "NOT (" : "(") + sql + ")";
	}

	@Override
	public String getSQLExpression() {
		return sqlExpression;
	}

	/**
	 * And and a single predicate need every child to hold, Or one of them. Not trusts the SQL:
	 * several predicates accept every feature here, so negating them would refuse every feature.
	 */
	@Override
	public boolean detailedCheck(Node feature) throws XMLParseErrorException {
		if (tagName == Lexicon.MispFilterNot) {
			return true;
		}
		// The loop short-circuits. Under Or, the first child that holds returns true; otherwise,
		// the first child that fails returns false. If no child decides, Or returns false and the
		// others return true.
		boolean or = tagName == Lexicon.MispFilterOr;
		for (PredicateDescription p : getChildren()) {
			if (p.detailedCheck(feature) == or) {
				return or;
			}
		}
		return !or;
	}
}
