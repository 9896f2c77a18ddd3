/*
 * Wraps one typed scalar or one typed array for database work, where the type is a lowercase name
 * such as "int", "decimal", "date" or "nstring". Values come in from a JDBC ResultSet through
 * buildValue and getValue, or from text through buildValue and _parse, or from plain Java objects
 * through newInstance. They go out through the getX converters, through toString and _toString
 * with an optional format, and through equals and compareTo. Both directions share the same type
 * switch and the format helpers of ESIBaseType, so a new type name has to be added to every
 * switch. Each instance is immutable once built.
 */
package vn.zenderix.DBTools;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.regex.Pattern;

public class ESIValue extends ESIBaseType implements Serializable {

	private static final long serialVersionUID = 5703632621407249818L;

	private static final Pattern PATTERN_DIGITS = Pattern.compile("^\\d+$");

	/**
	 * Holds the scalar payload; the scalar constructor leaves array_value null and the array
	 * constructor leaves this null, so exactly one of the two is used, chosen by isArray().
	 */
	protected final Object value;
	protected final Object[] array_value;

	/**
	 * Shared instances returned for every empty string or nstring built from a ResultSet or from
	 * text. Sharing works because both fields are final and the payload is an immutable String.
	 */
	private static final ESIValue STRING_EMPTY = new ESIValue("string", "");
	private static final ESIValue NSTRING_EMPTY = new ESIValue("nstring", "");

	protected ESIValue(String type, Object value) {
		super(type, false);
		this.value = value;
		this.array_value = null;
	}

	/**
	 * Builds an array value. The payload is stored as given, and a null array stands for an SQL
	 * NULL array.
	 */
	protected ESIValue(String type, boolean is_array, Object[] array_value) {
		super(type, is_array);
		this.value = null;
		this.array_value = array_value;
	}

	/**
	 * Maps a Java object to the matching type name by its runtime class. Date, Time and Timestamp
	 * are copied into new objects, so a later change to the caller's object does not reach this
	 * value. java.time values are converted to their java.sql forms, and Boolean is reduced to the
	 * two canonical constants. A null input becomes a NULL value of type "string", and any other
	 * class throws IllegalArgumentException.
	 */
	static ESIValue newInstance(Object value) {
		if (value == null)
			return ESIValueNULL.buildNULLValue("string");
		if (value instanceof String)
			return new ESIValue("string", value);
		if (value instanceof Byte)
			return new ESIValue("byte", value);
		if (value instanceof Short)
			return new ESIValue("short", value);
		if (value instanceof Integer)
			return new ESIValue("int", value);
		if (value instanceof Long)
			return new ESIValue("long", value);
		if (value instanceof BigDecimal)
			return new ESIValue("decimal", value);
		if (value instanceof Float)
			return new ESIValue("float", value);
		if (value instanceof Double)
			return new ESIValue("double", value);
		if (value instanceof Date)
			return new ESIValue("date", new Date(((Date) value).getTime()));
		if (value instanceof Time)
			return new ESIValue("time", new Time(((Time) value).getTime()));
		if (value instanceof Timestamp)
			return new ESIValue("timestamp", new Timestamp(((Timestamp) value).getTime()));
		if (value instanceof LocalDate)
			return new ESIValue("date", Date.valueOf((LocalDate) value));
		if (value instanceof LocalTime)
			return new ESIValue("time", Time.valueOf((LocalTime) value));
		if (value instanceof LocalDateTime)
			return new ESIValue("timestamp", Timestamp.valueOf((LocalDateTime) value));
		if (value instanceof Boolean)
			return new ESIValue("boolean", (Boolean) value ? Boolean.TRUE : Boolean.FALSE);
		throw new IllegalArgumentException("Not support type of object: " + value.getClass().getName());
	}

	static ESIValue newInstance(String type, Object value) {
		return new ESIValue(type, value);
	}

	static ESIValue newInstance(String type, Object[] value) {
		return new ESIValue(type, true, value);
	}

	/**
	 * Reads one column by index and returns a boxed Java object, or null for SQL NULL. The type
	 * name picks the getter. For date, time and timestamp, getObject is used so that drivers
	 * returning java.time objects are accepted as well as those returning java.sql ones.
	 */
	static Object getValue(String type, ResultSet rs, int colIndex) throws ESIException, SQLException {
		Object v = null;
		switch (type) {
		case "string":
			v = rs.getString(colIndex);
			break;
		case "nstring":
			v = rs.getNString(colIndex);
			break;

		case "byte":
			v = new Byte(rs.getByte(colIndex));
			break;
		case "short":
			v = new Short(rs.getShort(colIndex));
			break;
		case "int":
			v = new Integer(rs.getInt(colIndex));
			break;
		case "long":
			v = new Long(rs.getLong(colIndex));
			break;
		case "decimal":
		case "number":
			v = rs.getBigDecimal(colIndex);
			break;
		case "float":
			v = new Float(rs.getFloat(colIndex));
			break;
		case "double":
			v = new Double(rs.getDouble(colIndex));
			break;

		case "date":
			Object dtObj = rs.getObject(colIndex);
			if (dtObj instanceof LocalDate)
				v = Date.valueOf((LocalDate) dtObj);
			else if (dtObj instanceof Date)
				v = dtObj;
			else if (dtObj != null)
				throw new ESIException("col" + colIndex, "Can not parse from ResultSet for Date " + dtObj + "!");
			break;
		case "time":
			Object tmObj = rs.getObject(colIndex);
			if (tmObj instanceof LocalTime)
				v = Time.valueOf((LocalTime) tmObj);
			else if (tmObj instanceof Time)
				v = tmObj;
			else if (tmObj != null)
				throw new ESIException("col" + colIndex, "Can not parse from ResultSet for Time " + tmObj + "!");
			break;
		// A plain java.sql.Date read for a timestamp column is widened to midnight of that day
		// through toLocalDate().atStartOfDay().
		case "datetime":
		case "timestamp":
			Object tsObj = rs.getObject(colIndex);
			if (tsObj instanceof LocalDateTime)
				v = Timestamp.valueOf((LocalDateTime) tsObj);
			else if (tsObj instanceof Timestamp)
				v = tsObj;
			else if (tsObj instanceof Date)
				v = Timestamp.valueOf(((Date) tsObj).toLocalDate().atStartOfDay());
			else if (tsObj != null)
				throw new ESIException("col" + colIndex,
						"Can not parse from ResultSet for Timestamp " + tsObj + "!");
			break;

		case "boolean":
			v = rs.getBoolean(colIndex);
			break;

		case "clob":
		case "blob":
			throw new IllegalArgumentException("Not call LOB here");

		default:
			throw new ESIException("col" + colIndex, "parse from ResultSet does not support " + type + "!");
		}
		// wasNull is needed because primitive getters such as getInt return 0 for SQL NULL;
		// without this check a NULL int column would come back as 0. It has to follow the getter
		// call on the same column, which the switch above guarantees.
		if (rs.wasNull() || v == null)
			return null;
		else
			return v;
	}

