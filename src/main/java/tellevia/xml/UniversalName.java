/*
 * Holds an element or attribute name as a namespace URI and local name pair, treating an empty
 * namespace URI as no namespace. Equality, hashing and ordering all use both parts, so instances
 * can serve as keys in hashed or sorted collections. toString renders the {uri}local form that
 * SimpleXPath strings are built from.
 */
package tellevia.xml;

import tellevia.util.NullCheckComparator;

import org.w3c.dom.Element;

/**
 *<b>Universal Nameを表すクラス</b> <br/>
 * <br/>
 * XMLタグの{namespace}ローカル名の表現を保持<br/>
 */
public class UniversalName implements Comparable<UniversalName>
{

	/***************************************************************************
	 * 内部変数
	 **************************************************************************/
	private String namespaceURI;
	private String localName;

	/***************************************************************************
	 * 生成
	 **************************************************************************/
	public UniversalName(String namespaceURI, String localName) 
	{
		// Normalizing "" to null makes new UniversalName("", "a") equal to new UniversalName(null,
		// "a"), with the same hash; getNamespaceNonNull maps it back to "".
		if(namespaceURI != null && namespaceURI.equals(""))
			this.namespaceURI = null;
		else
			this.namespaceURI = namespaceURI;
		this.localName = localName;
	}
	

	public UniversalName(Element e)
	{
		// DOM returns null from getNamespaceURI for an element without a namespace. e must not be
		// null.
		this( e.getNamespaceURI(), e.getLocalName() );
	}

	
	/***************************************************************************
	 * メソッド
	 **************************************************************************/
	/**
	 * 名前空間URIを取得
	 * @return URI
	 * 空文字はnullとして保持される
	 */
	public String getNamespace() 
	{
		return this.namespaceURI;
	}

	
	/**
	 * 名前空間URIを取得<br/>
	 * nullは""として扱う。
	 * @return URI
	 */
	public String getNamespaceNonNull() 
	{
		return this.namespaceURI==null ? "" : this.namespaceURI;
	}

	
	/**
	 * ローカル名を返す。
	 * @return ローカル名
	 */
	public String getLocalName() 
	{
		return this.localName;
	}

	
	/**
	 * このインスタンスが指定されたオブジェクトと等しいかを判定する。<br/>
	 * nullとは等しくない。
	 * @param n 比較対象のオブジェクト
	 * @return 判定結果
	 */
	public boolean equals(UniversalName n) 
	{
		if(n==null)
			return false;
		
		return ( (localName == null ? n.localName == null : localName.equals(n.localName))
		           && (namespaceURI == null ? n.namespaceURI == null : namespaceURI.equals(n.namespaceURI)) );
	}
	
	
	@Override
	public boolean equals(Object n)
	{
		return n instanceof UniversalName && this.equals((UniversalName)n);
	}


	/**
	 * このインスタンスの内部表現に対するHashCodeを返す。<br/>
	 * （localNameとnamespaceURIのhashCodeをXORした結果）のintを返す。
	 * @return int値
	 */
	@Override
	public int hashCode()
	{
		int localNameHashCode = localName==null ? 0 : localName.hashCode();
		int namespaceURIHashCode = namespaceURI==null ? 0 : namespaceURI.hashCode();
		return localNameHashCode ^ namespaceURIHashCode; 
	}
	
	
	/**
	 * このインスタンスが保持する内部表現に対し<br/>
	 * namespaceURI、localNameの順に比較を行う。
	 */
	@Override
	public int compareTo(UniversalName u) 
	{
		// A null argument ranks this instance after it. Namespaces are compared first, so the
		// local name decides order only between names with equal namespaces.
		if(u == null)
			return 1;
		
		// URI部の比較
		int c = NullCheckComparator.staticCompare(this.namespaceURI, u.namespaceURI);
		if (c != 0) 
			return c;
	
		// ローカル部の比較
		return NullCheckComparator.staticCompare(this.localName, u.localName);
	}

	@Override
	public String toString()
	{
		// A missing namespace prints as empty braces, so {}a stands for a name without a
		// namespace.
		return "{" + (namespaceURI == null ? "" : namespaceURI) + "}" + localName;
	}


} // End of class
