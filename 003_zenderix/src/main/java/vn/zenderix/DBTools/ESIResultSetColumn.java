/*
 * Describes one column to read from a JDBC ResultSet: a 1-based position or a name, a value type,
 * an optional output name and an action for an absent column. It can be built from an XML element
 * or from explicit values or result-set metadata. getValue reads by position when one is set and
 * by name otherwise, turning an SQL NULL into a typed null value.
 */
package vn.zenderix.DBTools;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ESIResultSetColumn extends ESIBaseType
{

	/**
	 * Only stored here and handed out through getIfAbsent; this class takes no action on it when
	 * reading.
	 */
	public static enum	ABSENT_ACTION	{
		DEFAULT, THROW, IGNORE, NULL
	}

	/**
	 * 1-based position, with 0 meaning no position, since accessByIndex is true only when this is
	 * above 0.
	 */
	private final int					column;
	private final String				colName;
	private final String				toName;
	private final ABSENT_ACTION			ifAbsent;

	/**
	 * The type defaults to "string". Either a positive position or a columnName attribute is
	 * required, so col 0 with no columnName throws. Any ifAbsent value other than ignore, null or
	 * throw falls back to DEFAULT.
	 */
	public ESIResultSetColumn(int col, Element e) throws ESIException
	{
		super(e.hasAttribute("type") ? e.getAttribute("type") : "string");
		this.column = col;
		if (e.hasAttribute("columnName"))
			this.colName = e.getAttribute("columnName");
		else
			this.colName = null;
		if ((this.column <= 0) && (this.colName == null))
			throw new ESIException("column must be from 1 or specify columnName attribute");
		if (e.hasAttribute("toName"))
			this.toName = e.getAttribute("toName");
		else
			this.toName = null;
		if (e.hasAttribute("ifAbsent")) {
			switch (e.getAttribute("ifAbsent")) {
			case "ignore":
				ifAbsent = ABSENT_ACTION.IGNORE;
				break;
			case "null":
				ifAbsent = ABSENT_ACTION.NULL;
				break;
			case "throw":
				ifAbsent = ABSENT_ACTION.THROW;
				break;
			default:
				ifAbsent = ABSENT_ACTION.DEFAULT;
				break;
			}
		} else
			ifAbsent = ABSENT_ACTION.DEFAULT;
	}
	public ESIResultSetColumn(Element e) throws ESIException
	{
		// A missing column attribute gives 0, so the element must then carry columnName; a
		// non-numeric value makes Integer.parseInt throw NumberFormatException before any check
		// runs.
		this(e.hasAttribute("column") ? Integer.parseInt(e.getAttribute("column")) : 0, e);
	}
	public ESIResultSetColumn(int col, String type)
	{
		super(type);
		this.column	= col;
		this.colName = null;
		this.toName = null;
		this.ifAbsent = ABSENT_ACTION.DEFAULT;
	}
	public ESIResultSetColumn(String colName, String type)
	{
		super(type);
		this.column	= 0;
		this.colName	= colName;
		this.toName = null;
		this.ifAbsent = ABSENT_ACTION.DEFAULT;
	}
	public ESIResultSetColumn(int col, int SQLType) throws ESIException
	{
		super(getTypeFromSQLTypes(SQLType));
		this.column	= col;
		this.colName = null;
		this.toName = null;
		this.ifAbsent = ABSENT_ACTION.DEFAULT;
	}
	/**
	 * The output name is the column label from the metadata, so a query alias becomes the name
	 * this column is shown under.
	 */
	public ESIResultSetColumn(int col, ResultSetMetaData meta) throws ESIException, SQLException
	{
		super(getTypeFromSQLTypes(meta.getColumnType(col)));
		this.column	= col;
		this.colName = null;
		this.toName = meta.getColumnLabel(col);
		this.ifAbsent = ABSENT_ACTION.DEFAULT;
	}
	public ESIResultSetColumn(String colName, int SQLType) throws ESIException
	{
		super(getTypeFromSQLTypes(SQLType));
		this.column	= 0;
		this.colName	= colName;
		this.toName = null;
		this.ifAbsent = ABSENT_ACTION.DEFAULT;
	}
	/**
	 * When both are set, getValue uses the position whenever col is above 0 and ignores the name.
	 */
	public ESIResultSetColumn(int col, String colName, int SQLType) throws ESIException
	{
		super(getTypeFromSQLTypes(SQLType));
		this.column	= col;
		this.colName	= colName;
		this.toName = null;
		this.ifAbsent = ABSENT_ACTION.DEFAULT;
	}
	public int getColumn()
	{
		return column;
	}
	public String getColName()
	{
		if (this.colName != null)
			return this.colName;
		// Fallback name for position-only columns, e.g. column 3 gives "col3".
		return "col" + this.column;
	}
	public String getToName()
	{
		return this.toName;
	}
	public boolean accessByIndex()
	{
		return this.column > 0;
	}
	public boolean accessByName()
	{
		return this.colName != null;
	}
	public ABSENT_ACTION getIfAbsent()
	{
		return ifAbsent;
	}
	@Override
	public String toString()
	{
		// Prefers the output name, then the column name, then the "colN" fallback.
		if (this.toName != null)
			return toName;
		return getColName();
	}
	public ESIValue getValue(ResultSet rs) throws ESIException, SQLException
	{
		Object v = null;
		// Position takes precedence over name, so a column built with both is read by index.
		if (this.column > 0)
			v = ESIValue.getValue(type, rs, column);
		else
			v = ESIValue.getValue(type, rs, colName);
		// The null value keeps this column's type and array flag, so callers get a typed NULL
		// rather than Java null.
		if (v == null)
			return ESIValueNULL.buildNULLValue(type, this.isArray());
		return ESIValue.newInstance(type, v);
	}
}
