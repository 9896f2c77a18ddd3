package vn.zenderix.DBTools.Writers;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;

import vn.zenderix.DBTools.ESIException;

/**
 * Simple ESI Driver for output XML format result with content type
 * "application/xml".
 * 
 * Structure:
 * <blockquote>
 * ESI-XML &lt;?xml version="1.0"?&gt; [root AtomicType]{@code =="array"?} :
 * ESI-Result [result AtomicType]{@code =="object"} ({@code partial array ==}
 * {@link #singleRootResult}{@code =="false"?}) :<br>
 * * : data-S [list/array AtomicType]{@code =="array"} :<br>
 * * : * : data [object/struct AtomicType]{@code =="object"} :<br>
 * * : * * : col_1 [AtomicType] : col_n [AtomicType]<br>
 * * : * : ...<br>
 * * : * : data [object/struct AtomicType]{@code =="object"} :<br>
 * * : * * : col_1[AtomicType] : col_n[AtomicType]<br>
 * * : data-C[list/array AtomicType]{@code =="array"} :<br>
 * * : * : data [object/struct AtomicType]{@code =="object"} :<br>
 * * : * * : col_1[AtomicType] : col_n[AtomicType]<br>
 * * : * : ...<br>
 * * : * : data [object/struct AtomicType]{@code =="object"} :<br>
 * * : * * : col_1[AtomicType] : col_n[AtomicType]<br>
 * * : data-M[list/array AtomicType]{@code =="array"} :<br>
 * * : no result data [list/array AtomicType]{@code =="array"} can be empty</BR>
 * * : all of &lt;data-[SCM]&gt; can be empty or not present
 * if ({@link #singleRootResult}{@code == "false"?}) :<br>
 * * : ESI-Info [info-S|info-C|info-M]{@code =="object"} :
 * [iinfo-S|info-C|info-M]{@code =="atype-object"|"ptype-object"} :<br>
 * * : * : col [iinfo-S|info-C|info-M]{@code =="atype-object"|"ptype-object"} :
 * name(col_name)[iinfo-S|info-C|info-M]{@code =="string"} type(col_type)<br>
 * * : * : col [iinfo-S|info-C|info-M]{@code =="atype-object"|"ptype-object"} :
 * name(col_name)[iinfo-S|info-C|info-M]{@code =="string"} type(col_type)<br>
 * * EXC-PARSING [error-ARRAY]{@code =="string"*,"atype-array"} --if can<br>
 * * EXC-NO-EXEC [error-S|error-C|error-M]{@code =="string", "ptype-object"} :
 * err_name(EXCEPTION_NAME)[error-S|error-C|error-M]{@code =="string"} : moreerr(DATA)[error-S|error-C|error-M]{@code =="string"} --if
 * can<br>
 * * EXC-TOO-LONG[error]{@code =="string|ptype-object"} :
 * err_name(EXCEPTION_NAME)[error-L]{@code =="string"} : moreerr(DATA)[error-L]{@code =="string"}<br>
 * * MORE-EXC [error] err_name[error] moreerr : ...<br>
 * * SQL-RUN [info-DBG]{@code =="string|ptype-object"} : sqlCmd[info-DBG]{@code =="string"} : sqlString<br>
 * </BLOCKQUOTE> *: row data, AtomicType can be one of the following string
 * values
 * <ul>
 * <li>{@code 'object'} - available only if config {@link ESIWriterStructureAware#isObjectWriting()} is
 * true
 * <li>{@code 'string'} - empty string or normal value
 * <li>{@code 'number'} - including number, BigDecimal, Float, Double
 * <li>{@code 'boolean'} - set to attribute &lt;data&gt; "true" or "false", this
 * is a row attribute
 * <li>{@code 'null'} - works only if {@link #nullWriting} is true and value is null, this
 * is a row attribute
 * <li>{@code 'nan'} - this is a row attribute
 * <li>{@code 'array'} - a JSON array, available only if config {@code
 * arrayAsString} is false
 * <li><span style="color:red;">{@code 'arrObj'}</span> - an array/object stored
 * as Base64String
 * <li>{@code 'datetime'}, {@code 'timestamp'} - set to attribute &lt;data&gt;
 * "YYYY-MM-dd HH:mm:ss.s", this is a row attribute
 * <li>{@code 'date'} - set to attribute &lt;data&gt; "YYYY-MM-dd", this is a row
 * attribute
 * <li>{@code 'time'} - set to attribute &lt;data&gt; "HH:mm:ss.s", this is a row
 * attribute
 * <li>{@code 'blob'} - can have [binary] attribute if CLOB binary output used
 * </ul>
 * 
 * Line begin with &lt;ESI-&gt; will be output row for query: <blockquote>
 * INPUT: Query:{@code select id, text, timestamp, number from etable order by
 * id}<br>
 * ESI Config: {@code rootName=querysource, rowName=record, resultName=output,
 * metainfo=no}
 * <p>
 * OUTPUT: <br>
 * &lt;ESI-&gt;&lt;querysource&gt;<br>
 * ESI-- &lt;output&gt;<br>
 * * &lt;data&gt;<br>
 * * &lt;record id="record row 1" ''text="String"'' timestamp =
 * "YYYY-MM-dd HH:mm:ss.s" number = "number data 1"&gt;&#60;&#47;record&gt;<br>
 * * &lt;record id="record row 1" ''text="String"'' timestamp =
 * "YYYY-MM-dd HH:mm:ss.s" number = "number data 1"&gt;&#60;&#47;record&gt;<br>
 * ESI-- &lt;&#47;output&gt;<br>
 * * &lt;debugInfo&gt;<br>
 * * &lt;sqlString&gt;select id, text, timestamp, number from
 * etable&#60;&#47;sqlString&gt;<br>
 * * &#60;&#47;debugInfo&gt;<br>
 * ESI-&lt;&#47;querysource&gt;<br>
 * </blockquote>
 * Note: all value attributes are returned as string, to be used easier, even
 * timestamp is escaped as string
 */
