package tellevia.wfs;

import tellevia.auth.AuthenticationInfo;
import tellevia.auth.PermissionManager;
import tellevia.storage_manager.StorageManager;
import tellevia.util.FatalException;
import tellevia.util.LogWriter;
import tellevia.xml.util.EndOfDocumentException;
import tellevia.xml.util.XMLFormatConverter;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerException;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * Reads one request document from a connection and writes its response. The top-level
 * SOAPHandler stops the parser once the root element has ended and the response is written.
 */
public class SOAPWFSProcessor {

	private String debugTag = "";

	public void setDebugTag(String debugTag) {
		this.debugTag = debugTag;
	}

	/**
	 * A request the handlers refused has been answered by them already; any other failure while
	 * handling it is answered with a SOAP fault here.
	 */
	public void process(InputStream in, OutputStream out, AuthenticationInfo authInfo, StorageManager storage,
			PermissionManager permissionManager) throws IOException {
		XMLReader parser;
		try {
			SAXParserFactory f = SAXParserFactory.newInstance();
			// Handlers match elements by namespace URI and local name, which needs a
			// namespace-aware parser.
			f.setNamespaceAware(true);
			parser = f.newSAXParser().getXMLReader();
			// The request may not pull in external general or parameter entities.
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			throw new FatalException("can't create SAX parser", e);
		} catch (SAXException e) {
			throw new FatalException("can't create SAX parser", e);
		}
		SOAPHandler handler = new SOAPHandler(out, parser, true, authInfo, storage, permissionManager);
		parser.setContentHandler(handler);
		// The handler also receives the parser's own errors.
		parser.setErrorHandler(handler);
		try {
			// The parser closes its input when it stops, which would close the socket before the
			// connection has flushed its output; the connection closes the stream itself.
			parser.parse(new InputSource(new FilterInputStream(in) {
				@Override
				public void close() {
				}
			}));
		} catch (EndOfDocumentException e) {
			// the response is written
		} catch (SAXParseException e) {
			// A handler already wrote a FAILURE response, so this is only logged.
			LogWriter.qwrite("INFO", debugTag, " request refused: ", e.getMessage());
		} catch (SAXException e) {
			LogWriter.qwrite("INFO", debugTag, " request failed: ", e.getMessage());
			// Anything the handlers buffered is written before the fault, not after it.
			handler.getPrintWriter().flush();
			try {
				// A non-parse failure becomes a Server fault.
				XMLFormatConverter.print(new SOAPFaultDocumentBuilder(e).newDocument(), out);
			} catch (ParserConfigurationException pe) {
				throw new FatalException("can't write SOAP fault", pe);
			} catch (TransformerException te) {
				throw new FatalException("can't write SOAP fault", te);
			}
		}
	}
}
