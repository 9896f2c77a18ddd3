package vn.zenderix.DBTools.Readers;

import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIVSetReader;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueParse;

/**
 * Doc gia tri tu bien parameters cua servlets
 * 
 * @see ESIVSetServletHeaderSource
 * @see ESIVSetServletSessionSource
 * @see ESIVSetServletAttributeSource
 */
public class ESIVSetServletRequestParamSource extends ESIVSetReader {
    /** Key nhan dien cho Value Set duoc doc tu request Parameters */
    public static final String VSOURCE_HTTP_PARAMS = "HttpRequestParam";
    
    /** danh sach cac fields multiple */
    private Set<String> multipleFields = new HashSet<String>();
    
    /**
     * Ham khoi tao co load danh sach config nodes
     * @param configNodes node danh sach tu elements tu cac elm ESIValueParse
     * @throws ESIException exception cho viec phan tich params
     * @see ESIValueParse
     */
    public ESIVSetServletRequestParamSource(final NodeList configNodes) throws ESIException {
        super(configNodes);
    }
    
    /**
     * Khoi tao newSource voi list of valueParse
     * @param paramsParser danh sach ESIValueParse tao ESIValue gia tri
     * @throws ESIException exception khi khoi tao
     */
    public ESIVSetServletRequestParamSource(final Map<String, ESIValueParse> paramsParser) throws ESIException {
        super(paramsParser);
    }
    
    @Override
    public ESIVSet getValueSet(final Object servletRequest, final Map<String, ESIException> parseExceptions) throws ESIException {
        return getValueSet((HttpServletRequest)servletRequest, parseExceptions);
    }
    
    public ESIVSet getValueSet(final HttpServletRequest request,  final Map<String, ESIException> parseExceptions) throws ESIException {
        // dam bao co UTF-8
        final String encoding = request.getCharacterEncoding();
        // UTF-8 is forced only when the request declares no encoding or already declares UTF-8.
        // This must happen before the first getParameter call, because the container decodes
        // parameters only once.
        if (encoding == null || encoding.equalsIgnoreCase("UTF-8")) {
            try {
                request.setCharacterEncoding("UTF-8");
            } catch (UnsupportedEncodingException e1) {
                throw new ESIException("can not set encoding for getParameter", e1);
            }
        }
        
        // bat dau doc cac tham so:
        final ESIVSet set = new ESIVSet();
        for (String name: nameSource.keySet()) {
            final String paramValue = request.getParameter(name);
            // A parameter missing under both "name" and "name[]" is skipped, not stored as null.
            if (paramValue == null && request.getParameter(name + "[]") == null)
                continue; // thay vi gan NULL
            
            final ESIValueParse parser = nameSource.get(name); // tim parser duoc khai bao
            ESIValue v = null;
            
            try {
                // Multi-valued fields look under the plain name first, then under "name[]". Only
                // more than one value is parsed as an array. A single value is parsed as a scalar.
                if (multipleFields.contains(name) || parser.isArray()) {
                    String values[] = request.getParameterValues(name);
                    if (values == null)
                        values = request.getParameterValues(name + "[]");
                    if (values != null && values.length > 1)
                        v = parser.parseValue(values);
                    else if (values != null)
                        v = parser.parseValue(values[0]);
                } else if (paramValue != null) {                    
                    v = parser.parseValue(paramValue);
                }
            } catch (ESIException e) { 
                // A parse failure is recorded under the parameter name, or printed when there is
                // no map. The name is then left out because v stays null.
                if (parseExceptions != null)
                    parseExceptions.put(name, e);
                else
                    e.printStackTrace();
            }
            
            if (v != null)
                set.putValue(name, v);
        }

        return set;
    }
    
    @Override
    protected ESIValueParse newSource(final String name, final Element elm) throws ESIException {
        // Only "yes" or "true", in any letter case, marks the field as multiple.
        if (elm.hasAttribute("multiple") && (elm.getAttribute("multiple").equalsIgnoreCase("yes") ||
                elm.getAttribute("multiple").equalsIgnoreCase("true")))
            multipleFields.add(name);
        
        return new ESIValueParse(elm);
    }

    @Override
    public String getSourceType() {
        return VSOURCE_HTTP_PARAMS;
    }
}
