package vn.zenderix.DBTools.Writers;

import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;

import vn.zenderix.DBTools.ESIException;

/**
 * This is the XSLT transformer for the buffered XML stream writer (DOM buffer).
 * 
 * To have a feedback using the HTML template resource, use this config:
 * <p>
 * <code>esiWriter.setConfigParam(ESIWriterDescriptor.CONFIG_METAMODE,
 * Boolean.TRUE);<br>
 * esiWriter.setConfigParam(ESIWriterDescriptor.CONFIG_ERROR_NAME, "error");<br>
 * esiWriter.setConfigParam(ESIWriterDescriptor.CONFIG_RESULT_NAME, "?");<br>
 * esiWriter.setConfigParam(ESIWriterDescriptor.CONFIG_RESULT_DATA_CONTAINER, "?");<br>
 * esiWriter.setConfigParam(ESIWriterDescriptor.CONFIG_RESULT_META_CONTAINER, "?");<br>
 * </code>
 * and navigate stylesheet to the error location to have error message,
 * otherwise by default the &lt;mode="debug"/&gt; will collect all data/meta
 * from ESI result previously.
 */
public class ESIWriterXSLTDescriptor extends ESIWriterXMLDescriptor {
    private static final long serialVersionUID = -577661581192309612L;
    /**
     * Shared by every descriptor and created lazily. Set it to null to have the next call build a
     * new factory.
     */
    public static volatile TransformerFactory DEFAULT_TRANSFORM_FACTORY = null;
    /**
     * XSLT template resolver in {@link ESITemplateResolver} or a colon
     * separated list of directories root : used for find the
     * {@link ESIWriterXMLDescriptor#CONFIG_XSLTURI} templates
     * 
     * @see #setConfigParam(String, Object)
     */
    public static final String CONFIG_XSLTPATH_RESOLVER = "xsltPathResolver";
    /**
     * XSLT template name (see {@link XSLTTemplateResolver#findTemplate(String)}): this used by XSLTTemplateResolver
     * by default as same as the template name.
     * 
     * @see #setConfigParam(String, Object)
     */
    public static final String CONFIG_XSLTFILE = "xsltFile";
    private static final String[] CONFIG_KEYS = { CONFIG_XSLTFILE, CONFIG_XSLTPATH_RESOLVER };
    // base directory for resolving relative template paths
    private File baseDirectory = null;
    // stored the XSLT templates will be transfomed using (some XSLT stylesheet
    // appended)
    private XSLTTemplate cachedTmpl = null;
    // the default resolver class 
    protected ESITemplateResolver defaultResolver = null;

    /**
     * Return the default transform factory. You can interact with the TransformerFactory to 
     * control the processing of stylesheets and to enable optimizations on repeatedly transformed
     * stylesheets. In addition, you can get and set implementation-specific attributes on the Transformer. 
     * Reset (set to null) the cached factory before setting any attribute using 
     * ({@link TransformerFactory#setAttribute(String, Object)}) 
     */
    public static TransformerFactory getTransformerFactory() {
        return getTransformerFactory(null);
    }
    
    /**
     * Return the default transform factory. You can interact with the TransformerFactory to 
     * control the processing of stylesheets and to enable optimizations on repeatedly transformed
     * stylesheets. In addition, you can get and set implementation-specific attributes on the Transformer. 
     * Reset (set to null) the cached factory before setting any attribute using 
     * ({@link TransformerFactory#setAttribute(String, Object)}) 
     * 
     * @param transformClass factory class name used when the factory is created, or null for the default
     */
    public static TransformerFactory getTransformerFactory(String transformClass) {
        // The volatile read avoids taking the lock once a factory exists. While one is cached,
        // transformClass is ignored.
        TransformerFactory transformFactory = DEFAULT_TRANSFORM_FACTORY;
        if (transformFactory == null)
            synchronized (ESIWriterXSLTDescriptor.CONFIG_XSLTPATH_NAME) {
                transformFactory = DEFAULT_TRANSFORM_FACTORY;
                if (transformClass == null)
                    DEFAULT_TRANSFORM_FACTORY = transformFactory = TransformerFactory.newInstance();
                else
                    DEFAULT_TRANSFORM_FACTORY = transformFactory = TransformerFactory.newInstance(transformClass, null);
            }
        return transformFactory;
    }

