package tellevia.xml.handler;

import tellevia.wfs.ResponseInfo;
import tellevia.xml.QName;
import tellevia.xml.UniversalName;
import tellevia.xml.util.EndOfDocumentException;
import tellevia.xml.util.PrefixMap;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base of the request handlers. Each handler counts element levels from its own root, which is
 * level 1, and sees them through the x... hooks. A handler may hand a subtree to a delegate with
 * setContentHandlerDelegator: the delegate is given the current start event too, every later event
 * goes to it, and when its root ends it gets its xEndElement and then, once, its xEndDocument
 * before this handler sees anything more. A handler whose root is shared with its delegate
 * finishes together with it. After the root of the outermost top-level handler has ended, the
 * handler throws EndOfDocumentException to stop the parser without waiting for the end of input.
 */
public class MispDefaultHandler extends DefaultHandler {

	/**
	 * What a handler shares with its delegates: the one print writer over the output, the locator,
	 * the response, the transaction values and the prefixes in scope.
	 */
	private static class Context {
		/**
		 * One instance is shared by reference between a handler and all its delegates, so a change
		 * made by any of them is seen by all.
		 */
		private PrintWriter printWriter;
		private Locator locator;
		private ResponseInfo response;
		private String mostRecentTransactionURI;
		private long transactionSN;
		private PrefixMap prefixMap = new PrefixMap();
	}

	private OutputStream out;
	private XMLReader parser;
	private boolean isTopLevelHandler;
	private Context context;
	private MispDefaultHandler parent = null;
	private MispDefaultHandler delegate = null;
	/**
	 * 0 before the root starts. The root is 1, and a return to 0 finishes the handler.
	 */
	private int level = 0;
	/**
	 * Guards finish: both the root's end and endDocument call it, and xEndDocument must run once.
	 */
	private boolean finished = false;
	private boolean inhibitEndPrefixBeforeEndDocument = false;
	private List<String> inhibitedEndPrefixes = new ArrayList<String>();

	/**
	 * @param isTopLevelHandler whether this handler's root is the document root
	 */
	public MispDefaultHandler(OutputStream out, XMLReader parser, boolean isTopLevelHandler) {
		this.out = out;
		this.parser = parser;
		this.isTopLevelHandler = isTopLevelHandler;
		this.context = new Context();
		// A writer of this handler's own; it is dropped once the handler becomes a delegate and
		// takes the delegator's Context.
		this.context.printWriter = new PrintWriter(out);
	}