	/**
	 * Reads a column by label. Unlike the index version, dates and times use getDate, getTime and
	 * getTimestamp directly, so no java.time conversion or date-to-midnight widening happens here.
	 * An unknown type throws ESIException without a column field.
	 */
	static Object getValue(String type, ResultSet rs, String colName) throws ESIException, SQLException {
		Object v = null;
		switch (type) {
		case "string":
			v = rs.getString(colName);
			break;
		case "nstring":
			v = rs.getNString(colName);
			break;

		case "byte":
			v = new Byte(rs.getByte(colName));
			break;
		case "short":
			v = new Short(rs.getShort(colName));
			break;
		case "int":
			v = new Integer(rs.getInt(colName));
			break;
		case "long":
			v = new Long(rs.getLong(colName));
			break;
		case "decimal":
		case "number":
			v = rs.getBigDecimal(colName);
			break;
		case "float":
			v = new Float(rs.getFloat(colName));
			break;
		case "double":
			v = new Double(rs.getDouble(colName));
			break;

		case "date":
			v = rs.getDate(colName);
			break;
		case "time":
			v = rs.getTime(colName);
			break;
		case "datetime":
		case "timestamp":
			v = rs.getTimestamp(colName);
			break;

		case "boolean":
			v = rs.getBoolean(colName);
			break;

		case "clob":
		case "blob":
			throw new IllegalArgumentException("Not call LOB here");

		default:
			throw new ESIException("parse from ResultSet does not support " + type + "!");
		}
		if (rs.wasNull() || v == null)
			return null;
		else
			return v;
	}

	/**
	 * Builds an empty, NULL placeholder for a JDBC type code. CLOB and BLOB get their own type
	 * names, and ARRAY gets an array NULL.
	 */
	public static ESIValue buildValue(int sqltype) {
		if (Types.CLOB == sqltype || Types.BLOB == sqltype)
			return ESIValueNULL.buildNULLValue(Types.CLOB == sqltype ? "clob" : "blob");
		if (Types.ARRAY == sqltype)
			return ESIValueNULL.buildNULLValue(getTypeFromSQLTypes(sqltype), true);
		return ESIValueNULL.buildNULLValue(getTypeFromSQLTypes(sqltype));
	}

	public static ESIValue buildNULLValue(String type) {
		return ESIValueNULL.buildNULLValue(type, false);
	}

	public static ESIValue buildNULLValue(String type, boolean is_array) {
		return ESIValueNULL.buildNULLValue(type, is_array);
	}

	/**
	 * Turns one column into an ESIValue. Arrays and LOBs are handled before getValue because
	 * getValue refuses clob and blob. For an ARRAY column the element type comes from the array's
	 * base type rather than the column type, and the elements are cast to Object[].
	 */
	public static ESIValue buildValue(ResultSet rs, int coltype, int column) throws ESIException, SQLException {
		String t = getTypeFromSQLTypes(coltype);
		if (coltype == Types.ARRAY) {
			Array r = rs.getArray(column);
			if (r == null)
				return ESIValueNULL.buildNULLValue(t, true);
			return new ESIValue(getTypeFromSQLTypes(r.getBaseType()), true, (Object[]) r.getArray());
		}
		// LOB columns are loaded by ESIValueLOB; the boolean argument selects CLOB (true) or BLOB
		// (false).
		if (coltype == Types.CLOB || coltype == Types.BLOB)
			return ESIValueLOB.loadLOB(rs, column, coltype == Types.CLOB);

		Object v = getValue(t, rs, column);
		if (v == null)
			return ESIValueNULL.buildNULLValue(t);

		// Empty text reuses the shared constants instead of allocating a new value for each empty
		// cell.
		if (v != null && v instanceof String && ((String) v).isEmpty()) {
			if (t.equals("string"))
				return STRING_EMPTY;
			if (t.equals("nstring"))
				return NSTRING_EMPTY;
		}

		return new ESIValue(t, v);
	}

