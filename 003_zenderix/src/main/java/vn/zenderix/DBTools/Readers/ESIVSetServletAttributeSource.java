/*
 * Builds a value set from servlet request attributes, one entry per declared name. For names whose
 * declaration sets parseAsString to yes or true (recorded by newSource), the attribute's text goes
 * through the declared parser. Other attributes are stored as they are. A missing attribute or a
 * failed parse leaves the name out of the set.
 */
package vn.zenderix.DBTools.Readers;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIVSetReader;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueParse;

/**
 * Doc thong tin tu cac attribute cua servletsRequest
 */
public class ESIVSetServletAttributeSource extends ESIVSetReader {
    public static final String VSOURCE_HTTP_ATTRIBUTE = "HttpAttribute";

    /**
     * Filled by newSource and read by getValueSet, so the declarations must be processed before
     * any set is read.
     */
    private final Set<String> parseAsString = new HashSet<String>();

    @Override
    public ESIVSet getValueSet(final Object request, final Map<String, ESIException> parseExceptions) throws ESIException {
        final ESIVSet set = new ESIVSet();
        
        for (String name: nameSource.keySet()) {
            final Object attribute = ((HttpServletRequest)request).getAttribute(name);
            final ESIValueParse parser = nameSource.get(name); // tim parser duoc khai bao
            ESIValue v = null;
            
            // A null attribute leaves v null, so nothing is stored for that name.
            if (parseAsString.contains(name)) {
                try {
                    if (attribute != null)
                        v = parser.parseValue(attribute.toString());
                } catch (ESIException e) {
                    // A parse failure is stored under the attribute name, or printed when no map
                    // is given, and the name is then skipped.
                    if (parseExceptions != null)
                        parseExceptions.put(name, e);
                    else
                        e.printStackTrace();
                    continue;
                }
            } else
                v = (ESIValue)attribute;
            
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
        return VSOURCE_HTTP_ATTRIBUTE;
    }

}
