/*
 * Parses GetFeature level by level: the root at level 1, each Query at level 2, and its Filter and
 * SortBy at level 3, which go to sub handlers. startQuery resolves the type, checks read
 * permission and sets the coordinate transformation. endQuery runs the query in its mode and adds
 * one result element. The per-query fields are overwritten by each Query, so queries are handled
 * one after another in document order. All results go out in one response when the root ends.
 */
package tellevia.wfs;

import tellevia.auth.AuthenticationInfo;
import tellevia.auth.PermissionManager;
import tellevia.auth.PermissionType;
import tellevia.geometry.CoordinateSystem;
import tellevia.geometry.DrmBox;
import tellevia.geometry.DrmEnvelope;
import tellevia.geometry.DrmPoint;
import tellevia.geometry.GeometryException;
import tellevia.geometry.GeometryFormatConverter;
import tellevia.geometry.TransformationContext;
import tellevia.geometry.TransformationContext.TransformationType;
import tellevia.storage_manager.StorageException;
import tellevia.storage_manager.StorageManager;
import tellevia.storage_manager.type_definition.ElementName;
import tellevia.storage_manager.type_definition.TypeDefinition;
import tellevia.storage_manager.type_definition.TypeException;
import tellevia.storage_manager.type_definition.TypedInstanceSet;
import tellevia.wfs.filter.FilterHandler;
import tellevia.wfs.filter.PropertyPathConverter;
import tellevia.wfs.filter.SortByHandler;
import tellevia.xml.DeclaredName;
import tellevia.xml.Lexicon;
import tellevia.xml.UniversalName;
import tellevia.xml.util.ElementUtil;
import tellevia.xml.util.XMLParseErrorException;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Handles GetFeature. Each Query names a feature type and, by its mode, answers the features
 * (FeatureCollection), their number (FeatureCount) or the bounds of a geometry property
 * (BoundedBy). An optional Filter and SortBy restrict and order the features, maxFeatures and
 * startPosition page them, and srsName converts their geometries. A type the account may not
 * read is refused.
 */
public class GetFeatureHandler extends OperationHandler {

	private PermissionManager permissionManager;
	private AuthenticationInfo authInfo;
	/**
	 * One element per Query in document order: a FeatureCollection, a FeatureCount or a BoundedBy.
	 */
	private List<Node> results = new ArrayList<Node>();

	/**
	 * State of the Query being parsed: set in startQuery and read in endQuery and by the sub
	 * handlers that receive it.
	 */
	private ElementName elementName;
	private TypeDefinition type;
	/**
	 * A copy of the Query's attributes, since a SAX Attributes object is only valid during its
	 * startElement event.
	 */
	private Attributes query;
	/**
	 * A detached Query element carrying the request's prefix mappings, used to resolve prefixes in
	 * the boundedBy property path.
	 */
	private Element nsContext;
	private TransformationContext trans;
	private FilterHandler filter;
	private SortByHandler sortBy;

	public GetFeatureHandler(OutputStream out, XMLReader parser, boolean isTopLevelHandler, StorageManager storage,
			PermissionManager permissionManager, AuthenticationInfo authInfo) {
		super(out, parser, isTopLevelHandler, storage, Lexicon.MispGetFeatureResponse);
		this.permissionManager = permissionManager;
		this.authInfo = authInfo;
	}