	/**
	 * Same flow as the index version, but it reads by column label, so the by-name getValue rules
	 * apply for dates and times.
	 */
	public static ESIValue buildValue(ResultSet rs, int coltype, String colName) throws ESIException, SQLException {
		String t = getTypeFromSQLTypes(coltype);
		if (coltype == Types.ARRAY) {
			Array r = rs.getArray(colName);
			if (r == null)
				return ESIValueNULL.buildNULLValue(t, true);
			return new ESIValue(getTypeFromSQLTypes(r.getBaseType()), true, (Object[]) r.getArray());
		}
		if (coltype == Types.CLOB || coltype == Types.BLOB)
			return ESIValueLOB.loadLOB(rs, colName, coltype == Types.CLOB);

		Object v = getValue(t, rs, colName);
		if (v == null)
			return ESIValueNULL.buildNULLValue(t);

		if (v != null && v instanceof String && ((String) v).isEmpty()) {
			if (t.equals("string"))
				return STRING_EMPTY;
			if (t.equals("nstring"))
				return NSTRING_EMPTY;
		}

		return new ESIValue(t, v);
	}

	/**
	 * Parses text into a scalar value using the fixed default formats of parseToVal. The type must
	 * be known and must not be an array type, or ESIException and UnsupportedOperationException
	 * are thrown. Null text gives a NULL value, and empty text for string types gives the shared
	 * empty instance.
	 */
	public static ESIValue buildValue(String type, String val) throws ESIException {
		final String mytype = getType(type);
		final boolean isArray = isArray(type);
		if (mytype == null)
			throw new ESIException("Unknown type " + type);
		if (isArray)
			throw new UnsupportedOperationException("buildValue not for array type");
		if (val == null)
			return ESIValueNULL.buildNULLValue(mytype, isArray);
		if (val.isEmpty()) {
			if (mytype.equals("string"))
				return STRING_EMPTY;
			if (mytype.equals("nstring"))
				return NSTRING_EMPTY;
		}
		// The original type string, not the resolved mytype, is passed on, so parsing follows the
		// caller's spelling of the type.
		return newInstance(type, parseToVal(type, val));
	}

	/**
	 * Tạo đối tượng ESIValue từ kiểu và chuỗi chứa dữ liệu và format.
	 * 
	 * @param type      Kiểu của dữ liệu.
	 * @param val       Chuỗi chứa dữ liệu.
	 * @param format    Format của dữ liệu.
	 * @param trimSpace Cắt bỏ dấu cách thừa đầu và cuối chuỗi.
	 * @return
	 * @throws ESIException
	 */
	public static ESIValue buildValue(String type, String val, String format, boolean trimSpace) throws ESIException {
		// Follows the same checks as the two-argument version, but parses with the caller's format
		// and trim choice through _parse instead of the fixed formats.
		final String mytype = getType(type);
		final boolean isArray = isArray(type);
		if (mytype == null)
			throw new ESIException("Unknown type " + type);
		if (isArray)
			throw new UnsupportedOperationException("buildValue not for array type");
		if (val == null)
			return ESIValueNULL.buildNULLValue(mytype, false);
		if (val.isEmpty()) {
			if (mytype.equals("string"))
				return STRING_EMPTY;
			if (mytype.equals("nstring"))
				return NSTRING_EMPTY;
		}
		return newInstance(type, _parse(type, val, format, trimSpace));
	}

	/**
	 * Builds an array value from text items. Each item is parsed in turn, and the first failure is
	 * rethrown with the field name "item" plus its index; for example, a bad third item reports
	 * "item2". A null array gives a NULL array value.
	 */
	public static ESIValue buildValue(String type, String[] valarray) throws ESIException {
		final String mytype = getType(type);
		if (mytype == null)
			throw new ESIException("Unknown type " + type);
		if (valarray == null)
			return ESIValueNULL.buildNULLValue(mytype, true);
		// String arrays need no parsing and are only copied, so a later change to the caller's
		// array does not alter this value.
		if (type.equals("string") || type.equals("nstring"))
			return newInstance(mytype, Arrays.copyOf(valarray, valarray.length));
		Object[] new_array_value = new Object[valarray.length];
		for (int i = 0; i < valarray.length; i++) {
			try {
				new_array_value[i] = parseToVal(mytype, valarray[i]);
			} catch (ESIException e) {
				throw new ESIException("item" + i, e.getMessage(), e.getCause());
			}
		}
		return newInstance(mytype, new_array_value);
	}

	/**
	 * Converts a long according to the type through parseToVal. For example, "boolean" with 5
	 * gives true, "date" treats the number as epoch milliseconds, and "byte" with 300 narrows to
	 * 44.
	 */
	public static ESIValue buildValue(String type, long val) throws ESIException {
		final String mytype = getType(type);
		if (mytype == null)
			throw new ESIException("Unknown type " + type);
		return new ESIValue(mytype, parseToVal(mytype, val));
	}

	/**
	 * The double is passed as its text form, so integer types reject it: String.valueOf(3.0) is
	 * "3.0", and Integer.valueOf("3.0") throws NumberFormatException, which is not wrapped in
	 * ESIException.
	 */
	public static ESIValue buildValue(String type, double val) throws ESIException {
		final String mytype = getType(type);
		if (mytype == null)
			throw new ESIException("Unknown type " + type);
		return new ESIValue(mytype, parseToVal(mytype, String.valueOf(val)));
	}

	/**
	 * A value is NULL when the payload for its kind (scalar or array) is absent; an empty string
	 * or an empty array is not NULL.
	 */
	public boolean isNull() {
		if (isArray())
			return array_value == null;
		return value == null;
	}

