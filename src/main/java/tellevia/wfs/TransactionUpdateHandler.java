/*
 * Applies one Update. It resolves typeName with the prefixes in scope, looks up that element's
 * type, turns each Property into a pair of a property path and a typed new value, parses the
 * Filter into a predicate, and passes them to storage.updateElement. The value that call returns
 * is added to the shared Update count. Properties must come before the Filter: once a predicate
 * exists, any further child is rejected, and the Filter is required.
 */
package tellevia.wfs;

import tellevia.geometry.TransformationContext;
import tellevia.storage_manager.StorageException;
import tellevia.storage_manager.StorageManager;
import tellevia.storage_manager.type_definition.ElementName;
import tellevia.storage_manager.type_definition.TypeDefinition;
import tellevia.storage_manager.type_definition.TypeException;
import tellevia.storage_manager.type_definition.TypeName;
import tellevia.storage_manager.type_definition.TypedInstance;
import tellevia.util.Pair;
import tellevia.wfs.filter.FilterParser;
import tellevia.wfs.filter.PredicateDescription;
import tellevia.wfs.filter.PropertyPathConverter;
import tellevia.xml.Lexicon;
import tellevia.xml.SimpleXPath;
import tellevia.xml.util.ElementUtil;
import tellevia.xml.util.XMLParseErrorException;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Handles one Update: typeName names the feature element, each Property gives a property path
 * (Name) and its new content (Value), and the one Filter selects the features to change.
 */
public class TransactionUpdateHandler extends TransactionActionHandler {

	public TransactionUpdateHandler(OutputStream out, XMLReader parser, boolean isTopLevelHandler,
			StorageManager storage, tellevia.xml.SAXExceptionObserver errorReceiver, TransactionResultInfo resultInfo) {
		super(out, parser, isTopLevelHandler, storage, errorReceiver, resultInfo);
		// -1 means no Update occurred, so 0 records that one did, even if no feature matches.
		if (resultInfo.countUpdate < 0) {
			resultInfo.countUpdate = 0;
		}
	}

	@Override
	public void xEndDocument() throws SAXException {
		Element update = getDocumentElement();
		if (!update.hasAttribute("typeName")) {
			throwError("typeName attribute not found in " + update.getLocalName() + " tag.");
		}
		ElementName elementName = null;
		try {
			// The QName is resolved against the prefix map, so an undeclared prefix or an invalid
			// name fails here, and a name without a prefix takes the default namespace.
			elementName = new ElementName(convertQNameStringToUniversalName(update.getAttribute("typeName")));
		} catch (SAXException e) {
			throwError(e.getMessage());
		}
		try {
			TypeDefinition type = storage.getElementTypeDefinition(elementName);
			if (type == null) {
				throwError("element " + elementName.getLocalName() + " in namespace " + elementName.getNamespace()
					+ " not registered");
			}
			List<Pair<SimpleXPath, TypedInstance>> values = new ArrayList<Pair<SimpleXPath, TypedInstance>>();
			PredicateDescription predicate = null;
			for (Element e : ElementUtil.getChildElements(update)) {
				// The predicate == null tests enforce the order: after the Filter, a Property or a
				// second Filter falls through to the error branch.
				if (Lexicon.MispProperty.matches(e) && predicate == null) {
					List<Element> nameValue = ElementUtil.getChildElements(e);
					// Exactly two children, Name first and then Value; any extra or reordered
					// element is rejected.
					if (nameValue.size() != 2 || !Lexicon.MispName.matches(nameValue.get(0))
						|| !Lexicon.MispValue.matches(nameValue.get(1))) {
						throwError("Property must hold Name and Value.");
					}
					// Prefixes in the path are resolved where the Name element stands, and
					// unprefixed steps are in no namespace, unlike typeName above.
					SimpleXPath path = PropertyPathConverter.convertPropertyPathToSimpleXPath(
						ElementUtil.getChildNodesWholeText(nameValue.get(0)), nameValue.get(0));
					values.add(new Pair<SimpleXPath, TypedInstance>(path,
						new TypedInstance(elementName, type, path, nameValue.get(1), storage)));
				} else if (Lexicon.MispFilter.matches(e) && predicate == null) {
					// A fresh TransformationContext is used for each Update; the shared prefix map
					// is handed to the parser.
					predicate = FilterParser.parseFilter(e, new TypeName(elementName), type, new TransformationContext(),
						storage, getPrefixMap());
				} else {
					throwError("unexpected tag \"" + e.getLocalName() + "\" in Update, expected were Property and one Filter after them.");
				}
			}
			if (predicate == null) {
				throwError("Filter tag not found");
			}
			// The return value of updateElement is added to any count from earlier Updates in the
			// Transaction.
			resultInfo.countUpdate += storage.updateElement(elementName, values, predicate, getTransactionSN(), false);
		} catch (StorageException e) {
			throwError(e.getMessage());
		} catch (TypeException e) {
			throwError(e.getMessage());
		} catch (XMLParseErrorException e) {
			throwError(e.getMessage());
		}
	}
}