    /**
     * Create a new ESI XSLT Writer for result output. To change XSLTtemplate or resolver before using this method.
     * Calling without {@link #newWriter(OutputStream, XMLStylesheetResolver)} for using default adding template resolver/
     * 
     * @param output is the writer stream to send result to client
     * @return a new ESIWriter
     * @throws ESIException if {@link ESIWriterDescriptor#getDescriptorType()} not match to writer type, or can't create 
     * new Writer for ESIWriter driver hanged
     *  @see #newWriter(OutputStream, XMLStylesheetResolver)
     */
    @Override
    public ESIWriter newWriter(OutputStream output) throws ESIException {
        // defaultResolver may be null; the two-argument overload then builds a resolver itself.
        return newWriter(output, defaultResolver);
    }

    /**
     * Create a new ESI XSLT Writer for result output
     * 
     * @param output is the writer stream to send result to client
     * @return a new ESIWriter
     * @throws ESIException if {@link ESIWriterDescriptor#getDescriptorType()} not match to writer type, or can't create 
     * new Writer for ESIWriter driver hanged
     */
    public ESIWriter newWriter(OutputStream output, ESITemplateResolver tmplResolver) throws ESIException {
        try {
            // With no template name and no cached template, the result is plain XML and no DOM
            // buffer is built.
            if (this.tmplName == null && cachedTmpl == null)
                return new ESIWriterXML(this, output);
            final XMLOutputFactory xmlOutputFactory = getFactory();
            final DOMResult result = new DOMResult(
                    DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument());
            // A cached template wins over both tmplName and the resolver argument.
            if (cachedTmpl != null)
                return new ESIWriterXSLT(this, xmlOutputFactory.createXMLStreamWriter(result), result, cachedTmpl,
                        output);
            assert tmplName != null : "tmplName must not be null for finding the template";
            // Without a resolver, lookup uses the base directory if one is set, otherwise the
            // current directory.
            if (tmplResolver==null) {
                // find in current directory
                ESITemplateResolver resolver = null;
                if (this.baseDirectory!=null)
                    resolver = new XSLTTemplateResolver(this.baseDirectory);
                else
                    resolver = XSLTTemplateResolver.DEFAULT_CURDIR_XSLT_RESOLVER;
                return new ESIWriterXSLT(this, xmlOutputFactory.createXMLStreamWriter(result), result, (XSLTTemplate)resolver.findTemplate(tmplName), output);
            }
            // default
            return new ESIWriterXSLT(this, xmlOutputFactory.createXMLStreamWriter(result), result, (XSLTTemplate)tmplResolver.findTemplate(tmplName), output);
        } catch (XMLStreamException e) {
            throw new ESIException("Create XML writer failed", e);
        } catch (ParserConfigurationException e) {
            throw new ESIException("XSLT writer failed", e);
        }
    }

