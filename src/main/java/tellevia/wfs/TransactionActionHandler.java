package tellevia.wfs;

import tellevia.storage_manager.StorageManager;
import tellevia.xml.handler.XSAXDOMCreateHandler;

import java.io.OutputStream;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Base of the Insert and Update handlers of a Transaction: each collects its element as a DOM,
 * acts at its end and reports an error to the TransactionHandler before throwing it.
 */
abstract class TransactionActionHandler extends XSAXDOMCreateHandler {

	protected StorageManager storage;
	/**
	 * This is shared with the TransactionHandler, which reads the counts when the Transaction
	 * ends.
	 */
	protected TransactionResultInfo resultInfo;
	private tellevia.xml.SAXExceptionObserver errorReceiver;

	protected TransactionActionHandler(OutputStream out, XMLReader parser, boolean isTopLevelHandler,
			StorageManager storage, tellevia.xml.SAXExceptionObserver errorReceiver, TransactionResultInfo resultInfo) {
		super(out, parser, isTopLevelHandler);
		this.storage = storage;
		this.errorReceiver = errorReceiver;
		this.resultInfo = resultInfo;
	}

	/**
	 * The TransactionHandler is told first, so it rolls back and writes FAILURE before the throw
	 * stops parsing.
	 */
	protected void throwError(String message) throws SAXException {
		SAXParseException e = new SAXParseException(message, getLocator());
		errorReceiver.notifyError(e);
		throw e;
	}
}
