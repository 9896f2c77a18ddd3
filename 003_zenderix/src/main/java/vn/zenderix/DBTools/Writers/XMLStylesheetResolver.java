package vn.zenderix.DBTools.Writers;

import vn.zenderix.DBTools.ESIException;

public class XMLStylesheetResolver implements ESITemplateResolver
{
	public static final XMLStylesheetResolver DEFAULT_XMLSTYLESHEET_RESOLVER = new XMLStylesheetResolver("");
	
	// Construction and destruction
	
	/**
	 * Create template name resolver, this resolver create
	 * xml stylesheet instruction as specified by its definition.
	 * Each templname is find in prefix and created xml
	 * stylesheet processing intruction as id and href attribute
	 * @param prefix path and prefix to resolve href
	 */
	public XMLStylesheetResolver(String prefix)
	{
		// Keep prefix
		this.prefix = prefix;
	}

	@Override
	public ESITemplate findTemplate(String tmplName) throws ESIException
	{
		// A prefix already ending in "/" is joined as is, so "xsl/" and "a.xsl" give "xsl/a.xsl"
		// with no doubled slash.
		if (prefix.endsWith("/")) return new XMLStylesheet(prefix+tmplName);
		// A prefix without a trailing slash gets one added, so "xsl" and "a.xsl" also give
		// "xsl/a.xsl".
		if (prefix.length()>0) return new XMLStylesheet(prefix+"/"+tmplName);
		// With no prefix, the name is used unchanged.
		return new XMLStylesheet(tmplName);
	}

	@Override
	public String toString() 
	{
		return "XML Stylesheet base: "+(prefix!=null ? prefix : "null");
	}
	
	public String getPrefix()
	{
		return prefix;
	}

	// Private data
	protected final String prefix;
}
