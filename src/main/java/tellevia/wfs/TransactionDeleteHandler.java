/*
 * Handles one Delete element inside a transaction. The start tag's typeName is resolved to a
 * registered element and its type definition, and its mode attribute picks preserve, override or
 * restore. Exactly one Filter child is then delegated to a FilterHandler, which reports its errors
 * back through this handler. At end of document the filter's predicate drives a delete or restore
 * under the current transaction serial number. The affected count is added to the shared
 * TransactionResultInfo. Every error goes to the error receiver first and is then thrown.
 */
package tellevia.wfs;

import tellevia.geometry.TransformationContext;
import tellevia.storage_manager.StorageException;
import tellevia.storage_manager.StorageManager;
import tellevia.storage_manager.type_definition.ElementName;
import tellevia.storage_manager.type_definition.TypeDefinition;
import tellevia.storage_manager.type_definition.TypeName;
import tellevia.wfs.filter.FilterHandler;
import tellevia.xml.URI;
import tellevia.xml.XMLTag;
import tellevia.xml.handler.MispDefaultHandler;

import java.io.OutputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

public class TransactionDeleteHandler extends MispDefaultHandler implements tellevia.xml.SAXExceptionObserver {
  
  private StorageManager storage;
  /**
   * Receives each error before it is thrown, including errors that FilterHandler reports to this
   * handler.
   */
  private tellevia.xml.SAXExceptionObserver errorReceiver;
  /**
   * Shared with other transaction handlers; countDelete accumulates across Delete elements.
   */
  private TransactionResultInfo resultInfo;
  private ElementName specifiedElement;
  private TypeDefinition specifiedElementType;
  
  private static enum DeleteMode { PRESERVE, OVERRIDE, RESTORE };
  /**
   * Stays PRESERVE when the mode attribute is absent.
   */
  private DeleteMode deleteMode;
  
  private FilterHandler filter;
  /**
   * Set true at the same moment filter is assigned, so a true flag means filter is non-null.
   */
  private boolean filterTagFound;

  public TransactionDeleteHandler(OutputStream out, XMLReader parser,
                               boolean isTopLevelHandler,
                               StorageManager storage,
                               tellevia.xml.SAXExceptionObserver errorReceiver,
                               TransactionResultInfo resultInfo) {
    super(out,parser,isTopLevelHandler);
    this.storage = storage;
    this.errorReceiver = errorReceiver;
    this.specifiedElement = null;
    this.specifiedElementType = null;
    this.deleteMode = DeleteMode.PRESERVE;
    this.filter = null;
    this.filterTagFound = false;
    this.resultInfo = resultInfo;
    // A negative count is reset to 0 so the later += starts from zero. A non-negative count is
    // kept, so totals from earlier deletes carry on. For example, -1 becomes 0, then 3 deleted
    // gives 3.
    if(this.resultInfo.countDelete<0) {
      this.resultInfo.countDelete=0;
    }
  }
  
