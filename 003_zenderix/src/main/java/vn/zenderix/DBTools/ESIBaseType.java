/*
 * Defines the logical column type names used across the package and converts between them, typedef
 * strings, JDBC type codes and date/time format patterns. The constructor parses a typedef such as
 * "int[]" or "array-of-int" into a base type found in the sorted name table plus an array flag,
 * and toString writes it back in the "[]" form. Static predicates sort a base type into integer,
 * number, date/time or LOB, and the instance versions apply them to the stored type. Format
 * helpers pick a default pattern for each type, or turn a keyword or a pattern into a new
 * SimpleDateFormat.
 */
package vn.zenderix.DBTools;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * <p>
 * This class is to provide basic data type supports.
 * </p>
 */
public abstract class ESIBaseType {
	public static final String TYPE_DATE = "date";
	public static final String TYPE_TIME = "time";
	public static final String TYPE_DATETIME = "datetime";
	public static final String TYPE_TIMESTAMP = "timestamp";
	public static final String TYPE_BYTE = "byte";
	public static final String TYPE_SHORT = "short";
	public static final String TYPE_INT = "int";
	public static final String TYPE_LONG = "long";
	public static final String TYPE_DECIMAL = "decimal";
	public static final String TYPE_NUMBER = "number";
	public static final String TYPE_FLOAT = "float";
	public static final String TYPE_DOUBLE = "double";
	public static final String TYPE_BOOLEAN = "boolean";
	public static final String TYPE_STRING = "string";
	public static final String TYPE_NSTRING = "nstring";
	public static final String TYPE_CLOB = "clob";
	public static final String TYPE_BLOB = "blob";

	public static final String EXT_ARRAY = "[]";

	/**
	 * Listed in declaration order, then sorted in place by the static block below. getType's
	 * binary search depends on that order, so a new type constant must also be added here or it
	 * will never be recognised.
	 */
	public final static String[] TYPES_SORTED = { TYPE_DATE, TYPE_TIME, TYPE_DATETIME, TYPE_TIMESTAMP, TYPE_BYTE,
			TYPE_SHORT, TYPE_INT, TYPE_LONG, TYPE_DECIMAL, TYPE_NUMBER, TYPE_FLOAT, TYPE_DOUBLE, TYPE_BOOLEAN,
			TYPE_STRING, TYPE_NSTRING, TYPE_CLOB, TYPE_BLOB };
	static {
		Arrays.sort(TYPES_SORTED);
	}

	public static final String FORMAT_DATE_YMD = "yyyy-MM-dd";
	public static final String FORMAT_DATE_DMY = "dd/MM/yyyy";
	public static final String FORMAT_DATE_ISO = "yyyy-MM-dd";
	public static final String FORMAT_DATE_HTTP = "MMM d, yyyy";

	public static final String FORMAT_DATETIME_ISO = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
	public static final String FORMAT_DATETIME_YMDHMS = "yyyy-MM-dd HH:mm:ss";
	public static final String FORMAT_DATETIME_HTTP = "EEE, d MMM yyyy HH:mm:ss Z";

	public static final String FORMAT_TIME_ISO = "HH:mm:ss";
	public static final String FORMAT_TIME_HMS = "HH:mm:ss";
	public static final String FORMAT_TIME_AMPM = "h:mm a";

	public static final String FORMAT_BIN_HEXA = "hex";
	public static final String FORMAT_BIN_HEXA2 = "hexadecimal";
	public static final String FORMAT_BIN_BASE64 = "base64";
	public static final String FORMAT_BIN_BASE64URL = "base64url";

	/**
	 * Matches the shape that FORMAT_DATETIME_ISO produces: millisecond precision and a zone of Z,
	 * ±hh, ±hhmm or ±hh:mm. Only the leading digits are range-limited (year 1000–3999, month tens
	 * 0–1, day tens 0–3), so calendar validity still depends on parsing.
	 */
	public final static Pattern PATTERN_DATETIME_ISO = Pattern
			.compile("^[1-3]\\d{3}-[01]\\d-[0-3]\\dT[012]\\d:\\d{2}:\\d{2}\\.\\d{3}(Z|[+-]\\d{2}(:?\\d{2})?)$");
	/**
	 * Matches FORMAT_DATETIME_YMDHMS; minutes and seconds are limited to 00–59, but hours only to
	 * a leading digit of 0–2.
	 */
	public final static Pattern PATTERN_DATETIME_YMDHMS = Pattern
			.compile("^[1-3]\\d{3}-[01]\\d-[0-3]\\d [012]\\d:[0-5]\\d:[0-5]\\d$");
	public final static Pattern PATTERN_DATE_YMD = Pattern.compile("^[1-3]\\d{3}-[01]\\d-[0-3]\\d$");
	/**
	 * Unsigned digits only: a sign, a blank or the empty string does not match.
	 */
	public final static Pattern PATTERN_INTEGER = Pattern.compile("^\\d+$");

