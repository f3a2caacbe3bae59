/*
 * Parses an XPointer xmlns(...) string into a sorted map from prefix to namespace value.
 */
package tellevia.xml.util;

import tellevia.util.ParseException;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XPointerUtil{
	/**
	 * instantiation not allowed
	 */
	private XPointerUtil(){}

	public static Map<String, String> parseXmlnsString(final String xmlnsString)
		throws ParseException
	{
		// The whole input must be xmlns( followed by text that contains no closing parenthesis,
		// then a final ); anything else throws ParseException.
		final Pattern p1 = Pattern.compile("^xmlns\\(([^\\)]*)\\)$");
		final Matcher m1 = p1.matcher(xmlnsString);
		final String errorMessage =
			"invalid format xmlns string [" + xmlnsString + "]"
			+", expected was ["
			+ "xmlns(foo=http://...,"
			+ "bar=http://...)";
		if(m1.find()){
			final Map<String, String> ret = new TreeMap<String, String>(Comparator.nullsFirst(Comparator.<String>naturalOrder()));
			final Pattern p2 = Pattern.compile("^([^=,\\)]*)=([^=,\\)]*)$");
			// Each comma-separated part must be a single prefix=value pair with no other =, comma
			// or parenthesis, and whitespace is kept. Example: xmlns(foo=urn:a,=urn:b) gives
			// {null=urn:b, foo=urn:a}, while xmlns() throws because its single empty part has no
			// =.
			for(final String v : m1.group(1).split(",")){
				final Matcher m2 = p2.matcher(v);
				if(m2.find()){
					if(m2.group(1).length() == 0){
						// An empty prefix is stored under the null key, which the nullsFirst
						// comparator allows in the TreeMap.
						ret.put(null, m2.group(2));
					}
					else{
						// If a prefix repeats, the later entry overwrites the earlier one. Keys
						// are kept in sorted order, the null key first.
						ret.put(m2.group(1), m2.group(2));
					}
				}
				else{
					throw new ParseException(errorMessage);
				}
			}
			return ret;
		}
		else{
			throw new ParseException(errorMessage);
		}
	}
}
