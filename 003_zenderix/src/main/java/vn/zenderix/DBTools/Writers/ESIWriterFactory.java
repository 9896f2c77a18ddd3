/*
 * Maps a writer type name to a new descriptor and, for configuration read from XML elements,
 * applies the element's attributes to it. The Element form reads the type attribute and sets the
 * base directory. It then asks the descriptor which keys it knows and passes each matching
 * attribute as a string, in the descriptor's key order.
 */
package vn.zenderix.DBTools.Writers;

import java.io.File;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;

public class ESIWriterFactory {
	
	public static final void setupXSLTTransformClass( Element elm ){
		if( elm.hasAttribute( "className") ){
			ESIWriterXSLTDescriptor.getTransformerFactory( elm.getAttribute("className") );
		}
	}

	public static final ESIWriterDescriptor buildWriterDescriptor( final String writerType ) throws ESIException{
		final ESIWriterDescriptor descriptor ;
		// Matching is exact and case sensitive. Unknown names such as "csv" fall back to the
		// simple descriptor, and a null name throws NullPointerException from the string switch.
		switch (writerType) {
		case "XML":
			descriptor = new ESIWriterXMLDescriptor();
			break;
		case "XHTML":
			descriptor = new ESIWriterXHTMLDescriptor();
			break;
		case "JSON":
			descriptor = new ESIWriterJSONDescriptor();
			break;
		case "JSONP":
			descriptor = new ESIWriterJSONPDescriptor();
			break;
		case "CSV":
			descriptor = new ESIWriterCSVDescriptor();
			break;
		case "XSL":
		case "XSLT" :
			descriptor = new ESIWriterXSLTDescriptor();
			break;
		default:
			descriptor = new ESIWriterSimpleDescriptor();
			break;
		}
		return descriptor;
	}
		
	public static final ESIWriterDescriptor buildWriterDescriptor( File baseDir, Element elm ) throws ESIException {
		if( elm.hasAttribute( "type" ) ){
			final ESIWriterDescriptor descriptor = buildWriterDescriptor( elm.getAttribute("type") );
			descriptor.setBaseDirectory( baseDir );
			for( String k : descriptor.getAvailableConfigKey() ){
				if( elm.hasAttribute( k ) ){
					descriptor.setConfigParam( k , elm.getAttribute(k));
				}
			}
			return descriptor;
		}
		// Without a type attribute, neither a base directory nor any attributes are applied.
		return new ESIWriterSimpleDescriptor();
	}
}