	/**
	 * Holds the canonical entry from TYPES_SORTED and never carries the array suffix.
	 */
	protected final String type;
	protected final boolean is_array;

	/**
	 * The array flag is read from the raw typedef, while the base type comes from getType, which
	 * strips every "[]" suffix and "array-of-" prefix. For example, "array-of-long" gives type
	 * "long" with is_array true, and null gives a non-array "string". An unknown name throws
	 * IllegalArgumentException.
	 */
	public ESIBaseType(String typedef) {
		is_array = isArray(typedef);
		String t = getType(typedef);
		if (t == null)
			throw new IllegalArgumentException("Unknown type " + typedef);
		type = t;
	}

	/**
	 * Rebuilds a typedef string and delegates to the other constructor, so array-ness comes only
	 * from the flag. For example, ("int[]", false) yields a plain int because getType drops the
	 * suffix first. An unknown name turns into "null", which the other constructor then rejects.
	 */
	public ESIBaseType(String type, boolean is_array) {
		this(getType(type) + (is_array ? EXT_ARRAY : ""));
	}

	/**
	 * Get base type (strip off [] if exists)
	 * 
	 * @return SQL type of STRING, NSTRING, BYTE, SHORT, INT, LONG, NUMBER,
	 *         FLOAT, DOUBLE, DECIMAL, DATE, TIME, DATETIME, TIMESTAMP, BLOB,
	 *         CLOB
	 */
	public String getType() {
		return type;
	}

	public boolean isType(String t) {
		return type.equals(t);
	}

	/**
	 * Returns the table's constant for the name, or null for an unknown name; null input defaults
	 * to string. Suffixes and prefixes are removed recursively, so "int[][]" resolves to "int" in
	 * two steps. The lookup is case-sensitive.
	 */
	public static String getType(String typedef) {
		if (typedef == null)
			return TYPE_STRING;
		if (typedef.endsWith(EXT_ARRAY))
			return getType(typedef.substring(0, typedef.length() - 2));
		if (typedef.startsWith("array-of-"))
			return getType(typedef.substring(9));
		int i = Arrays.binarySearch(TYPES_SORTED, typedef);
		if (i >= 0)
			return TYPES_SORTED[i];
		return null;
	}

	/* common format */
	public String getDefaultFormat() {
		return getDefaultFormat(type);
	}

	/**
	 * Only the date/time types and blob have a default; numeric, string, boolean and clob return
	 * null, as does a null type.
	 */
	public static String getDefaultFormat(String type) {
		if (type == null)
			return null;
		switch (type) {
			case TYPE_DATETIME:
			case TYPE_TIMESTAMP:
				return FORMAT_DATETIME_YMDHMS;
			case TYPE_DATE:
				return FORMAT_DATE_YMD;
			case TYPE_TIME:
				return FORMAT_TIME_ISO;
			case TYPE_BLOB:
				return FORMAT_BIN_HEXA;
			default:
				return null;
		}
	}

	/**
	 * Every call builds a new SimpleDateFormat, so callers never share an instance of that
	 * non-thread-safe class. Null or empty selects the yyyy-MM-dd HH:mm:ss default, and the
	 * keywords ISO, YMDHMS and HTTP select named patterns. Any other string is used as a pattern
	 * itself, and SimpleDateFormat rejects an invalid one with IllegalArgumentException.
	 */
	public static SimpleDateFormat getDateTimeFormat(String format) {
		if (format == null || format.isEmpty()) {
			return new SimpleDateFormat(getDefaultFormat(TYPE_DATETIME));
		} else {
			switch (format) {
				case "ISO":
					return new SimpleDateFormat(FORMAT_DATETIME_ISO);
				case "YMDHMS":
					return new SimpleDateFormat(FORMAT_DATETIME_YMDHMS);
				case "HTTP":
					return new SimpleDateFormat(FORMAT_DATETIME_HTTP);
				default:
					return new SimpleDateFormat(format);
			}
		}
	}