	/**
	 * Empty means NULL, a zero-length array, or an empty string. Numbers, dates and booleans are
	 * never empty when present, so a numeric 0 is not empty.
	 */
	public boolean isEmpty() {
		if (isArray())
			return (array_value == null || array_value.length == 0);
		if (value == null)
			return true;
		switch (type) {
		case "string":
		case "nstring":
			return ((String) value).isEmpty();
		}
		return false;
	}

	/**
	 * Gives a truthiness test per type: non-empty text and arrays, dates at any instant other than
	 * epoch 0, non-zero numbers, and true booleans. An unmatched type or a NULL value is false.
	 */
	public boolean isTrue() {
		if (isArray())
			return (array_value != null && array_value.length > 0);
		if (value != null) {
			switch (type) {
			case "string":
			case "nstring":
				return !((String) value).isEmpty();
			case "date":
				return ((Date) value).getTime() != 0;
			case "datetime":
			case "timestamp":
				return ((Timestamp) value).getTime() != 0;
			case "time":
				return ((Time) value).getTime() != 0;
			case "byte":
				return ((Byte) value).byteValue() != 0;
			case "short":
				return ((Short) value).shortValue() != 0;
			case "int":
				return ((Integer) value).intValue() != 0;
			case "long":
				return ((Long) value).longValue() != 0;
			case "decimal":
			case "number":
				return ((BigDecimal) value).compareTo(BigDecimal.ZERO) != 0;
			case "float":
				// Float.compareTo treats NaN as equal to NaN, so a NaN float or double counts as
				// false rather than true.
				return ((Float) value).compareTo(Float.NaN) != 0 && ((Float) value).compareTo(0f) != 0;
			case "double":
				return ((Double) value).compareTo(Double.NaN) != 0 && ((Double) value).compareTo(0d) != 0;
			case "boolean":
				return ((Boolean) value);
			}
		}
		return false;
	}

	/**
	 * Value equality across types. Arrays, NULLs and a null argument are never equal. For the same
	 * type the payloads are compared with equals, and two empty values count as unequal. For
	 * different types this value's category picks the comparison.
	 */
	public boolean equals(ESIValue v) throws ESIException {
		if (value == null || v == null || isArray() || v.isArray())
			return false;
		if (type.equals(v.getType())) {
			if (value == null)
				return false;
			if (v.isEmpty() && this.isEmpty())
				return false;

			return value.equals(v.value);
		} else {
			// Across types, dates and integers compare as long (epoch milliseconds for dates),
			// other numbers as double, and everything else by default-format text. So an int 5
			// equals a long 5, and a double 2.5 equals a decimal 2.5.
			if (v.isEmpty() || this.isEmpty())
				return false;
			if (isDateOrTime() || isInteger())
				return v.getLong().longValue() == this.getLong().longValue();
			if (isNumber()) {
				return v.getDouble().doubleValue() == this.getDouble().doubleValue();
			} else {
				return this.toString().equals(v.toString());
			}
		}
	}

	/**
	 * Compares the default-format text with s; an empty value matches the empty string, and since
	 * toString renders NULL as "", a NULL value also matches "".
	 */
	public boolean equals(String s) {
		if (s == null)
			return false;
		if (this.isEmpty() && s.isEmpty())
			return true;
		return this.toString().equals(s);
	}

	/**
	 * Arrays always compare as 0. A null value sorts after a non-null one, and an empty value
	 * sorts before a non-empty one. The category of this value, not of v, decides whether the
	 * comparison goes by long, boolean, decimal, double or string.
	 */
	public int compareTo(ESIValue v) throws ESIException {
		if (isArray() || v.isArray())
			return 0;
		if (v == null || v.value == null) {
			if (value == null)
				return 0;
			else
				return -1;
		}

		if (value == null)
			return 1;
		if (v.isEmpty() && this.isEmpty())
			return 0;
		if (!this.isEmpty() && v.isEmpty())
			return 1;
		if (this.isEmpty() && !v.isEmpty())
			return -1;

		if (this.isDateOrTime() || this.isInteger()) {
			long v1 = this.getLong();
			long v2 = v.getLong();
			if (v1 > v2)
				return 1;
			if (v1 < v2)
				return -1;
			return 0;
		}
		if (this.type.equals("boolean")) {
			if (!((Boolean) value) && v.isTrue())
				return -1;
			if (((Boolean) value) && !v.isTrue())
				return 1;
			return 0;
		}

		if (this.type.equals("decimal") || this.type.equals("number"))
			return this.getDecimal().compareTo(v.getDecimal());

		if (this.type.equals("float") || this.type.equals("double")) {
			double d1 = this.getDouble();
			double d2 = v.getDouble();
			if (d1 > d2)
				return 1;
			if (d1 < d2)
				return -1;
			return 0;
		}

		return this.toString().compareTo(v.toString());
	}

	/**
	 * Accepts only ESIValue arguments and then compares this value's text with the argument's
	 * default toString output.
	 */
	@Override
	public boolean equals(Object s) {
		if (!(s instanceof ESIValue))
			return false;
		return this.equals(s.toString());
	}

