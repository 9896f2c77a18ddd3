package vn.zenderix.DBTools.Writers;

import java.io.File;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;

import vn.zenderix.DBTools.ESIException;

/**
 * Describes an output format and creates writers for it. Config keys double as element attribute
 * names that the factory copies into setConfigParam.
 */
public interface ESIWriterDescriptor extends Serializable {
	// keys for ConfigParam
	// The root container
	public static final String CONFIG_ROOT_CONTAINER_NAME   = "rootName";
	// The container for result
	public static final String CONFIG_RESULT_CONTAINER_NAME = "resultName";
	// The container for Metadata information of a result set
	public static final String CONFIG_META_CONTAINER_NAME   = "infoName";
	// The container for Data of a result set
	public static final String CONFIG_DATA_CONTAINER_NAME   = "dataName";
	// The container name for a column in an array data line
	public static final String CONFIG_COLUMN_CONTAINER_NAME = "colName";
	// The container name for an array data line in an array data page
	public static final String CONFIG_ROW_CONTAINER_NAME    = "rowName";
	// If set true then the meta information of a result set will be written
	public static final String CONFIG_METAINFO              = "metainfo";
	// If set true then the detail metainfo will be written
	public static final String CONFIG_METAINFO_DETAIL       = "metaDetail";
	public static final String CONFIG_NULL_WRITING          = "nullWrite";
	public static final String CONFIG_ARRAY_AS_STRING       = "arrayAsString"; 

	// If set true then the writer produces error details to client
	public static final String CONFIG_ERROR_DETAIL_NAME     = "errorDetail";
	// If set then the writer produces result(s) under one root or not
	public static final String CONFIG_SINGLE_ROOT_RESULT    = "singleRootResult";

	/**
	 * Base key list that implementations return or extend; the CSV descriptor appends its own
	 * keys. CONFIG_ERROR_DETAIL_NAME is not listed, so the factory never copies it from an element
	 * for descriptors using this list.
	 */
	public static final String[] DEFAULT_CONFIG_KEY = new String[]{
		CONFIG_ROOT_CONTAINER_NAME,
		CONFIG_RESULT_CONTAINER_NAME,
		CONFIG_META_CONTAINER_NAME,
		CONFIG_DATA_CONTAINER_NAME,
		CONFIG_METAINFO,
		CONFIG_METAINFO_DETAIL,
		CONFIG_DATA_CONTAINER_NAME,
		CONFIG_COLUMN_CONTAINER_NAME,
		CONFIG_ROW_CONTAINER_NAME,
		CONFIG_NULL_WRITING,
		CONFIG_ARRAY_AS_STRING,
		CONFIG_SINGLE_ROOT_RESULT
	};

	public static final String DEFAULT_LABEL = "value";

	public static final String DEFAULT_ROOT_CONTAINER  = "writer";
	public static final String DEFAULT_INFO_CONTAINER  = "dataMetaInfo";
	public static final String DEFAULT_RESULT_CONTAINER= "result";
	public static final String DEFAULT_DATA_CONTAINER  = "data";
	public static final String DEFAULT_COL_PREFIX      = "col";
	public static final String DEFAULT_ROW_CONTAINER   = "row";

	public static final String DEF_PARSE_EXCEPTION_CONTAINER = "parseExceptions"; 
	public static final String DEF_ERROR_CONTAINER           = "error"; 
	public static final String DEF_WARNING_CONTAINER         = "warnings";
	public static final String DEF_DEBUG_CONTAINER           = "debugInfo";
	public static final String DEF_DEBUG_SQL_NAME            = "sqlString";

	public ESIWriter newWriter( OutputStream o ) throws ESIException;

	public ESIWriter newFragmentWriter( ESIWriter parent, String name ) throws ESIException;

	public Charset getEncoding();

	public void setEncoding(Charset c) throws ESIException;

	public String getContentType();

	public String getDescriptorType();

	public String[] getAvailableConfigKey();

	/**
	 * Values coming from the factory are always attribute Strings.
	 */
	public void setConfigParam(String key,Object value) throws ESIException;

	public Object getConfigParam(String key);

	public boolean isWriteMetaInfo();

	@Deprecated
	public void setWriteMetaInfo(boolean newVal);

	public boolean isRootIsArray();

	public boolean isNameToLower();

	/**
	 * The factory calls this before applying any config param.
	 */
	public void setBaseDirectory( File dir );
}