	/**
	 * Same scheme as getDateTimeFormat, with the keywords ISO, YMD and HTTP; ISO and YMD give the
	 * same pattern.
	 */
	public static SimpleDateFormat getDateFormat(String format) {
		if (format == null || format.isEmpty()) {
			return new SimpleDateFormat(getDefaultFormat(TYPE_DATE));
		} else {
			switch (format) {
				case "ISO":
					return new SimpleDateFormat(FORMAT_DATE_ISO);
				case "YMD":
					return new SimpleDateFormat(FORMAT_DATE_YMD);
				case "HTTP":
					return new SimpleDateFormat(FORMAT_DATE_HTTP);
				default:
					return new SimpleDateFormat(format);
			}
		}
	}

	/**
	 * Uses the keywords ISO, HMS and AMPM. ISO and HMS share HH:mm:ss, and AMPM gives a 12-hour
	 * clock such as 3:05 PM.
	 */
	public static SimpleDateFormat getTimeFormat(String format) {
		if (format == null || format.isEmpty()) {
			return new SimpleDateFormat(getDefaultFormat(TYPE_TIME));
		} else {
			switch (format) {
				case "ISO":
					return new SimpleDateFormat(FORMAT_TIME_ISO);
				case "HMS":
					return new SimpleDateFormat(FORMAT_TIME_HMS);
				case "AMPM":
					return new SimpleDateFormat(FORMAT_TIME_AMPM);
				default:
					return new SimpleDateFormat(format);
			}
		}
	}

	/**
	 * Chooses one of the caller's format strings by the base type of base and ignores its array
	 * flag, so a "timestamp[]" base returns datetimeFormat. Boolean, text and LOB types have no
	 * format and return null.
	 */
	public static String selectTypeFormat(ESIBaseType base, String dateFormat, String timeFormat,
			String datetimeFormat, String integerFormat, String numberFormat) {
		switch (base.type) {
			case ESIBaseType.TYPE_BYTE:
			case ESIBaseType.TYPE_SHORT:
			case ESIBaseType.TYPE_INT:
			case ESIBaseType.TYPE_LONG:
				return integerFormat;
			case ESIBaseType.TYPE_DATE:
				return dateFormat;
			case ESIBaseType.TYPE_TIME:
				return timeFormat;
			case ESIBaseType.TYPE_DATETIME:
			case ESIBaseType.TYPE_TIMESTAMP:
				return datetimeFormat;
			case ESIBaseType.TYPE_NUMBER:
			case ESIBaseType.TYPE_DECIMAL:
			case ESIBaseType.TYPE_DOUBLE:
			case ESIBaseType.TYPE_FLOAT:
				return numberFormat;
			case ESIBaseType.TYPE_BOOLEAN:
			case ESIBaseType.TYPE_STRING:
			case ESIBaseType.TYPE_NSTRING:
			case ESIBaseType.TYPE_BLOB:
			case ESIBaseType.TYPE_CLOB:
			default:
				return null;
		}
	}

	/**
	 * Test if a type is array (existing []) extension.
	 *
	 * @param type input type
	 */
	public static boolean isArray(String type) {
		// Accepts either array spelling; null counts as non-array.
		if (type != null && (type.endsWith(EXT_ARRAY) || type.startsWith("array-of-")))
			return true;
		return false;
	}

	public boolean isArray() {
		return is_array;
	}

	public static boolean isLOB(String type) {
		return TYPE_BLOB.equals(type) || TYPE_CLOB.equals(type);
	}

	public boolean isLOB() {
		return isLOB(type);
	}

	/**
	 * True for the four integer types and the four fractional ones; isInteger below covers only
	 * byte, short, int and long.
	 */
	public static boolean isNumber(String type) {
		if (type == null)
			return false;
		switch (type) {
			case TYPE_BYTE:
			case TYPE_SHORT:
			case TYPE_INT:
			case TYPE_LONG:
			case TYPE_NUMBER:
			case TYPE_FLOAT:
			case TYPE_DOUBLE:
			case TYPE_DECIMAL:
				return true;
			default:
				return false;
		}
	}

	public boolean isNumber() {
		return isNumber(type);
	}

	public static boolean isInteger(String type) {
		if (type == null)
			return false;
		switch (type) {
			case TYPE_BYTE:
			case TYPE_SHORT:
			case TYPE_INT:
			case TYPE_LONG:
				return true;
		}
		return false;
	}

	public boolean isInteger() {
		return isInteger(type);
	}

	public static boolean isDateOrTime(String type) {
		if (type == null)
			return false;
		switch (type) {
			case TYPE_DATE:
			case TYPE_TIME:
			case TYPE_DATETIME:
			case TYPE_TIMESTAMP:
				return true;
			default:
				return false;
		}
	}

