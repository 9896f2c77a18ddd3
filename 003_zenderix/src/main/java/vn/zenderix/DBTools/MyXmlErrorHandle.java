/*
 * Collects SAX parse problems so callers can check them after parsing instead of having parsing
 * stop at the first one. The first warning is kept, each recoverable error replaces the stored
 * warning, and each fatal error is kept separately; isOk is true only when neither is stored.
 */
package vn.zenderix.DBTools;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

final class MyXmlErrorHandle implements ErrorHandler {
	private SAXParseException warning = null;
	private SAXParseException error = null;
	
	@Override
	public void warning(SAXParseException exception) throws SAXException {
		if(warning == null) warning = exception;
	}
	
	public boolean isOk() {
		return error == null && warning == null;
	}
	
	@Override
	public void error(SAXParseException exception) throws SAXException {
		warning = exception;
	}
	
	@Override
	public void fatalError(SAXParseException exception) throws SAXException {
		error = exception;
	}
	
	public SAXParseException getWarning() {
		return warning;
	}
	
	public SAXParseException getError() {
		return error;
	}
}
