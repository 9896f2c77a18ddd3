package vn.zenderix.DBTools.Writers;

import java.io.OutputStream;
import java.util.Arrays;

import javax.xml.stream.XMLStreamException;

import vn.zenderix.DBTools.ESIException;

/**
 * Descriptor for the XHTML writer.
 * <p>
 * It can be use to write result in XHTML. XHTML property like doctype, xhtml namespace, javascript/CSS link can be set using dedicated config.
 * </p>
 */
public class ESIWriterXHTMLDescriptor extends ESIWriterXMLDescriptor
{

    private static final long serialVersionUID = 2777062371821653647L;

    /**
     * Config param to specify a list of CSS to be links in XHTML
     */
    public final static String CONFIG_XHTML_CSS_LINKS="cssLinkList";
    /**
     * Config param to specify a list of JS to be links in XHTML
     */
    public final static String CONFIG_XHTML_JS_LINKS="jsLinkList";
    /**
     * Config param to specify a XHTML element to wrap table
     */
    public final static String CONFIG_XHTML_TABLE_WRAP_ELM="tableWrapElm";
    /**
     * Config param to specify XHTML class of the element used to wrap table
     */
    public final static String CONFIG_XHTML_TABLE_WRAP_CLASS="tableWrapClass";
    /**
     * Config param to specify XHTML class for table
     */
    public final static String CONFIG_XHTML_TABLE_CLASS="tableClass";
    /**
     * Config param to specify a XHTML element to wrap array
     */
    public final static String CONFIG_XHTML_ARRAY_WRAP_ELM="arrayWrapElm";
    /**
     * Config param to specify XHTML class of the element used to wrap array
     */
    public final static String CONFIG_XHTML_ARRAY_WRAP_CLASS="arrayWrapClass";
    /**
     * List of all available config key for {@link ESIWriterXHTMLDescriptor}
     */
    final static String [] XHTML_CONF_KEYS=new String[] {
            CONFIG_XHTML_CSS_LINKS,
            CONFIG_XHTML_JS_LINKS,
            CONFIG_XHTML_TABLE_CLASS,
            CONFIG_XHTML_TABLE_WRAP_ELM,
            CONFIG_XHTML_TABLE_WRAP_CLASS,
            CONFIG_XHTML_ARRAY_WRAP_ELM,
            CONFIG_XHTML_ARRAY_WRAP_CLASS
    };

    /**
     * DTD for XHTML using strict definition version 1.0
     */
    public final static String DTD_XHTML1="<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">";

    /**
     * DOCTYPE for XHTML 5
     */
    public final static String DTD_XHTML5="<!DOCTYPE html>";

    /**
     * Namespace for XHTML using strict definition version 1.0
     */
    public final static String NS_XHTML1="http://www.w3.org/1999/xhtml";

    /**
     * Namespace string used for XHTML 5
     */
    public final static String NS_XHTML5="http://www.w3.org/1999/xhtml";

    /**
     * Content type for XHTML
     */
    public final static String MIME_TYPE_XHTML="application/xhtml+xml";

    // Specific config in addition to general XML ones
    /**
     * List of CSS links.
     */
    protected String [] cssLink=null;
    /**
     * List of JavaScript links.
     */
    protected String [] jsLink=null;
    /**
     * Wrapping element for table.
     */
    protected String tableWrapElm=null;
    /**
     * Class for wrapping element of table.
     */
    protected String tableWrapClass=null;
    /**
     * Class for table.
     */
    protected String tableClass=null;
    /**
     * Wrapping element for array.
     */
    protected String arrayWrapElm=null;
    /**
     * Class for wrapping element of array.
     */
    protected String arrayWrapClass=null;

    /**
     * The default is XHTML 1.0 Strict with its DTD and namespace. This runs after super(), so the
     * layout values replace any the parent constructor set.
     */
    public ESIWriterXHTMLDescriptor() throws ESIException
    {
        super();
        setWriteAsXHTML(false);
    }

    /**
     * Creates an XHTML writer on the given stream using this descriptor.
     *
     * @throws ESIException If the XML writer cannot be created
     */
    @Override
    public ESIWriter newWriter(OutputStream output) throws ESIException {
        try
        {
            return new ESIWriterXHTML(this,output);
        }
        catch (XMLStreamException e)
        {
            throw new ESIException("Create XML writer failed",e);
        }
    }

    /**
     * getContentType returns associated mime type for XHTML
     */
    @Override
    public String getContentType() {
        // This is the same MIME type whichever DTD was chosen.
        return MIME_TYPE_XHTML;
    }

    /**
     * Describe the <code>ESIWriter</code>.
     *
     * @return describe the writer
     */
    @Override
    public String getDescriptorType() {
        return "XHTML";
    }

