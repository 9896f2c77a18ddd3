/*
 * Builds a value set from attributes of the request's HTTP session, one entry per declared name.
 * Names marked parseAsString in their declaration hold text that is run through the declared
 * parser. Other attributes are stored as they are, so they must already be values. Unset
 * attributes and failed parses are left out of the set.
 */
package vn.zenderix.DBTools.Readers;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIVSetReader;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueParse;

/**
 * Doc thong tin trong Session cua servletsRequest
 * 
 * @see ESIVSetServletRequestParamSource
 * @see ESIVSetServletHeaderSource
 * @see ESIVSetServletAttributeSource
 */
public class ESIVSetServletSessionSource extends ESIVSetReader {
    public static final String VSOURCE_HTTP_SESSION = "HttpSession";
    
    private final Set<String> parseAsString = new HashSet<String>();

    @Override
    public ESIVSet getValueSet(final Object request, final Map<String, ESIException> parseExceptions) throws ESIException {
        // getSession() with no argument creates a session when the request has none, so reading
        // this set can start one.
        final HttpSession session = ((HttpServletRequest)request).getSession();
        final ESIVSet set = new ESIVSet();
        
        for (String name: nameSource.keySet()) {
            if (session.getAttribute(name) == null)
                continue;
            
            final ESIValueParse parser = nameSource.get(name); // tim parser duoc khai bao
            ESIValue v = null;
            
            if (parseAsString.contains(name)) {
                try {
                    // Here the attribute must be a String; unlike the request-attribute reader,
                    // toString is not used.
                    v = parser.parseValue((String)session.getAttribute(name));                    
                } catch (ESIException e) {
                    // The failure is kept under the attribute name, or printed when no map is
                    // given, and the name is skipped.
                    if (parseExceptions != null)
                        parseExceptions.put(name, e);
                    else
                        e.printStackTrace();
                    continue;
                }
            } else
                v = (ESIValue)session.getAttribute(name);
            
            if (v != null)
                set.putValue(name, v);
        }
        
        return set;
    }
    
    @Override
    protected ESIValueParse newSource(final String name, final Element elm) throws ESIException {
        if (elm.hasAttribute("parseAsString") && (elm.getAttribute("parseAsString").equalsIgnoreCase("yes") ||
                elm.getAttribute("parseAsString").equalsIgnoreCase("true")))
            parseAsString.add(name);
        
        return new ESIValueParse(elm);
    }

    @Override
    public String getSourceType() {
        return VSOURCE_HTTP_SESSION;
    }

}