public class ESIWriterXMLDescriptor extends ImplTreeBaseDescriptor {
    /**
     * Changing this value makes descriptors serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = -1684394861956873435L;
    /**
     *Using &lt;!DOCTYPE root SYSTEM "file.dtd" &gt; string in prolog of XML output, file 
     * can be a valid path/URI, a pre-defined DTD or null/empty string is ignore 
     * this feature. 
     * @see {@link #setConfigParam(String, Object)}
     */
    public static final String CONFIG_DTD_NAME = "DTD";
    /**
     * XSLT template from  {@link XSLTTemplateResolver#findTemplate(String)}
     */
    public static final String CONFIG_XSLTURI = "xsltURI";
    /**
     * XSLT template resolver in {@link XMLStylesheetResolver} or a colon separated list of directories 
     * of XSLT templates root: used for find the {@link #CONFIG_XSLTURI} templates,
     * which is used for send to client output XML result header like 
     * {@code &lt;?xml-stylesheet type="text/xsl"  href="xsltURI"?&gt;}
     */
    public static final String CONFIG_XSLTPATH_NAME = "xsltPath";
    /**
     * Defines the root namespace to prepend to elements in XML output
     */
    public static final String CONFIG_ROOT_NS_NAME = "rootNameSpace";
    /**
     * Defines colum name advise for each element &lt;inf&gt;, default name is "col"
     */
    public static final String CONFIG_INFOCOL_ELEMENT_NAME = "metaColName";
    /**
     * Defines column index name advise for each element &lt;inf&gt;, default name is "column"
     */
    public static final String CONFIG_INFOCOLIX_ATTR_NAME = "metaColIdxName";
    /**
     * Defines column type name advise for each element &lt;inf&gt;, default name is "type"
     */
    public static final String CONFIG_INFOTYPE_ATTR_NAME = "metaTypeName";
    /**
     * Defines column label name advise for each element &lt;inf&gt;, default name is "colName"
     */
    public static final String CONFIG_INFOLABEL_ATTR_NAME = "metaLabelName";
    /**
     * Defines rowid name advise for each element &lt;row&gt;, default name is "rowid"
     */
    public static final String CONFIG_INFOROWID_ATTR_NAME = "rowidName";
    /**
     * Attribute name for the row partition index; setConfigParam stores it in rowPartitionIdxName,
     * whose default is "partid".
     */
    public static final String CONFIG_ROW_PARTITION_ATTR_NAME = "rowPartName";
    /**
     * Row partition size; its value must be a String holding an int, because setConfigParam passes
     * it to Integer.parseInt.
     */
    public static final String CONFIG_ROW_PARTITION_SIZE = "rowPartS";
    /**
     * Defines object container for data
     */
    public static final String CONFIG_OBJECT_CONTAINER = "objectName";
    /**
     * Defines name attribute for object container for data
     */
    public static final String CONFIG_OBJECT_NAME_ATTRIBUTE = "objectNameAttr";
    /**
     * Defines value tag for data
     */
    public static final String CONFIG_OBJECT_VALUE_TAG = "objectValueTag";
    /**
     * Defines key attribute name of fields within object
     */
    public static final String CONFIG_OBJECT_KEY_ATTRIBUTE = "objectValueKeyAttr";
    /**
     * Defines array container for data
     */
    public static final String CONFIG_ARRAY_CONTAINER = "arrayContainer";
    /**
     * Defines name attribute for array container for data
     */
    public static final String CONFIG_ARRAY_NAME_ATTRIBUTE = "arrayNameAttribute";
    /**
     * Defines value tag for array data
     */
    public static final String CONFIG_ARRAY_VALUE_TAG = "arrayValueTag";
    /**
     * If true not use containers for the values of fields within object or
     * array.
     */
    public static final String CONFIG_NO_CONTAINER = "noContainerTag";
    /**
     * Set of "data" column names which will write as &lt;name&gt;<i>xml content
     * text</i>&lt;/name&gt; values (without escaping) to allow data is XML
     * formated string. Separate multiple values by "," or ";".
     */
    public static final String CONFIG_XML_DATA_NAMES = "xmlDataNames";
    /**
     * Default names shared by several fields below, so one change here moves every field that
     * starts from it.
     */
    public static final String DEF_COLUMN_ELEMENT_NAME = "element";
    public static final String DEF_COLUMN_FORMAT_ATTR = "format";
    public static final String DEF_COLUMN_ARRAY_ITEM_ELM = "value";
    public static final String DEF_NAME_ATTRIBUTE = "name";
    public static final String DEF_KEY_ATTRIBUTE = "key";
    /**
     * Keys this class adds to the base list in getAvailableConfigKey. "colName" and "rowName" are
     * literals because the base switch matches the same literals.
     */
    private static final String[] CONFIG_KEYS = { CONFIG_DTD_NAME, CONFIG_XSLTURI, CONFIG_XSLTPATH_NAME,
            CONFIG_ROOT_NS_NAME, "colName", "rowName", CONFIG_INFOCOL_ELEMENT_NAME,
            CONFIG_INFOCOLIX_ATTR_NAME, CONFIG_INFOTYPE_ATTR_NAME, CONFIG_INFOLABEL_ATTR_NAME,
            CONFIG_INFOROWID_ATTR_NAME, CONFIG_OBJECT_CONTAINER, CONFIG_OBJECT_NAME_ATTRIBUTE,
            CONFIG_OBJECT_VALUE_TAG, CONFIG_OBJECT_KEY_ATTRIBUTE, CONFIG_ARRAY_CONTAINER, CONFIG_ARRAY_NAME_ATTRIBUTE,
            CONFIG_ARRAY_VALUE_TAG, CONFIG_NO_CONTAINER };
    // override values
    protected String DTDString = null; // included DTD in to XML header prolog
    /**
     * Root namespace text; it stays null until CONFIG_ROOT_NS_NAME is set.
     */
    protected String NSString = null;
    protected String tmplName = null;
    /**
     * Resolver used by newWriter when the caller passes a null resolver.
     */
    protected XMLStylesheetResolver tmplResolver = null; // used for find the
    // filename from the
    // template
    // resolver
    protected String resultNameAttribute = DEF_NAME_ATTRIBUTE;
    protected String rowName = "row";
    protected String colName = null;
    protected String rowIdxName = "rowid";
    protected String rowPartitionIdxName = "partid";
    /**
     * Zero is the default partition size.
     */
    protected int rowPartitionSize = 0;
    protected String colIdxName = "column";
    protected String colFieldName = "colName";
    protected String infoElmName = "col";
    protected String infoType = "type";
    protected String infoDataFormat = DEF_COLUMN_FORMAT_ATTR;
    protected String infoColElmName = DEF_COLUMN_ELEMENT_NAME;
    protected String warningName = "error";
    protected String objectContainer = "data";
    protected String objectNameAttribute = DEF_NAME_ATTRIBUTE;
    protected String objectValueTag = DEF_COLUMN_ARRAY_ITEM_ELM;
    protected String objectValueKeyAtttribute = DEF_KEY_ATTRIBUTE;
    protected String arrayContainer = "list";
    protected String arrayNameAttribute = DEF_NAME_ATTRIBUTE;
    protected String arrayValueTag = DEF_COLUMN_ARRAY_ITEM_ELM;
    // empty by default
    Set<String> xmlDataNames = Collections.emptySet();

