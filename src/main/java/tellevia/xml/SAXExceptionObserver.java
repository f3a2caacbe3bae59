package tellevia.xml;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * SAXの解析中に発生した例外を受け取るオブザーバ。
 */
public interface SAXExceptionObserver
{

	/**
	 * 例外を受け取る。
	 * 
	 * @param e
	 */
	void notifyError(SAXParseException e) throws SAXException;
}
