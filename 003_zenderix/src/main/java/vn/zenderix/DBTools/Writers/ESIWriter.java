/*
 * Defines the contract for output writers that serialize documents, result sets, named value sets,
 * value arrays, nested fragments and error or debug information into some format. The methods come
 * in begin/write/end groups, with beginDocument and endDocument framing the output. Writers can be
 * used with try-with-resources and flushed.
 */
package vn.zenderix.DBTools.Writers;

import java.io.Flushable;
import java.io.OutputStream;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import vn.zenderix.DBTools.ESIBaseType;
import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIResultSetColumn;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueArray;
import vn.zenderix.DBTools.ESIValueOutput;

public interface ESIWriter extends AutoCloseable, Flushable
{
	/**
	 * A shared constant for implementations; nothing in the interface itself reads it.
	 */
	public static final int MAX_RESULT_COLUMN_COUNT = 2048;

	public String getWriterType();
	public ESIWriterDescriptor getDescriptor();
	
	public void setProperties(Properties properties);
	
	public boolean isFragment();
	
	public boolean isClosed();
	
	public void beginDocument(String documentName) throws ESIException;
	public void endDocument();
	
	/**
	 * Narrows the AutoCloseable signature so that try-with-resources only has to handle
	 * ESIException.
	 */
	@Override
	public void close() throws ESIException;
	
	public void printParseException(Map<String, ESIException> exceptionMap);
	public void printWarning(List<ESIException> exceptionList);
	public void printException(Exception e);
	public void printException(ESIException e);
	public void printError(String title, String msg);
	public void printDebug(ESIVSet debugInfo);
	public void attachDebugList(List<ESIVSet> debugList);

	/**
	 * The overloads differ in whether a row-fetch limit, column descriptors and per-column outputs
	 * are supplied; the variadic outputs may be left empty.
	 */
	public int writeResultSet(String stmtName, ResultSet rs) throws ESIException;
	public int writeResultSet(String stmtName, ResultSet rs, int fetchRows) throws ESIException;
	public int writeResultSet(String stmtName, ResultSet rs, ESIResultSetColumn[] columnDescs, ESIValueOutput... outputs) throws ESIException;
	public int writeResultSet(String stmtName, ResultSet rs, ESIResultSetColumn[] columnDescs, int fetchRows, ESIValueOutput... outputs) throws ESIException;
	public void beginResultSet(String stmtName, boolean withMeta) throws ESIException;
	public void writeResultSetMeta(String stmtName, String[] columnNames, ESIBaseType[] types) throws ESIException;
	public void writeResultSetRow(String stmtName, String[] columnNames, ESIValueOutput[] outputs, ESIValue... row) throws ESIException;
	public void endResultSet(String stmtName) throws ESIException;
	
	public void beginValueSet(String name) throws ESIException;
	public void writeValueSet(ESIVSet vSet) throws ESIException;
	public void writeValueSet(Map<String, ESIValue> vSet) throws ESIException;
	public void writeValueSet(String name, ESIValue value) throws ESIException;
	public void writeValueSet(String name, String value) throws ESIException;
	public void endValueSet();

	public void beginValueArray(String name) throws ESIException;
	public void writeValueArray(ESIValueArray vArray) throws ESIException;
	public void writeValueArray(List<ESIValue> vArray) throws ESIException;
	public void writeValueArray(ESIValue... vArray) throws ESIException;
	public void endValueArray();
	
	public void writeArray(String name, ESIValue[] vArray) throws ESIException;
	
	/**
	 * Two ways to open a nested fragment, either as a writer chosen by descriptor or as a raw
	 * output stream.
	 */
	public ESIWriter beginFragmentWriter(String name, ESIWriterDescriptor writerDes) throws ESIException;
	public OutputStream beginFragmentWriter(String name) throws ESIException;
	public void endFragmentWriter() throws ESIException;

	/**
	 * Switches an existing writer into fragment mode, which isFragment is presumably meant to
	 * report.
	 */
	public void setWorkAsFragment();
}
