/*
 * Turns XML Schema DOM elements into TypeDefinition objects for the storage layer: simpleType,
 * complexType and the content models nested inside them. parse dispatches on the element's local
 * name. Simple types resolve a base type and apply their facets to copies of it. Complex types
 * recurse through parseSequence, parseAll, parseChoice and parseComplexContent, then wrap the
 * content model with attribute definitions. Every type reference is looked up in the
 * StorageManager, so referenced types must already be stored, and element and attribute names are
 * registered in storage as a side effect of parsing.
 */
package tellevia.storage_manager.schema;

import tellevia.storage_manager.StorageException;
import tellevia.storage_manager.StorageManager;
import tellevia.storage_manager.type_definition.AttributeDefinition;
import tellevia.storage_manager.type_definition.AttributeDefinition.UseType;
import tellevia.storage_manager.type_definition.ElementName;
import tellevia.storage_manager.type_definition.TypeDefinition;
import tellevia.storage_manager.type_definition.TypeException;
import tellevia.storage_manager.type_definition.TypeName;
import tellevia.storage_manager.type_definition.XMLSchemaElementDefinition;
import tellevia.storage_manager.type_definition.types.AllTypeDefinition;
import tellevia.storage_manager.type_definition.types.ChoiceTypeDefinition;
import tellevia.storage_manager.type_definition.types.ComplexTypeDefinition;
import tellevia.storage_manager.type_definition.types.IntegerTypeDefinition;
import tellevia.storage_manager.type_definition.types.MultipleOccursElementTypeDefinition;
import tellevia.storage_manager.type_definition.types.SequenceTypeDefinition;
import tellevia.storage_manager.type_definition.types.StringTypeDefinition;
import tellevia.util.LogWriter;
import tellevia.util.Pair;
import tellevia.xml.NameSpace;
import tellevia.xml.QName;
import tellevia.xml.URI;
import tellevia.xml.UniversalName;
import tellevia.xml.util.ElementUtil;
import tellevia.xml.util.PrefixMap;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLSchemaTypeParser {
	/**
	 * Holds only static methods; the private constructor keeps it from being instantiated.
	 */
	private XMLSchemaTypeParser() {}
	/**
	 * @param targetNamespace element of targetNamespace
	 */
	public static TypeDefinition parse(Element e, String targetNamespace, PrefixMap prefixMap, StorageManager storage) throws XMLSchemaParserException {
		// Only elements in the XML Schema namespace are accepted, and an element with no namespace
		// fails here too.
		if (e.getNamespaceURI() == null || ! e.getNamespaceURI().equals(URI.XML_SCHEMA)) {
			throw new XMLSchemaParserException("element \"" + e.getLocalName() + "\" isn't a member of " + URI.XML_SCHEMA);
		}		
		if (e.getLocalName().equals("simpleType")) {
			return parseSimpleTypeOrContent(e, targetNamespace, prefixMap, storage);
		}
		else if (e.getLocalName().equals("complexType")) {
			// Passing true makes the attribute declarations that follow the content model get
			// collected, and the result comes back wrapped in a ComplexTypeDefinition.
			return parseComplexTypeOrComplexContentExtension(e, true, targetNamespace, prefixMap, storage);
		}
		else {
			// Any other schema element, such as element or attribute, cannot be parsed as a type
			// here.
			throw new XMLSchemaParserException("unexpected element \"" + e.getLocalName() + "\"");
		}
	}
	
	/**
	 * Accepts exactly one restriction child plus any number of annotations. The restriction's base
	 * is resolved and must be a simple type, and its facets are applied to a copy. simpleContent
	 * is also routed here, so it follows the same rules.
	 */
	public static TypeDefinition parseSimpleTypeOrContent(Element simpleTypeElement, String targetNamespace, PrefixMap prefixMap, StorageManager storage) throws XMLSchemaParserException {
		Element child = null;
		List<Element> childElements = ElementUtil.getChildElements(simpleTypeElement);
		for(Element e: childElements) {
			if (e.getNamespaceURI() == null || ! e.getNamespaceURI().equals(URI.XML_SCHEMA)) {
				throw new XMLSchemaParserException("element \"" + e.getLocalName() + "\" isn't a member of " + URI.XML_SCHEMA);
			}

			if (e.getLocalName().equals("restriction")) {
				// A second restriction is an error rather than replacing the first.
				if (child != null) {
					throw new XMLSchemaParserException("too many child elements found in \"" + simpleTypeElement.getLocalName() + "\"");
				}
				child = e;
			}
			else if (e.getLocalName().equals("annotation")) {
				checkAnnotation(e);
			}
			else {
				throw new XMLSchemaParserException(e.getLocalName() + " in namespace " + e.getNamespaceURI() + " is not a valid child of " + simpleTypeElement.getLocalName());
			}
		}
		
		// An element with no children, or with only annotations, ends here.
		if (child == null) {
			throw new XMLSchemaParserException("unexpected empty child of \"" + simpleTypeElement.getLocalName());
		}
		
		if (! child.hasAttribute("base")) {
			throw new XMLSchemaParserException(child.getLocalName() + " in namespace " + child.getNamespaceURI() + " must have \"base\" attribute");
		}
		String baseTypeQName = child.getAttribute("base");
		Pair<TypeName, TypeDefinition> type = null;
		try {
			type = getTypeDefinitionFromQNameString(baseTypeQName, prefixMap, storage);
		}catch(XMLSchemaParserException e) {
			throw e;
		}
		// getTypeDefinitionFromQNameString either throws or returns a pair whose definition is
		// non-null, so no null check is needed.
		TypeDefinition typeDefinition = type.getSecond();
		// Deriving a simple type from a complex base is rejected.
		if (typeDefinition.isXMLComplexType()) {
			throw new XMLSchemaParserException("base type " + baseTypeQName + " is not a simpleType");
		}
		return appendSimpleTypeRestrictionToTypeDefinition(typeDefinition, child);
	}
	
	/**
	 * Walks the facet children of a restriction in document order and returns a type with them
	 * applied; when no facet applies, the passed-in type itself is returned. Each applied facet
	 * deep-copies the current result before changing it. The definition handed in is therefore
	 * never altered, and later facets build on earlier ones: minLength followed by maxLength
	 * yields one final copy holding both.
	 */
	public static TypeDefinition appendSimpleTypeRestrictionToTypeDefinition(TypeDefinition type, Element restrictonElement) throws XMLSchemaParserException {
		TypeDefinition result = type;
		
		for(Element r : ElementUtil.getChildElements(restrictonElement)) {
			if (r.getNamespaceURI() == null || ! r.getNamespaceURI().equals(URI.XML_SCHEMA)) {
				throw new XMLSchemaParserException(r.getLocalName() + " in namespace " + r.getNamespaceURI() + " is not a schema element");
			}
			String localName = r.getLocalName();
			
			// Length facets are allowed only on string types; any other base makes them an error.
			if (localName.equals("maxLength") || localName.equals("minLength")) {
				if (! r.hasAttribute("value")) {
					throw new XMLSchemaParserException(localName + " in namespace " + r.getNamespaceURI() + " does not have attribute \"" + "value\"");
				}
				String value = r.getAttribute("value");
				long limit = 0;
				try {
					 // Long.decode also accepts hex and octal forms: value "0x20" gives 32 and
					 // "010" gives 8, while "abc" throws and is reported as an invalid integer.
					 limit = Long.decode(value);
				}catch (NumberFormatException e) {
					throw new XMLSchemaParserException("\"" + value + "\"" + " is not a valid integer");
				}
				// Zero is allowed, so minLength="0" passes, while "-1" decodes to -1 and is
				// rejected here.
				if (limit < 0) {
					throw new XMLSchemaParserException("\"" + value + "\"" + " is not a unsigned integer");
				}

				if( type instanceof StringTypeDefinition) {
					result = ((StringTypeDefinition) result).deepCopy();
					if (localName.equals("minLength")) {
						((StringTypeDefinition) result).setMinLength(limit);
					}
					else if (localName.equals("maxLength")) {
						((StringTypeDefinition) result).setMaxLength(limit);
					}
				}
				else {
					throw new XMLSchemaParserException("type " + type + " cannot be restricted by " + r);
				}
			}
			else if (localName.equals("minExclusive") || localName.equals("maxExclusive")
					|| localName.equals("minInclusive") || localName.equals("maxInclusive")) {
				String value = r.getAttribute("value");
				// Range facets change the result only when the base is an integer type.
				if (type instanceof IntegerTypeDefinition) {
					long threshold = 0;
					try {
						threshold = Long.decode(value);
					}catch (NumberFormatException e) {
						throw new XMLSchemaParserException("\"" + value + "\"" + " is not a valid integer");						
					}
					IntegerTypeDefinition t = ((IntegerTypeDefinition) result).deepCopy();
					result = t;
					// Exclusive bounds are stored as inclusive ones: minExclusive="5" stores a
					// minimum of 6, and maxExclusive="10" stores a maximum of 9.
					if (localName.equals("minExclusive")) {
						t.setMinInclusiveValue(threshold + 1);
					}
					else if (localName.equals("maxExclusive")) {
						t.setMaxInclusiveValue(threshold -1);
					}
					else if (localName.equals("minInclusive")) {
						t.setMinInclusiveValue(threshold);
					}
					else if (localName.equals("maxInclusive")) {
						t.setMaxInclusiveValue(threshold);
					}
				}
			}
			else if (localName.equals("enumeration")) {
				if (! r.hasAttribute("value")) {
					throw new XMLSchemaParserException(localName + " in namespace " + r.getNamespaceURI() + " does not have attribute \"" + "value\"");
				}
				String value = r.getAttribute("value");
				// Enumeration values are added only to string types. Each enumeration element adds
				// its value to a fresh copy, so three enumeration elements leave three values in
				// the final copy.
				if( type instanceof StringTypeDefinition) {
					result = ((StringTypeDefinition) result).deepCopy();
					((StringTypeDefinition) result).addEnumeration(value);
				}
			}
			else if (localName.equals("annotation")) {
				checkAnnotation(r);
			}
		}
		return result;
	}
	
	
	// enables extra elements after complexType ... ( "/complexType > ./attribute[xsd]" )
	public static TypeDefinition parseComplexTypeOrComplexContentExtension(Element complexTypeElement, boolean allowExtraAttributes, String targetNamespace, PrefixMap prefixMap, StorageManager storage) throws XMLSchemaParserException {
		TypeDefinition ret = null;
		
		NodeList childNodes = complexTypeElement.getChildNodes();
		int i;
		// i is declared outside the loop so the second loop can resume right after the
		// content-model element.
		for(i = 0; i < childNodes.getLength(); i++) {
			Node n = childNodes.item(i);
			// Whitespace text and comments between elements are DOM nodes too and are skipped.
			if (! (n instanceof Element)) {
				continue;
			}
			Element e = (Element) n;
			if (e.getLocalName().equals("sequence")
				&& e.getNamespaceURI() != null && e.getNamespaceURI().equals(URI.XML_SCHEMA)) {
				ret = parseSequence(e, targetNamespace, prefixMap, storage, true);
			}
			else if (e.getLocalName().equals("all")
					&& e.getNamespaceURI() != null && e.getNamespaceURI().equals(URI.XML_SCHEMA)) {
					ret = parseAll(e, targetNamespace, prefixMap, storage, true);
			}
			else if (e.getLocalName().equals("simpleContent")
					&& e.getNamespaceURI() != null && e.getNamespaceURI().equals(URI.XML_SCHEMA)) {
				ret = parseSimpleTypeOrContent(e, targetNamespace, prefixMap, storage);
			}
			else if (e.getLocalName().equals("complexContent")
					&& e.getNamespaceURI() != null && e.getNamespaceURI().equals(URI.XML_SCHEMA)) {
				ret = parseComplexContent(e, targetNamespace, prefixMap, storage);
			}
			else if (e.getLocalName().equals("choice")
					&& e.getNamespaceURI() != null && e.getNamespaceURI().equals(URI.XML_SCHEMA)) {
					ret = parseChoice(e, targetNamespace, prefixMap, storage, false);
			}
			else if (e.getLocalName().equals("annotation")
					&& e.getNamespaceURI() != null && e.getNamespaceURI().equals(URI.XML_SCHEMA)) {
					checkAnnotation(e);
					// continue keeps searching, so annotations before the content model are not
					// taken as the content model.
					continue;
			}
			else {
				throw new XMLSchemaParserException("unexpected element \"" + e.getLocalName() + "\" in namespace " + e.getNamespaceURI());
			}
			// break skips the loop's own increment, so i is advanced here to point past the
			// content element.
			i++;
			break;
		}
		// Reached when no content-model element was found, for example a complexType holding only
		// attributes.
		if (ret == null) {
			throw new XMLSchemaParserException("too few child elements in \"" + complexTypeElement.getLocalName() + "\"");
		}
		
		// With false, the siblings after the content model are not examined.
		if (allowExtraAttributes) {
			List<AttributeDefinition> attributeDefs = new ArrayList<AttributeDefinition>();
			for(;i < childNodes.getLength(); i++) {
				Node n = childNodes.item(i);
				if (! (n instanceof Element)) {
					continue;
				}
				Element e = (Element) n;
				if (e.getLocalName().equals("attribute")
					&& e.getNamespaceURI() != null && e.getNamespaceURI().equals(URI.XML_SCHEMA)) {
					// All attributes are parsed, and their names registered in storage, before any
					// is added to the wrapper. A later failure in addAttributeDefinition still
					// leaves the earlier registrations in place.
					attributeDefs.add(parseAttribute(e, targetNamespace, prefixMap, storage));
				}
				else if (e.getLocalName().equals("annotation")
						&& e.getNamespaceURI() != null && e.getNamespaceURI().equals(URI.XML_SCHEMA)) {
						checkAnnotation(e);
				}
				else {
					throw new XMLSchemaParserException("unexpected element \"" + e.getLocalName() + "\" in namespace " + e.getNamespaceURI());
				}
			}
			// The wrapper is built even when no attributes were found, so with
			// allowExtraAttributes the result is always a ComplexTypeDefinition.
			ComplexTypeDefinition c = new ComplexTypeDefinition(ret);
			for (AttributeDefinition a : attributeDefs) {
				try {
					c.addAttributeDefinition(a);
				}catch (TypeException e) {
					// A TypeException from adding an attribute is rethrown as a parser exception
					// with the original as its cause.
					throw new XMLSchemaParserException(e.getMessage(), e);
				}
			}
			ret = c;
		}
		return ret;
	}

	/**
	 * Accepts exactly one non-annotation child, and only extension is supported. The extension's
	 * base type is resolved and must be complex, then the extension's own content and attributes
	 * are parsed. The result is a sequence holding the base content followed by the additional
	 * content.
	 */
	public static TypeDefinition parseComplexContent(Element complexContentElement, String targetNamespace, PrefixMap prefixMap, StorageManager storage) throws XMLSchemaParserException {
		
		List<Element> childElements = ElementUtil.getChildElements(complexContentElement);
		
		Element child = null;
		for (Element e : childElements) {
			if (e.getNamespaceURI() == null || ! e.getNamespaceURI().equals(URI.XML_SCHEMA)) {
				throw new XMLSchemaParserException("element \"" + e.getLocalName() + "\" isn't a member of " + URI.XML_SCHEMA);
			}
			
			if (e.getLocalName().equals("annotation")) {
				checkAnnotation(e);
			}
			else {
				// Any schema element counts as the single child here; its local name is checked
				// only after the loop.
				if (child != null) {
					throw new XMLSchemaParserException("too many child elements found in \"" + complexContentElement.getLocalName() + "\"");
				}
				child = e;
			}
		}
		if (child == null) {
			throw new XMLSchemaParserException("unexpected empty child of \"" + complexContentElement.getLocalName());
		}
		
		if (child.getLocalName().equals("extension")) {
			if (! child.hasAttribute("base")) {
				throw new XMLSchemaParserException(child.getLocalName() + " in namespace " + child.getNamespaceURI() + " must have \"base\" attribute");
			}
			String baseTypeQName = child.getAttribute("base");
			Pair<TypeName, TypeDefinition> type = null;
			try {
				type = getTypeDefinitionFromQNameString(baseTypeQName, prefixMap, storage);
			}catch(XMLSchemaParserException e) {
				throw e;
			}
			TypeDefinition baseTypeDefinition = type.getSecond();
			// Extending a simple base through complexContent is rejected.
			if (! baseTypeDefinition.isXMLComplexType()) {
				throw new XMLSchemaParserException("base type" + baseTypeQName + " is not a complexType");
			}
			// The extension element is parsed like a complexType, so it needs its own content
			// model such as a sequence. An extension holding only attributes fails with too few
			// child elements.
			TypeDefinition additionalDefinition = parseComplexTypeOrComplexContentExtension(child, true, targetNamespace, prefixMap, storage);

			// Base content comes first and the extension's additions second, matching XML Schema's
			// rule that derived content follows base content.
			SequenceTypeDefinition seq = new SequenceTypeDefinition();
			seq.addChild(baseTypeDefinition);
			seq.addChild(additionalDefinition);
			return seq;
		}
		else if (child.getLocalName().equals("restriction")) { // TODO: parse restriction
			throw new XMLSchemaParserException(child.getLocalName() + " in namespace " + child.getNamespaceURI() + " in complexType has not been implemented yet");
		}
		else {
			throw new XMLSchemaParserException(child.getLocalName() + " in namespace " + child.getNamespaceURI() + " is not a valid child of " + complexContentElement.getLocalName());
		}
	}
	
	/**
	 * Builds a SequenceTypeDefinition from element, nested sequence and nested choice children in
	 * document order. A child outside the schema namespace, or with any other local name, throws.
	 */
	public static SequenceTypeDefinition parseSequence(Element sequenceElement, String targetNamespace, PrefixMap prefixMap, StorageManager storage, boolean isTopLevel) throws XMLSchemaParserException {
		SequenceTypeDefinition seq = new SequenceTypeDefinition();
		NodeList childNodes = sequenceElement.getChildNodes();
		for(int i = 0; i < childNodes.getLength(); i++) {
			Node n = childNodes.item(i);
			if (! (n instanceof Element)) {
				continue;
			}
			Element e = (Element)n;
			if (e.getNamespaceURI() == null || ! e.getNamespaceURI().equals(URI.XML_SCHEMA)) {
				throw new XMLSchemaParserException("invalid tag: " + e.getLocalName() + " in namespace " + e.getNamespaceURI() + ": expected namespace was " + URI.XML_SCHEMA);
			}
			
			if (e.getLocalName().equals("element")) {
				XMLSchemaElementDefinition def = parseElement(e, targetNamespace, prefixMap, storage);
				// Repeating elements are stored as a MultipleOccursElementTypeDefinition carrying
				// the type name, element name and bounds. For example, maxOccurs="3" yields that
				// wrapper, while maxOccurs="1" keeps the plain element definition.
				if (def.maxOccursIsGraterEquals(2)) {
					seq.addChild(new MultipleOccursElementTypeDefinition(def.getTypeName(), def.getElementName(), def.getMinOccurs(), def.getMaxOccurs()));
				}
				else {
					seq.addChild(def);
				}
			}
			else if (e.getLocalName().equals("sequence")) {
				seq.addChild(parseSequence(e, targetNamespace, prefixMap, storage, false));
			}
			else if (e.getLocalName().equals("choice")) {
				seq.addChild(parseChoice(e, targetNamespace, prefixMap, storage, false));
			}
			else if (e.getLocalName().equals("annotation")) {
				checkAnnotation(e);
			}
			else {
				throw new XMLSchemaParserException("unexpected type: " + e.getLocalName() + " in namespace " + e.getNamespaceURI());
			}
		}
		return seq;
	}
	
	
	/**
	 * all accepts only single-occurrence elements and annotations. The ElementName of the all
	 * element is built only for use in an error message.
	 */
	public static AllTypeDefinition parseAll(Element allElement, String targetNamespace, PrefixMap prefixMap, StorageManager storage, boolean isTopLevel) throws XMLSchemaParserException {
		AllTypeDefinition all = new AllTypeDefinition();
		ElementName allElementName = new ElementName(allElement);
		NodeList childNodes = allElement.getChildNodes();
		for(int i = 0; i < childNodes.getLength(); i++) {
			Node n = childNodes.item(i);
			if (! (n instanceof Element)) {
				continue;
			}
			Element e = (Element)n;
			if (e.getNamespaceURI() == null || ! e.getNamespaceURI().equals(URI.XML_SCHEMA)) {
				throw new XMLSchemaParserException("invalid tag: " + e.getLocalName() + " in namespace " + e.getNamespaceURI() + ": expected namespace was " + URI.XML_SCHEMA);
			}
			
			if (e.getLocalName().equals("element")) {
				XMLSchemaElementDefinition def = parseElement(e, targetNamespace, prefixMap, storage);
				// An element with maxOccurs of 2 or more inside all is an error here, where
				// parseSequence would wrap it instead.
				if (def.maxOccursIsGraterEquals(2)) {
					throw new XMLSchemaParserException ("element in `all'should be single element");
				}
				else {
					all.addChild(def);
				}
			}
			else if (e.getLocalName().equals("annotation")) {
				checkAnnotation(e);
			}
			else if (e.getLocalName().equals("sequence")){
				// A nested sequence gets its own message naming the enclosing all element; other
				// elements get the generic message.
				throw new XMLSchemaParserException("unexpected element \"" +e.getLocalName() + "\" in namespace " + e.getNamespaceURI() + " as a child of " + allElementName.toString());
			}
			else {
				throw new XMLSchemaParserException("unexpected type: " + e.getLocalName() + " in namespace " + e.getNamespaceURI() +
						", expected " + "element or annotation");
			}
		}
		return all;
	}
	
	/**
	 * Alternatives may be elements, nested sequences or nested choices; group and any are reported
	 * as not yet supported.
	 */
	public static ChoiceTypeDefinition parseChoice(Element choiceElement, String targetNamespace, PrefixMap prefixMap, StorageManager storage, boolean isTopLevel) throws XMLSchemaParserException {
		ChoiceTypeDefinition choice = new ChoiceTypeDefinition();
		NodeList childNodes = choiceElement.getChildNodes();
		for(int i = 0; i < childNodes.getLength(); i++) {
			Node n = childNodes.item(i);
			if (! (n instanceof Element)) {
				continue;
			}

			Element e = (Element)n;
			if (e.getNamespaceURI() == null || ! e.getNamespaceURI().equals(URI.XML_SCHEMA)) {
				throw new XMLSchemaParserException("invalid tag: " + e.getLocalName() + " in namespace " + e.getNamespaceURI() + ": expected namespace was " + URI.XML_SCHEMA);
			}
			
			if (e.getLocalName().equals("element")) {
				// Element alternatives are added as parsed, without the repeat wrapper that
				// parseSequence applies.
				choice.addChild(parseElement(e, targetNamespace, prefixMap, storage));
			}
			else if (e.getLocalName().equals("sequence")) {
				choice.addChild(parseSequence(e, targetNamespace, prefixMap, storage, false));
			}
			else if (e.getLocalName().equals("choice")) {
				choice.addChild(parseChoice(e, targetNamespace, prefixMap, storage, false));
			}
			else if (e.getLocalName().equals("group") || e.getLocalName().equals("any")) {
				throw new XMLSchemaParserException(new ElementName(choiceElement).toString() 
						+ " in " + choiceElement + " has not been implemented yet");
			}
			else if (e.getLocalName().equals("annotation")) {
				checkAnnotation(e);
			}
			else {
				throw new XMLSchemaParserException("unexpected type: " + e.getLocalName() + " in namespace " + e.getNamespaceURI() +
						", expected " + "element or annotation");
			}
		}
		return choice;		
	}
	
	/**
	 * Requires both name and type attributes. Resolves the type reference the same way
	 * getTypeDefinitionFromQNameString does, but adds the element name to the not-found message.
	 * Then registers the element name under the target namespace and validates the occurrence
	 * bounds. Both bounds default to 1, and "unbounded" is encoded as -1.
	 */
	private static XMLSchemaElementDefinition parseElement(Element e, String targetNamespace, PrefixMap prefixMap, StorageManager storage) throws XMLSchemaParserException {
		if (! e.hasAttribute("name")) {
			throw new XMLSchemaParserException(e.getLocalName() + " in namespace " + e.getNamespaceURI() + " must have" + " \"name\" attribute" + "");
		}
		if (! e.hasAttribute("type")) {
			throw new XMLSchemaParserException("\"type\" attribute not found, in " + e.getLocalName() + " in namespace " + e.getNamespaceURI() + ", sorry, simpleType or simpleContent" + " not supported yet");
		}
		String name = e.getAttribute("name");
		String typeQNameString = e.getAttribute("type");
		QName typeQName = new QName(typeQNameString);
		if (! typeQName.isValid()) {
			throw new XMLSchemaParserException("type \"" + e.getAttribute("type") + "\" is not valid QName");
		}
		String typeNamespace = prefixMap.get(typeQName.getPrefix());
		// The prefix must be bound in the caller's map; an unbound prefix fails here.
		if (typeNamespace == null) {
			throw new XMLSchemaParserException("prefix of " + "\"" + typeQNameString  + "\"" + " was not found");
		}
		LogWriter.qwrite("DEBUG", "element name = [" , name, "]");
		LogWriter.qwrite("DEBUG", "element type = [{", typeNamespace, "}", typeQName.getLocalName(), "]");
		TypeName typeName = new TypeName(typeNamespace, typeQName.getLocalName());
		TypeDefinition type;
		try {
			type = storage.getTypeDefinition(typeName);
		}catch (StorageException se) {
			throw new XMLSchemaParserException(se);
		}
		if (type == null) {
			throw new XMLSchemaParserException("type " + "\"" + typeName.getLocalName() + "\" in namespace " + "\"" + typeName.getNamespace() + "\"" + " not found, element name = " + "\"" + name + "\"");
		}
		LogWriter.qwrite("DEBUG", "type = [", typeName.getLocalName(), "], " + "namespace = [", typeName.getNamespace(), "]");
		ElementName elementName = new ElementName(targetNamespace, name);
		
		try {
			// Registration happens before the occurrence checks, so an element rejected below for
			// bad bounds still has its name registered.
			storage.registerUniversalNameIfNotRegistrated(elementName);
		}catch (StorageException se) {
			throw new XMLSchemaParserException("can't register " + elementName, se);
		}
		
		long minOccurs = 1;
		long maxOccurs = 1;
		if (e.hasAttribute("maxOccurs")) {
			String attrValue = e.getAttribute("maxOccurs");
			// "unbounded" is the only non-numeric maxOccurs value accepted.
			if (attrValue.equals("unbounded")) {
				maxOccurs = -1;
			}
			else {
				try {
					// Integer.parseInt limits values to the int range, so "3000000000" is reported
					// as an invalid integer even though it would fit a long.
					maxOccurs = Integer.parseInt(e.getAttribute("maxOccurs"));
					// An explicit -1 would otherwise pass as the marker for "unbounded".
					if (maxOccurs < 0) {
						throw new XMLSchemaParserException("negative value of maxOccurs");
					}
				}
				catch (NumberFormatException ne) {
					throw new XMLSchemaParserException("value of maxOccurs not a valid integer");
				}
			}
		}
		if (e.hasAttribute("minOccurs")) {
			try {
				minOccurs = Integer.parseInt(e.getAttribute("minOccurs"));
			}
			catch (NumberFormatException ne) {
				throw new XMLSchemaParserException("value of minOccurs not a valid integer");
			}
		}
		// This check runs after both values are parsed, so minOccurs="-1" gets here and fails.
		if (minOccurs < 0) {
			throw new XMLSchemaParserException("negative value of minOccurs");
		}
		if (maxOccurs != -1 && maxOccurs < 0) {
			throw new XMLSchemaParserException("negative value of maxOccurs");
		}
		// minOccurs="2" with maxOccurs="1" fails here, while minOccurs="5" with
		// maxOccurs="unbounded" passes because -1 skips the comparison.
		if (maxOccurs != -1 && minOccurs > maxOccurs) {
			throw new XMLSchemaParserException("minOccurs should be less or equals to maxOccurs");
		}
		boolean indexedp = false;
		// Indexing is enabled only by the exact string "true" on the MISP-namespace attribute; "1"
		// or "TRUE" leave it off.
		if (e.hasAttributeNS(NameSpace.MISP.uri, "indexed")
			&& e.getAttributeNS(NameSpace.MISP.uri, "indexed").equals("true")) {
			indexedp = true;
		}
		return new XMLSchemaElementDefinition(type, elementName, typeName, minOccurs, maxOccurs, indexedp);

	}
	
	/**
	 * Builds an AttributeDefinition from an attribute declaration. The name's namespace follows
	 * form, the type must resolve to a simple type, and use selects the UseType. Declaration
	 * attributes are read with a null namespace, which means unprefixed attributes.
	 */
	private static AttributeDefinition parseAttribute(Element e, String targetNamespace, PrefixMap prefixMap, StorageManager storage) throws XMLSchemaParserException {
		String attrNamespace = null;

		// Without form, the attribute name gets no namespace, the same as form="unqualified".
		if (e.hasAttributeNS(null, "form")) {
			String form = e.getAttributeNS(null, "form");
			if (form.equals("qualified")) {
				attrNamespace = targetNamespace;
			}
			else if (form.equals("unqualified")) {
				attrNamespace = null;
			}
			else {
				throw new XMLSchemaParserException("invalid \"form\" attribute [" + form + "] of element [" + new UniversalName(e));
			}
		}
		if (! e.hasAttributeNS(null, "name")) {
			throw new XMLSchemaParserException(e.getLocalName() + " in namespace " + e.getNamespaceURI() + " must have \"name\" attribute");
		}
		String name = e.getAttributeNS(null, "name");
		UniversalName attributeName = new UniversalName(attrNamespace, name);
		try {
			// The name is registered before the type is checked, so a missing or complex type
			// still leaves the name registered.
			storage.registerUniversalNameIfNotRegistrated(attributeName);
		}catch (StorageException se) {
			throw new XMLSchemaParserException("can't register " + attributeName, se);
		}

		if (! e.hasAttributeNS(null, "type")) {
			throw new XMLSchemaParserException(e.getLocalName() + " in namespace " + e.getNamespaceURI() + " must have \"type\" attribute");
		}
		String typeQName = e.getAttributeNS(null, "type");
		Pair<TypeName, TypeDefinition> t = getTypeDefinitionFromQNameString(typeQName, prefixMap, storage);
		// Complex types cannot type attributes; only simple definitions pass.
		if (t.getSecond().isXMLComplexType()) {
			throw new XMLSchemaParserException("attribute type [" + typeQName + "]" + " must be a simpleType");
		}
		
		// OPTIONAL is used when "use" is absent. The only accepted values are exactly "optional",
		// "required" and "prohibited".
		UseType useType = UseType.OPTIONAL;
		if (e.hasAttributeNS(null, "use")) {
			String useTypeString = e.getAttributeNS(null, "use");
			if (useTypeString.equals("optional")) {
				useType = UseType.OPTIONAL;
			}
			else if (useTypeString.equals("required")) {
				useType = UseType.REQUIRED;
			}
			else if (useTypeString.equals("prohibited")) {
				useType = UseType.PROHIBIT;
			}
			else {
				throw new XMLSchemaParserException("invalid \"use\" attribute [" + useTypeString + "] of element [" + new UniversalName(e));
			}
		}
		// The definition and its TypeName both come from the same lookup pair.
		return new AttributeDefinition(t.getSecond(), attributeName, t.getFirst(), useType);
	}

	/**
	 * Shared by restriction bases, extension bases and attribute types. It parses the string as a
	 * QName, maps the prefix to a namespace through prefixMap, looks the TypeName up in storage,
	 * and returns name and definition together. It never returns a pair with a null definition:
	 * every failure becomes an XMLSchemaParserException, with StorageException wrapped.
	 */
	static Pair<TypeName, TypeDefinition> getTypeDefinitionFromQNameString(String typeQNameString, PrefixMap prefixMap, StorageManager storage) throws XMLSchemaParserException {
		QName typeQName = new QName(typeQNameString);
		if (! typeQName.isValid()) {
			throw new XMLSchemaParserException("type \"" + typeQNameString + "\" is not a valid QName");
		}
		String typeNamespace = prefixMap.get(typeQName.getPrefix());
		if (typeNamespace == null) {
			throw new XMLSchemaParserException("prefix \"" + typeQName.getPrefix() + "\" was not found");
		}
		LogWriter.qwrite("DEBUG", "element type = [{", typeNamespace, "}", typeQName.getLocalName(), "]");
		TypeName typeName = new TypeName(typeNamespace, typeQName.getLocalName());
		TypeDefinition type;
		try {
			type = storage.getTypeDefinition(typeName);
		}catch (StorageException se) {
			throw new XMLSchemaParserException(se);
		}
		if (type == null) {
			throw new XMLSchemaParserException("type " + "\"" + typeName.getLocalName() + "\" in namespace " + "\"" + typeName.getNamespace() + "\"" + " not found");
		}
		LogWriter.qwrite("DEBUG", "type = [", typeName.getLocalName(), "], " + "namespace = [", typeName.getNamespace(), "]");
		return new Pair<TypeName, TypeDefinition>(typeName, type);
	}
	
	/**
	 * Annotation checks are delegated here, so every parser above applies the same rule to
	 * annotation elements.
	 */
	public static void checkAnnotation(Element element) throws XMLSchemaParserException {
		AnnotationElementChecker.validateAnnotation(element);
	}
}
