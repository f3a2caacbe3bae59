/*
 * When the root begins, starts a storage transaction and registers a random transaction URI. Each
 * Insert, Update or Delete child then goes to its own sub handler, which shares resultInfo and
 * reports errors back here. The end commits and answers with the counts the sub handlers recorded.
 * An error anywhere goes through throwError, whose rollback undoes the open transaction.
 */
package tellevia.wfs;

import tellevia.storage_manager.StorageException;
import tellevia.storage_manager.StorageManager;
import tellevia.util.Itk;
import tellevia.xml.DeclaredName;
import tellevia.xml.Lexicon;
import tellevia.xml.URI;
import tellevia.xml.UniversalName;
import tellevia.xml.util.ElementUtil;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Handles a Transaction: one storage transaction and one transaction URI for the whole request,
 * whose serial number the Insert, Update and Delete sub handlers store with their changes, in
 * document order. The response holds the count of each kind of action that occurred.
 */
public class TransactionHandler extends OperationHandler {

	/**
	 * Shared with every sub handler, which records its counts in it; read when the end is handled.
	 */
	private TransactionResultInfo resultInfo = new TransactionResultInfo();

	public TransactionHandler(OutputStream out, XMLReader parser, boolean isTopLevelHandler, StorageManager storage) {
		super(out, parser, isTopLevelHandler, storage, Lexicon.MispTransactionResponse);
	}

	@Override
	public void xStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		if (getCurrentLevel() == 1) {
			start(Lexicon.MispTransaction, uri, localName);
			try {
				// The URI is registered only after the transaction has started. setTransactionSN
				// keeps its serial number for the sub handlers.
				storage.startTransaction();
				setTransactionSN(storage.registerTransactionURI(Itk.genUriRandom()));
			} catch (StorageException e) {
				throwError(e.getMessage());
			}
			return;
		}
		UniversalName name = new UniversalName(uri, localName);
		// The sub handler also receives this start event's arguments, so it sees its own element
		// from the start.
		if (name.equals(Lexicon.MispInsert.getUniversalName())) {
			setContentHandlerDelegator(new TransactionInsertHandler(getOutputStream(), getParser(), false, storage,
				this, resultInfo), uri, localName, qName, atts);
		} else if (name.equals(Lexicon.MispUpdate.getUniversalName())) {
			setContentHandlerDelegator(new TransactionUpdateHandler(getOutputStream(), getParser(), false, storage,
				this, resultInfo), uri, localName, qName, atts);
		} else if (name.equals(Lexicon.MispDelete.getUniversalName())) {
			setContentHandlerDelegator(new TransactionDeleteHandler(getOutputStream(), getParser(), false, storage,
				this, resultInfo), uri, localName, qName, atts);
		} else {
			throwError("unexpected tag \"" + localName + "\", expected was Insert, Update or Delete in namespace "
				+ URI.MISP + ".");
		}
	}

	@Override
	public void xEndElement(String uri, String localName, String qName) throws SAXException {
		try {
			// Commit comes before the counts are read, so a failed commit answers FAILURE with no
			// counts.
			storage.commit();
			setMostRecentTransactionURI(storage.getMostRecentTransactionURI());
		} catch (StorageException e) {
			throwError(e.getMessage());
		}
		List<Node> counts = new ArrayList<Node>();
		addCount(counts, Lexicon.MispInsertCount, resultInfo.countInsert);
		addCount(counts, Lexicon.MispUpdateCount, resultInfo.countUpdate);
		addCount(counts, Lexicon.MispDeleteCount, resultInfo.countDelete);
		respond(counts);
	}

	private void addCount(List<Node> counts, DeclaredName name, int count) {
		// A negative count leaves its element out; zero or more is written as a decimal integer.
		if (count >= 0) {
			counts.add(ElementUtil.genElementSimple(name, Integer.toString(count), getResponse().document, null));
		}
	}
}