	/*------------------
	 * hooks for subclasses
	 ------------------*/
	public void xStartElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
	}

	public void xEndElement(String uri, String localName, String qName) throws SAXException {
	}

	public void xCharacters(char[] ch, int offset, int length) throws SAXException {
	}

	/**
	 * Runs once, when this handler's root element has ended.
	 */
	public void xEndDocument() throws SAXException {
	}

	/**
	 * Errors are handed up to the handler that delegated to this one; without one, a fatal error
	 * is thrown and the others are ignored.
	 */
	public void xFatalError(SAXParseException exception) throws SAXException {
		if (parent != null) {
			parent.xFatalError(exception);
		} else {
			throw exception;
		}
	}

	public void xError(SAXParseException exception) throws SAXException {
		if (parent != null) {
			parent.xError(exception);
		}
	}

	public void xWarning(SAXParseException exception) throws SAXException {
		if (parent != null) {
			parent.xWarning(exception);
		}
	}

	/*------------------
	 * delegation
	 ------------------*/
	/**
	 * Hands the subtree that starts with the current element to the delegate, which receives this
	 * start event as its own root.
	 */
	public void setContentHandlerDelegator(MispDefaultHandler delegate, String uri, String localName,
			String qName, Attributes atts) throws SAXException {
		// Parent and Context are set before the start event is forwarded, so the delegate's
		// xStartElement already works with the shared prefix map and response.
		delegate.parent = this;
		delegate.context = this.context;
		this.delegate = delegate;
		// This handler's level already counts the element, because startElement raised it before
		// the hook that delegates.
		delegate.startElement(uri, localName, qName, atts);
	}

	private void finish() throws SAXException {
		if (finished) {
			return;
		}
		finished = true;
		xEndDocument();
		for (String prefix : inhibitedEndPrefixes) {
			context.prefixMap.remove(prefix);
		}
		inhibitedEndPrefixes.clear();
		// A delegate always has a parent, so only the outermost top-level handler stops the
		// parser. Content after its root is not read.
		if (parent == null && isTopLevelHandler) {
			throw new EndOfDocumentException();
		}
	}

	/*------------------
	 * SAX events
	 ------------------*/
	@Override
	public void setDocumentLocator(Locator locator) {
		context.locator = locator;
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		// Both write to the one shared map. Forwarding only decides whose inhibit setting applies
		// when a prefix ends.
		if (delegate != null) {
			delegate.startPrefixMapping(prefix, uri);
			return;
		}
		context.prefixMap.put(prefix, uri);
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
		if (delegate != null) {
			delegate.endPrefixMapping(prefix);
			return;
		}
		// Prefixes of elements inside the subtree end before its root does. When inhibited, they
		// are held and dropped in finish after xEndDocument, so xEndDocument can still resolve
		// them.
		if (inhibitEndPrefixBeforeEndDocument && !finished) {
			inhibitedEndPrefixes.add(prefix);
		} else {
			context.prefixMap.remove(prefix);
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		if (delegate != null) {
			delegate.startElement(uri, localName, qName, atts);
			return;
		}
		level++;
		xStartElement(uri, localName, qName, atts);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (delegate != null) {
			// Kept in a local because the field is cleared below.
			MispDefaultHandler d = delegate;
			d.endElement(uri, localName, qName);
			if (d.finished) {
				// The delegate's root is this handler's current element, which ends without
				// this handler's own xEndElement.
				delegate = null;
				// Pairs with the level counted when this element started. If it was this handler's
				// root too, this handler finishes now.
				endLevel();
			}
			return;
		}
		xEndElement(uri, localName, qName);
		endLevel();
	}

	private void endLevel() throws SAXException {
		level--;
		// The root has ended.
		if (level == 0) {
			finish();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		if (delegate != null) {
			delegate.characters(ch, start, length);
			return;
		}
		xCharacters(ch, start, length);
	}

	@Override
	public void endDocument() throws SAXException {
		// Reached only at end of input. finish runs xEndDocument unless the root's end already
		// did.
		if (delegate != null) {
			delegate.endDocument();
			return;
		}
		finish();
	}

	@Override
	public void warning(SAXParseException e) throws SAXException {
		if (delegate != null) {
			delegate.warning(e);
		} else {
			xWarning(e);
		}
	}

	@Override
	public void error(SAXParseException e) throws SAXException {
		if (delegate != null) {
			delegate.error(e);
		} else {
			// Without a parent, xError and xWarning do nothing, so non-fatal errors are dropped.
			xError(e);
		}
	}

	@Override
	public void fatalError(SAXParseException e) throws SAXException {
		if (delegate != null) {
			delegate.fatalError(e);
		} else {
			xFatalError(e);
		}
	}

	/*------------------
	 * accessors
	 ------------------*/
	public int getCurrentLevel() {
		return level;
	}

	public Locator getLocator() {
		return context.locator;
	}

	public OutputStream getOutputStream() {
		return out;
	}

	public XMLReader getParser() {
		return parser;
	}

	public PrintWriter getPrintWriter() {
		return context.printWriter;
	}

	public boolean isTopLevelHandler() {
		return isTopLevelHandler;
	}

	public ResponseInfo getResponse() {
		return context.response;
	}

	public void setResponse(ResponseInfo response) {
		context.response = response;
	}

	public boolean hasResponse() {
		return context.response != null;
	}

	public String getMostRecentTransactionURI() {
		return context.mostRecentTransactionURI;
	}

	public void setMostRecentTransactionURI(String uri) {
		context.mostRecentTransactionURI = uri;
	}

	public long getTransactionSN() {
		return context.transactionSN;
	}

	public void setTransactionSN(long transactionSN) {
		context.transactionSN = transactionSN;
	}

	public PrefixMap getPrefixMap() {
		return context.prefixMap;
	}

	/**
	 * Keeps the prefixes declared inside this handler's subtree in scope until its xEndDocument
	 * has run.
	 */
	public void setInhibitEndPrefixBeforeEndDocument(boolean inhibit) {
		this.inhibitEndPrefixBeforeEndDocument = inhibit;
	}

	/**
	 * Resolves "p:local" with the prefixes in scope; without a prefix the default namespace, if
	 * any, applies.
	 */
	public UniversalName convertQNameStringToUniversalName(String qname) throws SAXException {
		QName q = new QName(qname);
		if (!q.isValid()) {
			throw new SAXException("invalid QName [" + qname + "]");
		}
		// An unprefixed name looks up the null prefix. If that gives null, the name is in no
		// namespace, with no error.
		String ns = context.prefixMap.get(q.getPrefix());
		if (ns == null && q.getPrefix() != null) {
			throw new SAXException("prefix of [" + qname + "] is not declared");
		}
		return new UniversalName(ns, q.getLocalName());
	}
}