	/**
	 * Tạo đối tượng theo chuỗi chứa dữ liệu.
	 * 
	 * @param type      Kiểu của đối tượng.
	 * @param val       Chuỗi chứa dữ liệu.
	 * @param format    Format của dữ liệu.
	 * @param trimSpace Cắt bỏ dấu cách thừa đầu và cuối chuỗi.
	 * @return
	 * @throws ESIException
	 */
	protected static Object _parse(String type, String val, String format, boolean trimSpace) throws ESIException {
		if (val == null)
			return null;

		Object data = null;

		// Numbers and dates are always trimmed, whatever trimSpace says; only string types honour
		// the flag.
		if (trimSpace || isNumber(type) || isDateOrTime(type))
			val = val.trim();

		// For every type except string and nstring, empty text after trimming means NULL, which is
		// why the later per-type isEmpty checks never see empty input.
		if (!type.equals("string") && !type.equals("nstring") && val.isEmpty())
			return null;

		try {
			switch (type) {
			case "date":
			case "datetime":
			case "timestamp":
				if (val.isEmpty())
					return null;

				// Quarter formats: "yyyy-QE" maps to the quarter's last day, others to its first day
				if (format.startsWith("yyyy-Q")) {
					// The seventh character holds the quarter digit. Input shorter than seven
					// characters throws StringIndexOutOfBoundsException, which is not wrapped in
					// ESIException. For a quarter digit of 3 the default format appends "07-01" to
					// the first four characters, and "yyyy-QE" appends "09-30". Any digit other
					// than 1, 2 or 3 is treated as the fourth quarter.
					char q = val.charAt(6);
					String qs;
					if (format.equals("yyyy-QE"))
						if (q == '1')
							qs = "03-31";
						else if (q == '2')
							qs = "06-30";
						else if (q == '3')
							qs = "09-30";
						else
							qs = "12-31";
					else if (q == '1')
						qs = "01-01";
					else if (q == '2')
						qs = "04-01";
					else if (q == '3')
						qs = "07-01";
					else
						qs = "10-01";
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
					data = new Date(df.parse(val.substring(0, 4) + "-" + qs).getTime());
					return data;
				}
				// An all-zero date prefix is read as NULL rather than as a parse error.
				if (val.startsWith("0000-00-00"))
					return data;
				// Text matching PATTERN_INTEGER is taken as epoch milliseconds through
				// Long.parseLong, before any date pattern is tried.
				if (PATTERN_INTEGER.matcher(val).matches()) {
					data = type.equals("date") ? new Date(Long.parseLong(val)) : new Timestamp(Long.parseLong(val));
					return data;
				}

				SimpleDateFormat df;
				// Recognised layouts take priority over the caller's format. The ISO pattern comes
				// first, then the space-separated date-time pattern, then a plain year-month-day
				// only for "date"; only after these does the supplied format apply.
				if (PATTERN_DATETIME_ISO.matcher(val).matches()) {
					df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
				} else if (PATTERN_DATETIME_YMDHMS.matcher(val).matches()) {
					df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				} else if (type.equals("date") && PATTERN_DATE_YMD.matcher(val).matches()) {
					df = new SimpleDateFormat("yyyy-MM-dd");
				} else if (type.equals("date"))
					df = getDateFormat(format);
				else
					df = getDateTimeFormat(format);

				if (type.equals("date"))
					data = new Date(df.parse(val).getTime());
				else
					data = new Timestamp(df.parse(val).getTime());
				break;

			case "time":
				// "24:00:00" yields a NULL time rather than being parsed.
				if ("24:00:00".equals(val))
					break;
				if (!val.isEmpty()) {
					df = getTimeFormat(format);
					data = new Time(df.parse(val).getTime());
				}
				break;

			case "byte":
				if (!val.isEmpty())
					data = Byte.parseByte(val);
				break;
			case "short":
				if (!val.isEmpty())
					data = Short.parseShort(val);
				break;
			case "int":
				// With a format, DecimalFormat is set to parse integers only and stops at the
				// fraction. For example, format "#,##0" reads "1,234.9" as 1234, and values wider
				// than int are narrowed by intValue().
				if (!val.isEmpty()) {
					if (format == null || format.isEmpty())
						data = Integer.parseInt(val);
					else {
						final DecimalFormat nf = new DecimalFormat(format);
						nf.setParseIntegerOnly(true);
						data = new Integer(nf.parse(val).intValue());
					}
				}
				break;
			case "long":
				if (!val.isEmpty()) {
					if (format == null || format.isEmpty())
						data = Long.parseLong(val);
					else {
						final DecimalFormat nf = new DecimalFormat(format);
						nf.setParseIntegerOnly(true);
						data = new Long(nf.parse(val).longValue());
					}
				}
				break;

			case "decimal":
			case "number":
				if (!val.isEmpty()) {
					if (format == null || format.isEmpty())
						data = new BigDecimal(val);
					else {
						final DecimalFormat nf = new DecimalFormat(format);
						nf.setParseBigDecimal(true);
						data = (BigDecimal) nf.parse(val);
					}
				}
				break;
			case "float":
				if (!val.isEmpty()) {
					if (format == null || format.isEmpty())
						data = Float.parseFloat(val);
					else {
						final DecimalFormat nf = new DecimalFormat(format);
						data = new Float(nf.parse(val).floatValue());
					}
				}
				break;
			case "double":
				if (!val.isEmpty()) {
					if (format == null || format.isEmpty())
						data = Double.parseDouble(val);
					else {
						final DecimalFormat nf = new DecimalFormat(format);
						data = new Double(nf.parse(val).doubleValue());
					}
				}
				break;

			// Only "0" is false; any other non-empty text is true, so "false" and "no" both parse
			// as true.
			case "boolean":
				if (val == null || val.isEmpty())
					data = Boolean.FALSE;
				else if ("0".equals(val))
					data = Boolean.FALSE;
				else
					data = Boolean.TRUE;
				break;

			case "string":
			case "nstring":
				data = val;
				break;
			}
		} catch (NumberFormatException | ParseException e) {
			// Only NumberFormatException and ParseException are turned into ESIException. The
			// message carries the text, the type and the format when one was given.
			throw new ESIException("Can not parse \"" + val + "\" as '" + type + "', "
					+ (format != null ? " format '" + format + "', " : "") + e.getMessage());
		}

		return data;
	}

