package tellevia.xml;

/**
 * <b>QNameを表すクラス</b>
 * 
 * プレフィックスとローカル名の組を保持するもの <br/>
 * プレフィックス:ローカル名 で表される。<br/>
 */
public class QName
{

	/***************************************************************************
	 * 属性
	 **************************************************************************/
	/**
	 * Prefix
	 */
	private String qNamePrefix;

	/**
	 * Local Name
	 */
	private String qNameLocalName;

	/**
	 * 正しい形式か否か
	 */
	private boolean valid = false;

	/***************************************************************************
	 * 生成・初期化
	 **************************************************************************/
	/**
	 * コンストラクタ
	 * 
	 * @param qNameString
	 */
	public QName(String qNameString)
	{
		// An instance that fails any check below keeps these defaults, so an invalid QName has no
		// prefix, an empty local name, and prints as "".
		qNamePrefix = null;
		qNameLocalName = "";

		// qNameStringがnullならinvalidとする。
		if (qNameString == null)
			return;

		// Runs of whitespace become one space and the ends are trimmed, so " a:b\n" becomes "a:b".
		String qNameValue = qNameString.replaceAll("[ \t\n\r]+", " ").trim();

		// qNameStringが""、コロンで終わるならinvalidとする。
		if (qNameValue.length() == 0 || qNameValue.endsWith(":"))
			return;

		// String.split drops trailing empty strings, so "a:" would split to just ["a"]; the
		// endsWith check above is what rejects it. A leading or doubled colon, e.g. ":a" or
		// "a::b", leaves an empty part that the loop rejects.
		String splitResult[] = qNameValue.trim().split(":");

		// NCNameがinvalidならinvalidとする。
		for (String e : splitResult)
			if (!isValidNCName(e))
				return;

		// コロンでqNameを分割した。
		if (splitResult.length == 1)
		{// コロンを含まない場合。
			this.qNamePrefix = null;
			this.qNameLocalName = splitResult[0];
		}
		else if (splitResult.length == 2)
		{// コロンを一つだけ含む場合。
			this.qNamePrefix = splitResult[0];
			this.qNameLocalName = splitResult[1];
		}
		else
		{// コロンを二つ以上含む場合。
			// Three or more non-empty parts, such as "a:b:c", pass the loop but are still invalid.
			return;
		}

		// 正しい初期化を終えたことを保証する。
		valid = true;

	} // End of constructor

	/***************************************************************************
	 * メソッド
	 **************************************************************************/
	/**
	 * QNameが正しい形式か否か
	 * 
	 * @return true:正しい形式 / false:正しくない形式
	 */
	public boolean isValid()
	{
		return this.valid;
	}

	/**
	 * Prefixを返す。 無い場合はnullを返す。
	 * 
	 * @return Prefix / null(無い場合)
	 */
	public String getPrefix()
	{
		return this.qNamePrefix;
	}

	/**
	 * Prefixを返す。 無い場合は空文字を返す。<br/>
	 * ただしコロンは含めない。
	 * 
	 * @return Prefix / ""(無い場合)
	 */
	public String getPrefixForPrint()
	{
		return (this.qNamePrefix == null) ? "" : this.qNamePrefix;
	}

	/**
	 * LocalNameを返す。
	 * 
	 * @return LocalName
	 */
	public String getLocalName()
	{
		return this.qNameLocalName;
	}

	/**
	 * QName文字列を返す。
	 * 
	 * @return QName文字列
	 */
	@Override
	public String toString()
	{
		if (this.qNamePrefix != null)
			return this.qNamePrefix + ":" + this.qNameLocalName;
		else
			return this.qNameLocalName;
	}

	/*---------------------------
	 * 内部処理
	 ---------------------------*/
	/**
	 * NCNameが有効か否か。<br/>
	 * nullでも空文字でもなければ有効とみなす。
	 * 
	 * @param ncName
	 * @return true：有効なNCName / false:無効なNCName
	 */
	private boolean isValidNCName(String ncName)
	{
		// Only emptiness is checked here, not the XML NCName character rules.
		if (ncName == null || ncName.length() == 0)
			return false;

		return true;
	}

} // End of class
