package tellevia.wfs;

import tellevia.storage_manager.StorageException;
import tellevia.storage_manager.StorageManager;
import tellevia.xml.DeclaredName;
import tellevia.xml.Lexicon;
import tellevia.xml.UniversalName;
import tellevia.xml.handler.MispDefaultHandler;
import tellevia.xml.util.ElementUtil;
import tellevia.xml.util.XMLFormatConverter;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Base of the operation handlers that build their response as RegisterFeatureTypeHandler does:
 * the response element, ResponseStatus, the operation's content, Status and, on failure,
 * Error/Message. An error rolls the storage back and prints the FAILURE response at once, since
 * parsing then stops; sub handlers report their errors here as observer.
 */
public abstract class OperationHandler extends MispDefaultHandler implements tellevia.xml.SAXExceptionObserver {

	protected StorageManager storage;
	private DeclaredName responseName;
	/**
	 * This stays null until start has read the storage time.
	 */
	private Date startTime = null;
	/**
	 * Once a response is built, notifyError neither rolls back nor builds a second one.
	 */
	private boolean responded = false;

	protected OperationHandler(OutputStream out, XMLReader parser, boolean isTopLevelHandler,
			StorageManager storage, DeclaredName responseName) {
		super(out, parser, isTopLevelHandler);
		this.storage = storage;
		this.responseName = responseName;
	}

	/**
	 * Checks the root element and takes the start time.
	 */
	protected void start(DeclaredName requestName, String uri, String localName) throws SAXException {
		// The root must match in both namespace and local name.
		if (!requestName.getUniversalName().equals(new UniversalName(uri, localName))) {
			throwError("unknown top level tag \"" + localName + "\".");
		}
		try {
			startTime = storage.getCurrentTime();
		} catch (StorageException e) {
			throwError(e.getMessage());
		}
	}

	/**
	 * Adds the SUCCESS response holding content, which belongs to the response document.
	 */
	protected void respond(List<? extends Node> content) {
		constructResponse(content, null);
	}

	private void constructResponse(List<? extends Node> content, String errorMessage) {
		// This is set before building, so a later error does not add a second response.
		responded = true;
		ResponseInfo responseInfo = getResponse();
		Element response = ElementUtil.genElementSimple(responseName, null, responseInfo.document, responseInfo.leaf, true);
		responseInfo.setResponseToLeaf(response);
		Date endTime = null;
		try {
			endTime = storage.getCurrentTime();
		} catch (StorageException e) {
			// the end time is then written as unknown
		}
		// The order is ResponseStatus, then the content, then Status, then Error on failure.
		responseInfo.addResponseStatusToLeaf(getMostRecentTransactionURI(), startTime, endTime);
		for (Node n : content) {
			response.appendChild(n);
		}
		ElementUtil.genElementSimple(Lexicon.MispStatus,
			errorMessage != null ? Lexicon.MispStatus_Failure.localname : Lexicon.MispStatus_Success.localname,
			responseInfo.document, response, true);
		if (errorMessage != null) {
			Element error = ElementUtil.genElementSimple(Lexicon.MispError, null, responseInfo.document, response, true);
			ElementUtil.genElementSimple(Lexicon.MispErrorMessage, errorMessage, responseInfo.document, error, true);
		}
	}

	/**
	 * Answers FAILURE with the error's message, once.
	 */
	public void notifyError(SAXParseException e) throws SAXException {
		if (responded) {
			return;
		}
		try {
			// A failing rollback is ignored, so the FAILURE response is still written.
			storage.rollback();
		} catch (StorageException se) {
			// nothing is left to undo
		}
		constructResponse(Collections.<Node>emptyList(), e.getMessage());
		try {
			// The response is printed here because parsing stops after the throw, so no end
			// element will write it later.
			PrintWriter out = getPrintWriter();
			out.print(XMLFormatConverter.toString(getResponse().document));
			out.flush();
		} catch (TransformerException te) {
			throw new SAXException(te);
		}
	}

	protected void throwError(String message) throws SAXException {
		// The locator gives the request position where the error arose.
		SAXParseException e = new SAXParseException(message, getLocator());
		// The failure is answered before the exception unwinds the parser.
		notifyError(e);
		throw e;
	}
}