	/**
	 * The default for non-LOB values: nothing to release, and the getBlob and getClob accessors
	 * below refuse the call.
	 */
	public void free() {
	}

	public Blob getBlob(Connection conn) throws SQLException, ESIException {
		throw new UnsupportedOperationException("Not a BLOB object");
	}

	public Clob getClob(Connection conn) throws SQLException, ESIException {
		throw new UnsupportedOperationException("Not a CLOB object");
	}

	/**
	 * Returns a java.sql.Date view of the value. Numeric and boolean types are read as epoch
	 * milliseconds through getLong, so true gives 1 ms after the epoch. Text is parsed with the
	 * default date format and trimming. Types not listed, such as byte, int and time, throw
	 * IllegalStateException.
	 */
	public Date getDate() throws ESIException {
		if (isArray())
			throw new UnsupportedOperationException("Array type does not allow calling getDate()!");
		if (value == null)
			return null;

		switch (type) {
		case "date":
			return (Date) value;
		case "datetime":
		case "timestamp":
			return new Date(((Timestamp) value).getTime());
		case "long":
		case "decimal":
		case "number":
		case "float":
		case "double":
		case "boolean":
			return new Date(getLong().longValue());
		case "string":
		case "nstring":
			return (Date) _parse("date", (String) value, getDefaultFormat("date"), true);
		}
		throw new IllegalStateException("getDate() failed with type " + type);
	}

	/**
	 * Same conversion rules as getDate, but for Timestamp. Byte, short, int, time and boolean are
	 * not listed here and throw IllegalStateException.
	 */
	public Timestamp getTimestamp() throws ESIException {
		if (isArray())
			throw new UnsupportedOperationException("Array type does not allow calling getTimestamp()!");
		if (value == null)
			return null;

		switch (type) {
		case "date":
			return new Timestamp(((Date) value).getTime());
		case "datetime":
		case "timestamp":
			return (Timestamp) value;
		case "long":
		case "decimal":
		case "number":
		case "float":
		case "double":
			return new Timestamp(getLong().longValue());
		case "string":
		case "nstring":
			return (Timestamp) _parse("timestamp", (String) value, getDefaultFormat("timestamp"), true);
		}
		throw new IllegalStateException("getTimestamp() failed with type " + type);
	}

	/**
	 * Converts to Time. A date or timestamp keeps its full millisecond instant, not only the time
	 * of day, and numbers are epoch milliseconds.
	 */
	public Time getTime() throws ESIException {
		if (isArray())
			throw new UnsupportedOperationException("Array type does not allow calling getTime()!");
		if (value == null)
			return null;

		switch (type) {
		case "time":
			return (Time) value;
		case "date":
			return new Time(((Date) value).getTime());
		case "datetime":
		case "timestamp":
			return new Time(((Timestamp) value).getTime());
		case "long":
		case "decimal":
		case "number":
		case "float":
		case "double":
			return new Time(getLong().longValue());
		case "string":
		case "nstring":
			return (Time) _parse("time", (String) value, getDefaultFormat("time"), true);
		}
		throw new IllegalStateException("getDate() failed with type " + type);
	}

	/**
	 * Non-float values go through getDouble and are then narrowed, so they follow getDouble's
	 * rules for text and dates.
	 */
	public Float getFloat() {
		if (isArray())
			throw new UnsupportedOperationException("Array type does not allow calling getFloat()!");
		if (value == null)
			return null;

		if (type.equals("float"))
			return (Float) value;

		return getDouble().floatValue();
	}

	/**
	 * Every scalar type converts here. Dates become epoch milliseconds, a boolean becomes 1 or 0,
	 * and text goes through Double.parseDouble, which throws NumberFormatException on non-numeric
	 * text.
	 */
	public Double getDouble() {
		if (isArray())
			throw new UnsupportedOperationException("Array type does not allow calling getDouble()!");
		if (value == null)
			return null;

		switch (type) {
		case "date":
			return new Double((double) ((Date) value).getTime());
		case "datetime":
		case "timestamp":
			return new Double((double) ((Timestamp) value).getTime());
		case "time":
			return new Double((double) ((Time) value).getTime());
		case "byte":
			return (double) ((Byte) value).byteValue();
		case "short":
			return (double) ((Short) value).shortValue();
		case "int":
			return (double) ((Integer) value).intValue();
		case "long":
			return (double) ((Long) value).longValue();
		case "decimal":
		case "number":
			return ((BigDecimal) value).doubleValue();
		case "float":
			return (double) ((Float) value).floatValue();
		case "double":
			return (Double) value;
		case "boolean":
			return new Double(((Boolean) value) ? 1d : 0d);
		case "string":
		case "nstring":
			return Double.parseDouble((String) value);
		}
		throw new IllegalStateException("getDouble() failed with type " + type);
	}

	public Byte getByte() {
		if (isArray())
			throw new UnsupportedOperationException("Array type does not allow calling getByte()!");
		if (value == null)
			return null;

		if (type.equals("byte"))
			return (Byte) value;

		// Goes through getLong and narrows, so an int of 300 becomes the byte 44 and the text
		// "300" does the same.
		return getLong().byteValue();
	}

	public Short getShort() {
		if (isArray())
			throw new UnsupportedOperationException("Array type does not allow calling getShort()!");
		if (value == null)
			return null;

		if (type.equals("short"))
			return (Short) value;

		return getLong().shortValue();
	}

