package vn.zenderix.DBTools.RestApi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.Part;
import javax.sql.DataSource;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtExecutor;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueLOB;
import vn.zenderix.DBTools.RestApi.Default.DefaultExec;
import vn.zenderix.DBTools.Writers.ESIWriter;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;

/**
 * The REST servlet implementation. The class resolve relative URL path of the
 * servlet REST definition, take governed data source to use and prepare output
 * writers. After the REST instance found for the the relative URL, the servlet
 * execute the output, put execution results into defined writers, and response
 * back to clients.
 * <p>
 * The class use the following init-parameters (init-param, context-param) key:
 * <ul>
 * <li>{@value #PARAM_REST_CONFIG} to define main REST instance configuration
 * file (required)
 * <li>{@value #PARAM_DB_RESOURCE} to define data source manage access to DBMS
 * (optional)
 * <li>{@value #PARAM_REST_TRACE_ALLOW} system property, the environment
 * setting {@value #ENV_REST_TRACE_ALLOW} or init parameter to allow debugging
 * query (optional, default: false)
 * <li>{@value #PARAM_REST_DONT_SET_READONLY} to disable changing the JDBC
 * connection property readOnly for non-update actions (optional, default:
 * false)
 * <li>{@value #PARAM_REST_DEFAULT_ENCODING} to define default input charset for
 * the request (optional, default: null)
 * <li>{@value #PARAM_REST_RESOLVE_SERVLETPATH} to resolve the REST path with the
 * servlet path (optional, default: false)
 * </ul>
 * <p>
 * Without a data source name, the database URL can be taken from system
 * properties or environment variables.
 */
