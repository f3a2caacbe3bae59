/*
 * Serializes DOM nodes and XML text through a JAXP Transformer, and builds DOM trees from XML text
 * with a namespace-aware SAX parser. Most output and read methods end in convert(Source, Result,
 * boolean), which sets two-space indentation and omits the XML declaration when asked. The
 * wrappers above that method do the stream handling: an OutputStream becomes a PrintWriter, a
 * Writer becomes a StreamResult, and each wrapper flushes what it wraps. The parse methods turn
 * off external entity loading, pass events to an XSAXDOMCreateHandler and read the built document
 * or element from it after parsing. All members are static and the class keeps no state.
 */
package tellevia.xml.util;

import tellevia.util.Pair;
import tellevia.xml.handler.XSAXDOMCreateHandler;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

@SuppressWarnings("unchecked")
public class XMLFormatConverter {
	/**
	 * これのinstantiateを防ぐ
	 */
	private XMLFormatConverter(){}

	/**
	 * nodeをXML宣言付きでtransformerを使って再現する．
	 */
	public static void print(final Node node, final OutputStream out)
		throws TransformerException{
		// Delegates with the declaration included, so the text starts with the Transformer's own
		// XML declaration.
		print(node, out, true);
	}

	/**
	 * nodeをXML宣言の有無を指定してtransformerを使って再現する．
	 */
	public static void print(final Node node,
							 final OutputStream out,
							 final boolean withDocDeclP)
		throws TransformerException{
		// The bytes go out through convert(Source, OutputStream, boolean), which encodes them with
		// the platform default charset through a PrintWriter.
		convert(new DOMSource(node), out, withDocDeclP);
	}


	/**
	 * Unlike the two overloads above, this one writes the characters in a charset the caller names
	 * rather than in the platform default.
	 */
	public static void print(final Node node,
							 final OutputStream out,
							 final boolean withDocDeclP,
							 final String encoding)
		throws TransformerException,
			   UnsupportedEncodingException
	{
		// The stream is written in the named charset. An unknown name fails here with
		// UnsupportedEncodingException before anything is written. The writer is flushed by
		// convert but never closed, so out stays open for the caller. The declaration is written
		// here, since the Transformer would name its own default encoding in it.
		final Writer writer = new BufferedWriter(new OutputStreamWriter(out, encoding));
		if(withDocDeclP){
			try{
				writer.write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
			}
			catch(final IOException ioe){
				// A failed declaration write is reported as TransformerException, so callers
				// handle the same exception type as a failed transform.
				throw new TransformerException(ioe);
			}
		}
		// Passing false keeps the Transformer from writing a second declaration after the one that
		// may already be written above.
		convert(new DOMSource(node), writer, false);
	}

	/**
	 * Sourceからお作法に従って変換する．XML宣言の有無は指定による．
	 */
	public static void convert(final Source source, final OutputStream out, final boolean withDocDeclP)
		throws TransformerException{
		// The PrintWriter encodes with the platform default charset and is flushed inside the
		// Writer overload. out is flushed afterwards so that anything it buffers also reaches its
		// target.
		convert(source, new PrintWriter(out), withDocDeclP);
		try{
			out.flush();
		}
		catch(final IOException ioe){
			throw new TransformerException(ioe);
		}
	}

	/**
	 * Reads XML text from in and writes it back out through the identity transform, which
	 * reformats it with the indentation set in convert.
	 */
	public static void convert(final Reader in, final Writer out, final boolean withDocDeclP)
		throws TransformerException{
		convert(new StreamSource(in), out, withDocDeclP);
		try{
			out.flush();
		}
		catch(final IOException ioe){
			throw new TransformerException(ioe);
		}
	}

	public static void convert(final Source source, final Writer out, final boolean withDocDeclP)
		throws TransformerException{
		// The Writer is flushed here but not closed, so the caller still owns it and must close
		// it.
		convert(source, new StreamResult(out), withDocDeclP);
		try{
			out.flush();
		}
		catch(final IOException ioe){
			throw new TransformerException(ioe);
		}
	}

