/*
 * Builds a new document of Envelope, Body and Fault holding faultcode, faultstring and a detail.
 * The detail holds an Error element with the exception's class name and message.
 */
package tellevia.wfs;

import tellevia.xml.Lexicon;
import tellevia.xml.NameSpace;
import tellevia.xml.util.DOMDocumentFactory;
import tellevia.xml.util.ElementUtil;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXParseException;

/**
 * Builds the SOAP 1.1 fault document that reports an exception. A parse error in the request is a
 * Client fault, anything else a Server fault; the detail names the exception class and message.
 */
public class SOAPFaultDocumentBuilder {

	private Exception exception;

	public SOAPFaultDocumentBuilder(Exception exception) {
		this.exception = exception;
	}

	public Document newDocument() throws ParserConfigurationException {
		Document doc = DOMDocumentFactory.create();
		// Falls back to toString when the exception has no message; toString then gives at least
		// the class name.
		String message = exception.getMessage() == null ? exception.toString() : exception.getMessage();
		// The fault code is a QName built with the SOAP envelope's default prefix; a
		// SAXParseException gives that prefix followed by :Client.
		String faultCode = NameSpace.SOAP_ENV.defaultPrefix + ":"
			+ ((exception instanceof SAXParseException) ? "Client" : "Server");

		Element envelope = ElementUtil.genElementSimple(Lexicon.SoapEnvelope, null, doc, doc);
		// The MISP namespace is declared on the envelope, so the Error elements under detail are
		// within its scope.
		NameSpace.MISP.addNsDeclToIfNeeded(envelope);
		Element body = ElementUtil.genElementSimple(Lexicon.SoapBody, null, doc, envelope);
		Element fault = ElementUtil.genElementSimple(Lexicon.SoapFault, null, doc, body);
		ElementUtil.genElementSimple(Lexicon.SoapFaultCode, faultCode, doc, fault);
		ElementUtil.genElementSimple(Lexicon.SoapFaultString, message, doc, fault);
		Element detail = ElementUtil.genElementSimple(Lexicon.SoapFaultDetail, null, doc, fault);
		Element error = ElementUtil.genElementSimple(Lexicon.MispError, null, doc, detail);
		ElementUtil.genElementSimple(Lexicon.MispErrorTypeName, exception.getClass().getName(), doc, error);
		ElementUtil.genElementSimple(Lexicon.MispErrorMessage, message, doc, error);
		return doc;
	}
}
