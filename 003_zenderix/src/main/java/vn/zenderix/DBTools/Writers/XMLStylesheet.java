package vn.zenderix.DBTools.Writers;

import vn.zenderix.DBTools.ESIException;

/**
 * Holds only a stylesheet filename, which is returned by getXsltStylesheet. It has no compiled
 * template.
 */
public class XMLStylesheet implements ESITemplate {
    protected final String filename;
    public XMLStylesheet(String file) {
        this.filename = file;
    }
    /**
     * Return XML content-type as "application/xml"
     */
    @Override
    public String getContentType() {
        return "application/xml";
    }
    /**
     * XMLStylesheet has no template, return null
     * @throws ESIException
     */
    @Override
    public Object getTemplate() throws ESIException {
        // Always null, since there is no compiled template behind this stylesheet.
        return null;
    }
    /**
     * String holding xsl filename to add into XML header prolog
     * @return filename of XSL for setting into XML output
     */
    public String getXsltStylesheet() {
        return this.filename;
    }

}
