/*
 * Reads one value of the configured type from a JDBC ResultSet or from an ESIVSet, located by
 * column index or column name taken from an XML element. Parse settings come from the superclass
 * constructor; the column attribute wins over columnName, leaving the index at 1 when neither is
 * present.
 */
package vn.zenderix.DBTools;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

public class ESIValueParseResultSet extends ESIValueParse {
	private int column=1;
	private String colName = null;

	public ESIValueParseResultSet(Element e) throws ESIException {
		super(e);
		// Integer.parseInt throws NumberFormatException for a non-numeric column attribute;
		// colName then stays null.
		if(e.hasAttribute("column"))
			column = Integer.parseInt(e.getAttribute("column"));
		else if(e.hasAttribute("columnName"))
			colName = e.getAttribute("columnName");
	}

	/**
	 * Get object from ResultSet
	 */
	public Object getObj(ResultSet rs) throws ESIException, SQLException {
		Object v = null;
		if(colName != null)
			v = ESIValue.getValue(type, rs, colName);
		else
			v = ESIValue.getValue(type, rs, column);
		return v;
	}

	/**
	 * Parse from ResultSet to ESIValue
	 */
	public ESIValue getValue(ResultSet rs) throws ESIException, SQLException {
		// Array types are rejected because a single column read yields one scalar value.
		if(isArray()) // ResultSet does not have ESIValue-Array, only use ResultSet->Array->ESIValue[] 
			throw new ESIException("You must create ESIValueArray to build ESIValue type array");
		Object v;
		if(colName != null)
			v = ESIValue.getValue(type, rs, colName);
		else if(column > 0)
			v = ESIValue.getValue(type, rs, column);
		else return ESIValueNULL.buildNULLValue(type);
		
		return ESIValue.newInstance(type, v);
	}

	public ESIValue getValue(ESIVSet set) throws ESIException {
		// Values from a set are cast to this type through an ESIValueOutput using the default
		// format.
		ESIValueOutput out = new ESIValueOutput(this);
		if(colName != null)
			return out.castValue(set.get(colName));
		else
			return out.castValue(set.get(column));
	}

	/**
	 * Get column it parsed
	 */
	public int getColumn() {
		return column;
	}

	/**
	 * Get column name it parsed
	 */
	public String getColumnName() {
		return colName;
	}
}
