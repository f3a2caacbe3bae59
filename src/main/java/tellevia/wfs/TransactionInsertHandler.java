/*
 * Turns each child element of the Insert into a typed instance of its registered element type,
 * gathers all of them in one bulk buffer, and stores them in a single call under the current
 * transaction serial number. The number of children handled is then added to the Insert count of
 * the shared result info, which other handlers of the same Transaction also update.
 */
package tellevia.wfs;

import tellevia.storage_manager.BulkInsertBuffer;
import tellevia.storage_manager.StorageException;
import tellevia.storage_manager.StorageManager;
import tellevia.storage_manager.type_definition.ElementName;
import tellevia.storage_manager.type_definition.TypeDefinition;
import tellevia.storage_manager.type_definition.TypeException;
import tellevia.storage_manager.type_definition.TypedInstance;
import tellevia.xml.util.ElementUtil;

import java.io.OutputStream;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Handles one Insert: each child is a feature element of a registered type, and all of them are
 * stored together at the end of the Insert.
 */
public class TransactionInsertHandler extends TransactionActionHandler {

	public TransactionInsertHandler(OutputStream out, XMLReader parser, boolean isTopLevelHandler,
			StorageManager storage, tellevia.xml.SAXExceptionObserver errorReceiver, TransactionResultInfo resultInfo) {
		super(out, parser, isTopLevelHandler, storage, errorReceiver, resultInfo);
		// A count of -1 means no Insert occurred, so setting 0 records an Insert even if it turns
		// out to hold no features.
		if (resultInfo.countInsert < 0) {
			resultInfo.countInsert = 0;
		}
	}

	@Override
	public void xEndDocument() throws SAXException {
		BulkInsertBuffer buffer = new BulkInsertBuffer();
		int count = 0;
		try {
			for (Element feature : ElementUtil.getChildElements(getDocumentElement())) {
				ElementName elementName = new ElementName(feature);
				// An element with no registered type definition is reported through throwError.
				TypeDefinition type = storage.getElementTypeDefinition(elementName);
				if (type == null) {
					throwError("element " + elementName.getLocalName() + " in namespace " + elementName.getNamespace()
						+ " not registered");
				}
				buffer.add(elementName, new TypedInstance(elementName, type, feature, storage));
				count++;
			}
			// The store happens only after the loop, so an unregistered element or a type error
			// found in any child comes before anything is stored.
			storage.bulkInsertElement(buffer, getTransactionSN());
		} catch (StorageException e) {
			throwError(e.getMessage());
		} catch (TypeException e) {
			throwError(e.getMessage());
		}
		// The count adds to earlier Inserts of the Transaction: two features here after a previous
		// total of 3 give 5.
		resultInfo.countInsert += count;
	}
}
