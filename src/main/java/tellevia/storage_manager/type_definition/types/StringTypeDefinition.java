/*
 * String simple type stored in a STRING column, with optional length bounds and an allowed-value
 * list applied to each value written.
 */
package tellevia.storage_manager.type_definition.types;

import tellevia.sql.SQLDataTypeConstant;
import tellevia.storage_manager.type_definition.TypeException;

import java.util.ArrayList;
import java.util.List;

/**
 * A string type, with the length and enumeration facets of a restriction.
 */
public class StringTypeDefinition extends SimpleTypeDefinition {
	/**
	 * -1 marks a length bound as unset; the setters store any value as given.
	 */
	private long minLength = -1;
	private long maxLength = -1;
	/**
	 * An empty list allows any value; deepCopy copies the list, so a copy can gain enumerations
	 * without changing the original.
	 */
	private List<String> enumerations = new ArrayList<String>();

	public StringTypeDefinition() {
		super(SQLDataTypeConstant.STRING);
	}

	public StringTypeDefinition deepCopy() {
		StringTypeDefinition ret = new StringTypeDefinition();
		ret.minLength = minLength;
		ret.maxLength = maxLength;
		ret.enumerations = new ArrayList<String>(enumerations);
		return ret;
	}

	public void setMinLength(long minLength) {
		this.minLength = minLength;
	}

	public void setMaxLength(long maxLength) {
		this.maxLength = maxLength;
	}

	public void addEnumeration(String value) {
		enumerations.add(value);
	}

	@Override
	protected String normalize(String value) throws TypeException {
		// The value is checked and returned as given, untrimmed; its length counts UTF-16 chars,
		// so with bounds [2,4] "abcde" throws. Enumeration matching is exact and case-sensitive.
		if (minLength >= 0 && value.length() < minLength || maxLength >= 0 && value.length() > maxLength) {
			throw new TypeException("length of \"" + value + "\" is out of [" + minLength + "," + maxLength + "]");
		}
		if (!enumerations.isEmpty() && !enumerations.contains(value)) {
			throw new TypeException("\"" + value + "\" is none of " + enumerations);
		}
		return value;
	}
}