    @Override
    public void setConfigParam(final String param, final Object value) throws ESIException {
        switch (param) {
            case CONFIG_XSLTPATH_RESOLVER:
                // Assertions run only with -ea; otherwise a null value is stored and then used as
                // the resolver.
                assert value != null: "Resolver Object must not be null.";
                     this.defaultResolver =  (ESITemplateResolver)value;
                     populateTmpl();
                     break;
            case CONFIG_XSLTPATH_NAME:
                assert value != null: "xsltPath Object must not be null.";
                if (value!=null) {
                    // Splits on the platform path separator, for example ':' on Unix, so
                    // "xsl:/opt/xsl" gives two directories. Relative entries are resolved against
                    // baseDirectory only if setBaseDirectory was called first.
                    String[] paths = ((String) value).split(System.getProperty("path.separator"));
                    File[] dirs = new File[paths.length];
                    for(int i = 0; i < dirs.length; ++i) {
                        dirs[i] = new File(paths[i]);
                        if (null!= this.baseDirectory && !dirs[i].isAbsolute())
                            dirs[i] = new File(this.baseDirectory, paths[i]);
                    }
                    this.defaultResolver =  new XSLTTemplateResolver(dirs);
                    // This case replaces the base-class handling of xsltPath. The value must be a
                    // String; a resolver object belongs under CONFIG_XSLTPATH_RESOLVER.
                    populateTmpl();
                }
                break;
            case CONFIG_XSLTURI:
                assert value != null: "xsltURI value must not be null.";
                // The superclass stores the name in tmplName before populateTmpl tries to resolve
                // it.
                super.setConfigParam(param,value);
                populateTmpl();
                break;
            case CONFIG_XSLTFILE: {
                // Once a template is cached it cannot be replaced through this key.
                if (cachedTmpl != null)
                    throw new ESIException("Do not set XSLT File while cachedTmpl has already set.");
                String fname = (String) value;
                // For example "report" becomes "report.xslt", while "report.xsl" and "report.xslt"
                // are kept unchanged.
                if (!fname.endsWith(".xsl") && !fname.endsWith(".xslt"))
                    fname = fname + ".xslt";
                // With a resolver set, the template is looked up and cached now. Without one, only
                // the name is stored and the lookup happens in newWriter.
                if (this.defaultResolver!=null)
                    cachedTmpl = (XSLTTemplate) this.defaultResolver.findTemplate(fname);
                else
                    this.tmplName = fname;
            } break;

            default:
                super.setConfigParam(param, value);
        }
    }
    
    private void populateTmpl() throws ESIException {
        // The template is cached once both the name and a resolver are known, and found again
        // whenever the resolver or name changes later.
        if (this.tmplName != null && this.defaultResolver != null) {
            cachedTmpl = (XSLTTemplate) this.defaultResolver.findTemplate(tmplName);
        }                    
    }
    
    @Override
    public String[] getAvailableConfigKey() {
        final String[] k = Arrays.copyOf(super.getAvailableConfigKey(),
                super.getAvailableConfigKey().length + CONFIG_KEYS.length);
        System.arraycopy(CONFIG_KEYS, 0, k, super.getAvailableConfigKey().length, CONFIG_KEYS.length);
        return k;
    }

    /**
     * String content-type of Http header, by default is "text/html"
     * 
     * @return "text/html"
     */
    @Override
    public String getContentType() {
        // Until a template is cached, this reports "text/html", even if newWriter will later find
        // a template with another type.
        return (cachedTmpl != null) ? cachedTmpl.getContentType() : "text/html";
    }

    /**
     * Return "XSLT"
     * 
     * @return "XSLT"
     */
    @Override
    public String getDescriptorType() {
        return "XSLT";
    }

    /**
     * Info descriptor as its type and config value
     * 
     * @return descriptor
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ESIWriterXSLTDescriptor[");
        sb.append(this.rootContainer);
        sb.append("]: XSLT-File=");
        sb.append(this.tmplName);
        if (cachedTmpl != null)
            sb.append(", Content-type=").append(cachedTmpl.getContentType());
        if (defaultResolver != null)
            sb.append(", Resolver=").append(defaultResolver.toString());
        return sb.toString();
    }

    /**
     * Set work directory that used for find xslt source as directory of work
     * XML source
     */
    @Override
    public void setBaseDirectory(File dir) {
        // Replaces any resolver set earlier through xsltPath or xsltPathResolver, so configuration
        // order decides which resolver is used.
        super.setBaseDirectory(dir);
        this.baseDirectory = dir;
        this.defaultResolver = new XSLTTemplateResolver(this.baseDirectory);
    }

}
