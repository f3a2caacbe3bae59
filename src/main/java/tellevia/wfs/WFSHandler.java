/*
 * Turns the root element of an incoming request into a per-request handler and delegates all
 * further parsing to it. It first rejects uncertified callers, unless the authentication property
 * says otherwise. It then selects a branch by the element's local name. Each branch checks that
 * the element is in the MISP namespace, and write requests are refused in read-only run mode. Read
 * requests (GetCapabilities, GetFeature, DescribeFeatureType) switch the shared storage to
 * read-only before anything else. Each error is first written to the output stream as a SOAP fault
 * document and then thrown as a SAXParseException.
 */
package tellevia.wfs;

import tellevia.auth.AuthenticationInfo;
import tellevia.auth.PermissionManager;
import tellevia.storage_manager.StorageException;
import tellevia.storage_manager.StorageManager;
import tellevia.util.PropertyReader;
import tellevia.xml.URI;
import tellevia.xml.XMLTag;
import tellevia.xml.handler.MispDefaultHandler;
import tellevia.xml.util.XMLFormatConverter;

import java.io.OutputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class WFSHandler extends MispDefaultHandler {

	private StorageManager storage = null;
	private PermissionManager permissionManager = null;
	private AuthenticationInfo authInfo = null;
	/**
	 * Kept here as well as passed to the superclass so that each delegate handler receives the
	 * same top-level flag.
	 */
	private boolean isTopLevelHandler = true;

	public WFSHandler(OutputStream out, XMLReader parser,
			boolean isTopLevelHandler, AuthenticationInfo authInfo,
			StorageManager storage, PermissionManager permissionManager) {
		super(out, parser, isTopLevelHandler);
		this.authInfo = authInfo;
		this.storage = storage;
		this.permissionManager = permissionManager;
		this.isTopLevelHandler = isTopLevelHandler;
	}

	/**
	 * top element check requests
	 */
	@Override
	public void xStartElement(String uri, String localName, String qName,
			Attributes attrs) throws SAXException {
		// Only the root element reaches this method; the assertion is checked only when assertions
		// are enabled.
		assert (super.getCurrentLevel() == 1);

		// Dispatch below compares only the local name, so a known tag in a foreign namespace still
		// reaches its branch and gets the namespace error rather than the unknown-tag error.
		XMLTag t = new XMLTag(uri, localName);

		// Both exceptions are built for every request, whichever branch runs, and capture the
		// locator's position at the root element.
		SAXParseException mispNamespaceException = new SAXParseException(
				"top level " + t.getLocalName() + " tag " + "should be in namespace "
						+ URI.MISP + ".", super.getLocator());
		SAXParseException readOnlyExceprion = new SAXParseException(
				"server is running in read only mode, " + t.getLocalName()
						+ " " + "operation is" + " not permitted"
						+ " in read only mode.", super.getLocator());

		// any run mode other than "normal" is treated as read only
		boolean readOnly = !PropertyReader.getProperty("tellevia.run_mode",
				"normal").equals("normal");

		// Authentication is required unless the property is exactly "false"; a value such as
		// "FALSE" or "no" still requires it.
		boolean requireCertification = !PropertyReader.getProperty(
				"tellevia.authentication_required", "true").equals("false");

		// check certification
		if (requireCertification && !authInfo.certificated()) {
			// throwError always throws, so an uncertified caller never reaches the dispatch below.
			throwError(new SAXParseException(
					"authorization required, permission denied", super
							.getLocator()));
		}

		/* controller flows */
		// GetCapabilities request
		if (t.getLocalName().equals("GetCapabilities")) {
			try {
				// A StorageException is rethrown as a SAXException with the same message; storage
				// is already read-only if the namespace check that follows fails.
				storage.setReadOnly(true);
			} catch (StorageException e) {
				throw new SAXException(e.getMessage(), e);
			}

			if (!t.getURI().equals(URI.MISP)) {
				throwError(mispNamespaceException);
			}

			// The root element's own arguments are passed along with the new handler, and the
			// return ends this method's work for the request.
			super.setContentHandlerDelegator(new GetCapabilitiesHandler(super
					.getOutputStream(), super.getParser(), isTopLevelHandler,
					storage), uri, localName, qName, attrs);
			return;
		}
		// RegisterFeatureType request
		else if (t.getLocalName().equals("RegisterFeatureType")) {
			if (!t.getURI().equals(URI.MISP)) {
				throwError(mispNamespaceException);
			}

			// The namespace check runs first, so a foreign-namespace write request reports the
			// namespace error even in read-only mode.
			if (readOnly) {
				throwError(readOnlyExceprion);
			}

			super.setContentHandlerDelegator(
					new RegisterFeatureTypeHandler(super.getOutputStream(),
							super.getParser(), isTopLevelHandler, storage),
					uri, localName, qName, attrs);
			return;
		}
		// RegisterCoordinateSystemTransformation request
		else if (t.getLocalName().equals(
				"RegisterCoordinateSystemTransformation")) {
			if (!t.getURI().equals(URI.MISP)) {
				throwError(mispNamespaceException);
			}
			if (readOnly) {
				throwError(readOnlyExceprion);
			}
			super.setContentHandlerDelegator(
					new RegisterCoordinateSystemTransformationHandler(super
							.getOutputStream(), super.getParser(),
							isTopLevelHandler, storage), uri, localName, qName,
					attrs);
			return;
		}
		// ManageAuth request
		else if (t.getLocalName().equals("ManageAuth")) {
			if (!t.getURI().equals(URI.MISP)) {
				throwError(mispNamespaceException);
			}
			if (readOnly) {
				throwError(readOnlyExceprion);
			}
			// This branch and GetFeature are the only ones that receive the permission manager.
			super
					.setContentHandlerDelegator(new ManageAuthHandler(super
							.getOutputStream(), super.getParser(),
							isTopLevelHandler, storage, permissionManager),
							uri, localName, qName, attrs);
			return;
		}
		// GetCoordinateSystemTransformation request
		else if (t.getLocalName().equals("GetCoordinateSystemTransformation")) {
			if (!t.getURI().equals(URI.MISP)) {
				throwError(mispNamespaceException);
			}

			super.setContentHandlerDelegator(
					new GetCoordinateSystemTransformationHandler(super
							.getOutputStream(), super.getParser(),
							isTopLevelHandler, storage), uri, localName, qName,
					attrs);
			return;
		}
		// Transaction request
		else if (t.getLocalName().equals("Transaction")) {
			if (!t.getURI().equals(URI.MISP)) {
				throwError(mispNamespaceException);
			}

			if (readOnly) {
				throwError(readOnlyExceprion);
			}

			super.setContentHandlerDelegator(new TransactionHandler(super
					.getOutputStream(), super.getParser(), isTopLevelHandler,
					storage), uri, localName, qName, attrs);
			return;
		}
		// GetFeature request
		else if (t.getLocalName().equals("GetFeature")) {
			try {
				storage.setReadOnly(true);
			} catch (StorageException e) {
				throw new SAXException(e.getMessage(), e);
			}

			if (!t.getURI().equals(URI.MISP)) {
				// Printing and then throwing has the same effect as throwError.
				printError(mispNamespaceException);
				throw mispNamespaceException;
			}

			// Only the GetFeature handler also receives the caller's authentication info.
			super.setContentHandlerDelegator(new GetFeatureHandler(super
					.getOutputStream(), super.getParser(), isTopLevelHandler,
					storage, permissionManager, authInfo), uri, localName,
					qName, attrs);
			return;
		}
		// DescribeFeatureType request
		else if (t.getLocalName().equals("DescribeFeatureType")) {
			try {
				storage.setReadOnly(true);
			} catch (StorageException e) {
				throw new SAXException(e.getMessage(), e);
			}

			if (!t.getURI().equals(URI.MISP)) {
				printError(mispNamespaceException);
				throw mispNamespaceException;
			}

			super.setContentHandlerDelegator(
					new DescribeFeatureTypeHandler(super.getOutputStream(),
							super.getParser(), isTopLevelHandler, storage),
					uri, localName, qName, attrs);
			return;
		}
		// unknown request
		else {
			// Any other local name, in any namespace, ends up here.
			SAXParseException e = new SAXParseException("unknown top level tag \""
					+ t.getLocalName() + "\".", super.getLocator());
			printError(e);
			throw e;
		}
	}

	@Override
	public void xFatalError(SAXParseException exception) throws SAXException {
		// The error, fatal error and warning callbacks only write a fault document and do not
		// rethrow.
		printError(exception);
	}

	@Override
	public void xError(SAXParseException exception) throws SAXException {
		printError(exception);
	}

	@Override
	public void xWarning(SAXParseException exception) throws SAXException {
		printError(exception);
	}

	protected void throwError(SAXParseException e) throws SAXException {
		printError(e);
		throw e;
	}

	/**
	 * Builds a SOAP fault document from the exception and serializes it to the output stream. If
	 * building or serializing fails, a SAXException wrapping that failure is thrown instead, and
	 * the caller's own throw is never reached.
	 */
	protected void printError(SAXParseException e) throws SAXException {
		try {
			XMLFormatConverter.print(new SOAPFaultDocumentBuilder(e)
					.newDocument(), super.getOutputStream());
		} catch (ParserConfigurationException pe) {
			throw new SAXException(pe);
		} catch (TransformerException te) {
			throw new SAXException(te);
		}
	}

}
