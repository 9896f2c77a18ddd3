/*
 * Supplies the null value for each type name: buildNULLValue checks the name with getType, then
 * returns a shared instance for scalar types, a fresh instance for arrays, and the ESIValueLOB
 * null constants for LOB types. Every instance reports itself as null and empty, is never true,
 * and renders as an empty string.
 */
package vn.zenderix.DBTools;

/**
 * A nullable value
 *
 */
public class ESIValueNULL extends ESIValue {
	private static final long serialVersionUID = 562908051862434860L;

	/**
	 * One shared null per scalar type, handed out by buildNULLValue for every non-array request,
	 * so repeated nulls of one type are the same object.
	 */
	private static final ESIValueNULL 
	STRING_NULL = new ESIValueNULL("string"),
	NSTRING_NULL = new ESIValueNULL("nstring"),
	DATE_NULL = new ESIValueNULL("date"),
	TIME_NULL = new ESIValueNULL("time"),
	DATETIME_NULL = new ESIValueNULL("datetime"),
	TIMESTAMP_NULL = new ESIValueNULL("timestamp"),
	
	DECIMAL_NULL = new ESIValueNULL("decimal"),
	NUMBER_NULL = new ESIValueNULL("number"),
	DOUBLE_NULL = new ESIValueNULL("double"),
	FLOAT_NULL = new ESIValueNULL("float"),
	LONG_NULL = new ESIValueNULL("long"),
	INT_NULL = new ESIValueNULL("int"),
	SHORT_NULL = new ESIValueNULL("short"),
	BYTE_NULL = new ESIValueNULL("byte");

	private ESIValueNULL(String type) {
		super(type, (Object)null);
	}

	private ESIValueNULL(String type, boolean is_array) {
		super(type, is_array, (Object[])null);
	}

	/**
	 * get {@link ESIValue} valid type name only
	 * <br>{@link #buildNULLValue(String, boolean)} param is_array set to false.
	 */
	public static ESIValue buildNULLValue(String type) {
		return buildNULLValue(type, false);
	}

	/**
	 * build {@link ESIValue} with valid type name
	 * <br>Support array, get from valid type name.
	 */
	public static ESIValue buildNULLValue(String type, boolean is_array) {
		// A null from getType means the name is not a known type, and it is rejected before any
		// instance is built.
		String mytype = getType(type);
		if(mytype == null)
			throw new IllegalArgumentException("Unknown type "+type);

		// No shared array nulls exist, so each array request builds its own instance.
		if(is_array)
			return new ESIValueNULL(mytype, is_array);

		switch(mytype) {
		case "string": return STRING_NULL;
		case "nstring": return NSTRING_NULL;
		case "date": return DATE_NULL;
		case "datetime": return DATETIME_NULL;
		case "time": return TIME_NULL;
		case "timestamp": return TIMESTAMP_NULL;
		case "number": return NUMBER_NULL;
		case "decimal": return DECIMAL_NULL;
		case "double": return DOUBLE_NULL;
		case "float": return FLOAT_NULL;
		case "long": return LONG_NULL;
		case "int": return INT_NULL;
		case "short": return SHORT_NULL;
		case "byte": return BYTE_NULL;
		// LOB types reuse the null constants kept in ESIValueLOB instead of the ones in this
		// class.
		case "clob": return ESIValueLOB.NULL_CLOB;
		case "blob": return ESIValueLOB.NULL_BLOB;
		}
		// Type names that getType accepts but the switch does not list get a fresh instance built
		// from the name as passed in.
		return new ESIValueNULL(type);
	}

	@Override
	public boolean isNull() { return true; }
	
	/**
	 * Always true
	 */
	@Override
	public boolean isEmpty() { return true; }
	
	/**
	 * Always false
	 */
	@Override
	public boolean isTrue() { return false; }

	/** return string null, "" */
	@Override
	public String toString(String format) { return ""; }
}
