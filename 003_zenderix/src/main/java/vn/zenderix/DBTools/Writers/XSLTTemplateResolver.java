package vn.zenderix.DBTools.Writers;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import vn.zenderix.DBTools.ESIException;

// XSLT template loader (converter)
// This resolver can load, compile and eorror
// produce HTML similar to java servelt one

public class XSLTTemplateResolver implements ESITemplateResolver, URIResolver
{
	// Constants
	public static final XSLTTemplateResolver DEFAULT_CURDIR_XSLT_RESOLVER=new XSLTTemplateResolver();
	/**
	 * The error page is split in two halves. findTemplate puts the escaped template name between
	 * them.
	 */
	public static final String XSLT_RESOLVER_ERROR[]={"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xsl:stylesheet version=\"2.0\"\txmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n<xsl:output method=\"html\" encoding=\"utf-8\" /><xsl:template match=\"/\"><html><head><title>No template</title></head><body><h1>XSLT Template Resolver error</h1><p>Resolver can not find template <strong>","</strong></p></body></html>\n</xsl:template></xsl:stylesheet>"};
	/**
	 * Renders every "error" child of the root element with its code, message and optional cause.
	 */
	public static final String XSLT_DEFAULT_ERROR="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xsl:stylesheet version=\"2.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">\n<xsl:output method=\"html\" encoding=\"utf-8\" /><xsl:template match=\"/\"><html><head><title>Error</title></head><body><xsl:for-each select=\"/*/error\"><h2>Server error code <xsl:value-of select=\"code\" /></h2><pre><xsl:value-of select=\"message\" /></pre><xsl:if test=\"boolean(cause)\"><h2>caused by</h2><pre><xsl:value-of select=\"cause\" /></pre></xsl:if></xsl:for-each></body></html>\n</xsl:template></xsl:stylesheet>";
	
	// Overrides methods
	@Override
	public String toString() 
	{
		// Build path list
		StringBuilder sb=new StringBuilder("XSLT Paths: ");
		// Loop for names
		for (int i=0;i<tmplDir.length;i++)
		{
			if (i>0) sb.append(", ");
			try
			{
				sb.append(tmplDir[i].getCanonicalPath());
			}
			catch (IOException e)
			{
				return e.getMessage();
			}
		}
		// Return string path
		return sb.toString();
	}

	/**
	 * With no directories, the working directory from "user.dir" is used. A given array is kept as
	 * passed, not copied.
	 */
	public XSLTTemplateResolver(File... dirs)
	{
		// If empty use current work dir, else keep file list
		if (dirs.length==0)
		{
			tmplDir=new File[1];
			tmplDir[0]=new File(System.getProperty("user.dir"));
		}
		else
			// Keep files to resolver
			tmplDir=dirs;
	}
	
	@Override
	public ESITemplate findTemplate(String tmplName) throws ESIException 
	{
		// Try get template from template list
		try
		{
			// First get transformer factory
			TransformerFactory factory=ESIWriterXSLTDescriptor.getTransformerFactory();
			// Set before compiling, so xsl:include and xsl:import hrefs are looked up through
			// resolve below.
			factory.setURIResolver(this);
			// Find XSLT file
			if (tmplName!=null && !tmplName.isEmpty())
				for (File dir : tmplDir )
				{
					// Directories are tried in order, and the first readable match wins.
					File xsl=new File(dir,tmplName);
					// Is it a file inside template dir
					if (isWithinDir(dir,xsl) && xsl.exists() && xsl.isFile() && xsl.canRead())
					{
						Source source=new StreamSource(xsl);
						// Create XSLT templates
						Templates templates=factory.newTemplates(source);
						return new XSLTTemplate(templates);
					}
				}
			// Return error XSL templates, template name escaped as XML text
			StringBuilder sb=new StringBuilder(XSLT_RESOLVER_ERROR[0]);
			// "&" is replaced first so the entities added by the later replacements are not
			// escaped again. A null name shows as "null".
			sb.append(String.valueOf(tmplName).replace("&","&amp;").replace("<","&lt;").replace(">","&gt;"));
			sb.append(XSLT_RESOLVER_ERROR[1]);
			// A missing, empty or unreadable name yields a compiled error page instead of an
			// exception. Only stylesheet compile errors throw.
			return new XSLTTemplate(factory.newTemplates(new StreamSource(new StringReader(sb.toString()))));
		}
		catch (TransformerConfigurationException e)
		{
			throw new ESIException("get template from file \""+tmplName+"\" error",e);
		}
	}

	@Override
	public Source resolve(String href, String base) throws TransformerException 
	{
		// Try find href file from template dirs
		File found=null;
		for (File dir : tmplDir)
		{
			// Only existence is checked here, and the first directory holding href wins.
			File xsl=new File(dir,href);
			if (xsl.exists())
			{
				found=xsl;
				break;
			}
		}
		// If still not found, try base as file path
		if (found==null)
		{
			// Fallback: href relative to the including stylesheet's directory. Returning null
			// leaves resolution to the processor.
			File baseFile=new File(base);
			found=new File(baseFile.getParentFile(),href);
		}
		// Return found file if exist
		if (found!=null && found.exists())
			return new StreamSource(found);
		else
			return null;
	}

	private static boolean isWithinDir(File dir, File file)
	{
		try
		{
			// Normalizing removes "..", so with dir /t the name "../x.xsl" gives /x.xsl and is
			// rejected. Path.startsWith compares whole elements, so /tx is not inside /t.
			Path base=dir.toPath().toAbsolutePath().normalize();
			Path path=file.toPath().toAbsolutePath().normalize();
			return path.startsWith(base);
		}
		catch (InvalidPathException e)
		{
			// A name that cannot form a path counts as outside the directory.
			return false;
		}
	}

	// Private data
	private final File tmplDir[];
}
