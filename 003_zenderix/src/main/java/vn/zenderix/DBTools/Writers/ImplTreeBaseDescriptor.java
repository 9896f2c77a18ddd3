package vn.zenderix.DBTools.Writers;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import vn.zenderix.DBTools.ESIException;

/**
 * Holds the element names and flags shared by the tree-shaped writers. Subclasses override
 * defaults and add their own config keys.
 */
abstract class ImplTreeBaseDescriptor implements ESIWriterDescriptor {
    private static final long serialVersionUID = 5723479311347294040L;
    protected Charset writerCharset = StandardCharsets.UTF_8;
    protected String rootContainer = "writer";
    protected String resultContainer = "result";
    protected String resultDataContainer = "data";
    protected String resultMetaContainer = "dataMetaInfo";
    protected String resultColumnPrefix = "col";
    protected String parseExceptionContainer = "parseExceptions";
    protected String parseExceptionName = null;
    protected String errorContainer = "error";
    protected String warningContainer = "warnings";
    protected String debugContainer = "debugInfo";
    protected String debugSQLName = "sqlString";
    protected boolean errorAsSingleText = false;
    protected boolean metaWriting = false;
    protected boolean metaDetail = false; // false: write only column type, true
    // : write full column information
    protected boolean nullWriting = false; // not write null - default is false
    protected boolean nameToLower = false; // all names change to lowercase, default use as is
    protected boolean errorDetail = true; // default is to write error data to stream
    protected boolean singleRootResult = false; // default is false

    /**
     * @see vn.zenderix.DBTools.Writers.ESIWriterDescriptor#newFragmentWriter(vn.zenderix.DBTools.Writers.ESIWriter, java.lang.String)
     */
    @Override
    public ESIWriter newFragmentWriter(ESIWriter parent, final String name) throws ESIException {
        // Fragments nest only one level deep; a fragment parent is rejected below.
        assert parent != null : "Must call with parent.";
        if (parent.isFragment())
            throw new ESIException("Can not nested a fragment inside another fragment.");
        final ESIWriter writer = parent.beginFragmentWriter(name, this);
        writer.setWorkAsFragment();
        return writer;
    }

    /**
     * @see vn.zenderix.DBTools.Writers.ESIWriterDescriptor#setWriteMetaInfo(boolean)
     */
    @Override
    public void setWriteMetaInfo(boolean setit) {
        this.metaWriting = setit;
    }

    /**
     * @see vn.zenderix.DBTools.Writers.ESIWriterDescriptor#isWriteMetaInfo()
     */
    @Override
    public boolean isWriteMetaInfo() {
        return this.metaWriting;
    }

    /**
     * Check if label match name: a~z, A~Z, 0~9 followed by [-_] ... then skip
     * invalid characters null returned if label is null or empty
     * 
     * @param label is name source
     * @return name string can applied as tag-Name - or null (if not format tag name) 
     */
    protected String buildName(String label) {
        // A null or empty label gives null, never an empty name.
        if (label == null || label.isEmpty())
            return null;
        // Characters are stripped only when the label is not already valid. For example "my col!"
        // becomes "mycol", and "@@" becomes empty and then null.
        if (!label.matches("^[a-zA-Z][a-zA-Z0-9\\-_]*$"))
            label = label.replaceAll("[^a-zA-Z0-9\\-_]+", "");
        if (label.isEmpty()) {
            return null;
        }
        // Lower-casing is applied after validation and only when nameToLower is set.
        if (this.isNameToLower())
            return label.toLowerCase();
        return label;
    }

    /**
     * Check if label valid: a~z, A~Z, 0~9 followed by [-_] ... skip invalid
     * characters
     * @param label is name source
     * @param colIndex is the index for column (placeholder)
     * @return name string can applied as tag-Name - or "col" + colIndex
     */
    protected String buildColName(String label, int colIndex) {
        // Nothing is stripped and no case change is applied here. For example "total" is kept,
        // while "Total Sum" at index 3 becomes "col3".
        if (label == null || !label.matches("^[a-zA-Z][a-zA-Z0-9\\-_]*$"))
            return "col" + colIndex;
        return label;
    }

    /**
     * Set configuration parameters
     * 
     * @param config map of configuration parameter names to values, ignored if null
     * @see #setConfigParam(String, Object)
     */
    public void setConfigParam(Map<String, String> config) throws ESIException {
        // Each entry goes through the overridden setConfigParam, in the map's iteration order.
        // That order matters where one key depends on another, such as the base directory before
        // xsltPath.
        if (config != null)
            for (final String k : config.keySet())
                setConfigParam(k, config.get(k));
    }

