/*
 * Callback that receives SAX parse errors; implementations may rethrow them.
 */
package tellevia.wfs;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public interface SAXExceptionObserver {
    public void notifyError(SAXParseException e) throws SAXException;
}