    /**
     * These assignments bypass buildName. Setting "infoName" later does go through buildName.
     */
    public ESIWriterXMLDescriptor() {
        this.resultContainer = null; // override ImplTreeBaseDescriptor default
        // value
        this.resultMetaContainer = "info";
        this.resultDataContainer = "data";
        this.singleRootResult = false;
    }

    @Override
    public ESIWriter newWriter(OutputStream output) throws ESIException {
        // The cast binds this call to the XMLStylesheetResolver overload. A null resolver then
        // falls back to the configured one.
        return newWriter(output, (XMLStylesheetResolver) null);
    }

    public ESIWriter newWriter(OutputStream output, XMLStylesheetResolver tmplResolver) throws ESIException {
        try {
            // A resolver passed in takes priority; only null falls back to the descriptor's own
            // resolver.
            if (tmplResolver == null) {
                tmplResolver = this.tmplResolver;
            }
            final ESIWriterXML writer;
            // A stylesheet header needs both a template name and a resolver. If either is missing,
            // plain XML is written with no stylesheet.
            if (tmplName == null || tmplResolver == null) {
                writer = new ESIWriterXML(this, output);
            } else {
                // The cast needs the resolver to return an XMLStylesheet; any other template type
                // throws ClassCastException here. A null result is not an error and gives plain
                // XML.
                final XMLStylesheet tmpl = (XMLStylesheet) tmplResolver.findTemplate(tmplName);
                if (tmpl != null)
                    writer = new ESIWriterXML(this, tmpl, output); // set XSLT
                else
                    writer = new ESIWriterXML(this, output);
            }
            return writer;
        } catch (final XMLStreamException e) {
            // Stream writer creation failures reach callers only as ESIException, with the
            // XMLStreamException as cause.
            throw new ESIException("Create XML writer failed", e);
        }
    }