    /**
     * Set configuration parameter
     * 
     * @param key is a String constant name of configuration parameter in valid
     *            list {@link #getAvailableConfigKey()}
     * @param value can be a String, Binary, Integer, ... of source data, or null/empty String for reset value
     * @see #getConfigParam(String)
     */
    @Override
    public void setConfigParam(String key, Object value) throws ESIException {
        // Unknown keys throw ESIException. "colName", "rowName" and "arrayAsString" are accepted
        // but ignored here.
        switch (key) {
            case "rootName":
                this.rootContainer = buildName((String) value);
                break;
            case "resultName":
                this.resultContainer = buildName((String) value);
                break;
            case "metainfo":
                // A null value, like any text other than a case-insensitive "true", sets false.
                this.metaWriting = value != null && Boolean.parseBoolean(value.toString());
                break;
            case "infoName":
                this.resultMetaContainer = buildName((String) value);
                break;
            case "dataName":
                this.resultDataContainer = buildName((String) value);
                break;
            case "colName":
            case "rowName":
            case "arrayAsString":
                break;
            case "metaDetail":
                this.metaDetail = value != null && Boolean.parseBoolean(value.toString());
                break;
            case "nullWrite":
                this.nullWriting = value != null && Boolean.parseBoolean(value.toString());
                break;
            case "errorDetail":
                this.errorDetail = value != null && Boolean.parseBoolean(value.toString());
                break;
            case "singleRootResult":
                this.singleRootResult = value != null && Boolean.parseBoolean(value.toString());
                break;
            default: // unsupported key
                throw new ESIException(key, "Invalid config key name \"" + key + "\"");
        }
    }

    /**
     * Get configuration parameter stored using {@link #setConfigParam(String, Object)}
     * 
     * @param key is a String constant name of configuration parameter in valid
     *            list {@link #getAvailableConfigKey()}
     * @return an Object of {@code key} base data: can be String, Integer, BigDecimal, Binary,
     *         CharArray,... or null for an unknown key
     */
    @Override
    public Object getConfigParam(String key) {
        switch (key) {
        case "rootName":
            return rootContainer;
        case "resultName":
            return resultContainer;
        case "infoName":
            return resultMetaContainer;
        case "dataName":
            return resultDataContainer;
        case "colName":
            // Fixed names whatever is configured; subclasses return their own stored values.
            return "col";
        case "rowName":
            return "row";
        case "metainfo":
            return metaWriting ? Boolean.TRUE : Boolean.FALSE;
        case "metaDetail":
            return metaDetail ? Boolean.TRUE : Boolean.FALSE;
        case "nullWrite":
            return nullWriting ? Boolean.TRUE : Boolean.FALSE;
        case "arrayAsString":
            return true;
        case "errorDetail":
            return errorDetail ? Boolean.TRUE : Boolean.FALSE;
        case "singleRootResult":
            return singleRootResult ? Boolean.TRUE : Boolean.FALSE;
        default:
            // Unlike setConfigParam, an unknown key returns null instead of throwing.
            return null;
        }
    }

    /**
     * Whether names in the output are converted to lower case.
     * 
     * @return <code>true</code> indicates the names should be converted to lower
     *         case, and returns <code>false</code> if the names without
     *         converted.
     */
    @Override
    public boolean isNameToLower() {
        return nameToLower;
    }

    /**
     * Return <code>true</code> if the result is array of container data at root level.
     * @return 
     * <li><code>true</code> = root result is an array: it's used to indicate that result data will be as array, 
     * <li><code>false</code> = otherwise result data as object
     * @see ESIWriterDescriptor
     */
    @Override
    public boolean isRootIsArray() {
        // Always false here, so result data is written as an object.
        return false;
    }

    /**
     * Set the encoding for internal String to binary translation. By default is
     * UTF-8 - Unlimited Multiple-Octet Coded Character Set Transformation
     * Format 8-bit
     * 
     * @see Charset
     */
    @Override
    public void setEncoding(final Charset c) {
        // No null check; the charset is stored as given.
        writerCharset = c;
    }

    /**
     * Get encoding format
     */
    @Override
    public Charset getEncoding() {
        return writerCharset;
    }

    /**
     * Default available config params
     * 
     * @return {@link ESIWriterDescriptor#DEFAULT_CONFIG_KEY}
     */
    @Override
    public String[] getAvailableConfigKey() {
        // Returns the interface constant itself. Subclasses copy it with Arrays.copyOf before
        // adding their keys.
        return ESIWriterDescriptor.DEFAULT_CONFIG_KEY;
    }

    /**
     * Default do nothing. It is overrided for the template descriptor to find
     * relative template path.
     * 
     * @param dir is the absoluted local directory, used for find stylesheet, template,
     *            ...
     */
    @Override
    public void setBaseDirectory(File dir) {
        // do nothing here
    }
}