    @Override
    public void setConfigParam(String param, Object value) throws ESIException
    {
        // Keys from the XML writer that would change the fixed XHTML layout are accepted and
        // silently dropped, with no error. getConfigParam then still reports the layout values.
        switch (param)
        {
            // Fixed by XHTML layout: ignored
            case "rootName":
            case "resultName":
            case "infoName":
            case "dataName":
            case "rowName":
            case "colName":
            case "DTD":
            case "rootNameSpace":
            case "metaColName":
            case "metaColIdxName":
            case "metaLabelName":
            case "metaTypeName":
            case "rowidName":
            case "xsltURI":
            case "objectName":
            case "objectNameAttr":
            case "objectValueTag":
            case "objectValueKeyAttr":
            case "arrayContainer":
            case "arrayNameAttribute":
            case "arrayValueTag":
                break;
            case CONFIG_XHTML_CSS_LINKS:
                // A String, as a writer element or Db2Text gives it, is split on ',' or ';' like
                // the XML data names; any other value that is not a String[] throws
                // ClassCastException. Null clears the list, and writerBegin then writes no link
                // elements.
                cssLink=value instanceof String ? ((String)value).split("\\s*[,;]\\s*") : (String[])value;
                break;
            case CONFIG_XHTML_JS_LINKS:
                jsLink=value instanceof String ? ((String)value).split("\\s*[,;]\\s*") : (String[])value;
                break;
            case CONFIG_XHTML_TABLE_CLASS:
                tableClass=(String)value;
                break;
            case CONFIG_XHTML_TABLE_WRAP_ELM:
                tableWrapElm=(String)value;
                break;
            case CONFIG_XHTML_TABLE_WRAP_CLASS:
                tableWrapClass=(String)value;
                break;
            case CONFIG_XHTML_ARRAY_WRAP_ELM:
                arrayWrapElm=(String)value;
                break;
            case CONFIG_XHTML_ARRAY_WRAP_CLASS:
                arrayWrapClass=(String)value;
                break;
            // Any unknown key goes to the parent's setConfigParam.
            default:
                super.setConfigParam(param, value);
                break;
        }
    }

    @Override
    public Object getConfigParam(String param)
    {
        switch (param)
        {
            // The stored arrays are returned as they are, without a copy.
            case CONFIG_XHTML_CSS_LINKS:
                return cssLink;
            case CONFIG_XHTML_JS_LINKS:
                return jsLink;
            case CONFIG_XHTML_TABLE_CLASS:
                return tableClass;
            case CONFIG_XHTML_TABLE_WRAP_ELM:
                return tableWrapElm;
            case CONFIG_XHTML_TABLE_WRAP_CLASS:
                return tableWrapClass;
            case CONFIG_XHTML_ARRAY_WRAP_ELM:
                return arrayWrapElm;
            case CONFIG_XHTML_ARRAY_WRAP_CLASS:
                return arrayWrapClass;
            default:
                return super.getConfigParam(param);
        }
    }

    /**
     * The flag only picks the DTD and namespace strings; every other layout field is the same for
     * both. Calling this resets all of them, including arrayWrapElm to div, so call it before
     * setConfigParam.
     */
    public void setWriteAsXHTML(boolean HTML5)
    {
        DTDString=HTML5?DTD_XHTML5:DTD_XHTML1;
        NSString=HTML5?NS_XHTML5:NS_XHTML1;
        rootContainer="html";
        resultContainer="table";
        resultNameAttribute="title";
        // Open a <tr> element, children will be cells (<th>)
        resultMetaContainer="tr";
        infoElmName="th";
        infoType="class";
        // Empty nodes for <th>
        colFieldName=null;
        infoColElmName=null;
        resultDataContainer="tbody";
        rowName="tr";
        // Don't write row id
        rowIdxName=null;
        // Don't write column id
        resultColumnPrefix=null;
        colIdxName=null;
        // Use simple <td> for cell marker
        colName="td";
        // Metadata are inserted in <thead> as current table row
        metaWriting=true;
        // Objects become ul with li entries keyed by title attributes, and arrays become ol inside
        // the div wrapper.
        objectContainer="ul";
        objectNameAttribute="title";
        objectValueTag="li";
        objectValueKeyAtttribute="title";
        arrayWrapElm="div";
        arrayContainer="ol";
        arrayNameAttribute="title";
        arrayValueTag="li";
        // Don't use parent, but write error as PRE text
        errorAsSingleText=true;
        errorContainer="pre";
        parseExceptionContainer="ol";
        parseExceptionName="li";
        warningContainer="ul";
        warningName="li";
        // Switch debug to span by defaults
        debugContainer="span";
    }

    @Override
    public String[] getAvailableConfigKey() {
        // The XHTML keys are appended after the parent's keys without removing duplicates. For
        // example, 20 parent keys give 27 entries, with the XHTML keys at indexes 20 to 26 in
        // declaration order.
        String [] k=Arrays.copyOf(super.getAvailableConfigKey(),super.getAvailableConfigKey().length+XHTML_CONF_KEYS.length);
        System.arraycopy(XHTML_CONF_KEYS,0,k,super.getAvailableConfigKey().length,XHTML_CONF_KEYS.length);
        return k;
    }
}
