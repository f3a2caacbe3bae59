/*
 * Top-level dispatcher for requests that may or may not be wrapped in a SOAP envelope. An Envelope
 * sets up a SOAP response skeleton. A Header subtree is consumed by a plain handler. Body and
 * other SOAP-namespace elements are passed over. An element in any other namespace is delegated to
 * a WFSHandler, after storage's most recent transaction URI is recorded. At end of document the
 * response is written, whole or as its tailer. Parse errors and a bad envelope are written as a
 * SOAP fault document straight to the output stream.
 */
package tellevia.wfs;

import tellevia.auth.AuthenticationInfo;
import tellevia.auth.PermissionManager;
import tellevia.storage_manager.StorageException;
import tellevia.storage_manager.StorageManager;
import tellevia.storage_manager.type_definition.ElementName;
import tellevia.xml.URI;
import tellevia.xml.handler.MispDefaultHandler;
import tellevia.xml.util.XMLFormatConverter;

import java.io.OutputStream;
import java.io.PrintWriter;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class SOAPHandler extends MispDefaultHandler {
  
  /** storage manager */
  private StorageManager storage;
  private PermissionManager permissionManager;
  
  private boolean soapEnvelopePrinted;
  
  private AuthenticationInfo authInfo;
  
  public SOAPHandler(OutputStream out, XMLReader parser, 
                     boolean isTopLevelHandler,
                     AuthenticationInfo authInfo, StorageManager storage,
                     PermissionManager permissionManager
                     ) {
    super(out,parser,isTopLevelHandler);
    this.storage = storage;
    this.authInfo = authInfo;
    this.permissionManager = permissionManager;
    this.soapEnvelopePrinted = false;
  }
  
  public void xStartElement(String uri, String local, String raw, 
                            Attributes atts) throws SAXException {
    ElementName t = new ElementName(uri, local);
    if(t.getNamespaceNonNull().equals(URI.SOAP_ENV)) {
      if(this.getCurrentLevel()==1) {
        // top level element of SOAP
        if(!t.equals(new ElementName(URI.SOAP_ENV, "Envelope")))
        {
          // The fault is printed before throwing, so the client still gets a SOAP fault even
          // though parsing stops.
          SAXParseException e = new SAXParseException("top level tag of SOAP shold be an \"Envelope\" tag ", 
                                                      this.getLocator());
          this.printError(e);
          throw e;
        }
        // The SOAP response is created only here. Its leaf is Body, so WFS results are appended
        // inside Body.
        this.setResponse(new ResponseInfo(true)); // SOAP envelope is setup
        return;
      }
      // The SOAP header is skipped with all its children.
      if(t.getLocalName().equals("Header")) {
        // A base MispDefaultHandler takes the whole subtree, so no Header child reaches the WFS
        // branch below.
        this.setContentHandlerDelegator(
          new MispDefaultHandler(this.getOutputStream(), this.getParser(), false), uri, local, raw, atts);
        return;
      }
      // Body and any other SOAP-namespace element return without delegation. Their children still
      // come back here and are dispatched by namespace.
      if(!t.getLocalName().equals("Body")) return;
      // SOAP body: its children are handled as WFS transactions
      return;
    } else {
      // A request without an envelope gets a response with no SOAP skeleton, and its leaf is the
      // document node. An existing response is kept.
      if(!this.hasResponse()) // preceeding tag was not "body"
        this.setResponse(new ResponseInfo(false));      
    }
    // other namespace tag than soap means WFS transaction basically.
    // no authentication information in soap message
    // just start handling WFS transaction
    try {// get MostRecentTransactionURI before WFS transaction
      // Recorded before delegation so the value reflects storage as it was before this
      // transaction.
      this.setMostRecentTransactionURI(storage.getMostRecentTransactionURI());
    } catch (StorageException ex) {
      throw new SAXException(ex);
    }
    // WFSHandler counts as top-level only when this handler is top-level and the element is the
    // document element itself, that is, when there is no envelope.
    this.setContentHandlerDelegator(
      new WFSHandler(this.getOutputStream(),
                     this.getParser(), this.isTopLevelHandler() && (this.getCurrentLevel()==1),
                     authInfo, storage, permissionManager), uri, local, raw, atts);    
  }
  
  /**
   * If the header part was already printed, only the remaining tailer is written. Otherwise the
   * whole response document is serialized in one go.
   */
  public void xEndDocument() throws SAXException {
      try {
        PrintWriter out = this.getPrintWriter();
        ResponseInfo response = this.getResponse();
        if(response.headerIsOutputedP)
          out.print(response.tailerStr);
        else {
          out.print(XMLFormatConverter.toString(response.document));
        }
        out.flush();
      } catch (TransformerException ex) {
        throw new SAXException(ex);
      }    
      
  }
  
  // when parsing error occured printError is called
  public void xFatalError(SAXParseException exception) throws SAXException {
    this.printError(exception);
  }
  public void xError(SAXParseException exception) throws SAXException {
    this.printError(exception);
  }
  public void xWarning(SAXParseException exception) throws SAXException {
    this.printError(exception);
  }
  /**
   * Builds a SOAP fault document from the exception and writes it straight to the output stream,
   * bypassing ResponseInfo. Parser-configuration and transform failures are wrapped in
   * SAXException.
   */
  protected void printError(SAXParseException e) throws SAXException {
      try {
        XMLFormatConverter.print(new SOAPFaultDocumentBuilder(e).newDocument(),
                                 getOutputStream());
      } catch (ParserConfigurationException pe) {
        throw new SAXException(pe);
      } catch (TransformerException te) {
        throw new SAXException(te);
      }
  }
}