    /**
     * String content-type of Http header, by default is "application/xml"
     * 
     * @return "application/xml"
     */
    @Override
    public String getContentType() {
        return "application/xml";
    }

    /**
     * Return "XML" as description of descriptor type
     * 
     * @return "XML"
     */
    @Override
    public String getDescriptorType() {
        return "XML";
    }

    public XMLOutputFactory getFactory() {
        // Creates a new factory on every call; nothing is cached here.
        return XMLOutputFactory.newFactory();
    }

    /**
     * Set configuration parameter
     * 
     * @param param
     *            is a String constant name of configuration parameter in valid
     *            list {@link #getAvailableConfigKey()}
     * @param value
     *            can be a String, Binary, Integer, ... of source data, or
     *            null/empty String for reset value
     * @see #getConfigParam(String)
     */
    @Override
    public void setConfigParam(final String param, final Object value) throws ESIException {
        // Most keys cast value to String, so a value of another type throws ClassCastException. A
        // null value sets the field to null instead of restoring its default.
        switch (param) {
        case CONFIG_DTD_NAME:
            this.DTDString = (String) value;
            break;
        case CONFIG_ROOT_NS_NAME:
            this.NSString = (String) value;
            break;
        case "rowName":
            this.rowName = (String) value;
            break;
        case "colName":
            this.colName = (String) value;
            break;
        case CONFIG_INFOCOL_ELEMENT_NAME:
            this.infoElmName = (String) value;
            break;
        case CONFIG_INFOCOLIX_ATTR_NAME:
            this.colIdxName = (String) value;
            break;
        case CONFIG_INFOLABEL_ATTR_NAME:
            this.colFieldName = (String) value;
            break;
        case CONFIG_INFOTYPE_ATTR_NAME:
            this.infoType = (String) value;
            break;
        case CONFIG_INFOROWID_ATTR_NAME:
            this.rowIdxName = (String) value;
            break;
        case CONFIG_ROW_PARTITION_ATTR_NAME:
            this.rowPartitionIdxName = (String) value;
            break;
        case CONFIG_ROW_PARTITION_SIZE:
            // A null or non-numeric value throws NumberFormatException, and the previous size is
            // kept.
            this.rowPartitionSize = Integer.parseInt((String) value);
            break;
        case CONFIG_XSLTURI:
            this.tmplName = (String) value;
            break;
        case CONFIG_XSLTPATH_NAME:
            // A null value or an object that is neither a String nor a resolver leaves the
            // previous resolver in place without an error.
            if (value != null) {
                if (value instanceof String)
                    this.tmplResolver = new XMLStylesheetResolver((String) value);
                else if (value instanceof XMLStylesheetResolver)
                    this.tmplResolver = (XMLStylesheetResolver) value;
            }
            break;
        case CONFIG_OBJECT_CONTAINER:
            objectContainer = (String) value;
            break;
        case CONFIG_OBJECT_NAME_ATTRIBUTE:
            objectNameAttribute = (String) value;
            break;
        case CONFIG_OBJECT_VALUE_TAG:
            objectValueTag = (String) value;
            break;
        case CONFIG_OBJECT_KEY_ATTRIBUTE:
            objectValueKeyAtttribute = (String) value;
            break;
        case CONFIG_ARRAY_CONTAINER:
            this.arrayContainer = (String) value;
            break;
        case CONFIG_ARRAY_NAME_ATTRIBUTE:
            arrayNameAttribute = (String) value;
            break;
        case CONFIG_ARRAY_VALUE_TAG:
            arrayValueTag = (String) value;
            break;
        case CONFIG_NO_CONTAINER:
            // Only a true value clears the containers, including those inherited from the base
            // class. A false value does not restore the defaults.
            if (value != null && Boolean.parseBoolean(value.toString())) {
                this.objectContainer = null;
                this.objectValueTag = null;
                this.arrayContainer = null;
                this.arrayValueTag = null;
                this.resultContainer = null;
                this.resultMetaContainer = null;
                this.resultDataContainer = null;
                this.rowName = null;
                this.colName = null;
            }
            break;
        case CONFIG_XML_DATA_NAMES:
            // Splits on ',' or ';' and drops the spaces around each separator. For example "a,
            // b;c" gives {"a","b","c"}. Spaces at the very start or end of the whole string are
            // kept. The new set replaces the old one, and duplicates collapse.
            this.xmlDataNames = Arrays.stream(value.toString().split("\\s*[,;]\\s*")).collect(Collectors.toSet());
            break;
        default:
            // Keys not handled here go to the base class, which throws ESIException for names it
            // does not know.
            super.setConfigParam(param, value);
        }
    }