	/**
	 * Each call makes a fresh TransformerFactory and Transformer, so separate calls share no
	 * transformer state.
	 */
	public static void convert(final Source source, final Result result, final boolean withDocDeclP)
		throws TransformerException
	{
		final TransformerFactory factory = TransformerFactory.newInstance();
		final Transformer tfr;
		try{
			// newTransformer() with no stylesheet gives the identity transform, so the source is
			// copied unchanged apart from the output properties set below.
			tfr = factory.newTransformer();
		}
		catch(final TransformerConfigurationException te){
			throw te;
		}

		tfr.setOutputProperty(OutputKeys.INDENT, "yes");
		// OutputKeys.INDENT alone leaves the indent width up to the implementation; this
		// implementation-specific key sets it to two spaces per level.
		tfr.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");
		if(! withDocDeclP){
			// When withDocDeclP is true, nothing is set and the default for XML output applies,
			// which writes a declaration.
			tfr.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		}
		try{
			tfr.transform(source, result);
		}
		catch(final TransformerException te){
			throw te;
		}
	}

	/**
	 * nodeをXML宣言無しでtransformerを使って再現する．
	 */
	public static void printElement(final Node elemNode, final OutputStream out)
		throws TransformerException{
		// Gives the same result as print(elemNode, out, false).
		convert(new DOMSource(elemNode), out, false);
	}

	/**
	 * これ以降のメソッドは未整備．
	 * 実験的なもの
	 */
	// nodeをXML宣言無しでtransformerを使って再現する．
	public static void obsolute_printElement(final Node elemNode, final OutputStream out)
		throws TransformerException{
		// Builds its own Transformer with the three properties that convert sets when the
		// declaration is omitted, so its output matches printElement. Unlike that path, a failed
		// flush of out is ignored here.
		final TransformerFactory tf = TransformerFactory.newInstance();
		final Transformer transformer;
		try{
			transformer = tf.newTransformer();
		}
		catch(final TransformerConfigurationException te){
			throw te;
		}
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "2");

		final DOMSource domSource = new DOMSource(elemNode);
		final StreamResult result = new StreamResult(new PrintWriter(out));