	public Integer getInt() {
		if (isArray())
			throw new UnsupportedOperationException("Array type does not allow calling getInt()!");
		if (value == null)
			return null;

		if (type.equals("int"))
			return (Integer) value;

		return getLong().intValue();
	}

	/**
	 * The common integer path behind getByte, getShort and getInt. Fractions are cut toward zero,
	 * so a double of -2.7 gives -2. Text must be a plain integer, since "1.5" makes Long.parseLong
	 * throw NumberFormatException.
	 */
	public Long getLong() {
		if (isArray())
			throw new UnsupportedOperationException("Array type does not allow calling getLong()!");
		if (value == null)
			return null;

		switch (type) {
		case "date":
			return ((Date) value).getTime();
		case "datetime":
		case "timestamp":
			return ((Timestamp) value).getTime();
		case "time":
			return ((Time) value).getTime();
		case "byte":
			return ((Byte) value).longValue();
		case "short":
			return ((Short) value).longValue();
		case "int":
			return ((Integer) value).longValue();
		case "long":
			return (Long) value;
		case "decimal":
		case "number":
			return ((BigDecimal) value).longValue();
		case "float":
			return ((Float) value).longValue();
		case "double":
			return ((Double) value).longValue();
		case "boolean":
			return new Long(((Boolean) value) ? 1L : 0L);
		case "string":
		case "nstring":
			return Long.parseLong((String) value);
		}
		throw new IllegalStateException("getByte()/getShort()/getInt()/getLong() failed with type " + type);
	}

	/**
	 * Integer-like and date types go through getLong. float and double use BigDecimal.valueOf,
	 * which works from the number's shortest decimal text, so 0.1 stays 0.1 rather than the exact
	 * binary expansion.
	 */
	public BigDecimal getDecimal() {
		if (isArray())
			throw new UnsupportedOperationException("Array type does not allow calling getDecimal()!");
		if (value == null)
			return null;

		switch (type) {
		case "date":
		case "datetime":
		case "timestamp":
		case "time":
		case "byte":
		case "short":
		case "int":
		case "long":
			return new BigDecimal(getLong().longValue());
		case "decimal":
		case "number":
			return (BigDecimal) value;
		case "float":
			return BigDecimal.valueOf((Float) value);
		case "double":
			return BigDecimal.valueOf((Double) value);
		case "boolean":
			return new BigDecimal(((Boolean) value) ? 1 : 0);
		case "string":
		case "nstring":
			return new BigDecimal((String) value);
		}
		throw new IllegalStateException("getDecimal() failed with type " + type);
	}

	/**
	 * Only non-boolean numbers and dates compare against zero. Any other type is true when not
	 * empty, so the text "0" gives true here, while _parse reads "0" as false.
	 */
	public Boolean getBoolean() {
		if (isArray())
			throw new UnsupportedOperationException("Array type does not allow calling getBoolean()!");
		if (value == null)
			return null;

		if (type.equals("boolean"))
			return (Boolean) value;

		if (isInteger() || isDateOrTime())
			return getLong().longValue() != 0L;
		if (isNumber())
			return getDouble().doubleValue() != 0d;

		return !isEmpty();
	}

	/**
	 * Formats with the default format that ESIBaseType gives for this value's type.
	 */
	@Override
	public String toString() {
		return toString(getDefaultFormat(type));
	}

