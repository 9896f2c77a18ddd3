package vn.zenderix.DBTools.Writers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.stream.StreamSource;

import vn.zenderix.DBTools.ESIException;

/**
 * Create unmovable XSL template from file name, file object
 * or javax.xml.transform.Template object
 */
public class XSLTTemplate extends XMLStylesheet
{
	// Construction and destruction

	/**
	 * Create XSLT nmovable template from file, this method
	 * read XSLT file and produce ESI compiled template
	 * @param file XSLT file
	 * @throws ESIException transformer configuration error or I/O error
	 */
	public XSLTTemplate(File file) throws ESIException
	{
		// Init super object
		super(file.getName());
		
		// Read and compile XSL: the parser reads the bytes by the file's own encoding, and relative
		// includes are found from the file's location
		try (FileInputStream in=new FileInputStream(file))
		{
			// Compiled once here. The content type comes from the compiled output settings.
			tmpl=ESIWriterXSLTDescriptor.getTransformerFactory().newTemplates(new StreamSource(in, file.toURI().toString()));
			contentType=getTemplateContentType(tmpl);
		}
		catch (TransformerConfigurationException | IOException e)
		{
			throw new ESIException("New XSLT from file object error",e);
		}
	}
	
	/**
	 * Text starting with "<?xml" is compiled as stylesheet source and gives the base no name. Any
	 * other text is read as a file name.
	 */
	public XSLTTemplate(String text) throws ESIException
	{
		// Init super object
		super(text.startsWith("<?xml") ? null : text);
		// Check XML/XSL content or filename
		if (text.startsWith("<?xml"))
		{
			// Read and compile XSL
			try (StringReader reader=new StringReader(text))
			{
				tmpl=ESIWriterXSLTDescriptor.getTransformerFactory().newTemplates(new StreamSource(reader));
				contentType=getTemplateContentType(tmpl);
			}
			catch (TransformerConfigurationException e)
			{
				throw new ESIException("New XSLT from string error",e);
			}
		}
		else
		{
			// Read and compile XSL, as from a file object
			try (FileInputStream in=new FileInputStream(text))
			{
				tmpl=ESIWriterXSLTDescriptor.getTransformerFactory().newTemplates(new StreamSource(in, new File(text).toURI().toString()));
				contentType=getTemplateContentType(tmpl);
			}
			catch (TransformerConfigurationException | IOException e)
			{
				throw new ESIException("New XSLT from file name error",e);
			}
		}
		
	}
	
	/**
	 * Wraps templates that are already compiled. The base gets no name.
	 */
	public XSLTTemplate(Templates tmpl)
	{
		// Init super object
		super(null);
		// Set its fields
		contentType=getTemplateContentType(tmpl);
		this.tmpl=tmpl;
	}
	
	// Overrides base methods
	
	@Override
	public String getContentType()
	{
		return contentType;
	}

	/**
	 * Returns the instance compiled at construction, so nothing is recompiled per call.
	 */
	@Override
	public Object getTemplate() throws ESIException 
	{
		// It is already ready
		return tmpl;
	}
	
	// Static utility methods
	
	static String getTemplateContentType(Templates tmpl)
	{
		// Check properties
		Properties props=tmpl.getOutputProperties();
		// The content type follows the stylesheet's xsl:output method.
		String method=props.getProperty(OutputKeys.METHOD);
		switch (method)
		{
		case "xml":
			// Check for XHTML to detect content type
			String dtPub=props.getProperty(OutputKeys.DOCTYPE_PUBLIC);
			// The XHTML 1.0, 1.1 and Basic public doctypes map to the XHTML media type.
			if (dtPub!=null && 
				(dtPub.equals("-//W3C//DTD XHTML 1.0 Transitional//EN")||
				 dtPub.equals("-//W3C//DTD XHTML 1.0 Strict//EN")||
				 dtPub.equals("-//W3C//DTD XHTML 1.0 Frameset//EN")||
				 dtPub.equals("-//W3C//DTD XHTML 1.1//EN")||
				 dtPub.equals("-//W3C//DTD XHTML Basic 1.0//EN")||
				 dtPub.equals("-//W3C//DTD XHTML Basic 1.1//EN")))
				return "application/xhtml+xml";
			// The WAP mobile XHTML doctypes get their own media type.
			if (dtPub!=null && 
				(dtPub.equals("-//WAPFORUM//DTD XHTML Mobile 1.0//EN")||
				 dtPub.equals("-//WAPFORUM//DTD XHTML Mobile 1.1//EN")||
				 dtPub.equals("-//WAPFORUM//DTD XHTML Mobile 1.2//EN")))
				return "application/vnd.wap.xhtml+xml";
			// Any other xml output, including output with no public doctype, is plain XML.
			return "application/xml";
		case "text":
			return "text/plain";
		default:
			// "html" and any method not listed above map to HTML.
			return "text/html";
		}
	}
	
	// Private data
	private final String contentType;
	private final Templates tmpl;
}
