/*
 * Holds the settings of one REST endpoint set (root entities, writer descriptors keyed by accept
 * type, role lists, an optional auth-check statement, index file and document root) and turns a
 * request path into a RESTExec. A caller first splits the servlet path and path info with
 * parsePath, then passes the segments and the HTTP method to resolve, which walks the entity tree,
 * picks an action and feeds captured path values into a new executor. printStmtIndex and
 * writeStmtDefine emit entity and statement metadata through an ESIWriter. Every field is final
 * and set once by the constructor; the maps are kept as passed in, not copied.
 */
package vn.zenderix.DBTools.RestApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtParam;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.Writers.ESIWriter;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;

public class RESTInstance
{
    protected final ESIWriterDescriptor defaultWriter;
    /**
     * Keyed by the exact accept-type string; getWriterDescriptor does a plain lookup, so a key
     * that differs in any character finds nothing.
     */
    protected final Map<String, ESIWriterDescriptor> writerMap;
    protected final Map<String, RESTEntity> rootEntities;
    protected final Map<String, RESTEntity> entityPathDirectory;
    protected final String[] roles;
    protected final String[] updateRoles;
    protected final ESIStmt authCheck;
    protected final boolean resolveServletPath;
    protected final String indexFile;
    protected final String documentRoot;
    
    public RESTInstance(Map<String, RESTEntity> rootEntitySet, Map<String, RESTEntity> pathEntitySet, 
            ESIWriterDescriptor defaultDescriptor, Map<String, ESIWriterDescriptor> writersMap,
            String[] userRoles, String[] updateRoleNames, ESIStmt checkingStmt, boolean resolveServletPathFlag,
            String curIndexFile, String pRootPath)
    {
        defaultWriter = defaultDescriptor;
        writerMap = writersMap;
        rootEntities = rootEntitySet;
        entityPathDirectory = pathEntitySet;
        roles = userRoles;
        updateRoles = updateRoleNames;
        authCheck = checkingStmt;
        resolveServletPath = resolveServletPathFlag;
        indexFile = curIndexFile;
        documentRoot = pRootPath;
    }
    
    public ESIWriterDescriptor getDefaultDescriptor()
    {
        return defaultWriter;
    }
    
    /**
     * Returns null when the map has no entry for acceptType; no parsing of parameters or wildcards
     * happens here.
     */
    public ESIWriterDescriptor getWriterDescriptor(String acceptType)
    {
        return writerMap.get(acceptType);
    }
    
    public String getDocumentRoot()
    {
        return documentRoot;
    }
    
    /**
     * When resolveServletPath is set, servletPath must be non-null, since isEmpty is called on it
     * before any null test. Example: servletPath "/api", pathinfo "/orders/42/" with the flag set
     * gives ["api","orders","42"]; with the flag clear it gives ["orders","42"]. Returns null when
     * no segment survives.
     */
    public String[] parsePath(String basePath, String servletPath, String pathinfo)
    {
        // Capacity 11 covers one servlet segment plus the at most 10 pieces the split below can
        // produce.
        List<String> segments = new ArrayList<String>(11);
        if(resolveServletPath && !servletPath.isEmpty() && servletPath.startsWith("/"))
        {
            segments.add(servletPath.substring(1));
        }
        if(pathinfo != null)
        {
            // The limit 10 caps the pieces, so a tenth piece keeps any further slashes inside it.
            for(String x : pathinfo.split("/", 10))
            {
                // Drops the empty pieces produced by leading, trailing or doubled slashes.
                if(x != null && !x.isEmpty())
                {
                    segments.add(x);
                }
            }
        }
        if(segments.size() == 0)
        {
            return null;
        }
        return segments.toArray(new String[segments.size()]);
    }
    
    public Map<String, RESTEntity> getEntityMap()
    {
        return rootEntities;
    }
    
    public Map<String, ESIWriterDescriptor> getWriterMap()
    {
        return writerMap;
    }
    
    public void printStmtIndex(ESIWriter rsWriter) throws ESIException
    {
        // One anonymous value set per root entity inside the "entities" array, in the map's
        // iteration order.
        rsWriter.beginDocument("stmt-index");
        rsWriter.beginValueArray("entities");
        for(RESTEntity e : rootEntities.values())
        {
            rsWriter.beginValueSet(null);
            writeStmtDefine(e, rsWriter);
            rsWriter.endValueSet();
        }
        rsWriter.endValueArray();
        rsWriter.endDocument();
    }
    
    public void writeStmtDefine(RESTEntity e, ESIWriter rsWriter) throws ESIException
    {
        rsWriter.beginValueSet("entity");
        rsWriter.writeValueSet("name", e.getName());
        rsWriter.writeValueSet("description", e.getDescription());
        rsWriter.endValueSet();
    }
    