	public String toString(String format) {
		// Arrays join their items with commas, and null items leave an empty slot, so the items 1,
		// null and 3 print as "1,,3". A NULL array or scalar prints as "".
		if (isArray()) {
			if (array_value == null)
				return "";
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < array_value.length; i++) {
				if (i > 0)
					sb.append(',');
				if (array_value[i] != null)
					sb.append(_toString(array_value[i], format));
			}
			return sb.toString();
		}
		if (value == null)
			return "";
		return _toString(value, format);
	}

	/**
	 * Formats one payload item by this value's type. It is also used for array items, which share
	 * the array's type.
	 */
	protected String _toString(Object data, String format) {
		if (data == null)
			return "";

		if (format == null)
			format = this.getDefaultFormat();
		switch (type) {
		case "date":
			// A quarter format prints the year and the quarter taken from the month. For example,
			// a date in month 05 prints its year followed by "-Q2".
			if (format.startsWith("yyyy-Q")) {
				SimpleDateFormat df = new SimpleDateFormat("MM");
				String m = df.format((Date) data);
				df = new SimpleDateFormat("yyyy");
				String y = df.format((Date) data);
				String qs;
				if (m.equals("01") || m.equals("02") || m.equals("03"))
					qs = "Q1";
				else if (m.equals("04") || m.equals("05") || m.equals("06"))
					qs = "Q2";
				else if (m.equals("07") || m.equals("08") || m.equals("09"))
					qs = "Q3";
				else
					qs = "Q4";
				return y + "-" + qs;
			}
			SimpleDateFormat df = getDateFormat(format);
			return df.format((Date) data);
		case "datetime":
		case "timestamp":
			df = getDateTimeFormat(format);
			return df.format((Timestamp) data);
		case "time":
			df = getTimeFormat(format);
			return df.format((Time) data);

		case "byte":
			return ((Byte) data).toString();
		case "short":
			return ((Short) data).toString();
		case "int":
			if (format == null || format.isEmpty())
				return ((Integer) data).toString();
			else {
				final DecimalFormat nf = new DecimalFormat(format);
				return nf.format((Integer) data);
			}
		case "long":
			if (format == null || format.isEmpty())
				return ((Long) data).toString();
			else {
				final DecimalFormat nf = new DecimalFormat(format);
				return nf.format((Long) data);
			}
		case "decimal":
		case "number":
			if (format == null || format.isEmpty())
				return ((BigDecimal) data).toString();
			else {
				final DecimalFormat nf = new DecimalFormat(format);
				return nf.format((BigDecimal) data);
			}
		case "float":
			if (format == null || format.isEmpty())
				return ((Float) data).toString();
			else {
				final DecimalFormat nf = new DecimalFormat(format);
				return nf.format((Float) data);
			}
		case "double":
			if (format == null || format.isEmpty())
				return ((Double) data).toString();
			else {
				final DecimalFormat nf = new DecimalFormat(format);
				return nf.format((Double) data);
			}
		case "boolean":
			if (format != null && format.equalsIgnoreCase("yes/no")) {
				if ((Boolean) data)
					return "yes";
				else
					return "no";
			}
			if (format != null && format.equalsIgnoreCase("on/off")) {
				if ((Boolean) data)
					return "on";
				else
					return "off";
			}
			return ((Boolean) data).toString();

		case "string":
		case "nstring":
			// "length(n)" truncates the string to at most n characters
			if (format != null && format.matches("^length\\(\\d+\\)$")) {
				// The digits sit between "length(" (seven characters) and the closing bracket. For
				// example, "length(5)" turns "abcdefgh" into "abcde", and shorter strings are
				// returned whole.
				int len = Integer.parseInt(format.substring(7, format.length() - 1));
				return ((String) data).substring(0, Math.min(len, ((String) data).length()));
			}
			return (String) data;

		case "blob":
		case "clob":
			throw new IllegalStateException("Not toString for LOB here");
		}
		return "";
	}

	/**
	 * Returns 0 for scalars as well as for a NULL array.
	 */
	public int arraySize() {
		if (!isArray() || array_value == null)
			return 0;
		return array_value.length;
	}

	/**
	 * Wraps one element as a scalar of the array's type. An index out of range, a scalar, or a
	 * NULL array gives null.
	 */
	public ESIValue getArrayItem(int i) {
		if (!isArray() || array_value == null || i < 0 || i >= array_value.length)
			return null;
		return new ESIValue(type, array_value[i]);
	}

	/**
	 * Parses text with fixed formats, used by the format-less buildValue overloads. Integer and
	 * float types go straight to valueOf, so their NumberFormatException is not wrapped. Dates,
	 * decimals and booleans go through _parse and its wrapping.
	 */
	private static Object parseToVal(String type, String val) throws ESIException {
		if (val == null)
			return null;
		if (!type.equals("string") && !type.equals("nstring") && val.isEmpty())
			return null;
		switch (type) {
		case "date":
			return _parse(type, val, "yyyy-MM-dd", true);
		case "datetime":
		case "timestamp":
			return _parse(type, val, "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", true);
		case "time":
			return _parse(type, val, "HH:mm:ss", true);
		case "byte":
			return Byte.valueOf(val);
		case "short":
			return Short.valueOf(val);
		case "int":
			return Integer.valueOf(val);
		case "long":
			return Long.valueOf(val);
		case "decimal":
		case "number":
			return _parse(type, val, null, true);
		case "float":
			return Float.valueOf(val);
		case "double":
			return Double.valueOf(val);
		case "boolean":
			return _parse("boolean", val, null, false);
		case "string":
		case "nstring":
			return val;
		}
		return null;
	}

	/**
	 * Converts a long by plain Java casts with no range check, so narrowing wraps around; dates
	 * and times take it as epoch milliseconds.
	 */
	private static Object parseToVal(String type, long val) throws ESIException {
		switch (type) {
		case "date":
			return new Date(val);
		case "datetime":
		case "timestamp":
			return new Timestamp(val);
		case "time":
			return new Time(val);
		case "byte":
			return (byte) val;
		case "short":
			return (short) val;
		case "int":
			return (int) val;
		case "long":
			return val;
		case "decimal":
		case "number":
			return BigDecimal.valueOf(val);
		case "float":
			return (float) val;
		case "double":
			return (double) val;
		case "boolean":
			return val != 0;
		case "string":
		case "nstring":
			return String.valueOf(val);
		}
		return null;
	}

	/**
	 * Returns this unchanged for NULL or non-text values. Otherwise it builds a new value and
	 * keeps null array items as null.
	 */
	public ESIValue toUpperCase() {
		if (isArray()) {
			if (array_value == null || !(type.equals("string") || type.equals("nstring")))
				return this;
			Object[] new_array_value = new Object[array_value.length];
			for (int i = 0; i < array_value.length; i++) {
				if (array_value[i] != null)
					new_array_value[i] = ((String) array_value[i]).toUpperCase();
			}
			return newInstance(type, new_array_value);
		}
		if (value == null || !(type.equals("string") || type.equals("nstring")))
			return this;
		return newInstance(type, ((String) value).toUpperCase());
	}

	/**
	 * Same rules as toUpperCase, but lowercasing.
	 */
	public ESIValue toLowerCase() {
		if (isArray()) {
			if (array_value == null || !(type.equals("string") || type.equals("nstring")))
				return this;
			Object[] new_array_value = new Object[array_value.length];
			for (int i = 0; i < array_value.length; i++) {
				if (array_value[i] != null)
					new_array_value[i] = ((String) array_value[i]).toLowerCase();
			}
			return newInstance(type, new_array_value);
		}
		if (value == null || !(type.equals("string") || type.equals("nstring")))
			return this;
		return newInstance(type, ((String) value).toLowerCase());
	}

	/**
	 * Returns the stored payload object itself, which is null for arrays and for NULL scalars.
	 */
	public Object getValue() {
		return value;
	}

	public Object[] getArrayValue() {
		return array_value;
	}

}