		try{
			transformer.transform(domSource, result);
			try{
				out.flush();
			}
			catch(final IOException ioe){
				// ignore
			}
		}
		catch(final TransformerException te){
			throw te;
		}
	}

	//memo: must implement printTextWithXMLDeclaration
	/**
	 * TextデータをXMLデータとみなして，
	 * XML宣言無しでtransformerを使って再現する．
	 */
	public static void printTextWithoutXMLDeclaration(final Reader in, final Writer out)
		throws TransformerException{
		// The text is parsed as XML, so in must hold well-formed XML; a parse failure is reported
		// as TransformerException.
		convert(in, out, false);
	}

	// InNodeTextをXML宣言無しでtransformerを使って再現する．

	/**
	 * obsolete
	 */
	public static void obsolute_printTextWithoutXMLDeclaration(final Reader in, final Writer out)
		throws TransformerException{
		// Works like printTextWithoutXMLDeclaration, except that no indent width is set and a
		// failed flush is ignored; the indent width is left to the Transformer's default.
		final TransformerFactory tf = TransformerFactory.newInstance();
		final Transformer transformer;
		try{
			transformer = tf.newTransformer();
		}
		catch(final TransformerConfigurationException te){
			throw te;
		}
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

		final StreamSource source = new StreamSource(in);
		final StreamResult result = new StreamResult(out);

		try{
			transformer.transform(source, result);
			try{
				out.flush();
			}
			catch(final IOException ioe){
				// ignore
			}
		}
		catch(final TransformerException te){
			throw te;
		}
	}

	/**
	 * in(Source)を読み込んで与えられたNodeに追加する．
	 */
	public static void readNode(final Source in, final Node destination)
		throws TransformerException{
		// Because the DOMResult is built on destination, the transform adds the content it reads
		// as children of that node.
		convert(in, new DOMResult(destination), false);
	}

	public static void obsolute_readNode(final Source in, final Node destination)
		throws TransformerException{
		// Works like readNode(Source, Node) but builds its own Transformer and sets no indent
		// width.
		final TransformerFactory tf = TransformerFactory.newInstance();
		final Transformer transformer;
		try{
			transformer = tf.newTransformer();
		}
		catch(final TransformerConfigurationException te){
			throw te;
		}
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");

		final DOMResult result = new DOMResult(destination);

		try{
			transformer.transform(in, result);
		}
		catch(final TransformerException te){
			throw te;
		}
	}

	/**
	 * in(InputStream)を読み込んで与えられたNodeに追加する．
	 */
	public static void readNode(final InputStream in, final Node destination)
		throws TransformerException{
		// The stream is parsed as XML by the identity transform before its nodes are added to
		// destination.
		readNode(new StreamSource(in), destination);
	}

	/**
	 * in(InNodeText)を読み込んで与えられたNodeに追加する．
	 */
	public static void readNode(final Reader in, final Node destination)
		throws TransformerException{
		readNode(new StreamSource(in), destination);
	}

	/**
	 * node(Node)をxml declarationを含むStringに変換する．
	 */
	public static String toString(final Node node)
		throws TransformerException{
		return toString(node, true);
	}

	/**
	 * node(Node)をxml declarationを指定してStringに変換する．
	 */
	public static String toString(final Node node,
								  final boolean withDocDeclP)
		throws TransformerException{
		// The PrintWriter that fills ostrm and the toString() call below both use the platform
		// default charset, so the bytes decode back into the same characters.
		final ByteArrayOutputStream ostrm = new ByteArrayOutputStream();
		print(node, ostrm, withDocDeclP);
		return ostrm.toString();
	}

	/***
	 * DOMのdocumentを構成し，そのdocumentElementを返す．
	 */
	public static Element stringToDOMElement(final String str)
		throws TransformerException{
		// A null document is passed on unchanged to the handler.
		return stringToDOMElement(str, null);
	}

	public static Element stringToDOMElement(final String str,
											 final Document doc)
		throws TransformerException{
		// The string is read through a StringReader, so no byte charset is involved.
		return streamToDOMElement(new StringReader(str), doc);
	}

	/**
	 * in(InputStream)を新しいDOM documentに読み込み，そのdocumentElementを返す．
	 */
	public static Element streamToDOMElement(final java.io.InputStream in)
		throws TransformerException{
		final org.w3c.dom.Document doc;
		try{
			// The document is created first so that the parse below has one to build into. A
			// configuration failure from the factory is rethrown as TransformerException.
			doc = DOMDocumentFactory.create();
		}
		catch(final javax.xml.parsers.ParserConfigurationException pce){
			throw new TransformerException(pce);
		}
		return streamToDOMElement(in, doc);
	}

	/**
	 * InputStreamを読み込んで，doc-documentとして読み込むDOM documentを获得．
	 */
	public static Document streamToDOMDocument(final java.io.InputStream is)
		throws TransformerException{
		// DOM Element i.e. node
		final SAXParserFactory f = SAXParserFactory.newInstance();
		// With namespace awareness on, the handler receives namespace URIs and local names
		// separately.
		f.setNamespaceAware(true);
		final XMLReader parser;
		final XSAXDOMCreateHandler h;
		try{
			parser = f.newSAXParser().getXMLReader();
			// do not resolve external entities
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// The same handler receives both content events and parse errors, and it is read after
			// parsing to get the result.
			h = new XSAXDOMCreateHandler(new ByteArrayOutputStream(), parser, true);
			parser.setContentHandler(h);
			parser.setErrorHandler(h);
		}
		catch(final javax.xml.parsers.ParserConfigurationException pce){
			throw new TransformerException("Can't create SAX parser", pce);
		}
		catch(final SAXException se){
			throw new TransformerException("Can't create SAX parser", se);
		}
		try{
			// If EndOfDocumentException is thrown, it is caught below as normal completion. Any
			// other SAX or I/O failure is rethrown as TransformerException.
			parser.parse(new InputSource(is));
		}
		catch(final EndOfDocumentException e){
			// expected
		}
		catch(final SAXParseException spe){
			throw new TransformerException(spe);
		}
		catch(final SAXException se){
			throw new TransformerException(se);
		}
		catch(final IOException ioe){
			// The I/O failure is printed to standard error before it is wrapped.
			ioe.printStackTrace();
			throw new TransformerException(ioe);
		}
		// Returns the whole document the handler built, whereas the streamToDOMElement overloads
		// return the handler's getDocumentElement().
		return h.getDOMDocument();
	}

	/**
	 * in(InputStream)を読み込んで与えられたdocumentを属するDOM documentとする．
	 * DOMDocumentFactory.create()で獲得したdocumentを与えることが多い．
	 */
	public static Element streamToDOMElement(final java.io.InputStream is, final Document doc)
		throws TransformerException{
		// DOM Element i.e. node
		final SAXParserFactory f = SAXParserFactory.newInstance();
		f.setNamespaceAware(true);
		final XMLReader parser;
		final XSAXDOMCreateHandler h;
		try{
			parser = f.newSAXParser().getXMLReader();
			// do not resolve external entities
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// The handler gets doc to build into. The null that stringToDOMElement(String) passes
			// along reaches the handler unchanged.
			h = new XSAXDOMCreateHandler(new ByteArrayOutputStream(), parser, true, doc);
			parser.setContentHandler(h);
			parser.setErrorHandler(h);
		}
		catch(final javax.xml.parsers.ParserConfigurationException pce){
			throw new TransformerException("Can't create SAX parser", pce);
		}
		catch(final SAXException se){
			throw new TransformerException("Can't create SAX parser", se);
		}
		try{
			parser.parse(new InputSource(is));
		}
		catch(final EndOfDocumentException e){
			// expected
		}
		catch(final SAXParseException spe){
			throw new TransformerException(spe);
		}
		catch(final SAXException se){
			throw new TransformerException(se);
		}
		catch(final IOException ioe){
			ioe.printStackTrace();
			throw new TransformerException(ioe);
		}
		return h.getDocumentElement();
	}

	/**
	 * in(Reader)を読み込んで与えられたdocumentを属するDOM documentとする．
	 * DOMDocumentFactory.create()で獲得したdocumentを与えることが多い．
	 */
	public static Element streamToDOMElement(final Reader reader, final Document doc)
		throws TransformerException{
		// DOM Element i.e. node
		final SAXParserFactory f = SAXParserFactory.newInstance();
		f.setNamespaceAware(true);
		final XMLReader parser;
		final XSAXDOMCreateHandler h;
		try{
			parser = f.newSAXParser().getXMLReader();
			// do not resolve external entities
			parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// The InputSource carries characters rather than bytes, so the parser does not decode
			// bytes or detect an encoding for this input.
			h = new XSAXDOMCreateHandler(new ByteArrayOutputStream(), parser, true, doc);
			parser.setContentHandler(h);
			parser.setErrorHandler(h);
		}
		catch(final javax.xml.parsers.ParserConfigurationException pce){
			throw new TransformerException("Can't create SAX parser", pce);
		}
		catch(final SAXException se){
			throw new TransformerException("Can't create SAX parser", se);
		}
		try{
			parser.parse(new InputSource(reader));
		}
		catch(final EndOfDocumentException e){
			// expected
		}
		catch(final SAXParseException spe){
			throw new TransformerException(spe);
		}
		catch(final SAXException se){
			throw new TransformerException(se);
		}
		catch(final IOException ioe){
			ioe.printStackTrace();
			throw new TransformerException(ioe);
		}
		return h.getDocumentElement();
	}

	/**
	 * DOMDocumentFactory.create()で获得したdocumentを与えることが多い．
	 */
	public static Element stringToElement(final String str,
										  final Document existDocument)
		throws TransformerException{
		// Same as stringToDOMElement(str, existDocument).
		return stringToDOMElement(str, existDocument);
	}

	/**
	 * Serializes node and splits the text at the first occurrence of separator. The separator
	 * itself is dropped, and the pair holds the text before it and the text after it.
	 */
	public static Pair<String, String> splitToHeaderTailerStrBy(final Node node,
																final String separator,
																final boolean withDocDeclP)
		throws TransformerException
	{
		final String nodeStr = XMLFormatConverter.toString(node, withDocDeclP);
		final int sepIndex = nodeStr.indexOf(separator);
		String header = null;
		String tailer = null;
		// If there is no match, the header keeps the whole text and the tailer is null. An empty
		// separator matches at index 0, which gives an empty header and the whole text as the
		// tailer.
		if(sepIndex < 0){
			header = nodeStr;
			tailer = null;
		}
		else{
			header = nodeStr.substring(0, sepIndex);
			// Example with withDocDeclP false: an element a that holds only the text SEP
			// serializes as <a>SEP</a>. The separator SEP is found at index 3, so the header is
			// <a> and the tailer begins with </a>.
			tailer = nodeStr.substring(sepIndex + separator.length());
		}
		return new Pair<String, String>(header, tailer);
	}
}
