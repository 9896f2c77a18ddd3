/*
 * Loads SQL statement definitions from XML into a map keyed by statement ID and answers lookups
 * from that map. Files are parsed with external entities disabled and, unless opted out, validated
 * against two schemas from the classpath. Directories are scanned for matching files, and streams
 * are parsed without validation. Each SQLStmt element becomes an ESIStmt, or an instance of a
 * configured subclass built by reflection, and its flags are then linked back to this dictionary.
 * Files read from disk are remembered, so reload can clear the map and read them again.
 */
package vn.zenderix.DBTools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Map of SQLStmt
 *
 *
 * Usage:
 * <pre>
 *  ESIStmtDict sd = new ESIStmtDict();
 *  sd.loadSQLStmtDict("/path/to/file");//or sd.loadSQLStmtDict(SQLStmtDict);
 *  ...
 *  ESIStmt sqlStmt = sd.getSQLStmt("SQLStmtID");
 * </pre>
 */
public class ESIStmtDict {
    Logger logger = Logger.getLogger(ESIStmtDict.class.getName());

    public static final String SQLBASE_NAMESPACE_URI = "http://zenderix.vn/2017/esi-base";
    public static final String SQLSTMT_NAMESPACE_URI = "http://zenderix.vn/2017/esi-stmt";

    /**
     * Compiled once per class from the two XSD resources. If compilation fails, the error is only
     * printed and the field stays null, which turns off schema validation for every file.
     */
    public static final Schema schemas;
    static {
        SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
        InputStream xsdIn1 = ESIStmtDict.class.getClassLoader().getResourceAsStream("META-INF/xsd/esi-base.xsd");
        InputStream xsdIn2 = ESIStmtDict.class.getClassLoader().getResourceAsStream("META-INF/xsd/esi-stmt.xsd");

        assert (xsdIn1 != null && xsdIn2 != null) : "no schema file, please check";

        StreamSource[] xsds = new StreamSource[2];
        int i = 0;
        xsds[i++] = new StreamSource(xsdIn1);
        xsds[i++] = new StreamSource(xsdIn2);
        Schema s = null;
        try {
            s = factory.newSchema(xsds);
        } catch (SAXException e) {
            e.printStackTrace();
        }
        schemas = s;
    }

    /**
     * Class name of statement
     */
    protected final String stmtClassName;
    protected boolean debug = false;
    protected boolean bVerbose = false;
    /**
     * Maps statement ID to definition; a concurrent map lets getSQLStmt run on other threads while
     * files are being loaded.
     */
    protected final Map<String,ESIStmt> mSQLStmtDict = new ConcurrentHashMap<>(64);

    /**
     * Holds the files read from disk, in load order, so reload can replay them. Directories are
     * not recorded, only the files found in them, and streams are not recorded at all.
     */
    List<File> fileList = new LinkedList<>();

    /**
     * Constructor of ESIStmtDict
     */
    public ESIStmtDict() {
        // An empty class name makes loadDictFromDoc create plain ESIStmt objects.
        stmtClassName = "";
    }

    /**
     * Constructor with SQLStmt class name
     * @param className Full name of Class
     */
    public ESIStmtDict(String className) {
        // "oracle" and the short ESIStmtOracle name are aliases for the class in the Oracle
        // subpackage. Any other name is kept as given and resolved only when a document is loaded.
        if(className.equals("vn.zenderix.DBTools.ESIStmtOracle") || className.equals("oracle"))
            stmtClassName = "vn.zenderix.DBTools.Oracle.ESIStmtOracle";
        else stmtClassName = className;
    }

    /**
     *  Load SQL Statement Dict from source file
     * @param source DataSource of XML
     */
    public void loadSQLStmtDict(String source) throws ParserConfigurationException, ESIException {
        // A path string may name a file or a directory and goes through the validating file
        // loader.
        loadSQLStmtDict(new File(source),false);
    }

    /**
     * Load SQL Statement Dict from source stream
     * @param source XML as InputStream
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    public void loadSQLStmtDict(InputStream source) throws SAXException, IOException, ParserConfigurationException, ESIException {
        // A stream has no file name to test for the .compat opt-out, so it is parsed without
        // schema and logged under the name "inputStream". It is not added to fileList, so reload
        // never reads it again.
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // no external entities
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setExpandEntityReferences(false);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document xmlDoc      = dBuilder.parse(source);
        xmlDoc.getDocumentElement().normalize();
        loadDictFromDoc("inputStream",xmlDoc, false);
    }

    /**
     * Load SQL Statement Dictionary from XML file source
     * @param sf filename of XML
     * @throws ParserConfigurationException
     */
    public void loadSQLStmtDict(File sf) throws ParserConfigurationException, ESIException {
        loadSQLStmtDict(sf,false);
    }