	@Override
	public void xStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		UniversalName name = new UniversalName(uri, localName);
		if (getCurrentLevel() == 1) {
			start(Lexicon.MispGetFeature, uri, localName);
		} else if (getCurrentLevel() == 2 && name.equals(Lexicon.MispQuery.getUniversalName())) {
			startQuery(atts);
		} else if (getCurrentLevel() == 3 && name.equals(Lexicon.MispFilter.getUniversalName()) && filter == null) {
			// The sub handler reports its errors to this handler as observer, so its failures
			// produce this operation's FAILURE response.
			filter = new FilterHandler(getOutputStream(), getParser(), false, elementName, type, trans, storage, this);
			setContentHandlerDelegator(filter, uri, localName, qName, atts);
		} else if (getCurrentLevel() == 3 && name.equals(Lexicon.MispSortBy.getUniversalName()) && sortBy == null) {
			sortBy = new SortByHandler(getOutputStream(), getParser(), false, type, storage, this);
			setContentHandlerDelegator(sortBy, uri, localName, qName, atts);
		} else {
			throwError("unexpected tag \"" + localName + "\" in GetFeature.");
		}
	}

	private void startQuery(Attributes atts) throws SAXException {
		query = new AttributesImpl(atts);
		// Cleared so that a Filter or SortBy from an earlier Query is not applied to this one.
		filter = null;
		sortBy = null;
		String typeName = atts.getValue("", "typeName");
		if (typeName == null) {
			throwError("typeName attribute not found in Query tag.");
		}
		try {
			// A conversion failure is re-raised through throwError, so the FAILURE response is
			// written before parsing stops.
			elementName = new ElementName(convertQNameStringToUniversalName(typeName));
		} catch (SAXException e) {
			throwError(e.getMessage());
		}
		// Only an explicit Deny refuses the read; any other permission lets the query go on.
		if (permissionManager.getPermission(authInfo.getAuthenticatedAccount(), elementName) == PermissionType.Deny) {
			throwError("permission denied to read " + typeName);
		}
		try {
			type = storage.getElementTypeDefinition(elementName);
			if (type == null) {
				throwError("element " + elementName.getLocalName() + " in namespace " + elementName.getNamespace()
					+ " not registered");
			}
			String srsName = atts.getValue("", Lexicon.GmlAttrSrsName.localname);
			// Without srsName, geometries stay in their stored system. With it, they are converted
			// to that system using the storage's transformation dictionary.
			trans = srsName == null ? new TransformationContext(TransformationType.NoConv, null)
				: new TransformationContext(TransformationType.Conv, new CoordinateSystem(srsName));
			trans.setCoordTransDictionary(storage.getCoordTransDictionary());
		} catch (StorageException e) {
			throwError(e.getMessage());
		}
		// Not attached to the response. It only holds the request's prefix mappings so that
		// PropertyPathConverter can resolve prefixed names in the property attribute.
		nsContext = getResponse().document.createElementNS(Lexicon.MispQuery.ns.uri, Lexicon.MispQuery.localname);
		ElementUtil.addPrefixMappingToElement(nsContext, getPrefixMap());
	}

	/**
	 * A numeric attribute of the Query, or defaultValue when it is absent.
	 */
	private long number(DeclaredName attribute, long defaultValue) throws SAXException {
		String v = query.getValue("", attribute.localname);
		try {
			// Surrounding spaces are trimmed, so " 10 " reads as 10. A non-numeric value raises an
			// error, and the return after throwError is not reached because throwError always
			// throws.
			return v == null ? defaultValue : Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			throwError(attribute.localname + " attribute [" + v + "] is not a number.");
			return defaultValue;
		}
	}

	@Override
	public void xEndElement(String uri, String localName, String qName) throws SAXException {
		// Level 1 is the root ending, which sends all collected results together; level 2 is a
		// Query ending.
		if (getCurrentLevel() == 1) {
			respond(results);
		} else if (getCurrentLevel() == 2) {
			endQuery();
		}
	}

	private void endQuery() throws SAXException {
		Document doc = getResponse().document;
		// where narrows the rows in storage; detailedCheck below then tests each returned feature
		// once more before it is kept.
		String where = filter == null ? null : filter.getSQLExpression();
		String mode = query.getValue("", Lexicon.MispAttrQueryMode.localname);
		try {
			// A Query without a mode attribute is treated as features mode.
			if (mode == null || mode.equals(Lexicon.MispAttrQueryMode_Features.localname)) {
				TypedInstanceSet set = storage.getTypedInstanceSet(elementName, where,
					sortBy == null ? null : sortBy.getSQLExpression(), trans,
					number(Lexicon.MispAttrStartPosition, 0), number(Lexicon.MispAttrMaxFeatures, -1));
				Element collection = ElementUtil.genElementSimple(Lexicon.MispFeatureCollection, null, doc, null);
				boolean convert = trans.getTransformationType() != TransformationType.NoConv;
				for (int i = 0; i < set.size(); i++) {
					// The feature is first built with no transformation, so detailedCheck tests it
					// in stored coordinates. Only a feature that passes is built again with trans,
					// and only when conversion was requested.
					Element feature = set.getElement(i, elementName, doc, null);
					// Features dropped here are not replaced, so a page can hold fewer features
					// than maxFeatures.
					if (filter != null && !filter.detailedCheck(feature)) {
						continue;
					}
					ElementUtil.genElementSimple(Lexicon.GmlFeatureMember, null, doc, collection)
						.appendChild(convert ? set.getElement(i, elementName, doc, trans) : feature);
				}
				results.add(collection);
			} else if (mode.equals(Lexicon.MispAttrQueryMode_Count.localname)) {
				// Count mode ignores SortBy, startPosition and maxFeatures and uses the limit
				// attribute instead.
				long count = storage.getCountOfTypedInstanceSet(elementName, where, number(Lexicon.MispAttrQueryLimit, -1));
				results.add(ElementUtil.genElementSimple(Lexicon.MispFeatureCount, Long.toString(count), doc, null));
			} else if (mode.equals(Lexicon.MispAttrQueryMode_BoundedBy.localname)) {
				String property = query.getValue("", Lexicon.MispAttrQueryProp.localname);
				if (property == null) {
					throwError("property attribute not found in Query tag of mode boundedBy.");
				}
				// The property path is turned into the short XPath the storage queries, resolving
				// its prefixes with the mappings held in nsContext.
				DrmEnvelope envelope = storage.getEnvelopeOfTypedInstanceSet(elementName,
					PropertyPathConverter.convertPropertyPathToShortXPath(property, nsContext, storage), where,
					number(Lexicon.MispAttrQueryLimit, -1));
				Element boundedBy = ElementUtil.genElementSimple(Lexicon.MispBoundedBy, null, doc, null);
				// A null envelope is answered with a null element whose text is the inapplicable
				// value, in place of a box.
				if (envelope == null) {
					ElementUtil.genElementSimple(Lexicon.GmlNull, Lexicon.GmlNull_Inapplicable.localname, doc, boundedBy);
				} else {
					// The corners are rebuilt from the minimum and maximum of each axis, so the
					// box always runs from low to high whatever the NE and SW points hold; e.g. NE
					// (1,5) and SW (3,2) give (1,2) and (3,5).
					DrmPoint a = envelope.getPointNE();
					DrmPoint b = envelope.getPointSW();
					boundedBy.appendChild(GeometryFormatConverter.convertToGMLElement(doc,
						new DrmBox(new DrmPoint(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY())),
							new DrmPoint(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY())))));
				}
				results.add(boundedBy);
			} else {
				throwError("mode attribute of Query must be one of [features|count|boundedBy]");
			}
		} catch (StorageException e) {
			throwError(e.getMessage());
		} catch (TypeException e) {
			throwError(e.getMessage());
		} catch (XMLParseErrorException e) {
			throwError(e.getMessage());
		} catch (GeometryException e) {
			throwError(e.getMessage());
		}
	}
}
