/*
 * Answers a GetCapabilities request with a FeatureTypeList holding one FeatureType for each
 * element type the storage lists. The root is checked when it starts, and any nested start tag is
 * refused, so the end event handled here is the root's. The whole response is built there. A
 * failing storage read goes through throwError, which writes the FAILURE response and throws
 * before respond is reached.
 */
package tellevia.wfs;

import tellevia.storage_manager.StorageException;
import tellevia.storage_manager.StorageManager;
import tellevia.storage_manager.type_definition.ElementName;
import tellevia.xml.Lexicon;
import tellevia.xml.NameSpace;
import tellevia.xml.util.ElementUtil;

import java.io.OutputStream;
import java.util.Collections;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Answers GetCapabilities with the registered feature types, each Name a QName whose prefix is
 * declared on it.
 */
public class GetCapabilitiesHandler extends OperationHandler {

	/**
	 * Each Name element declares this prefix for its own namespace, so types from different
	 * namespaces can share the one prefix.
	 */
	private static final String FEATURE_PREFIX = "ft";

	public GetCapabilitiesHandler(OutputStream out, XMLReader parser, boolean isTopLevelHandler,
			StorageManager storage) {
		super(out, parser, isTopLevelHandler, storage, Lexicon.MispGetCapabilitiesResponse);
	}

	@Override
	public void xStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		if (getCurrentLevel() == 1) {
			start(Lexicon.MispGetCapabilities, uri, localName);
		} else {
			throwError("unexpected tag \"" + localName + "\" in GetCapabilities.");
		}
	}

	@Override
	public void xEndElement(String uri, String localName, String qName) throws SAXException {
		Document doc = getResponse().document;
		// Built with no parent; respond appends it to the response element.
		Element capabilities = ElementUtil.genElementSimple(Lexicon.MispWfsCapabilities, null, doc, null);
		Element list = ElementUtil.genElementSimple(Lexicon.MispFeatureTypeList, null, doc, capabilities);
		try {
			for (ElementName n : storage.getElementList()) {
				Element featureType = ElementUtil.genElementSimple(Lexicon.MispFeatureType, null, doc, list);
				// A type without a namespace is written as its bare local name and gets no prefix
				// declaration; e.g. a namespaced road becomes ft:road and an unqualified one road.
				boolean qualified = n.getNamespace() != null;
				Element name = ElementUtil.genElementSimple(Lexicon.MispName,
					qualified ? NameSpace.genQName(FEATURE_PREFIX, n.getLocalName()) : n.getLocalName(), doc, featureType);
				if (qualified) {
					NameSpace.addNsDeclToIfNeeded(name, FEATURE_PREFIX, n.getNamespace());
				}
			}
		} catch (StorageException e) {
			throwError(e.getMessage());
		}
		respond(Collections.singletonList(capabilities));
	}
}
