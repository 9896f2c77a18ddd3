/*
 * Turns an HTTP servlet request into a value set of server paths, request-line data, locales,
 * session ids, authentication, cookies, network addresses and other declared headers. A group is
 * switched on by declaring its name, for example "request" or "network". Its fields are then
 * filled straight from the request, not through parsers. Any other declared name that is not a
 * group, a reserved field or an "is-role-" style flag is read as a header and passed to its
 * parser. newSource gives reserved fields no parser, and getNames reports declared names plus the
 * reserved fields.
 */
package vn.zenderix.DBTools.Readers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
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
 * Nguon de doc noi dung soi http request servlet header
 * 
 * http header key trong Servlet Request Header: authentication, cookies, 
 *     locale, request
 */
public class ESIVSetServletHeaderSource extends ESIVSetReader {
    /** Key nhan dien cho Value Set duoc doc tu HTTP Request Header */
    public static final String VSOURCE_HTTP_REQUEST_HEADERS = "HttpRequestHeaders";
    
    /** danh sach cac sets THUOC HTTP Headers, PHAI SORT ASCENDING */
    private static final String[] fieldSets = {"authentication", "cookies",
        "locale", "network", "request", "server", "session", "session-new"};
    
    /** cac truong khai bao rieng, KO THUOC HTTP Headers chung */
    private static final String[] reserveFields = {
        // server group
        "context-path", "servlet-path", "pathinfo",
        // request group
        "secure", "request-method",
        "request-encoding", "request-uri", "request-protocol",
        "request-scheme", "request-host", "request-port", "request-url",
        "query-string", "content-length", "content-type",        
        // locale group
        "locale", "locales",
        // session group
        "sessionid", "sessionid-on-url",    
        // authentication group
        "authtype", "username", "userroles",
        // network group
        "local-addr", "local-host", "local-port", 
        "remote-addr", "remote-host", "remote-port", 
        "x-forward-for", "x-real-ip", "front-end-https"
    };
    
    /**
     * Khoi tao newSource rong
     */
    public ESIVSetServletHeaderSource() {}
    /**
     * Khoi tao newSource voi list of valueParse
     * @param sourceMap danh sach ESIValueParse tao ESIValue gia tri
     * @throws ESIException exception khi khoi tao
     */
    public ESIVSetServletHeaderSource(final Map<String, ESIValueParse> sourceMap) throws ESIException {
        super(sourceMap);
    }

