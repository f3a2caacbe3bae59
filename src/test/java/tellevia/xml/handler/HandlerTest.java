/*
 * Tests the SAX handlers that turn a request stream into DOM trees. The test stream hands out its
 * bytes and then blocks and fails, so a passing test shows that parsing stops at the end of the
 * root element without reading to the end of the stream. The second test chains handlers: each
 * Recorder passes the element named delegateAt, with all its content, to the next handler. Its log
 * shows each delegate ending its document before its parent handles the next sibling, and the
 * parse finishing with EndOfDocumentException.
 */
package tellevia.xml.handler;

import static org.junit.Assert.assertEquals;

import tellevia.xml.NameSpace;
import tellevia.xml.util.EndOfDocumentException;
import tellevia.xml.util.XMLFormatConverter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class HandlerTest {

	/** Gives the bytes, then blocks as a client's open socket does. */
	private static InputStream openStream(String xml) {
		// The bytes are fixed when the stream is made; pos counts how many have been handed out.
		final byte[] data = xml.getBytes(StandardCharsets.UTF_8);
		return new InputStream() {
			private int pos = 0;

			@Override
			public int read() throws IOException {
				byte[] b = new byte[1];
				// Goes through the array read, so both read paths share pos and the blocking end.
				return read(b, 0, 1) < 0 ? -1 : b[0];
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// After the last byte it never reports end of stream: it sleeps for a minute and
				// then throws, so a parser that reads past the root outlasts the test's timeout.
				if (pos >= data.length) {
					try {
						Thread.sleep(60000);
					} catch (InterruptedException e) {
					}
					throw new IOException("read past the end of the request");
				}
				// Copies whichever is smaller, the caller's room or the bytes left.
				int n = Math.min(len, data.length - pos);
				System.arraycopy(data, pos, b, off, n);
				pos += n;
				return n;
			}
		};
	}

	/**
	 * Fails after 10 seconds if the parser waits on the stream's blocking end.
	 */
	@Test(timeout = 10000)
	public void domIsBuiltWithNamespacesAndReturnsAtRootEnd() throws Exception {
		Document doc = XMLFormatConverter.streamToDOMDocument(openStream(
			"<a:x xmlns:a='urn:a' xmlns:b='urn:b'><b:y a:k='v'>text<c xmlns='urn:c'/></b:y></a:x>"));
		Element y = (Element) doc.getDocumentElement().getFirstChild();
		assertEquals("urn:b", y.getNamespaceURI());
		assertEquals("v", y.getAttributeNS("urn:a", "k"));
		assertEquals("text", y.getFirstChild().getNodeValue());
		assertEquals("urn:c", y.getLastChild().getNamespaceURI());
		// Prefix b still resolves from y, so the built tree keeps namespace declarations.
		assertEquals("urn:b", y.lookupNamespaceURI("b"));

		Element e = XMLFormatConverter.stringToDOMElement("<p:q xmlns:p='urn:p' xmlns:g='urn:g'><g:r/></p:q>");
		// Declarations stay on the element as xmlns attributes, including g, which only the child
		// uses.
		assertEquals("urn:g", e.getAttributeNS(NameSpace.XMLNS.uri, "g"));
		assertEquals("urn:g", e.getFirstChild().getNamespaceURI());
	}

	/** Records its hooks; delegates the element named delegateAt to the next handler. */
	private static class Recorder extends MispDefaultHandler {
		private final String name;
		private final List<String> log;
		private final String delegateAt;
		private final MispDefaultHandler next;

		Recorder(String name, List<String> log, boolean top, String delegateAt, MispDefaultHandler next) {
			// Output goes to a throwaway byte stream.
			super(new ByteArrayOutputStream(), null, top);
			this.name = name;
			this.log = log;
			this.delegateAt = delegateAt;
			this.next = next;
		}

		@Override
		public void xStartElement(String uri, String local, String q, Attributes atts) throws SAXException {
			// Logs the level from getCurrentLevel; in the expected log, a delegate sees the
			// element it takes over at level 1.
			log.add(name + ".start " + local + " " + getCurrentLevel());
			if (local.equals(delegateAt)) {
				// Passes the current start event on, so next receives this element as its first.
				setContentHandlerDelegator(next, uri, local, q, atts);
			}
		}

		@Override
		public void xEndElement(String uri, String local, String q) {
			log.add(name + ".end " + local);
		}

		@Override
		public void xEndDocument() {
			log.add(name + ".endDocument");
		}
	}

	@Test
	public void delegatesFinishOnceBeforeTheirParentGoesOn() throws Exception {
		final List<String> log = new ArrayList<String>();
		XSAXDOMCreateHandler dom = new XSAXDOMCreateHandler(new ByteArrayOutputStream(), null, false) {
			@Override
			public void xEndDocument() {
				// Logs the local name of the root built by this point, which shows which element
				// the delegate received.
				log.add("dom.endDocument " + getDocumentElement().getLocalName());
			}
		};
		// Builds the chain outer, wrapper, middle, dom from the inside out: outer and wrapper both
		// hand off at req, and middle hands part to dom.
		Recorder middle = new Recorder("middle", log, true, "part", dom);
		Recorder wrapper = new Recorder("wrapper", log, true, "req", middle);
		Recorder outer = new Recorder("outer", log, true, "req", wrapper);

		XMLReader parser = SAXParserFactory.newDefaultInstance().newSAXParser().getXMLReader();
		// Namespace processing is turned on so the handlers get namespace URIs and local names.
		parser.setFeature("http://xml.org/sax/features/namespaces", true);
		parser.setContentHandler(outer);
		try {
			parser.parse(new InputSource(openStream("<o:root xmlns:o='urn:o' xmlns:g='urn:g'>"
				+ "<o:req><o:part><g:z/></o:part><o:after/></o:req><o:tail/></o:root>")));
		} catch (EndOfDocumentException expected) {
			log.add("EOD");
		}
		// wrapper and middle both take over req at level 1; dom's document ends as soon as part
		// closes; middle and wrapper end their documents when req closes, before outer goes on
		// with tail at level 2.
		assertEquals(String.join("\n",
			"outer.start root 1", "outer.start req 2", "wrapper.start req 1", "middle.start req 1",
			"middle.start part 2", "dom.endDocument part", "middle.start after 2", "middle.end after",
			"middle.end req", "middle.endDocument", "wrapper.endDocument", "outer.start tail 2",
			"outer.end tail", "outer.end root", "outer.endDocument", "EOD"), String.join("\n", log));

		// the delegate's root carries the prefix its ancestors declared
		Element part = dom.getDocumentElement();
		assertEquals("urn:g", part.getAttributeNS(NameSpace.XMLNS.uri, "g"));
	}
}
