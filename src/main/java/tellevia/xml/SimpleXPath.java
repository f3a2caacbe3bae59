/*
 * Represents a path as an ordered list of UniversalName steps, parent first and deepest child
 * last, plus an optional attribute name at its end. Constructors and add methods copy, extend or
 * join paths, and getStringExpression renders them as text. equals and hashCode look only at the
 * element list.
 */
package tellevia.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * <b>SimpleXPath</b>
 * 
 */
public class SimpleXPath
{
	

	public List<UniversalName> path;
	/**
	 * When set, attribute is rendered after the steps with an @ prefix; null means the path ends
	 * at an element.
	 */
	public UniversalName attribute;
	

	public SimpleXPath()
	{
		this.path = new ArrayList<>(); 
		this.attribute = null;
	}
	
	/**
	 * The list is copied, so adding to this path leaves p unchanged, while the attribute instance
	 * is shared. A null p gives an empty path with no attribute.
	 */
	public SimpleXPath(SimpleXPath p)
	{
		if (p != null && p.path != null) 
		{
			this.path = new ArrayList<>(p.path);
		}
		else 
		{
			this.path = new ArrayList<>();
		}
		
		if (p == null) 
		{
			this.attribute = null;
		}
		else 
		{
			this.attribute = p.attribute;
		}
	} // End of constructor
	
	public SimpleXPath(SimpleXPath path, UniversalName name)
	{
		this(path);
		add(name);
	}


	/**
	 * name becomes the first step, and path's steps and attribute follow it. path must not be
	 * null, since addPath reads its list.
	 */
	public SimpleXPath(UniversalName name, SimpleXPath path)
	{
		this();
		add(name);
		addPath(path);
	}
	
	/**
	 * pathのクローンはせずに、pathそのものを内部に保持する。
	 * @param path
	 */
	public SimpleXPath(List<UniversalName> path)
	{
		this();
		this.path = path;
	}
	
	
	
	
	/*-----------------------------------------------------
	 * 引数を付加するだけのメソッド
	 -----------------------------------------------------*/
	/**
	 * pathの参照を獲得する
	 * @return pathの参照
	 */
	public List<UniversalName> getList()
	{
		return this.path;
	}

	
	/**
	 * 指定のnameをこのXPathの末尾に付加する。
	 * 
	 * @param name 要素名として付加するUniversalName
	 */
	public void add(UniversalName name)
	{
		this.path.add(name);
	}
	
	/**
	 * 指定のnameを属性名として保持する。
	 * 
	 * @param name 属性名として付加するUniversalName
	 */
	public void addAttribute(UniversalName name)
	{
		this.attribute = name;
	}

	
	
	/**
	 * 指定のpathをこのXPathの末尾に連結し、属性名も指定のpathのものに置き換える。
	 * 
	 * @param addition 結合するSimpleXPath
	 */
	public void addPath(SimpleXPath addition)
	{
		this.path.addAll(addition.path);
		
		// The attribute is replaced even when addition has none, so a null there clears this
		// path's attribute.
		this.attribute = addition.attribute;
	}
	
	
	/**
	 * 自分自身が属性を保持しているか否か
	 * @return 自分自身が属性を保持しているか否か
	 */
	public boolean isAttribute()
	{
		return (attribute != null);
	}
	
	
	/**
	 * 自分自身の持つ属性名を返す。
	 * 属性を持たない場合はnullを返す。
	 * 
	 * @return 自分自身の持つ属性名/属性を持たない場合はnull
	 */
	public UniversalName getAttributeName()
	{
		return attribute;
	}
	
	
	/*-----------------------------------------------------
	 * このクラスが持っているユーティリティショートカット
	 -----------------------------------------------------*/
	@Override
	public String toString()
	{
		return getStringExpression();
	}
	

	/**
	 * 自分自身のXPath文字列を返す。
	 * 
	 * @return 自分自身のXPath文字列
	 */
	public String getStringExpression()
	{
		StringBuilder buf = new StringBuilder();
		
		// For steps {u}a and {u}b with attribute {}id, the result is {u}a/{u}b/@{}id. With no
		// steps, the slash before @ is skipped, giving @{}id.
		for (int i = 0; i < path.size(); i++) 
		{
			UniversalName n = path.get(i);
			
			if (i != 0)
				buf.append("/");
			buf.append(n.toString());
		}

		if (attribute != null) 
		{
			if (buf.length() != 0)
				buf.append("/");
			buf.append("@");
			buf.append(attribute.toString());
		}
		
		return buf.toString();
	}
	
	
	
	/**
	 * 他のSimplePathと同一か否か
	 * 
	 * @param other
	 * @return otherと同一か否か
	 */
	public boolean equals(SimpleXPath other)
	{
		if (other == null || other.path.size() != this.path.size())
			return false;
		
		// Listの最終が子供であることに留意。
		for (int i = this.path.size() - 1; i >= 0; i--) 
		{
			if ( !this.path.get(i).equals(other.path.get(i)) )
				return false;
		}
		return true;
	}
	
	
	@Override
	public boolean equals(Object other)
	{
		return other instanceof SimpleXPath && this.equals((SimpleXPath)other);
	}
	
	
	/**
	 * 自分自身がequalsとして認識されるhashCodeを生成する。<br/>
	 * @return hashCode
	 */
	@Override
	public int hashCode()
	{
		// XOR ignores step order, so a/b and b/a hash alike and a repeated step cancels out. Equal
		// lists still always yield equal hashes.
		int h = 0;
		for (int i = 0; i < path.size(); i++) 
			h ^= path.get(i).hashCode();
		return h;
	}

} // End of class
