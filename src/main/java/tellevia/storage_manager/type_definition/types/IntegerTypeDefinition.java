/*
 * Integer simple type stored in an INTEGER column, with optional inclusive bounds checked on each
 * value written.
 */
package tellevia.storage_manager.type_definition.types;

import tellevia.sql.SQLDataTypeConstant;
import tellevia.storage_manager.type_definition.TypeException;

/**
 * An integer type, with inclusive bounds from the facets of a restriction.
 */
public class IntegerTypeDefinition extends SimpleTypeDefinition {
	/**
	 * Null means no bound on that side; the setters box the value, so only a bound that was set is
	 * checked.
	 */
	private Long minInclusive = null;
	private Long maxInclusive = null;

	public IntegerTypeDefinition() {
		super(SQLDataTypeConstant.INTEGER);
	}

	public IntegerTypeDefinition deepCopy() {
		IntegerTypeDefinition ret = new IntegerTypeDefinition();
		ret.minInclusive = minInclusive;
		ret.maxInclusive = maxInclusive;
		return ret;
	}

	public void setMinInclusiveValue(long value) {
		this.minInclusive = value;
	}

	public void setMaxInclusiveValue(long value) {
		this.maxInclusive = value;
	}

	/**
	 * The value from the base normalization is parsed again as a long and compared with the
	 * bounds, e.g. with bounds [1,5] the value 7 throws and 3 passes; an unset bound prints as
	 * null in the message.
	 */
	@Override
	protected String normalize(String value) throws TypeException {
		String v = super.normalize(value);
		long n = Long.parseLong(v);
		if (minInclusive != null && n < minInclusive || maxInclusive != null && n > maxInclusive) {
			throw new TypeException(v + " is out of [" + minInclusive + "," + maxInclusive + "]");
		}
		return v;
	}
}