    /**
     * Load SQL Statement Dictionary from XML file source
     * @param sf filename of XML
     * @param reload Statement is reload, skip duplication check
     * @throws ParserConfigurationException
     */
    public void loadSQLStmtDict(File sf,boolean reload) throws ParserConfigurationException, ESIException {
        try {
            // getCanonicalPath and the other I/O calls here can throw IOException; the outer catch
            // prints it instead of passing it to the caller.
            logger.config("Loading SQLStmtDict from " + sf.getCanonicalPath());
            if(sf.isFile()) {
                InputStream inFile = new FileInputStream(sf);
                if (inFile != null) {
                    Document xmlDoc = null;
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    // no external entities
                    dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    dbFactory.setExpandEntityReferences(false);
                    // Schema validation is skipped when a sibling file named like this one plus
                    // ".compat" exists, or when the file itself ends in ".compat.xml". For
                    // example, creating stmts.xml.compat turns validation off for stmts.xml.
                    File noSchema = new File(sf.getAbsolutePath() + ".compat");
                    MyXmlErrorHandle xmlErrHndl = null;
                    if (schemas != null && !noSchema.exists() && !sf.getAbsolutePath().endsWith(".compat.xml")) {
                        dbFactory.setSchema(schemas);
                        dbFactory.setNamespaceAware(true);
                        // setSchema validates against the XSDs on its own, while setValidating
                        // concerns DTD validation and is kept off. Namespace awareness is needed
                        // so the namespaced elements match the schema.
                        dbFactory.setValidating(false);
                        xmlErrHndl = new MyXmlErrorHandle();
                    }
                    DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                    // The handler records problems instead of throwing, so the outcome is checked
                    // after parsing. Without a schema the handler is null and the parser's default
                    // handling applies.
                    dBuilder.setErrorHandler(xmlErrHndl);
                    try {
                        xmlDoc = dBuilder.parse(inFile);
                    } catch (IOException | SAXException e) {
                        throw new ESIException(sf.getName(), "Error on XML parsing ", e);
                    }
                    xmlDoc.getDocumentElement().normalize();
                    // A recorded validation error aborts this file with an ESIException that
                    // carries the error.
                    if (xmlErrHndl != null && !xmlErrHndl.isOk()) {
                        if (xmlErrHndl.getError() != null)
                            throw new ESIException(sf.getName(), "Error on XML validating", xmlErrHndl.getError());
                        else if (xmlErrHndl.getWarning() != null)
                            logger.warning("XML File[" + sf.getName() + "] warning: " + xmlErrHndl.getWarning().toString());
                    } else {
                        this.loadDictFromDoc(sf.getName(), xmlDoc, reload);
                    }
                    // During reload the file is already in fileList, so it is not added a second
                    // time.
                    if(!reload) fileList.add(sf);
                }

            } else if(sf.isDirectory()) {
                {
                    try {
                        logger.fine("Scanning Directory: "+sf.getCanonicalPath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Only entries accepted by OnlyXMLExt are considered, and subdirectories are not
                // entered because each entry must be a plain file.
                File[] listOfFiles = sf.listFiles(new OnlyXMLExt());
                for(File fd : listOfFiles) {
                    if(fd.isFile()) {
                        this.loadSQLStmtDict(fd,reload);
                    }
                }

            } else {
                // A path that is neither a file nor a directory is only logged and skipped.
                logger.warning("SQLStmt File Path is not valid: "+sf.getPath()+"\n, the canonical "+sf.getCanonicalPath()+")");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Load SQLStmtDict from XML Document Object
     * @param name
     * @param xmlDoc
     * @param reload Statement is reload, skip duplication check
     * @throws ESIException SQLStmt exception
     */
    public void loadDictFromDoc(String name,Document xmlDoc,boolean reload) throws ESIException {
        // The class and constructor are looked up once per document, so each statement element
        // only costs one newInstance call.
        ClassLoader loader = ESIStmt.class.getClassLoader();
        Class<ESIStmt> stmtClass = null;
        Constructor<ESIStmt> stmtConstructor = null;
        try {
            if(!stmtClassName.isEmpty()) {
                stmtClass = (Class<ESIStmt>) loader.loadClass(stmtClassName);
                // A configured class must declare a constructor that takes an org.w3c.dom.Element.
                stmtConstructor = stmtClass.getDeclaredConstructor(Element.class);
            }
        }  catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalArgumentException e) {
            throw new ESIException(name,"Class load exception "+e.getMessage());
        }

        try {
            Element rootNode = xmlDoc.getDocumentElement();

            String nsURI = rootNode.getNamespaceURI();
            String nspre = "";
            // For a root in the statement namespace, its prefix is kept so names such as
            // "p:SQLStmt" compare correctly. A root with no namespace is read with unprefixed
            // names, and any other namespace is refused.
            if (nsURI != null && SQLSTMT_NAMESPACE_URI.equals(nsURI)) {
                if (rootNode.getPrefix() != null) nspre = rootNode.getPrefix() + ':';
            } else if (nsURI != null) {
                throw new ESIException(name, "NamespaceURI \"" + nsURI + "\" is not a SQLStmtDict or SQLStmt XML Definition");
            }

            Node child = null; //for root node

            // The root is either a single statement or a dictionary whose children are walked. For
            // a single statement the loop handles only the root, since the document element has no
            // element siblings.
            if ((nspre + "SQLStmt").equals(rootNode.getNodeName())) //a SQLStmt XML object
                child = rootNode;
            else if ((nspre + "SQLStmtDict").equals(rootNode.getNodeName())) { //a Dictionary XML object
                child = rootNode.getFirstChild();

            } else
                throw new ESIException(name, "Node is not a SQLStmtDict or SQLStmt XML Definition: " + rootNode.getNodeName());
            //----- child node should be set now
            for (; child != null; child = child.getNextSibling()) {
                // Text and comment nodes between statements are passed over; any other element
                // name is an error.
                if (child.getNodeType() == Node.ELEMENT_NODE && (nspre + "SQLStmt").equals(child.getNodeName())) {
                    // Elements without an id or without children are logged and skipped instead of
                    // failing the whole document.
                    if (child.hasAttributes() && !((Element) child).getAttribute("id").isEmpty() && child.hasChildNodes()) {
                        // From here on, name holds the statement ID, so later exceptions point at
                        // the statement being built.
                        name = ((Element) child).getAttribute("id");
                        ESIStmt stmt;
                        if(stmtConstructor!=null) {
                            try {
                                stmt = stmtConstructor.newInstance((Element) child);
                            } catch (IllegalAccessException | SecurityException | InstantiationException | IllegalArgumentException | InvocationTargetException e) {
                                Throwable cause = e.getCause();
                                // Exceptions from the subclass constructor arrive wrapped in
                                // InvocationTargetException. An ESIException inside is rethrown
                                // unwrapped, so its own message reaches the caller.
                                if(cause instanceof ESIException) throw (ESIException)cause;
                                throw new ESIException(name,"Class initiation exception "+e.getMessage());
                            }
                        } else {
                            stmt = new ESIStmt((Element) child);
                        }
                        // A statement whose ID comes out empty is built but never stored.
                        if(!stmt.getStmtID().isEmpty()) {
                            // Outside reload, an ID may be defined only once across all loaded
                            // files. During reload this check is skipped, and a later definition
                            // with the same ID replaces the earlier one.
                            if(!reload && mSQLStmtDict.containsKey(stmt.getStmtID()))
                                throw new ESIException("Duplicate SQLStmt ID "+stmt.getStmtID());
                            mSQLStmtDict.put(stmt.getStmtID(), stmt);
                            // A stmt-call rule may name this or an earlier statement.
                            if (stmt.getFlags() != null) for (ESIFlag f : stmt.getFlags()) f.initStmtDict(this);
                        }
                    } else logger.warning("No element child or id attribute at " + child);
                } else if (child.getNodeType() == Node.ELEMENT_NODE)
                    throw new ESIException(name, "Element unknown: " + child.getNodeName());
            }
        } catch( SecurityException | IllegalArgumentException e) {
            Throwable cause = e.getCause();
            if(cause instanceof ESIException) throw (ESIException)cause;
            throw new ESIException(name,"SQLStmt load exception "+e.getMessage());
        }
    }

    /**
     * Get SQLStmt by ID
     * @param id ID of Statement
     * @return  ESIStmt
     */
    public ESIStmt getSQLStmt(String id) {
        // Returns null for an unknown ID.
        return mSQLStmtDict.get(id);
    }

    /**
     * Check if Statement ID existed
     * @param id Statement ID
     * @return existed or not
     */
    public boolean hasSQLStmt(String id) {
        return mSQLStmtDict.containsKey(id);
    }

    /**
     *
     * @return Mode in verbose
     */
    public boolean isVerbose() { return bVerbose; }

    /**
     * Set Mode in verbose
     * @param bVerbose Boolean on verbose
     */
    public void setVerbose(boolean bVerbose) { this.bVerbose = bVerbose; }

    /**
     *
     * @return Mode debugging or not
     */
    public boolean isDebug() {
        return debug;
    }

    /**
     * Set debug mode, turning it on also turns on verbose mode
     * @param debug
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
        // Turning debug off leaves verbose unchanged.
        if(debug) setVerbose(true);
    }

    public String getStmtClassName() {
        return stmtClassName;
    }

    /**
     * Reload the statements from XML
     * @throws ParserConfigurationException
     * @throws ESIException
     */
    public void reload() throws ParserConfigurationException, ESIException {
        // Lookups made between this clear and the end of the reload find nothing for statements
        // that have not yet been read again.
        mSQLStmtDict.clear();
        for(File f : fileList) {
            loadSQLStmtDict(f,true);
        }
    }

    /**
     * Number of statement loaded
     * @return
     */
    public int size() {
        return this.mSQLStmtDict.size();
    }

    public String[] getStmtIDs() {
        // The keys are copied into a new array in the map's iteration order, which is not sorted.
        Set<String> keys = this.mSQLStmtDict.keySet();
        String[] names = new String[keys.size()];
        return keys.toArray(names);
    }
}
