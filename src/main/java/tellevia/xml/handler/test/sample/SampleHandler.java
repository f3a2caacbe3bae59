/*
 * Prints each SAX parse event it receives as one text line on the given stream, flushing after
 * every line so output shows up as events arrive. Element events print uri, localName and qName in
 * brackets. Prefix-mapping events print the prefix and URI. Character events print the delivered
 * slice of the buffer. Events not overridden here fall through to DefaultHandler's empty methods,
 * so they print nothing.
 */
package tellevia.xml.handler.test.sample;

import java.io.OutputStream;
import java.io.PrintWriter;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SampleHandler extends DefaultHandler {
	
	private PrintWriter out;
	
	public SampleHandler(OutputStream out) {
		this.out = new PrintWriter(out);
	}
	
	public void startDocument() throws SAXException {
		out.println("startDocument");
		out.flush();
	}
	public void endDocument() throws SAXException {
		out.println("endDocument");
		out.flush();
	}
	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
		out.println("startElement: uri = [" + uri + "], " +
					"localName = [" + localName + "], " +
					"qName = [" + qName + "]");
		out.flush();
	}
	public void endElement(String uri, String localName, String qName) throws SAXException {
		out.println("endElement  : uri = [" + uri + "], " +
					"localName = [" + localName + "], " +
					"qName = [" + qName + "]");
		out.flush();
	}
	public void characters(char chars[], int offset, int length) throws SAXException {
		out.println("characters: str = [" + new String(chars, offset, length) + "]");
		out.flush();
	}
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
		out.println("startPrefixMapping: prefix = [" + prefix + "], " +
					"uri = " + uri);
		out.flush();
	}
	public void endPrefixMapping(String prefix) throws SAXException {
		out.println("endPrefixMapping  : prefix = [" + prefix + "]");
		out.flush();
	}
}