    /**
     * Writes into whatever value set the caller has already opened; it begins no set of its own.
     */
    public void writeStmtDefine(ESIStmt s, ESIWriter rsWriter) throws ESIException
    {
        rsWriter.writeValueSet("id", s.getStmtID());
        rsWriter.writeValueSet("description", s.getDescription());
        // Each boolean flag is turned into its string form and rebuilt as a "boolean" ESIValue.
        rsWriter.writeValueSet("isQuery", ESIValue.buildValue("boolean", String.valueOf(s.isQuery())));
        rsWriter.writeValueSet("isUpdate", ESIValue.buildValue("boolean", String.valueOf(s.isUpdate())));
        rsWriter.writeValueSet("isCall", ESIValue.buildValue("boolean", String.valueOf(s.isCall())));
        rsWriter.writeValueSet("isBatch", ESIValue.buildValue("boolean", String.valueOf(s.isBatch())));
        // The param array is written only when the statement reports parameter names.
        if(s.getParamNames() != null)
        {
            rsWriter.beginValueArray("param");
            for(String pname : s.getParamNames())
            {
                ESIStmtParam p = s.getParam(pname);
                rsWriter.beginValueSet(null);
                rsWriter.writeValueSet("name", p.getName());
                rsWriter.writeValueSet("type", p.getType());
                // The optional flags below are written only when true, so a reader treats an
                // absent flag as false.
                if(p.getOutputFormat() != null)
                {
                    rsWriter.writeValueSet("format", p.getOutputFormat());
                }
                if(p.isIgnoreBindOnEmpty())
                {
                    rsWriter.writeValueSet("allowEmpty", ESIValue.buildValue("boolean", "true"));
                }
                if(p.isBindList())
                {
                    rsWriter.writeValueSet("bindList", ESIValue.buildValue("boolean", "true"));
                }
                if(p.isBindNull())
                {
                    rsWriter.writeValueSet("bindNull", ESIValue.buildValue("boolean", "true"));
                }
                if(p.isNoBind())
                {
                    rsWriter.writeValueSet("noBind", ESIValue.buildValue("boolean", "true"));
                }
                rsWriter.endValueSet();
            }
            rsWriter.endValueArray();
        }
    }
    
    public RESTExec resolve(String method, String[] pathinfo, RESTWriterHelper writerHelper) throws RESTException
    {
        // The assert is checked only when assertions are enabled; otherwise a null or empty array
        // fails on the next lines.
        assert(pathinfo != null && pathinfo.length >= 1);
        // Filled by the entity tree walk with values captured from path segments, then handed to
        // the executor.
        Map<String, String> pathData = new HashMap<String, String>(pathinfo.length);
        String ent_name = pathinfo[0];
        if(ent_name.isEmpty())
        {
            // An empty first segment is rejected with 403.
            throw new RESTException(HttpServletResponse.SC_FORBIDDEN, "Not allow root listing");
        }
        if (rootEntities.containsKey(ent_name) == false)
        {
            // An unknown root entity yields null rather than an exception, leaving the response to
            // the caller.
            return null;
        }
        // Resolution starts at index 1 because segment 0 already chose the root entity; null means
        // the remaining segments did not match.
        RESTEntity entity = rootEntities.get(ent_name).resolve(pathData, 1, pathinfo);
        if(entity == null)
        {
            return null;
        }
        RESTAction action = entity.findAction(method, pathData);
        if(action == null)
        {
            // 405 carries the entity's method list along with the message.
            throw new RESTException(entity, HttpServletResponse.SC_METHOD_NOT_ALLOWED, entity.getMethods(),
                    new StringBuilder("Not supported method \"").append(method).append("\"!").toString());
        }
        if(!action.isReady())
        {
            throw new RESTException(entity, HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                    new StringBuilder("Method \"").append(method).append("\" is not ready!").toString());
        }
        RESTExec ent_exec;
        try
        {
            // The executor is built before the path data is applied because parsePathData is a
            // method of the executor.
            ent_exec = action.newRESTExec(this, entity, writerHelper);
        }
        catch(ESIException e)
        {
            throw new RESTException(entity, HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Can not create RESTExec", e);
        }
        for(String p : pathData.keySet())
        {
            try
            {
                ent_exec.parsePathData(p, pathData.get(p));
            }
            catch(ESIException e)
            {
                // A value that the executor cannot parse turns into 400 with the ESIException
                // attached.
                throw new RESTException(entity, HttpServletResponse.SC_BAD_REQUEST, e);
            }
        }
        return ent_exec;
    }
    
    public String getMethods(String ent_name)
    {
        // Returns null for an unknown root entity name.
        if(rootEntities.containsKey(ent_name))
        {
            return rootEntities.get(ent_name).getMethods();
        }
        return null;
    }
    
    public String[] getRoles() { return roles; }
    
    public String[] getUpdateRoles() { return updateRoles; }
    
    public boolean needCheck()
    {
        // True exactly when an auth-check statement was configured.
        if(authCheck != null) { return true; }
        return false;
    }
    
    public ESIStmt getAuthCheck() { return authCheck; }
    
    public int getEntityCount() { return rootEntities.size(); }
    
    public String getIndexFile() { return indexFile; }
    
    public boolean isResolveServletPath() { return resolveServletPath; }
}