    /**
     * If parsing fails, the failure is stored once under the source type key, or printed, and null
     * is returned in place of a partial set.
     */
    @Override
    public ESIVSet getValueSet(final Object source, final Map<String, ESIException> parseExceptions) {
        try {
            return getValueSet((HttpServletRequest)source);
        } catch (ESIException e) {
            if (parseExceptions != null)
                parseExceptions.put(VSOURCE_HTTP_REQUEST_HEADERS, e);
            else
                e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * Doc thong tin tu Http request headers
     * @param request servlet request
     * @return value set
     * @throws ESIException exception phan tich
     */
    public ESIVSet getValueSet(final HttpServletRequest request) throws ESIException {
        final ESIVSet set = new ESIVSet();
        
        // doc cac truong tren server
        if (nameSource.containsKey("server")) {
            // These values go in exactly as the request returns them, with no null check;
            // getPathInfo is null when the URL has no extra path.
            set.putValue("context-path", request.getContextPath());
            set.putValue("servlet-path", request.getServletPath());
            set.putValue("pathinfo", request.getPathInfo());
        }
        
        // doc cac truong request
        if (nameSource.containsKey("request")) {
            // Only a true flag is written, so an insecure request leaves "secure" absent.
            if (request.isSecure())
                set.putValue("secure", ESIValue.buildValue("boolean", "true"));
            set.putValue("request-method", request.getMethod());
            set.putValue("request-scheme", request.getScheme());
            set.putValue("request-host", request.getServerName());
            set.putValue("request-port", ESIValue.buildValue("int", request.getServerPort()));
            set.putValue("request-encoding", request.getCharacterEncoding());
            set.putValue("request-uri", request.getRequestURI());
            set.putValue("request-protocol", request.getProtocol());
            set.putValue("request-url", request.getRequestURL().toString());
            if (request.getQueryString() != null)
                set.putValue("query-string", request.getQueryString());
            // getContentLength returns -1 when the length is unknown, and the field is then left
            // out.
            if (request.getContentLength() >= 0)
                set.putValue("content-length", ESIValue.buildValue("int", request.getContentLength()));
            if (request.getContentType() != null)
                set.putValue("content-type", request.getContentType());
        }
        
        // doc cac truong regional locale 
        if (nameSource.containsKey("locale")) {
            set.putValue("locale", request.getLocale().toString());

            // Locales come in the client's order of preference, each trimmed, and are stored
            // together as one string array.
            final ArrayList<String> locales = new ArrayList<>();
            final Enumeration<Locale> localeEnum = request.getLocales();
            while (localeEnum.hasMoreElements()) {
                locales.add(localeEnum.nextElement().toString().trim());
            }
            String[] localeArray = new String[locales.size()];
            set.putValue("locales", ESIValue.buildValue("string[]", locales.toArray(localeArray)));
        }
        
        // thong tin tu session
        if (nameSource.containsKey("session")) {
            // These fields are added only when the client sent a session id, and each boolean is
            // written only when it is true.
            if (request.getRequestedSessionId() != null) {
                set.putValue("request-sessionid", request.getRequestedSessionId());
                if (request.isRequestedSessionIdValid())
                    set.putValue("request-session-is-valid", ESIValue.buildValue("boolean", "true"));
                if (request.isRequestedSessionIdFromURL())
                    set.putValue("sessionid-on-url", ESIValue.buildValue("boolean", "true"));
                if (request.isRequestedSessionIdFromCookie())
                    set.putValue("sessionid-on-cookie", ESIValue.buildValue("boolean", "true"));
            }
            // Because this check is nested, "session-new" works only when "session" is also
            // declared. getSession(true) creates a session if there is none, so reading the set
            // can start a session.
            if (nameSource.containsKey("session-new")) {
                final HttpSession session = request.getSession(true);
                set.putValue("sessionid", session.getId());
            }
        }
        
        // authentication
        if (nameSource.containsKey("authentication") && request.getAuthType() != null) {
            set.putValue("authtype", request.getAuthType());
            set.putValue("username", request.getRemoteUser());
            
            // Any declared name with one of the three role prefixes is checked against the rest of
            // the name. For example, "is-role-admin" calls isUserInRole("admin"), and only a true
            // result is stored here.
            for (String n: nameSource.keySet()) {
                if (!n.startsWith("is-role-") && !n.startsWith("is_role_") && !n.startsWith("is.role."))
                    continue;
                // substring(8) suits all three prefixes because each is exactly eight characters
                // long.
                if (request.isUserInRole(n.substring(8)))
                    set.putValue(n, ESIValue.buildValue("boolean", "true"));
            }
        }
        
        // cookies in request header
        if (nameSource.containsKey("cookies") && request.getCookies() != null) {
            // Each cookie becomes a "name=value" string, in the order the container returns them.
            final String[] cookies = new String[request.getCookies().length];
            for (int i = 0; i < request.getCookies().length; i++)
                cookies[i] = request.getCookies()[i].getName() + "=" + request.getCookies()[i].getValue();
            set.putValue("cookies", ESIValue.buildValue("string[]", cookies));
        }
        
        // network infomation
        if (nameSource.containsKey("network")) {
            set.putValue("local-addr", request.getLocalAddr());
            set.putValue("local-host", request.getLocalName());
            set.putValue("local-port", ESIValue.buildValue("int", request.getLocalPort()));
            set.putValue("remote-addr", request.getRemoteAddr());
            set.putValue("remote-host", request.getRemoteHost());
            set.putValue("remote-port", ESIValue.buildValue("int", request.getRemotePort()));
            // Starts as the socket's remote address and is replaced by the first forwarded address
            // when that header is present.
            String remoteAddr = request.getRemoteAddr();
            String forwardedFor;
            if ((forwardedFor = request.getHeader("X-FORWARDED-FOR")) != null) {
                set.putValue("x-forward-for", forwardedFor);
                
                // neu co forward, request addr se lay cai dau tien
                remoteAddr = forwardedFor;
                // Only the first comma-separated entry is kept; for example, "a, b, c" gives "a".
                int idx = remoteAddr.indexOf(',');
                if (idx > -1)
                    remoteAddr = remoteAddr.substring(0, idx);               
            }
            // In the network group "x-real-ip" is always set: to the header when present,
            // otherwise to the address worked out above.
            if (request.getHeader("x-real-ip") != null)
                set.putValue("x-real-ip", request.getHeader("x-real-ip"));
            else            
                set.putValue("x-real-ip", remoteAddr);
            // Only the value "on", in any letter case, sets the flag.
            if (request.getHeader("front-end-https") != null && 
                        request.getHeader("front-end-https").equalsIgnoreCase("on"))
                set.putValue("front-end-https", ESIValue.buildValue("boolean", "true"));
        }

        
        // cac truong lay theo Header ra
        final Set<String> reservedNames = new HashSet<>();
        // This set is built on each call for membership tests. fieldSets is searched with
        // binarySearch instead, so a group name added to it out of order would be missed.
        reservedNames.addAll(Arrays.asList(reserveFields));
        
        for (String name: nameSource.keySet()) {
            final ESIValueParse parser = nameSource.get(name);
            ESIValue v = null;
            
            // doc argument tu header; role flags come only from the server's role check
            if ((Arrays.binarySearch(fieldSets, name) < 0) && !reservedNames.contains(name) && 
                    !name.startsWith("is-role-") && !name.startsWith("is_role_") && !name.startsWith("is.role.") &&
                    request.getHeader(name) != null) { // bo qua cac sets
                // A name gets here only if it is not a group, not reserved, not a role flag, and
                // is present as a header. Servlet header lookup ignores case, so "user-agent"
                // matches "User-Agent". A parse failure here is not caught and ends the whole
                // read.
                v = parser.parseValue(request.getHeader(name));
                set.putValue(name, v);
                // Skips the role branch below, which cannot match a name that passed the test
                // above.
                continue;
            }
            
            // doc IS role
            if (name.startsWith("is-role-")) {
                // Unlike the authentication block, this runs even without an auth type and writes
                // an explicit false for "is-role-" names. Names with the other two prefixes get no
                // false value.
                if (request.isUserInRole(name.substring(8)))
                    set.putValue(name, ESIValue.buildValue("boolean", "true"));
                else
                    set.putValue(name, ESIValue.buildValue("boolean", 0L));
            }
        }
        
        return set;
    }
    
    @Override
    public String[] getNames() {
        // Declared names come first, then every reserved field, so callers see the fields this
        // reader can produce even though those fields have no parser.
        String[] names = super.getNames();
        final List<String> nameList = new ArrayList<>();
        
        nameList.addAll(Arrays.asList(names));
        nameList.addAll(Arrays.asList(reserveFields));
        
        names = new String[nameList.size()];
        names = nameList.toArray(names);
        
        return names;
    }
    
    @Override
    protected ESIValueParse newSource(final String name, final Element elm) throws ESIException {
        // Reserved names get no parser, because their values are built directly in getValueSet;
        // "locale" is also a group name, so it is kept to switch its group on.
        final Set<String> reservedNames = new HashSet<>();
        reservedNames.addAll(Arrays.asList(reserveFields));
        // For example, "request-uri" returns null, while "locale" passes because it is in both
        // lists.
        if (reservedNames.contains(name) && Arrays.binarySearch(fieldSets, name) < 0)
            return null;
        
        return new ESIValueParse(elm);
    }

    @Override
    public String getSourceType() {
        return VSOURCE_HTTP_REQUEST_HEADERS;
    }
}