	public boolean isDateOrTime() {
		return isDateOrTime(type);
	}

	/**
	 * Maps a java.sql.Types code to a type name. Binary types, ROWID, OTHER and NULL all map to
	 * string, and SQL DATE maps to datetime. ARRAY returns the typedef "nstring[]" instead of a
	 * base name, so its result fits the constructor rather than isType. Any code not listed throws
	 * IllegalArgumentException.
	 */
	public static String getTypeFromSQLTypes(int type) {
		switch (type) {
			case java.sql.Types.DECIMAL:
				return TYPE_DECIMAL;
			case java.sql.Types.NUMERIC:
				return TYPE_NUMBER;
			case java.sql.Types.INTEGER:
				return TYPE_INT;
			case java.sql.Types.SMALLINT:
				return TYPE_SHORT;
			case java.sql.Types.TINYINT:
				return TYPE_BYTE;
			case java.sql.Types.BIGINT:
				return TYPE_LONG;
			case java.sql.Types.BOOLEAN:
			case java.sql.Types.BIT:
				return TYPE_BOOLEAN;
			case java.sql.Types.DATE:
				return TYPE_DATETIME;
			case java.sql.Types.TIME:
			case java.sql.Types.TIME_WITH_TIMEZONE:
				return TYPE_TIME;
			case java.sql.Types.TIMESTAMP:
			case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
				return TYPE_TIMESTAMP;
			case java.sql.Types.REAL:
				return TYPE_FLOAT;
			case java.sql.Types.FLOAT:
			case java.sql.Types.DOUBLE:
				return TYPE_DOUBLE;
			case java.sql.Types.VARCHAR:
			case java.sql.Types.CHAR:
			case java.sql.Types.LONGVARCHAR:
			case java.sql.Types.OTHER:
			case java.sql.Types.ROWID:
			case java.sql.Types.BINARY:
			case java.sql.Types.VARBINARY:
			case java.sql.Types.LONGVARBINARY:
			case java.sql.Types.NULL: {
				return TYPE_STRING;
			}
			case java.sql.Types.LONGNVARCHAR:
			case java.sql.Types.NCHAR:
			case java.sql.Types.NVARCHAR:
				return TYPE_NSTRING;
			case java.sql.Types.BLOB:
				return TYPE_BLOB;
			case java.sql.Types.CLOB:
				return TYPE_CLOB;

			// ARRAY(AS STRING)
			case java.sql.Types.ARRAY:
				return "nstring[]";
			default:
				throw new IllegalArgumentException("SQL Data Type [" + type + "] is not supported!");
		}
	}

	/**
	 * get java.sql.Types from data type
	 * 
	 * @return java.sql.Types of given type.
	 */
	public int getSQLType() {
		// Any array reports ARRAY, whatever its base type.
		if (is_array)
			return java.sql.Types.ARRAY;
		// Datetime and timestamp both map to TIMESTAMP, and blob and clob are not listed, so they
		// fall to OTHER. A round trip through getTypeFromSQLTypes can therefore change the type:
		// date gives DATE, which maps back to datetime.
		switch (type) {
			case TYPE_DATE:
				return java.sql.Types.DATE;
			case TYPE_TIME:
				return java.sql.Types.TIME;
			case TYPE_DATETIME:
				return java.sql.Types.TIMESTAMP;
			case TYPE_TIMESTAMP:
				return java.sql.Types.TIMESTAMP;
			case TYPE_STRING:
				return java.sql.Types.VARCHAR;
			case TYPE_NSTRING:
				return java.sql.Types.NVARCHAR;
			case TYPE_BOOLEAN:
				return java.sql.Types.BOOLEAN;
			case TYPE_NUMBER:
				return java.sql.Types.NUMERIC;
			case TYPE_DECIMAL:
				return java.sql.Types.DECIMAL;
			case TYPE_INT:
				return java.sql.Types.INTEGER;
			case TYPE_SHORT:
				return java.sql.Types.SMALLINT;
			case TYPE_BYTE:
				return java.sql.Types.TINYINT;
			case TYPE_LONG:
				return java.sql.Types.BIGINT;
			case TYPE_FLOAT:
				return java.sql.Types.FLOAT;
			case TYPE_DOUBLE:
				return java.sql.Types.DOUBLE;
			default:
				return java.sql.Types.OTHER;
		}
	}

	@Override
	public String toString() {
		// Always uses the "[]" spelling, so a type built from "array-of-int" prints as "int[]",
		// which the constructor accepts back.
		if (is_array)
			return type + EXT_ARRAY;
		else
			return type;
	}
}
