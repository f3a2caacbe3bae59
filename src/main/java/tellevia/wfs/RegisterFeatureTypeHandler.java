/*
 * Handles a RegisterFeatureType request as it streams through SAX. The top-level element opens a
 * storage transaction and records the start time. Each second-level XML Schema `schema` element is
 * handed to a nested handler, which builds a DOM and registers it with storage. Registration
 * failures there are only recorded, so they surface as a Failure status with a message. When an
 * end element reaches this handler, it commits the transaction, records the end time and adds the
 * response elements to the shared ResponseInfo. Structural errors instead print a plain XML
 * response straight to the writer and throw.
 */
package tellevia.wfs;

import tellevia.storage_manager.StorageException;
import tellevia.storage_manager.StorageManager;
import tellevia.util.ISO8601DateFormat;
import tellevia.util.Itk;
import tellevia.util.LogWriter;
import tellevia.xml.Lexicon;
import tellevia.xml.URI;
import tellevia.xml.XMLTag;
import tellevia.xml.handler.MispDefaultHandler;
import tellevia.xml.handler.XSAXDOMCreateHandler;
import tellevia.xml.util.ElementUtil;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class RegisterFeatureTypeHandler extends MispDefaultHandler {
  
  /** storage manager */
  private StorageManager storage;
  /**
   * Set only through setError. It selects FAILURE/Failure in both the printed and the DOM
   * response.
   */
  private boolean errorOccured;
  /**
   * When null, neither response form gets an Error element.
   */
  private String errorMessage;
  /**
   * Null until the top-level element reads the storage clock. A null time is rendered as an
   * indeterminate ("unknown") begin position.
   */
  private Date startTime;
  /**
   * Null until the transaction commits. Error paths that throw before then report an unknown end
   * position.
   */
  private Date endTime;
  
  /**
   * Receives a whole schema subtree and builds it into a DOM, then registers it with storage once
   * that subtree ends.
   */
  private static class XMLSchemaRegistrationHandler extends XSAXDOMCreateHandler {
    private StorageManager storage;
    private RegisterFeatureTypeHandler parent;
    
    public XMLSchemaRegistrationHandler(OutputStream out, XMLReader parser,
                                        boolean isTopLevelHandler,
                                        StorageManager storage,
                                        RegisterFeatureTypeHandler parent) {
      super(out,parser,isTopLevelHandler);
      super.setInhibitEndPrefixBeforeEndDocument(true);
      this.storage = storage;
      this.parent = parent;
    }

    /**
     * Passes the finished schema DOM and its prefix map to storage. A StorageException is logged
     * and stored on the parent rather than thrown, so parsing goes on and the response later
     * reports the failure.
     */
    public void xEndDocument() throws SAXException {
      try {
        storage.registerSchema(this.getDocumentElement(), this.getPrefixMap());
      } catch (StorageException e) {
        LogWriter.qwrite("DEBUG","errorMessage=[",e.getMessage(),"]");
        parent.setError(e.getMessage());
      }
    }
    
  }
  
  /**
   * No transaction is started here; storage is touched only when the top-level element arrives.
   */
  public RegisterFeatureTypeHandler(OutputStream out, XMLReader parser, 
                                    boolean isTopLevelHandler,
                                    StorageManager storage) {
    super(out,parser,isTopLevelHandler);
    this.storage = storage;
    this.errorOccured = false;
    this.errorMessage = null;
    this.startTime = null;
    this.endTime = null;
  }
  
  /**
   * Private, yet reached from the nested registration handler through its parent reference.
   */
  private void setError(String errorMessage) {
    this.errorOccured = true;
    this.errorMessage = errorMessage;
  }
  
  public void xStartElement(String uri, String local, String raw, 
                            Attributes atts) throws SAXException {
    // Only levels 1 and 2 arrive here, because everything inside a schema element goes to the
    // delegated handler.
    assert(this.getCurrentLevel()==1||this.getCurrentLevel()==2);
    XMLTag t = new XMLTag(uri,local);
    
    if(this.getCurrentLevel()==1) {
      // throwError always throws, so a wrong top-level tag never opens a transaction.
      if(!t.equals(new XMLTag(URI.MISP,"RegisterFeatureType"))) {
        this.throwError(new SAXParseException("unknown top level tag \""+t.getLocalName()+"\".", this.getLocator()));
      }
      try {
        // The transaction has to be open before any schema is delegated, so every registerSchema
        // call runs inside it.
        storage.startTransaction();
        startTime = storage.getCurrentTime();
      } catch (StorageException e) {
        this.throwError(new SAXParseException(e.getMessage(),this.getLocator()));
      }
      return;
    }

    // this.getCurrentLevel()==2 and this.localName should be "schema"
    if(t.getLocalName().equals("schema")) {
      // top level 'schema' element
      // check the namespace and then delegate to registration sub handler
      if(!t.getURI().equals(URI.XML_SCHEMA)) {
        this.throwError(
          new SAXParseException("top level \""+t.getLocalName()+"\" "+
                                "should be in namespace "+URI.XML_SCHEMA,
                                this.getLocator()));
      }
      // The schema element and all its descendants now go to the registration handler. Passing
      // this handler as parent lets storage errors be recorded here.
      this.setContentHandlerDelegator(
        new XMLSchemaRegistrationHandler(this.getOutputStream(),
                             this.getParser(), false,
                             storage,
                                         this),
                                      uri, local, raw, atts);
      return;
    }
    this.throwError(new SAXParseException("unknown second level tag \""+t.getLocalName()+"\".", this.getLocator()));
  }

  /**
   * Gives the transaction opened at the top-level element a random URI, commits it, and copies
   * storage's most recent transaction URI onto this handler for the response. A StorageException
   * is wrapped and skips building the response.
   */
  public void xEndElement(String uri, String local, String raw) throws SAXException {
    try {
      storage.registerTransactionURI(Itk.genUriRandom());
      storage.commit();
      this.setMostRecentTransactionURI(storage.getMostRecentTransactionURI());
      endTime = storage.getCurrentTime();
    }
    catch(StorageException e) {
      throw new SAXException(e);
    }
    // Built only after endTime is set, so the elapsed time carries both ends.
    this.constructResponseInfo();
  }
  
  /**
   * Only throwError calls this. For example, if the tag is wrong before the transaction starts,
   * the output has Status FAILURE, an unknown begin and end, and the message inside Error.
   */
  private void printOutput() {
    PrintWriter out = this.getPrintWriter();
    String status;
    if(errorOccured)
      status="FAILURE";
    else
      status="SUCCESS";
    out.println("<RegisterFeatureTypeResponse xmlns=\""+URI.MISP+"\">");
    out.println("  <ElapsedTime xmlns:gml=\""+URI.GML+"\">");
    if(startTime==null)
      out.println("    <gml:beginPosition  indeterminatePosition=\"unknown\"/>");
    else
      out.println("    <gml:beginPosition>"+new ISO8601DateFormat().format(startTime)+"</gml:beginPosition>");
    if(endTime==null)
      out.println("    <gml:endPosition indeterminatePosition=\"unknown\"/>");
    else
      out.println("    <gml:endPosition>"+new ISO8601DateFormat().format(endTime)+"</gml:endPosition>");
    out.println("  </ElapsedTime>");
    out.println("  <Status>"+status+"</Status>");
    if(errorMessage!=null) {
      out.println("  <Error>");
      out.println("    <Message>"+errorMessage+"</Message>");
      out.println("  </Error>");
    }
    out.println("</RegisterFeatureTypeResponse>");
    out.flush();
  }
  
  /**
   * Appends the response element under the current leaf and moves the leaf onto it. It then adds
   * ResponseStatus (transaction URI and times), Status and, when a message exists, Error/Message.
   */
  private void constructResponseInfo() {
    ResponseInfo responseInfo = this.getResponse();
    Element response = 
      ElementUtil.genElementSimple(Lexicon.MispRegisterFeatureTypeResponse, null, 
                             responseInfo.document, responseInfo.leaf, true);
    // The leaf must move first so that addResponseStatusToLeaf nests ResponseStatus inside this
    // response element rather than beside it.
    responseInfo.setResponseToLeaf(response);
    responseInfo.addResponseStatusToLeaf(this.getMostRecentTransactionURI(),
                                         startTime, endTime);
    
    ElementUtil.genElementSimple(Lexicon.MispStatus,
        errorOccured ? Lexicon.MispStatus_Failure.localname : Lexicon.MispStatus_Success.localname,
                                 responseInfo.document, response, true);
    if(errorMessage!=null) {
      Element error = 
        ElementUtil.genElementSimple(Lexicon.MispError, null, 
                               responseInfo.document, response, true);
      ElementUtil.genElementSimple(Lexicon.MispErrorMessage, errorMessage, 
                               responseInfo.document, error, true);
    }
  }

  /** throw error */
  private void throwError(SAXParseException e) throws SAXException {
    // The error is recorded before printing so the output shows FAILURE and the message. The same
    // exception is then rethrown, so control never returns to the caller of throwError.
    this.setError(e.getMessage());
    this.printOutput();
    throw e;
  }

}
