/*
 * Re-exposes the uri string of each listed NameSpace constant as a plain String constant, read
 * once when the class is initialized. Code that needs only the text of a namespace URI can use it
 * without a NameSpace value. The private constructor keeps the class from being instantiated.
 */
package tellevia.xml;

/**
 * <b>URIクラスの定義</b>
 * 
 */
public class URI
{

	/***************************************************************************
	 * コンストラクタ
	 **************************************************************************/
	private URI()
	{
	}

	/***************************************************************************
	 * 定数
	 **************************************************************************/
	// Name Space定義
	public static final String MISP = NameSpace.MISP.uri;
	public static final String MISP_ERROR = NameSpace.MISP_ERROR.uri;
    public static final String XMLNS = NameSpace.XMLNS.uri;
	public static final String XML_SCHEMA = NameSpace.XML_SCHEMA.uri;
	public static final String WFS = NameSpace.WFS.uri;
	public static final String GML = NameSpace.GML.uri;
	public static final String SOAP_ENV = NameSpace.SOAP_ENV.uri;

} // End of class
