/*
 * Lists every coordinate system transformation in the storage's dictionary, one element each, with
 * the encoded matrix as its text and its identity and dimensions as attributes. Any child of the
 * root is refused, so the end event handled here is the root's.
 */
package tellevia.wfs;

import tellevia.geometry.CoordinateSystemTransformation;
import tellevia.storage_manager.StorageException;
import tellevia.storage_manager.StorageManager;
import tellevia.xml.Lexicon;
import tellevia.xml.NameSpace;
import tellevia.xml.util.ElementUtil;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Answers GetCoordinateSystemTransformation with every registered transformation, each in the
 * element RegisterCoordinateSystemTransformation reads.
 */
public class GetCoordinateSystemTransformationHandler extends OperationHandler {

	public GetCoordinateSystemTransformationHandler(OutputStream out, XMLReader parser, boolean isTopLevelHandler,
			StorageManager storage) {
		super(out, parser, isTopLevelHandler, storage, Lexicon.MispGetCoordinateSystemTransformationResponse);
	}

	@Override
	public void xStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		if (getCurrentLevel() == 1) {
			start(Lexicon.MispGetCoordinateSystemTransformation, uri, localName);
		} else {
			throwError("unexpected tag \"" + localName + "\" in GetCoordinateSystemTransformation.");
		}
	}

	@Override
	public void xEndElement(String uri, String localName, String qName) throws SAXException {
		Document doc = getResponse().document;
		// Stays empty when no transformation is registered; respond then sends a SUCCESS response
		// with no content.
		List<Node> content = new ArrayList<Node>();
		try {
			for (CoordinateSystemTransformation t : storage.getCoordTransDictionary().getAllTransform().values()) {
				// The element's local name comes from getTransformName in the MISP namespace, so
				// each kind of transformation gets its own element name.
				Element e = ElementUtil.genElementSimple(NameSpace.MISP, t.getTransformName(), t.encode(), doc, null);
				e.setAttributeNS(null, "id", t.getIdentifier());
				e.setAttributeNS(null, "source", t.getSourceCS().getSrsName());
				e.setAttributeNS(null, "target", t.getTargetCS().getSrsName());
				// Dimensions are written as decimal integers, the form the register handler's
				// dimension() parses back.
				e.setAttributeNS(null, "sourceDimension", Long.toString(t.getSourceDimension()));
				e.setAttributeNS(null, "targetDimension", Long.toString(t.getTargetDimension()));
				// The error attribute is left out, not written empty, when a transformation has no
				// error description.
				if (t.getTransformErrorDescription() != null) {
					e.setAttributeNS(null, "error", t.getTransformErrorDescription());
				}
				content.add(e);
			}
		} catch (StorageException e) {
			throwError(e.getMessage());
		}
		respond(content);
	}
}
