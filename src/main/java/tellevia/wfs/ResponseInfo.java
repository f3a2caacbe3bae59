/*
 * Holds a DOM response document shared by the request handlers, plus a leaf node where the next
 * result element gets appended. An optional SOAP Envelope/Header/Body skeleton moves the leaf into
 * Body. For streamed output, the serialized document can be split at the leaf into a header string
 * and a tailer string. The header is printed early and the fact is recorded, so the
 * end-of-document code prints only the tailer.
 */
package tellevia.wfs;

import tellevia.util.ISO8601DateFormat;
import tellevia.util.Pair;
import tellevia.xml.Lexicon;
import tellevia.xml.NameSpace;
import tellevia.xml.util.DOMDocumentFactory;
import tellevia.xml.util.ElementUtil;

import java.io.PrintWriter;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class ResponseInfo {
  public Document document;
  public Element header;
  public Element body;
  /**
   * Starts as the Document node itself. Elements generated with it as parent are appended there.
   */
  public Node leaf;
  /**
   * Set by outputHeaderPart. SOAPHandler then prints only tailerStr at the end of the document.
   */
  public boolean headerIsOutputedP;
  public String headerStr;
  public String tailerStr;
  
  /**
   * With soapP true, an Envelope with GML and MISP namespace declarations is built at once. A
   * ParserConfigurationException from creating the document is wrapped in a SAXException.
   */
  public ResponseInfo(boolean soapP) throws SAXException {
    try {
      this.document = DOMDocumentFactory.create();
      this.header = null;
      this.body = null;
      this.leaf = document;
      this.headerIsOutputedP = false;
      this.headerStr = null;
      this.tailerStr = null;
      if(soapP) this.setupSoapEnvelope(true);
    }
    catch (ParserConfigurationException ex) {
      throw new SAXException(ex);
    }
  }
  
  /**
   * The Envelope becomes the document's root, with Header and Body children. Nothing is added to
   * Header here. The leaf moves to Body, so later content lands inside Body.
   */
  public void setupSoapEnvelope(boolean declareStandardNS) {
    Element envelope = ElementUtil.genElementSimple(Lexicon.SoapEnvelope, null, this.document, this.document, true);
    if(declareStandardNS) {
      NameSpace.GML.addNsDeclToIfNeeded(envelope);
      NameSpace.MISP.addNsDeclToIfNeeded(envelope);
    }
    Element header = ElementUtil.genElementSimple(Lexicon.SoapHeader, null, this.document, envelope, true);
    Element body = ElementUtil.genElementSimple(Lexicon.SoapBody, null, this.document, envelope, true);
    this.header = header;
    this.body = body;
    this.leaf = body;
  }
  
  /**
   * Serializes the document split at the current leaf. A TransformerException is wrapped in a
   * SAXException.
   */
  public void splitToHeaderTailerStr() throws SAXException {
    try {
      Pair<String, String> strHeaderTailer = ElementUtil.splitToHeaderTailerStrAt(this.document, this.leaf, true);
      this.headerStr = strHeaderTailer.getFirst();
      this.tailerStr = strHeaderTailer.getSecond();
    }
    catch(TransformerException ex) {
      throw new SAXException(ex);
    }
    
  }
  
  /**
   * The split is computed once, at call time. Elements added under the leaf afterwards are not in
   * the stored tailerStr.
   */
  public void outputHeaderPart(PrintWriter ostr) throws SAXException {
    this.splitToHeaderTailerStr();
    ostr.println(this.headerStr);
    headerIsOutputedP = true;
  }
  
  /**
   * Returns its argument so the call can be chained; the previous leaf is not kept.
   */
  public Element setResponseToLeaf(Element response) {
    this.leaf = response;
    return response;
  }
  /**
   * Formats each non-null time as ISO 8601 and delegates; a null time stays null.
   */
  public Element addResponseStatusToLeaf(String transactionID, 
                                   Date bTime, Date eTime) {
    String bTimeStr = bTime==null ? null : new ISO8601DateFormat().format(bTime);
    String eTimeStr = eTime==null ? null : new ISO8601DateFormat().format(eTime);
    return addResponseStatusToLeaf(transactionID, bTimeStr, eTimeStr);
  }
  /**
   * Appends under the current leaf without moving it, so the response element can still take
   * further children.
   */
  public Element addResponseStatusToLeaf(String transactionID, 
                                   String bTimeStr, String eTimeStr) {
    // <ResponseStatus>
    //   <MostRecentTransactionID>xxx</MostRecentTransactionID>
    //   <ElapsedTime>
    //     <beginPosition>xxx</beginPosition>
    //     <endPosition>xxx</endPosition>
    //   </ElapsedTime>
    // </ResponseStatus>
    Element status = 
      ElementUtil.genElementSimple(Lexicon.MispResponseStatus, null, this.document, this.leaf, true);

    ElementUtil.genElementSimple(Lexicon.MispMostRecentTransactionID, transactionID, 
                           this.document, status, true);
    Element elapsedTime = 
      ElementUtil.genElementSimple(Lexicon.MispElapsedTime, null, this.document, status, true);
    
    Element bTime = 
      ElementUtil.genElementSimple(Lexicon.GmlBeginPosition, bTimeStr, this.document, elapsedTime, true);
    // With no time text, the element carries indeterminatePosition="unknown" instead.
    if(bTimeStr==null)
      bTime.setAttribute(Lexicon.GmlAttrIndeterminatePositon.localname, Lexicon.GmlAttrIndeterminatePositon_Unknown.localname);
    Element eTime = 
      ElementUtil.genElementSimple(Lexicon.GmlEndPosition, eTimeStr, this.document, elapsedTime, true);
    // Same rule as the begin position: a null end time gets the indeterminate "unknown" attribute.
    if(eTimeStr==null)
      eTime.setAttribute(Lexicon.GmlAttrIndeterminatePositon.localname, Lexicon.GmlAttrIndeterminatePositon_Unknown.localname);

    // Returns the ResponseStatus element so callers can attach more to it.
    return status;
  }
}