public class RESTServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * The name of the servlet param for the data source resource name.
     */
    public static final String PARAM_DB_RESOURCE = "database.resource";
    /**
     * The name of the servlet param for the REST configuration file. The file will
     * contain definition for {@link RESTInstance}.
     */
    public static final String PARAM_REST_CONFIG = "rest.config.file";
    /**
     * The name of the servlet param for allowing trace debugging of queries.
     * Default: false.
     */
    public static final String PARAM_REST_TRACE_ALLOW = "rest.trace.allow";
    /**
     * The name of the servlet param for defining default input charset of
     * requests without one.
     */
    public static final String PARAM_REST_DEFAULT_ENCODING = "rest.default.encoding";
    /**
     * The name of the servlet param for using full servlet path for resolving REST
     * .
     */
    public static final String PARAM_REST_RESOLVE_SERVLETPATH = "rest.resolve.servletPath";
    /**
     * The name of the servlet param for defining dont set readOnly option by non
     * update request.
     */
    public static final String PARAM_REST_DONT_SET_READONLY = "rest.dont.set.readonly";

    /**
     * System property names; the URL one falls back to the DB_URL environment variable.
     */
    public static final String PROP_AWS_URL = "JDBC_CONNECTION_STRING";
    public static final String PROP_AWS_RDS_TYPE = "RDS_DB_TYPE";
    public static final String PROP_AWS_RDS_HOSTNAME = "RDS_HOSTNAME";
    public static final String PROP_AWS_RDS_PORT = "RDS_PORT";
    public static final String PROP_AWS_RDS_DB_NAME = "RDS_DB_NAME";
    public static final String PROP_AWS_RDS_USERNAME = "RDS_USERNAME";
    public static final String PROP_AWS_RDS_PASSWORD = "RDS_PASSWORD";

    /**
     * Environment variable names read with System.getenv.
     */
    public static final String ENV_DB_URL = "DB_URL";
    public static final String ENV_DB_USERNAME = "DB_USERNAME";
    public static final String ENV_DB_PASSWORD = "DB_PASSWORD";
    public static final String ENV_REST_DONT_SET_READONLY = "REST_DONT_SET_READONLY";
    public static final String ENV_REST_TRACE_ALLOW = "REST_TRACE_ALLOW";

    /**
     * The prefix of servlet context attribute name for REST instance stored it
     * after loaded.
     */
    public static final String ATTR_INSTANCE_PREF = "vn.zenderix.restapi.instance.";

    /**
     * Get full context attribute key for a REST instance resource, which allows
     * sharing the REST Instance through the servlet context.
     *
     * @param configFile the configuration file in servlet engine server
     * @return key string for servlet context attribute
     */
    public static String getRESTInstanceKey(String configFile) {
        // Slashes become dots and every character outside [a-zA-Z0-9_.] is dropped. For example
        // "/WEB-INF/rest.xml" gives "vn.zenderix.restapi.instance..WEBINF.rest.xml". The key is built
        // from the path as configured, so "rest.xml" and "/rest.xml" give different keys.
        return ATTR_INSTANCE_PREF + configFile.replace('/', '.').replaceAll("[^a-zA-Z0-9_.]", "");
    }

    /**
     * The limit value parser.
     */
    public static final Pattern PAT_LIMIT_VALUE = Pattern.compile("^(|.*&)limit=(\\d+)");
    /**
     * The offset value parser.
     */
    public static final Pattern PAT_OFFSET_VALUE = Pattern.compile("^(|.*&)offset=(\\d+)");
    /**
     * The debugging parameter.
     */
    public static final Pattern PAT_DEBUG_VALUE = Pattern.compile("^(|.*&)trace(=true)?(|&.*)$");

    /**
     * the servlet debug mode.
     */
    protected static final boolean ESI_APP_DEBUG = Boolean.parseBoolean(System.getenv("ESI_APP_DEBUG"));

    /**
     * the data source
     */
    protected DataSource dataSource;

    /**
     * The database data source resource.
     */
    protected String dbResourceName;
    /**
     * The database URL information.
     */
    protected String dbURL;
    /**
     * The username for DB connection
     */
    protected String dbUsername;
    /**
     * The password for DB connection
     */
    protected String dbPassword;
    /**
     * The restInstance.
     */
    protected RESTInstance restInstance = null;

    /**
     * Allow Trace debugging (Full URL dump).
     */
    protected boolean traceAllow = false;

    /**
     * default input charset if set
     */
    protected Charset defaultEncoding = null;

    /**
     * flag for dont Set DBConnection ReadOnly mode.
     */
    protected boolean dontSetReadOnly = false;

    public static final String[] DEFAULT_MIME_TYPES = { "*/*" };

    /**
     * MIME comparator ordering entries by their three-character priority prefix,
     * highest first.
     */
    public static final Comparator<String> MIME_COMPARATOR = new Comparator<String>() {

        @Override
        public int compare(String o1, String o2) {
            // Zero-padded three-digit prefixes compare the same character by character as
            // numerically. A '-' sorts below every digit, so negative weights come last.
            for (int i = 0; i < 3; i++) {
                if (o1.charAt(i) > o2.charAt(i)) {
                    return -1;
                } else if (o1.charAt(i) < o2.charAt(i)) {
                    return 1;
                }
            }
            return 0;
        }
    };

    /*
     * (non-Javadoc)
     *
     * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
     */
    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        // init DB access
        boolean useDataSource = true;

        // read from system property, falling back to the environment
        String envDontSetReadonly = System.getProperty(PARAM_REST_DONT_SET_READONLY, System.getenv(ENV_REST_DONT_SET_READONLY));

        ServletContext servletcontext = config.getServletContext();
        // init dataSource first, if possible
        this.dbResourceName = config.getInitParameter(PARAM_DB_RESOURCE);
        if (this.dbResourceName == null) {
            this.dbResourceName = servletcontext.getInitParameter(PARAM_DB_RESOURCE);
        }
        String param;

        String envDBType = "";
        String envUsingAwsRDS = null;

        // With no resource name, a known JDBC type from RDS_DB_TYPE or from the URL prefix
        // switches to DriverManager. An unknown URL prefix gives an empty type, and the default
        // data source is still used.
        if (this.dbResourceName == null || this.dbResourceName.isEmpty()) {
            this.dbResourceName = "java:comp/DefaultDataSource";
            // detect db type from PROP_AWS_RDS_TYPE attribute
            envUsingAwsRDS = System.getProperty(PROP_AWS_RDS_TYPE);
            if (envUsingAwsRDS != null && !envUsingAwsRDS.isEmpty()) {
                envDBType = envUsingAwsRDS;
            } else {
                String url = System.getProperty(PROP_AWS_URL, System.getenv(ENV_DB_URL));
                if (url != null) {
                    envDBType = detectDbType(url);
                }
            }
            if (!envDBType.isEmpty()) {
                useDataSource = false;
            }
        }

        // init RESTInstance
        param = config.getInitParameter(PARAM_REST_RESOLVE_SERVLETPATH);
        if (param == null) {
            param = servletcontext.getInitParameter(PARAM_REST_RESOLVE_SERVLETPATH);
        }
        boolean resolveServletPath = false;
        if (param != null && !param.isEmpty()) {
            resolveServletPath = Boolean.parseBoolean(param);
        }

        // use servlet context for config file first, while servlet config param
        // for multiple definitions
        boolean contextREST = true; // RESTInstance on servlet context
        // A servlet-level config file overrides the context one. That instance is private to this
        // servlet, while a context-level instance is shared through a context attribute.
        String restConfig = servletcontext.getInitParameter(PARAM_REST_CONFIG);
        String servletRestConfig = config.getInitParameter(PARAM_REST_CONFIG);
        if (servletRestConfig != null) {
            restConfig = servletRestConfig;
            contextREST = false;
        }
        if (restConfig != null && !restConfig.isEmpty()) {
            String realPath;
            // Relative config paths are resolved from the web application root.
            if (!restConfig.startsWith("/")) {
                realPath = servletcontext.getRealPath('/' + restConfig);
            } else {
                realPath = servletcontext.getRealPath(restConfig);
            }
            File xml = new File(realPath);
            if (!xml.exists() || !xml.isFile() || !xml.canRead()) {
                throw new ServletException("Rest config file " + xml + " does not exist or not readable");
            }
            RESTInstance restInstance = null;
            if (contextREST) {
                restInstance = (RESTInstance) servletcontext.getAttribute(getRESTInstanceKey(restConfig));
            }
            if (restInstance == null) {
                restInstance = loadRESTInstance(servletcontext, new File(realPath), resolveServletPath);
                if (contextREST && restInstance != null) {
                    servletcontext.setAttribute(getRESTInstanceKey(restConfig), restInstance);
                }
            }

            // check debugging mode
            param = System.getProperty(PARAM_REST_TRACE_ALLOW, System.getenv(ENV_REST_TRACE_ALLOW));
            if (param == null || param.isEmpty()) {
                param = config.getInitParameter(PARAM_REST_TRACE_ALLOW);
            }
            if (param == null || param.isEmpty()) {
                param = servletcontext.getInitParameter(PARAM_REST_TRACE_ALLOW);
            }
            if (param != null && !param.isEmpty()) {
                traceAllow = Boolean.parseBoolean(param);
            }
            if (traceAllow) {
                servletcontext.log("REST Tracing allowed for query with ?trace=true");
            }
            // check default encoding
            param = config.getInitParameter(PARAM_REST_DEFAULT_ENCODING);
            if (param == null || param.isEmpty()) {
                param = servletcontext.getInitParameter(PARAM_REST_DEFAULT_ENCODING);
            }
            if (param != null && !param.isEmpty()) {
                // An unknown charset name throws from Charset.forName and fails init.
                defaultEncoding = Charset.forName(param);
            }
            if (defaultEncoding != null) {
                servletcontext.log("REST default input charset is " + defaultEncoding.name());
            }

            // check default DONT SET DB CONNECTION READONLY
            param = envDontSetReadonly;
            if (param == null || param.isEmpty()) {
                param = config.getInitParameter(PARAM_REST_DONT_SET_READONLY);
            }
            if (param == null || param.isEmpty()) {
                param = servletcontext.getInitParameter(PARAM_REST_DONT_SET_READONLY);
            }
            if (param != null && !param.isEmpty()) {
                dontSetReadOnly = Boolean.parseBoolean(param);
            }
            // init data source
            if (useDataSource) {
                this.dataSource = initDataSource(dbResourceName, servletcontext);
            } else if (envUsingAwsRDS != null && !envUsingAwsRDS.isEmpty()) {
                servletcontext.log("REST using AWS RDS Type=" + envDBType);
                if (!initDBURL(servletcontext, true, envDBType)) {
                    throw new ServletException("No AWS variable for build dbURL");
                }
            } else {
                servletcontext.log("REST using DB Type=" + envDBType);
                if (!initDBURL(servletcontext, false, envDBType)) {
                    throw new ServletException("no DB_URL to use, stop.");
                }
            }
            // The instance is stored only after every setting succeeded.
            this.restInstance = restInstance;
        } else {
            throw new ServletException("Must define servlet context parameter \"" + PARAM_REST_CONFIG + "\"!");
        }
    }

    /**
     * Load the REST instance from a definition XML file in the servlet context root
     * directory. In extension class can override this method for application
     * purpose.
     *
     * @param context            the servlet context for logging
     * @param xml                the Definition file
     * @param resolveServletPath the define include parameter resolveServletPath
     * @return the RESTInstance
     * @throws ServletException the servlet exception
     */
    protected RESTInstance loadRESTInstance(ServletContext context, File xml, boolean resolveServletPath)
            throws ServletException {
        try {
            context.log(RESTServlet.class.getName() + ": Loading a new RESTInstance from: " + xml.getAbsolutePath());
            RESTInstanceLoader loader = new RESTInstanceLoader();
            loader.setResolveServletPath(resolveServletPath);
            return loader.load(xml);
        } catch (ESIException | ParserConfigurationException | SAXException | IOException e) {
            throw new ServletException("Rest Instance definition loading failed", e);
        }
    }

    /**
     * Maps a JDBC URL prefix to the type names used by initDBURL. Unknown prefixes return "",
     * which callers read as "no direct JDBC".
     */
    static String detectDbType(String url) {
        if (url.startsWith("jdbc:mysql:")) {
            return "mysql";
        } else if (url.startsWith("jdbc:postgresql:")) {
            return "postgres";
        } else if (url.startsWith("jdbc:oracle:thin:")) {
            return "oracle-thin";
        } else if (url.startsWith("jdbc:oracle:oci:")) {
            return "oracle-oci";
        } else if (url.startsWith("jdbc:oracle:oci8:")) {
            return "oracle-oci8";
        } else if (url.startsWith("jdbc:sqlserver:")) {
            return "mssql";
        } else if (url.startsWith("jdbc:derby:")) {
            return "derby";
        } else {
            return "";
        }

    }

    /**
     * Tries to build a dbURL, for AWS RDS from RDS system properties or otherwise
     * from the environment.
     * <p>
     * For AWS, dbUsername and dbPassword are taken from RDS_USERNAME and
     * RDS_PASSWORD system properties (falling back to DB_USERNAME and
     * DB_PASSWORD); otherwise from the DB_USERNAME and DB_PASSWORD environment
     * variables. The JDBC driver for the type is loaded and, for AWS, a URL is
     * built from RDS properties if they are available.
     * 
     * @param context     the context to store messages.
     * @param awsEBDeploy flag for using AWS RDS properties
     * @param dbType      the DBMS type.
     * @return true if the URL was initialized correctly.
     * @throws ServletException can be thrown if the DB driver cannot be properly
     *                          loaded.
     */
    protected boolean initDBURL(ServletContext context, boolean awsEBDeploy, String dbType) throws ServletException {
        if (awsEBDeploy) {
            // In the RDS path the fallback credentials are read as system properties, not
            // environment variables.
            this.dbUsername = System.getProperty(PROP_AWS_RDS_USERNAME, System.getProperty(ENV_DB_USERNAME));
            this.dbPassword = System.getProperty(PROP_AWS_RDS_PASSWORD, System.getProperty(ENV_DB_PASSWORD));
        } else {
            this.dbUsername = System.getenv(ENV_DB_USERNAME);
            this.dbPassword = System.getenv(ENV_DB_PASSWORD);
        }
        if (!dbType.isEmpty()) {
            String hostname = null;
            String port = null;
            String dbName = null;
            if (awsEBDeploy) {
                hostname = System.getProperty(PROP_AWS_RDS_HOSTNAME);
                port = System.getProperty(PROP_AWS_RDS_PORT);
                dbName = System.getProperty("RDS_DB_NAME");
            }
            try {
                // Class.forName registers the driver with DriverManager, and a missing driver
                // fails init. An unlisted type loads no driver and builds no URL.
                switch (dbType) {
                case "mysql":
                    Class.forName("com.mysql.cj.jdbc.Driver");
                    // A URL is built only when a host name is set. Otherwise dbURL falls back to
                    // JDBC_CONNECTION_STRING or DB_URL below.
                    if (hostname != null && !hostname.isEmpty()) {
                        // MySQL Engine
                        dbURL = "jdbc:mysql://" + hostname + ":" + port + "/" + dbName;
                    }
                    break;
                case "postgres":
                case "postgresql":
                    Class.forName("org.postgresql.Driver");
                    if (hostname != null && !hostname.isEmpty()) {
                        // PostgreSql Engine
                        dbURL = "jdbc:postgresql://" + hostname + ":" + port + "/" + dbName;
                    }
                    break;
                case "oracle-thin":
                    Class.forName("oracle.jdbc.driver.OracleDriver");
                    if (hostname != null && !hostname.isEmpty()) {
                        // Oracle Engine
                        dbURL = "jdbc:oracle:thin:@" + hostname + ":" + port + ":" + dbName;
                    }
                    break;
                case "oracle-oci":
                    Class.forName("oracle.jdbc.driver.OracleDriver");
                    if (hostname != null && !hostname.isEmpty()) {
                        // Oracle Engine
                        dbURL = "jdbc:oracle:oci:@" + hostname + ":" + port + ":" + dbName;
                    }
                    break;
                case "oracle-oci8":
                    Class.forName("oracle.jdbc.driver.OracleDriver");
                    if (hostname != null && !hostname.isEmpty()) {
                        // Oracle Engine
                        dbURL = "jdbc:oracle:oci8:@" + hostname + ":" + port + ":" + dbName;
                    }
                    break;
                case "mssql":
                    Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
                    if (hostname != null && !hostname.isEmpty()) {
                        // Microsoft SQL Server Engine
                        dbURL = "jdbc:sqlserver://" + hostname + ":" + port + ";databaseName=" + dbName;
                    }
                    break;
                case "derby":  // JavaDB
                case "java-db":
                    Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
                    if (hostname != null && !hostname.isEmpty()) {
                        dbURL = "jdbc:derby://" + hostname + "/" + dbName;
                    }
                    break;
                case "derby-net":  // JavaDB
                    Class.forName("org.apache.derby.jdbc.ClientDriver");
                    if (hostname != null && !hostname.isEmpty()) {
                        dbURL = "jdbc:derby://" + hostname + (port != null? ":" + port:"") + "/" + dbName;
                    }
                    break;
                default:
                    break;
                }
                context.log("Generated DB URL=" + dbURL);
            } catch (ClassNotFoundException e) {
                throw new ServletException("Load JDBC driver failed", e);
            }
        }
        if (this.dbURL == null || this.dbURL.isEmpty()) {
            if (awsEBDeploy) {
                this.dbURL = System.getProperty("JDBC_CONNECTION_STRING", System.getenv("DB_URL"));
            } else {
                this.dbURL = System.getProperty(PROP_AWS_URL, System.getenv(ENV_DB_URL));
            }
        }
        return (this.dbURL != null && !this.dbURL.isEmpty());
    }

    /**
     * Initialize data source.
     *
     * @param dataSourceName data source resource name.
     * @param context        the servlet context for recording associated messages.
     * @return the DataSource instance
     * @throws ServletException the servlet exception
     */
    public static DataSource initDataSource(String dataSourceName, ServletContext context) throws ServletException {
        Context initContext = null;
        DataSource dataSource = null;
        try {
            initContext = new InitialContext();
            // Names without "java:" are retried under java:comp/env. "java:" names are retried on
            // the root context.
            dataSource = (DataSource) initContext.lookup(dataSourceName);
        } catch (NamingException e) {
            if (initContext != null) {
                try {
                    Context envContext;
                    if (!dataSourceName.startsWith("java:")) {
                        // for tomcat use default
                        envContext = (Context) initContext.lookup("java:comp/env");
                        context.log("Trying lookup 'tomcat style' data source java:comp/env/" + dataSourceName);
                    } else {
                        envContext = initContext;
                    }
                    dataSource = (DataSource) envContext.lookup(dataSourceName);
                } catch (NamingException e1) {
                    context.log("Lookup data source failed", e1);
                }
            } else {
                context.log("JNDI initContext failed", e);
            }
        }
        // Logged even when the lookup failed, so callers must check for a null result.
        context.log("DataSource " + dataSourceName + " initialized");
        return dataSource;
    }

    protected Connection getDBConnection() throws SQLException {
        if (this.dataSource != null) {
            return this.dataSource.getConnection();
        }
        // Credentials are passed only when both are set; otherwise the URL must carry them.
        if (this.dbUsername != null && this.dbPassword != null) {
            return DriverManager.getConnection(dbURL, dbUsername, dbPassword);
        } else {
            return DriverManager.getConnection(dbURL);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    protected void service(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {

        // Both checks answer 503 before any parsing, so a failed init of the instance or the
        // database never reaches resolve.
        if (this.restInstance == null) {
            response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            response.getOutputStream().println("No REST instance");
            return;
        }

        if (this.dataSource == null && this.dbURL == null) {
            response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
            response.getOutputStream().println("No DataSource instance");
            return;
        }
        // check input charset / default charset
        String inputCharset = request.getCharacterEncoding();
        // Applied only when the client sent no charset. It must run before any parameter or body
        // is read, because the servlet API ignores it afterwards.
        if (inputCharset == null && defaultEncoding != null) {
            request.setCharacterEncoding(defaultEncoding.name());
        }
        // get the parts of relative URL from the servlet
        // REST entities mapping to "/"| {nil.entity} | entityDN "/" "*" {entity.all
        // pattern}
        String[] parts = restInstance.parsePath(request.getContextPath(), request.getServletPath(), request.getPathInfo());
        // A null or empty path means the request addresses the root, which serves the index file.
        if (parts == null || parts.length == 0) {
            // (entity path = index) return index page if possible
            returnIndexFile(request, response);
            return;
        }
        // determine the input processing
        int limit = 0;
        // Zero means no limit and a negative offset means no offset was given; the form-parameter
        // checks below rely on these defaults.
        int offset = -1;
        boolean trace = false;
        String qstr = request.getQueryString();
        if (qstr != null) {
            Matcher m = PAT_LIMIT_VALUE.matcher(qstr);
            if (m.find()) {
                limit = parseInt(m.group(2));
            }
            m = PAT_OFFSET_VALUE.matcher(qstr);
            if (m.find()) {
                offset = parseInt(m.group(2));
            }
            if (traceAllow) {
                m = PAT_DEBUG_VALUE.matcher(qstr);
                if (m.find()) {
                    trace = true;
                }
            }
        }
        // resolve entity via method, parts
        String method = request.getMethod().toLowerCase();
        // setup debugList
        List<ESIVSet> dbgList = null;
        if (trace) {
            dbgList = new LinkedList<>();
        }

        RESTWriterHelper writerHelper = getRESTWriterHelper(request);

        RESTExec ent_exec = null;
        try {
            ent_exec = restInstance.resolve(method, parts, writerHelper);

            if (ent_exec == null) {
                throw new RESTException(HttpServletResponse.SC_NOT_FOUND, "entity can not be resolved!");
            }
            ent_exec.setup(request);

            // Check Attributes
            try {
                // extract attributes to execution
                if (ent_exec.needAttributeData()) {
                    for (String name : ent_exec.getAttributeNames()) {
                        Object obj = request.getAttribute(name);
                        if (obj != null) {
                            ent_exec.inputAttribute(name, obj);
                        }
                    }
                }
                // extract headers to execution.
                String[] values = new String[10]; // max 10 headers values.
                // The values array is reused across headers. copyOf takes only the first i slots,
                // so values left from an earlier header are not passed on. At most 10 values per
                // header are read.
                Enumeration<String> hnames = request.getHeaderNames();
                while (hnames.hasMoreElements()) {
                    String header = hnames.nextElement();
                    String headerLC = header.toLowerCase();
                    // getDateHeader and getIntHeader throw on unparsable values. Those runtime
                    // exceptions reach the RuntimeException handler and produce a 500.
                    if (ent_exec.isDateHeader(headerLC)) {
                        ent_exec.inputDateHeader(headerLC, request.getDateHeader(header));
                    } else if (ent_exec.isIntHeader(headerLC)) {
                        ent_exec.inputIntHeader(headerLC, request.getIntHeader(header));
                    } else {
                        int i = 0;
                        Enumeration<String> evals = request.getHeaders(header);
                        for (; evals.hasMoreElements() && i < values.length; i++) {
                            values[i] = evals.nextElement();
                        }
                        ent_exec.inputHeader(headerLC, Arrays.copyOf(values, i));
                    }
                }
                // extract the session values and fill to execution
                if (ent_exec.needSessionData() && request.isRequestedSessionIdValid()) {
                    HttpSession session = request.getSession(false);
                    ent_exec.inputSessionProp(session.getId(), session.isNew(), session.getCreationTime(),
                            session.getLastAccessedTime());
                    Enumeration<String> keyEnum = session.getAttributeNames();
                    while (keyEnum.hasMoreElements()) {
                        String key = keyEnum.nextElement();
                        ent_exec.inputSessionData(key, session.getAttribute(key));
                    }
                }
            } catch (ESIException e) {
                throw new RESTException(ent_exec.getEntity(), HttpServletResponse.SC_BAD_REQUEST, e);
            }

            // check users
            String[] roles = ent_exec.getRoles();
            List<String> isInRoles = null;
            boolean check = true;
            // When the entity declares roles, the user must hold at least one of them. Only the
            // roles actually held are passed on to doAuthorization. With no roles declared, the
            // check passes and the shorter doAuthorization form is used.
            if (roles != null && roles.length > 0) {
                check = false;
                isInRoles = new ArrayList<>(roles.length);
                for (String r : roles) {
                    if (request.isUserInRole(r)) {
                        isInRoles.add(r);
                        check = true;
                    }
                }
            }
            if (!check) {
                // The principal and required roles are recorded before the 403 so printError can
                // include them in the traced error output.
                if (dbgList != null) {
                    ESIVSet ev = new ESIVSet(2);
                    ev.putValue("userPrincipal", String.valueOf(request.getUserPrincipal()));
                    ev.putValue("requiredRoles", Arrays.toString(roles));
                    dbgList.add(ev);
                }
                throw new RESTException(ent_exec.getEntity(), HttpServletResponse.SC_FORBIDDEN,
                        "access denied, not allowed roles.");
            }

            // pipeline check precondition before input data and execution
            try (Connection jdbcConn = getDBConnection()) {
                // debugging database info, if debugging set
                if (dbgList != null) {
                    // Uses USER(), DATABASE() and VERSION(). If this statement fails, the whole
                    // request ends with 503.
                    ESIStmt infoStmt = new ESIStmt("SELECT USER(), DATABASE(), VERSION()", false);
                    try (ESIStmtExecutor executor = infoStmt.createExecutor(jdbcConn)) {
                        dbgList.add(executor.populateHiddenParameters());
                    } catch (ESIException e) {
                        throw new RESTException(ent_exec.getEntity(), HttpServletResponse.SC_SERVICE_UNAVAILABLE, e);
                    }
                }
                // The original read-only flag is captured before any change so it can be restored
                // after input processing.
                boolean oldReadOnly = jdbcConn.isReadOnly();
                // Read-only is applied only when it is not disabled and the action is known to be
                // non-update.
                boolean setReadOnly = !dontSetReadOnly && ent_exec.getAction() != null && !ent_exec.getAction().isUpdate();

                // Authorize user at pre-phase at connection mode
                if (isInRoles != null) {
                    check = ent_exec.doAuthorization(jdbcConn, request.getAuthType(), request.getRemoteUser(),
                            isInRoles.toArray(new String[isInRoles.size()]));
                } else {
                    check = ent_exec.doAuthorization(jdbcConn, request.getAuthType(), request.getRemoteUser());
                }
                if (!check) {
                    throw new RESTException(ent_exec.getEntity(), HttpServletResponse.SC_FORBIDDEN, ent_exec.getFailAuthorizationMessage());
                }
                // Validate content-type of input
                String contentType = request.getContentType();
                if (contentType == null) {
                    contentType = "";
                } else {
                    contentType = contentType.toLowerCase().trim();
                }
                // pre-execution and pre-phase for initial outputs
                if (!ent_exec.doExecutePreparsing(jdbcConn, qstr, dbgList)) {
                    // outputted (with CACHE, REDIRECTION from precondition)
                    if (ent_exec.getEarlyRedirection() != null) {
                        if (ent_exec.getEarlyStatus() == HttpServletResponse.SC_TEMPORARY_REDIRECT
                                || ent_exec.getEarlyStatus() == HttpServletResponse.SC_SEE_OTHER
                                || ent_exec.getEarlyStatus() == HttpServletResponse.SC_MOVED_PERMANENTLY) {
                            response.setStatus(ent_exec.getEarlyStatus());
                        }
                        response.setHeader("Location", ent_exec.getEarlyRedirection());
                    } else if (ent_exec.getEarlyStatus() >= 0) {
                        response.setStatus(ent_exec.getEarlyStatus());
                    } else {
                        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
                    }
                    return;
                }
                List<ESIValue> freeResourceList = new LinkedList<>();
                // read actual data for input
                try {
                    try {
                        // at this high level, the execution can be used for separate GET and PUT, POST
                        // exec, that mean the action should be specified readOnly 
                        if (setReadOnly) {
                            jdbcConn.setReadOnly(true);
                        }
                        // GET, HEAD, DELETE and form-encoded or multipart POST are read as
                        // parameters. Every other method and body type goes to the streaming
                        // branch and gets the raw input stream.
                        if (method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("HEAD")
                                || method.equalsIgnoreCase("DELETE")
                                || (method.equalsIgnoreCase("POST")
                                && (contentType.startsWith("application/x-www-form-urlencoded")
                                || contentType.startsWith("multipart/form-data")))) {
                            // GET param build method params map
                            Map<String, String[]> paramMap = new HashMap<>(10);
                            Enumeration<String> enParams = request.getParameterNames();
                            StringBuffer ignoreParam = new StringBuffer();
                            String param;
                            while (enParams.hasMoreElements()) {
                                param = enParams.nextElement();
                                if (ent_exec.usingParam(param)) {
                                    paramMap.put(param, request.getParameterValues(param));
                                    continue;
                                } else {
                                    // limit, offset and trace are reserved names when the entity
                                    // does not use them. Any other unused parameter is listed in
                                    // the X-Warning header.
                                    if (param.equals("limit")) {
                                        // Query-string values parsed earlier take precedence. The
                                        // form parameter is used only while limit is still 0 or
                                        // offset still negative.
                                        if (limit == 0) {
                                            limit = parseInt(request.getParameter(param));
                                        }
                                        continue;
                                    }
                                    if (param.equals("offset")) {
                                        if (offset < 0) {
                                            offset = parseInt(request.getParameter(param));
                                        }
                                        continue;
                                    }
                                    if (param.equals("trace")) {
                                        continue;
                                    }
                                }
                                if (ignoreParam.length() > 0) {
                                    ignoreParam.append(", ");
                                }
                                ignoreParam.append(param);
                            }
                            // attach uploaded non-text parts separately; nonParsingMap holds
                            // a single LOB value per part
                            Map<String, ESIValue> nonParsingMap = Collections.emptyMap();
                            try {
                                if (contentType.startsWith("multipart/form-data")) {
                                    nonParsingMap = new HashMap<>(1);
                                    for (Part part : request.getParts()) {
                                        String name = part.getName();
                                        // Only a part with no content type or exactly "text/plain"
                                        // is read as a string. "text/plain; charset=..." does not
                                        // match and goes to the LOB branch.
                                        if (part.getContentType() == null || "text/plain".equals(part.getContentType())) {
                                            if (ent_exec.usingParam(name)) {
                                                // read to buffer input as string
                                                if (part.getSize() <= 1024 * 1024) {
                                                    StringBuilder sb = new StringBuilder((int) part.getSize());
                                                    char[] buff = new char[1024];
                                                    try (InputStreamReader reader = new InputStreamReader(part.getInputStream(),
                                                            "UTF-8")) {
                                                        int r;
                                                        while (true) {
                                                            r = reader.read(buff);
                                                            if (r < 0) {
                                                                break;
                                                            }
                                                            if (r > 0) {
                                                                sb.append(buff, 0, r);
                                                            }
                                                        }
                                                    }
                                                    // Replaces any value the container already parsed
                                                    // for this name with the single decoded UTF-8
                                                    // string.
                                                    paramMap.put(name, new String[] { sb.toString() });
                                                }
                                            }
                                        } else {
                                            // try to read to LOB
                                            try (InputStream fileUpload = part.getInputStream()) {
                                                ESIValue v = ESIValueLOB.loadLOB(fileUpload,
                                                        part.getContentType().startsWith("text/")
                                                                || part.getContentType().startsWith("application/json")
                                                                || part.getContentType().startsWith("application/xml")
                                                                || part.getContentType().startsWith("application/javascript")
                                                                || part.getContentType().startsWith("application/x-www-form-urlencoded")
                                                                || part.getContentType().startsWith("application/x-yaml")
                                                                || part.getContentType().startsWith("application/x-protobuf")
                                                                || part.getContentType().startsWith("application/x-avro")
                                                                || part.getContentType().startsWith("application/csv"));
                                                // The LOB is registered for freeing in the finally
                                                // block below, after the response has been written.
                                                // It must stay readable until then.
                                                freeResourceList.add(v);
                                                nonParsingMap.put(name, v);
                                            }
                                            // record content-type if need
                                            String lobContentType = part.getContentType();
                                            if (lobContentType != null && !lobContentType.isEmpty()) {
                                                // Each LOB part also exposes its content type and
                                                // file name under the keys "<name>-content-type" and
                                                // "<name>-file-name".
                                                nonParsingMap.put(name + "-content-type", ESIValue.buildValue("string", lobContentType));
                                            }
                                            String fileName = part.getSubmittedFileName();
                                            if (fileName != null && !fileName.isEmpty()) {
                                                nonParsingMap.put(name + "-file-name", ESIValue.buildValue("string", fileName));
                                            }
                                        }
                                    }
                                }
                            } catch (IllegalStateException e) {
                                throw new RESTException(HttpServletResponse.SC_BAD_REQUEST, e);
                            }
                            if (ignoreParam.length() > 0) {
                                response.setHeader("X-Warning", "ignore parsing: " + ignoreParam.toString());
                            }
                            ent_exec.doExecuteAndRead(jdbcConn, paramMap, nonParsingMap, freeResourceList, dbgList);
                            // reset readOnly after processing
                            jdbcConn.setReadOnly(oldReadOnly);
                        } else {
                            int cntLength = request.getContentLength();
                            String cntEncoding = request.getHeader("Content-Encoding");
                            // process request body
                            ent_exec.doExecuteAndRead(jdbcConn, contentType, cntEncoding, request.getInputStream(),
                                    cntLength,
                                    freeResourceList, dbgList);
                            // reset readOnly at here
                            jdbcConn.setReadOnly(oldReadOnly);
                        }
                    } catch (ESIException e) {
                        throw new RESTException(ent_exec.getEntity(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                "write out error.", e);
                    }
                    // execute job
                    executeAndWrite(request, response, ent_exec, jdbcConn, limit, offset, freeResourceList, dbgList);
                } finally {
                    // Runs even when reading or writing fails, so uploaded LOBs are always
                    // released.
                    for (ESIValue v : freeResourceList) {
                        v.free();
                    }
                }
            } catch (SQLException e) {
                throw new RESTException(ent_exec.getEntity(), HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                        "database connect error.", e);
            }
        } catch (RESTException e) {
            // output error
            printError(request, response, ent_exec, writerHelper, e, dbgList);
        } catch (RuntimeException e) {
            log("Exec: " + ent_exec, e);
            // Only writes the plain-text 500 if nothing has reached the client yet. Otherwise the
            // exception is only logged.
            if (!response.isCommitted()) {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                response.setContentType("text/plain");
                response.getOutputStream().println(e.toString());
            }
        }
    }

    /**
     * Trailer values produced by writers are discarded.
     */
    protected final BiConsumer<String, ESIValue> writeNoTrailerHeader = (k, v) -> {
        // does nothing
    };

    protected void executeAndWrite(HttpServletRequest request, HttpServletResponse response, RESTExec ent_exec,
            Connection jdbcConn, int limit, int offset, List<ESIValue> freeResourceList, List<ESIVSet> dbgList)
            throws IOException {
        RESTWriter restWriteOut = ent_exec.getLastPhaseWriter();
        assert restWriteOut != null;
        // A non-zero writer status is applied first. A redirection without a status defaults to
        // 307. No status and nothing to write gives 204.
        if (restWriteOut.getStatus() != 0) {
            response.setStatus(restWriteOut.getStatus());
        }
        if (restWriteOut.isRedirection()) {
            if (restWriteOut.getStatus() == 0) {
                response.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT);
            }
            response.setHeader("Location", restWriteOut.getRedirectLocation());
        } else if (restWriteOut.getStatus() == 0) {
            if (!restWriteOut.needWritingOut()) {
                // write out header only with status=204 No Content
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);
            }
        }
        if (restWriteOut.needWritingOut()) {
            // set the writer's encoding on the response
            if (restWriteOut.getEncoding() != null) {
                response.setCharacterEncoding(restWriteOut.getEncoding().displayName());
            }
            try {
                restWriteOut.doExecuteAndWrite(jdbcConn, (k, v) -> {
                    addHeader(k, v, response);
                }, writeNoTrailerHeader, () -> {
                    try {
                        return response.getOutputStream();
                    } catch (IOException e1) {
                        throw new RuntimeException(e1);
                    }
                }, limit, offset, freeResourceList, dbgList);
            } catch (RuntimeException e) {
                log("Error: ", e);
                // Once bytes have reached the client the status can no longer change.
                if (!response.isCommitted()) {
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            }
        } else if (dbgList != null) {
            for (ESIVSet d : dbgList) {
                String debugStr = d.toString();
                response.addHeader("X-Debug", debugStr.substring(0, Math.min(debugStr.length(), 512)));
                if (ESI_APP_DEBUG) {
                    log("DEBUG: " + debugStr);
                }
            }
        }
    }

    protected static void addHeader(String header, ESIValue v, HttpServletResponse response) {
        // Null values add no header. Array items become repeated headers of the same name.
        if (v == null || v.isNull()) {
            return;
        }
        if (v.isArray()) {
            for (int i = 0; i < v.arraySize(); i++) {
                ESIValue vi = v.getArrayItem(i);
                if (vi.isDateOrTime()) {
                    // set date header value
                    long msec = vi.getLong();
                    // Dates at or before the epoch, including 0, are not sent.
                    if (msec > 0) {
                        response.addDateHeader(header, msec);
                    }
                } else if (vi.isInteger()) {
                    response.addIntHeader(header, vi.getInt());
                } else {
                    response.addHeader(header, vi.toString());
                }
            }
        } else if (v.isDateOrTime()) {
            // set date header value
            long msec = v.getLong();
            if (msec > 0) {
                response.addDateHeader(header, msec);
            }
        } else if (v.isInteger()) {
            response.addIntHeader(header, v.getInt());
        } else {
            response.addHeader(header, v.toString());
        }
    }

    /**
     * Prints the error.
     *
     * @param request      the servlet request for referencing output charset.
     * @param response     the servlet response for write out status.
     * @param entity_exec  the RESTExec entity
     * @param writerHelper the REST writer helper
     * @param exception    the rejected exception.
     * @param dbgList      the debug list, or null
     * @throws IOException the IO exception
     */
    protected void printError(HttpServletRequest request, HttpServletResponse response, RESTExec entity_exec,
            RESTWriterHelper writerHelper, RESTException exception, List<ESIVSet> dbgList) throws IOException {
        assert writerHelper != null;
        // set error code
        if (exception.getStatus() == HttpServletResponse.SC_OK
                || (exception.getStatus() >= HttpServletResponse.SC_BAD_REQUEST
                && exception.getStatus() <= 599)) {
            response.setStatus(exception.getStatus());
        } else {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

        switch (exception.getStatus()) {
        case HttpServletResponse.SC_METHOD_NOT_ALLOWED:
            // output header allow ?
            if (exception.getAllowHeader() != null) {
                response.setHeader("Allow", exception.getAllowHeader());
            }
            break;
        }
        ESIWriterDescriptor desc;
        // find the error writer, collecting vary headers
        Set<String> outVaryHeaders = new HashSet<>(2);
        // With a resolved entity, the writer is looked up in that entity's context before the
        // generic "rest-error-writer".
        if (entity_exec != null) {
            desc = writerHelper.findWriterDescriptor(outVaryHeaders, entity_exec.getEntity().getEntityDN(),
                    entity_exec.getEntity().getName(), "rest-error-writer");
        } else {
            desc = writerHelper.findWriterDescriptor(outVaryHeaders, "rest-error-writer");
        }
        // describe content-type, set it out.
        response.setContentType(desc.getContentType());
        response.setCharacterEncoding(desc.getEncoding().displayName());

        // describe vary
        String varyStr = DefaultExec.stringJoin(outVaryHeaders, ", ");
        if (varyStr != null) {
            response.setHeader("Vary", varyStr);
        }
        // write out the error
        ServletOutputStream output = response.getOutputStream();
        try (ESIWriter writer = desc.newWriter(output)) {
            writer.attachDebugList(dbgList);
            writer.beginDocument(entity_exec != null ? entity_exec.getEntity().getDocumentName() : null);
            Throwable cause = exception.getCause();
            writer.beginValueSet("error");
            if (exception.getEntity() != null) {
                writer.writeValueSet("path", exception.getEntity().getEntityDN());
            } else if (entity_exec != null) {
                writer.writeValueSet("path", entity_exec.getEntity().getEntityDN());
            }
            writer.writeValueSet("message", exception.getMessage());
            if (cause != null) {
                // For ESIException the wrapped cause, if any, is reported as details instead of
                // the exception itself. A zero code is omitted.
                if (cause instanceof ESIException) {
                    if (((ESIException) cause).getName() != null) {
                        writer.writeValueSet("name", ((ESIException) cause).getName());
                    }
                    int code = ((ESIException) cause).getCode();
                    if (code != 0) {
                        writer.writeValueSet("code", String.valueOf(code));
                    }
                    if (cause.getCause() != null) {
                        writer.writeValueSet("details", cause.getCause().toString());
                    } else {
                        writer.writeValueSet("details", cause.toString());
                    }
                } else if (cause instanceof SQLException) {
                    if (((SQLException) cause).getSQLState() != null) {
                        writer.writeValueSet("code", ((SQLException) cause).getSQLState());
                    }
                    writer.writeValueSet("details", cause.toString());
                } else {
                    writer.writeValueSet("details", cause.toString());
                }
            } else if (exception.getErrorCode() != null && !exception.getErrorCode().isEmpty()) {
                writer.writeValueSet("code", exception.getErrorCode());
            }
            writer.endValueSet();
            writer.endDocument();
        } catch (ESIException e) {
            output.println(exception.toString());
            output.println(e.toString());
        }
    }

    /**
     * Return index file.
     *
     * @param request  the servlet request
     * @param response the servlet response
     * @throws ServletException the servlet exception
     * @throws IOException      Signals that an I/O exception has occurred.
     */
    protected void returnIndexFile(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        String indexfile;
        if ((indexfile = restInstance.getIndexFile()) != null && !indexfile.isEmpty()) {
            try (InputStream input = request.getServletContext().getResourceAsStream(indexfile)) {
                response.setStatus(HttpServletResponse.SC_OK);
                response.setCharacterEncoding("utf-8");
                response.setContentType("text/html");
                try (ServletOutputStream output = response.getOutputStream()) {
                    byte[] buff = new byte[2048];
                    int n = 0;
                    // Copies until read returns -1. A zero-length read just loops again.
                    while (n >= 0) {
                        n = input.read(buff);
                        if (n > 0) {
                            output.write(buff, 0, n);
                        }
                    }
                } catch (IOException e) {
                    // write error or closed stream
                }
            } catch (IOException e) {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                response.getOutputStream().print(indexfile);
                response.getOutputStream().print(" error: ");
                response.getOutputStream().println(e.getMessage());
            }
        } else {
            // 403 when the definition names no index file.
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            response.getOutputStream().println("Definition index page is not supported by base RESTServlet.");
        }

    }

    /**
     * Gets the ordered accept mimes.
     *
     * @param request the request
     * @return the ordered accept mimes; if the headers can not be accessed, return
     * string array contain '{*&#8203;/*}'
     */
    public static String[] getOrderedAcceptMimes(HttpServletRequest request) {
        Enumeration<String> accepts = request.getHeaders("Accept");
        if (accepts != null) {
            int order = 9;
            // The comparator looks only at the three-digit prefix. Two entries with the same
            // weight count as duplicates, and the TreeSet keeps only the first one added.
            Set<String> mimeSet = new TreeSet<>(MIME_COMPARATOR);
            while (accepts.hasMoreElements()) {
                String[] mimeSplit = accepts.nextElement().split("\\s*,\\s*", 200);
                for (String k : mimeSplit) {
                    int ci = k.indexOf(';');
                    int weight = 100;
                    String m;
                    if (ci >= 0) {
                        m = k.substring(0, ci).trim();
                        try {
                            // The quality value is read starting three characters after the
                            // semicolon, so only the exact form ";q=0.8" parses. Any other
                            // parameter falls back to the position bonus as the weight.
                            weight = (int) Math.floor(100 * Double.parseDouble(k.substring(ci + 3)));
                        } catch (NumberFormatException e) {
                            weight = order;
                        }
                    } else {
                        m = k.trim();
                    }
                    mimeSet.add(String.format("%03d:", weight + order) + m);
                    // next order -1
                    order--;
                    // Stops reading this header once the next entry could only get a negative
                    // weight. The check below then skips any later Accept header lines.
                    if (weight + order < 0) {
                        break;
                    }
                }
                if (order < 0) {
                    break;
                }
            }
            String[] mimes = new String[mimeSet.size()];
            int i = 0;
            for (String m : mimeSet) {
                int ci = m.indexOf(':');
                if (ci >= 0) {
                    mimes[i] = m.substring(ci + 1);
                } else {
                    mimes[i] = m;
                }
                i++;
                // The first entry with a negative weight is kept and ends the list; the unused
                // array slots are trimmed below.
                if (m.charAt(0) == '-') {
                    break;
                }
            }
            if (i < mimes.length) {
                return Arrays.copyOf(mimes, i);
            }
            return mimes;
        } else {
            return DEFAULT_MIME_TYPES;
        }
    }

    /**
     * Parses the int.
     *
     * @param parameter the parameter
     * @return the int
     */
    protected final int parseInt(String parameter) {
        // At most 8 digits are accepted, so the value stays below 100,000,000 and fits an int.
        // Nine digits, signs or other text yield 0. An offset that fails parsing therefore becomes
        // 0, not the unset -1.
        if (parameter == null || parameter.isEmpty() || !parameter.matches("^\\s*\\d{1,8}\\s*$")) {
            return 0;
        } else {
            return Integer.parseInt(parameter.trim());
        }
    }

    public RESTWriterHelper getRESTWriterHelper(HttpServletRequest request) {
        // A new helper is built for each request from its Accept header order.
        return new RESTSimpleWriterHelper(restInstance, getOrderedAcceptMimes(request));
    }

}