  public void xStartElement(String uri, String local, String raw, 
                            Attributes atts) throws SAXException {
    assert(this.getCurrentLevel()==1||this.getCurrentLevel()==2);
    XMLTag t = new XMLTag(uri,local);
    // Built once with the current locator, because both levels reuse it for the namespace check.
    SAXParseException mispNamespaceException = 
          new SAXParseException(t.getLocalName()+" tag "+
                                    "should be in namespace "+URI.MISP,
                                    this.getLocator());
    
    if(this.getCurrentLevel()==1) {
      if(!t.getURI().equals(URI.MISP)) {
        throwError(mispNamespaceException);
        throw mispNamespaceException;
      }
      if(!t.getLocalName().equals("Delete")) {
        this.throwError(new SAXParseException("unknown tag <"+t.getLocalName()+">.", 
                                     this.getLocator()));
      }
      // specified element should appear in attribute
      String typeNameString = atts.getValue("","typeName");
      if(typeNameString==null) {
        this.throwError(new SAXParseException("typeName attribute not found "+
            "in "+t.getLocalName()+" tag.", this.getLocator()));
      }
      try {
        // A SAXException from converting the QName string is turned into a located parse error.
        this.specifiedElement = 
          new ElementName(this.convertQNameStringToUniversalName(typeNameString));
      } catch (SAXException e) {
        this.throwError(new SAXParseException(e.getMessage(), this.getLocator()));
      }
      TypeName elementTypeName = null;
      try {
        // A null result means the element is not registered and is rejected below. A
        // StorageException is kept as the cause.
        elementTypeName = storage.getElementTypeName(this.specifiedElement);
      } catch (StorageException e) {
        this.throwError(new SAXParseException(e.getMessage(), this.getLocator(), e));
      }      
      if(elementTypeName==null) {
        this.throwError(new SAXParseException("element "+
                               this.specifiedElement.getLocalName()+
                               " in namespace "+this.specifiedElement.getNamespace()+
                               " not registered", 
                             this.getLocator()));
      }
      // Any storage failure here is reported as an unregistered type; the storage message is
      // dropped.
      try {
        this.specifiedElementType = storage.getTypeDefinition(elementTypeName);
      } catch (StorageException e) {
        this.throwError(new SAXParseException("type of element "+
                                 this.specifiedElement.getLocalName()+
                                 " in namespace "+this.specifiedElement.getNamespace()+
                                 " not registered", 
                                 this.getLocator()));
      }
      
      // Matching is exact and case-sensitive, so "Preserve" is rejected.
      String deleteModeString = atts.getValue("", "mode");
      if(deleteModeString!=null) {
        if(deleteModeString.equals("preserve")) this.deleteMode = DeleteMode.PRESERVE;
        else if(deleteModeString.equals("override")) this.deleteMode = DeleteMode.OVERRIDE;
        else if(deleteModeString.equals("restore")) this.deleteMode = DeleteMode.RESTORE;
        else {
          this.throwError(new SAXParseException("mode attribute of Delete must be one of [preserve|override|restore]",
                                                this.getLocator()));
        }
      }
      return;
    } // end if(this.getCurrentLevel()==1)
    
    // this.getCurrentLevel()==2 and this.localName should be "Filter"
    if(this.getCurrentLevel()==2) {
      if(!t.getURI().equals(URI.MISP)) {
        throwError(mispNamespaceException);
        throw mispNamespaceException;
      }
      if(!t.getLocalName().equals("Filter")) {
        this.throwError(new SAXParseException("unexpected tag \""+
                                  t.getLocalName()+"\" found, "+
                                  "expected was Filter tag.", this.getLocator()));
      }
      // A second Filter is rejected. The flag is set before delegation, so even the first repeat
      // is caught.
      if(filterTagFound) {
        this.throwError(new SAXParseException("Filter multiply specified",
                                                    this.getLocator()));
      }
      this.filterTagFound = true;
      // FilterHandler gets the element, its type, a fresh TransformationContext, storage, and this
      // handler as its error observer.
      this.filter = 
        new FilterHandler(this.getOutputStream(), this.getParser(), false, 
                          this.specifiedElement, this.specifiedElementType, 
                          new TransformationContext(),
                          storage, this);
      this.setContentHandlerDelegator(
          filter,
          uri, local, raw, atts);
      return;
    }
  }

  /**
   * Runs only once a Filter has been seen. PRESERVE and OVERRIDE call deleteElement with true and
   * false respectively, and RESTORE calls restoreElement. All three use the current transaction
   * serial number.
   */
  public void xEndDocument() throws SAXException {
    if(!filterTagFound) {
      this.throwError(new SAXParseException("Filter tag not found",this.getLocator()));
    }
    try {
      int count = 0;
      if(deleteMode == DeleteMode.PRESERVE) {
        count = storage.deleteElement(specifiedElement,filter.getPredicate(), 
                                      this.getTransactionSN(), true);
      } else if(deleteMode == DeleteMode.OVERRIDE) {
        count = storage.deleteElement(specifiedElement,filter.getPredicate(), 
                                      this.getTransactionSN(), false);
      } else if(deleteMode == DeleteMode.RESTORE) {
        count = storage.restoreElement(specifiedElement,filter.getPredicate(), 
                                      this.getTransactionSN());
      }
      // For example, a prior countDelete of 2 plus 3 matched elements gives 5.
      resultInfo.countDelete += count;
    } catch(StorageException e) {
      this.throwError(new SAXParseException(e.getMessage(),this.getLocator()));
    }
  }
  
  /**
   * Forwards the error unchanged. It throws only if the receiver throws.
   */
  public void notifyError(SAXParseException e) throws SAXException {
      errorReceiver.notifyError(e);
  }
  
  /**
   * Notifies the receiver, then always throws, so callers never continue past this call.
   */
  public void throwError(SAXParseException e) throws SAXException {
      this.notifyError(e);
      throw e;
  }
  
}
