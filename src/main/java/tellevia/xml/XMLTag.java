/*
 * Pairs a namespace URI with a local name exactly as given, with no normalization. equals and
 * hashCode use both fields, so both must be non-null once an instance is compared or hashed.
 */
package tellevia.xml;

/**
 * <b>URIとローカル名の組を保持する</b>
 */
public class XMLTag
{
	private String uri;
	private String localName;

	public XMLTag(String uri, String localName)
	{
		this.uri = uri;
		this.localName = localName;
	}

	public String getURI()
	{
		return this.uri;
	}

	public String getLocalName()
	{
		return this.localName;
	}

	public boolean equals(XMLTag t)
	{
		if (t == null) return false;

		return this.localName.equals(t.localName) && this.uri.equals(t.uri);
	}
	
	@Override
	public boolean equals(Object t)
	{
		return t instanceof XMLTag && this.equals((XMLTag)t);
	}
	
	@Override
	public int hashCode() {
		return this.localName.hashCode()^this.uri.hashCode(); 
	}

}