    /**
     * Get configuration parameter name
     * 
     * @param param
     *            is a String constant name of configuration parameter in valid
     *            list {@link #getAvailableConfigKey()}
     * @return an Object of {@code param} base data: can be String, Integer,
     *         BigDecimal, Binary, CharArray,... or null/empty means not set
     * @see #setConfigParam(String, Object)
     * @see #getAvailableConfigKey()
     */
    @Override
    public Object getConfigParam(String param) {
        // Keys without a case here, such as xsltPath, fall through to the base class, which
        // returns null for unknown keys.
        switch (param) {
        case CONFIG_DTD_NAME:
            return this.DTDString;
        case CONFIG_ROOT_NS_NAME:
            return this.NSString;
        case "rowName":
            return this.rowName;
        case "colName":
            return this.colName;
        case CONFIG_INFOCOL_ELEMENT_NAME:
            return this.infoElmName;
        case CONFIG_INFOCOLIX_ATTR_NAME:
            return this.colIdxName;
        case CONFIG_INFOLABEL_ATTR_NAME:
            return this.colFieldName;
        case CONFIG_INFOTYPE_ATTR_NAME:
            return this.infoType;
        case CONFIG_INFOROWID_ATTR_NAME:
            return this.rowIdxName;
        case CONFIG_ROW_PARTITION_ATTR_NAME:
            return this.rowPartitionIdxName;
        case CONFIG_ROW_PARTITION_SIZE:
            return new Integer(this.rowPartitionSize);
        case CONFIG_XSLTURI:
            // Returns fixed text, never the stored template name.
            return "[can not show]";
        case CONFIG_OBJECT_CONTAINER:
            return objectContainer;
        case CONFIG_OBJECT_NAME_ATTRIBUTE:
            return objectNameAttribute;
        case CONFIG_OBJECT_VALUE_TAG:
            return objectValueTag;
        case CONFIG_OBJECT_KEY_ATTRIBUTE:
            return objectValueKeyAtttribute;
        case CONFIG_ARRAY_CONTAINER:
            return arrayContainer;
        case CONFIG_ARRAY_NAME_ATTRIBUTE:
            return arrayNameAttribute;
        case CONFIG_ARRAY_VALUE_TAG:
            return arrayValueTag;

        case CONFIG_XML_DATA_NAMES:
            // Joined with ";" so the result can be passed back to setConfigParam. Set order is
            // unspecified, so names may come back in a different order than given.
            return xmlDataNames.stream().collect(Collectors.joining(";"));
        default:
            return super.getConfigParam(param);
        }
    }

    /**
     * Return array of available configuration parameters
     * 
     * @see ESIWriterDescriptor#DEFAULT_CONFIG_KEY
     */
    @Override
    public String[] getAvailableConfigKey() {
        // The base keys come first, then CONFIG_KEYS. For example, n base keys plus 19 local keys
        // give an array of n + 19.
        final String[] k = Arrays.copyOf(super.getAvailableConfigKey(),
                super.getAvailableConfigKey().length + CONFIG_KEYS.length);
        System.arraycopy(CONFIG_KEYS, 0, k, super.getAvailableConfigKey().length, CONFIG_KEYS.length);
        return k;
    }

    @Override
    public String toString() {
        // The XSLT part appears only when a template name is set.
        return "ESIWriterXMLDescriptor[" + rootContainer + "]" + (tmplName != null ? ": XSLT-File=" + tmplName : "");
    }
}
