/*
 * Collects table creations, table alters, stored routine definitions and CSV data loads into one
 * ordered execution list, then applies them over a JDBC connection and records each applied change
 * in a meta table keyed by change ID. Statements given as SQL text become elements of one shared
 * DOM document wrapped in ESIStmt objects. The SHA-1 of each statement's SQL text is kept in
 * per-kind hash maps, and maps keyed by statement ID tell processStructureChanges whether a list
 * entry is a table change, a data load or a routine. The constructor picks the meta-table SQL for
 * the chosen database variant. A table must be added before its alters or data loads, and
 * everything must be added before processStructureChanges walks the list in order.
 */
package vn.zenderix.dbtools.structure;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtBatchExecutor;
import vn.zenderix.DBTools.ESIStmtExecutor;
import vn.zenderix.DBTools.ESIStmtQueryExecutor;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueLOB;
import vn.zenderix.DBTools.ESIValueParse;
import vn.zenderix.DBTools.Readers.ESIVSetTextStreamReader;

/**
 * In order to automatically create and alter tables along plan collected by this class.
 *
 */
public class SQLStmtStructureChanges
{
    private final Logger logger = Logger.getLogger(SQLStmtStructureChanges.class.getName());

    /**
     * When true, processStructureChanges writes meta rows and hashes as if every pending change
     * had run. It executes no DDL, loads no data files and drops or creates no routine.
     */
    private final boolean onlyMetaUpdate;

    /**
     * Case-folded per variant in the constructor. The same spelling goes into every meta statement
     * and into the getTables lookup that decides whether the meta table must be created, so the
     * folding has to match how the database reports the name.
     */
    private final String metaTableName;

    /**
     * Executed only when getTables finds no table under metaTableName.
     */
    private final ESIStmt metaTableCreate;

    /**
     * Looks a change up by CHANGE_ID. Every variant returns the hash as hex text under the label
     * SHA1SUM_HEX, which is the column the processing code reads.
     */
    private final ESIStmt metaTableLookup;

    /**
     * Adds a meta row. ALTER_ID falls back to 'initial' through COALESCE when no alter ID is
     * bound, and processStructureChanges reads that value to recognise a table creation.
     */
    private final ESIStmt metaTableInsert;

    /**
     * Sets LAST_ALTER_TIME and replaces the stored hash of an existing row. It is also used by
     * resetHash.
     */
    private final ESIStmt metaTableUpdate;

    /**
     * Put in front of the routine name to drop an existing procedure before it is recreated. Only
     * the mysql and postgres variants add IF EXISTS.
     */
    private final String dropProcedurePrefix;

    /**
     * Same as dropProcedurePrefix, but used when the routine was found through getFunctions.
     */
    private final String dropFunctionPrefix;

    /**
     * Key is the trimmed, lower-cased table name; value is the SHA-1 of the creation SQL. A second
     * addTable for the same name replaces the hash. loadTableData uses the presence of a key to
     * check that the table was defined.
     */
    private final Map<String, byte[]> tableHashes;

    /* Map from table name to a map of alter Id and sha1sum. */
    private final Map<String, Map<String, byte[]>> tableAlterHashes;

    /**
     * Maps an alter statement ID to the caller's alter ID. Creations and data loads have no entry,
     * which alterTable and processStructureChanges both rely on to tell them apart from alters.
     */
    private final Map<String, String> tableAlterIds;

    /**
     * Key is the routine statement ID, not the procedure name; value is the SHA-1 of the routine
     * SQL.
     */
    private final Map<String, byte[]> routineHashes;

    /* Get the table name by data load or alter id. */
    private final Map<String, String> executionTableMap;

    /**
     * Maps a routine statement ID to the trimmed procedure name. It is not lower-cased, unlike
     * table names.
     */
    private final Map<String, String> executionRoutineMap;

    /* Must be used either ESIStmt or ESIStmtBatchExecutor interface. */
    private final List<ESIStmt> executionList;

    /**
     * One CSV file registered for a data-load statement, kept in the order loadTableData received
     * it.
     */
    public static class DataLoadMeta
    {
        final String loadId, csvFileName, blobFormat;
        /**
         * Number of leading lines the text reader is told to skip.
         */
        final int skipLines;

        DataLoadMeta(String loadId, String fileName, int ignoreLines, String blobFormat)
        {
            this.loadId = loadId;
            this.csvFileName = fileName;
            this.skipLines = ignoreLines;
            this.blobFormat = blobFormat;
        }
    }

    /**
     * Maps a data-load statement ID to its files. processStructureChanges uses a non-null entry to
     * take the data-load branch.
     */
    private final Map<String, List<DataLoadMeta>> dataLoadFiles;

    /**
     * Kept only to create the builder below.
     */
    private final DocumentBuilderFactory factory;

    /**
     * Used once, to create the document.
     */
    private final DocumentBuilder builder;

    /**
     * Shared owner of every SQLStmt element this class builds, including the four meta statements.
     * buildESIStmtElement appends each element to its root.
     */
    private final Document document;

    /**
     * Namespace URI of the SQLStmtDict root only. Child elements are created with createElement
     * and so carry no namespace.
     */
    public static final String sqlNS = "http://zenderix.vn/2017/esi-stmt";

    /**
     * Create a change meta collector for DB scenario.
     * @param metaTabName The meta table name, need correct letter case.
     * @param rdbmsVariant The RDBM sql variant, usually as name of the RDBM.
     *     Currently support: "sql92", "mysql", "postgres".
     * @param onlyMetaUpdate Is it only update meta info.
     */
    public SQLStmtStructureChanges(String metaTabName, String rdbmsVariant, boolean onlyMetaUpdate)
    {
        // The trimmed name is what each variant case-folds into metaTableName.
        metaTabName = metaTabName.trim();

        tableHashes = new HashMap<>(4);
        tableAlterHashes = new HashMap<>(1);
        tableAlterIds = new HashMap<>(1);
        routineHashes = new HashMap<>(1);
        executionList = new ArrayList<>(4);
        executionTableMap = new HashMap<>(4);
        executionRoutineMap = new HashMap<>(4);
        dataLoadFiles = new HashMap<>(1);

        // A fresh default factory; no features are set on it.
        factory = DocumentBuilderFactory.newInstance();

        this.onlyMetaUpdate = onlyMetaUpdate;

        // The final fields are assigned inside this try, so every path out either assigns all of
        // them or throws.
        try {
            builder = factory.newDocumentBuilder();
            document = builder.newDocument();

            // The root element must exist before any buildESIStmtElement call, because that method
            // appends to getDocumentElement().
            final Element root = document.createElementNS(sqlNS, "SQLStmtDict");

            document.appendChild(root);

            // A null variant is treated as "sql92"; any other unknown value reaches the default
            // branch and throws.
            switch (Optional.ofNullable(rdbmsVariant).orElse("sql92")) {
            case "sql92" :
                // Folded to upper case with Locale.ROOT, so the result does not depend on the
                // JVM's default locale.
                metaTableName = metaTabName.toUpperCase(Locale.ROOT);
                dropProcedurePrefix = "DROP PROCEDURE ";
                dropFunctionPrefix = "DROP FUNCTION ";

                // In this variant CHANGE_ID is the primary key and the hash is stored directly as
                // hex text in SHA1SUM_HEX, so no conversion function is needed in the other
                // statements.
                metaTableCreate = new ESIStmt(buildESIStmtElement(
                        document, "createMetaDataTable", "exec",
                        "CREATE TABLE " + metaTableName + " (" +
                        " CHANGE_ID VARCHAR(192) NOT NULL," +
                        " OBJECT_NAME VARCHAR(128) NOT NULL," +
                        " ALTER_ID VARCHAR(64) NOT NULL," +
                        " CREATE_TIME TIMESTAMP NOT NULL," +
                        " LAST_ALTER_TIME TIMESTAMP NULL," +
                        " SHA1SUM_HEX VARCHAR(128) DEFAULT NULL," +
                        " PRIMARY KEY (CHANGE_ID)," +
                        " UNIQUE (OBJECT_NAME, ALTER_ID)" +
                        " )"));

                // Selects SHA1SUM_HEX as stored, since this variant already keeps hex text.
                metaTableLookup = new ESIStmt(buildESIStmtElement(
                        document, "lookupMetaDataTable", "select",
                        "SELECT CHANGE_ID, OBJECT_NAME, ALTER_ID, CREATE_TIME, LAST_ALTER_TIME, SHA1SUM_HEX " +
                        "FROM " + metaTableName + " WHERE CHANGE_ID = ?",
                        createStmtParamElement(document, "changeId", "string", false)));

                // Example: bound with changeId "create_orders", objectName "orders", no alterId
                // and a hash, the row stores ALTER_ID 'initial' and CREATE_TIME from the database
                // clock.
                metaTableInsert = new ESIStmt(buildESIStmtElement(
                        document, "insertMetaDataTable", "insert",
                        "INSERT INTO " + metaTableName + " (CHANGE_ID, OBJECT_NAME, ALTER_ID, CREATE_TIME, SHA1SUM_HEX)" +
                        " VALUES( ?, ?, COALESCE(?,'initial'), CURRENT_TIMESTAMP, ? )",
                        createStmtParamElement(document, "changeId", "string", false),
                        createStmtParamElement(document, "objectName", "string", false),
                        createStmtParamElement(document, "alterId", "string", true),
                        createStmtParamElement(document, "sha1sumHex", "string", true)));

                // The hash parameter comes first, so the parameter elements are listed in the same
                // order as the placeholders.
                metaTableUpdate = new ESIStmt(buildESIStmtElement(
                        document, "updateMetaDataTable", "update",
                        "UPDATE " + metaTableName +
                        " SET LAST_ALTER_TIME = CURRENT_TIMESTAMP, SHA1SUM_HEX = ?" +
                        " WHERE CHANGE_ID = ?",
                        createStmtParamElement(document, "sha1sumHex", "string", true),
                        createStmtParamElement(document, "changeId", "string", false)));

                break;

            // MySQL stores the hash as binary. HEX and UNHEX convert it to and from the hex text
            // the Java side passes and reads.
            case "mysql":
                // Folded with toLowerCase() and no locale argument, so the default locale applies
                // here.
                metaTableName = metaTabName.toLowerCase();
                dropFunctionPrefix = "DROP FUNCTION IF EXISTS ";
                dropProcedurePrefix = "DROP PROCEDURE IF EXISTS ";

                // A surrogate AUTO_INCREMENT ID is the primary key, and CHANGE_ID is kept unique
                // by its own key, so lookups by change ID still find at most one row.
                metaTableCreate = new ESIStmt(buildESIStmtElement(
                        document, "createMetaDataTable", "exec",
                        "CREATE TABLE " + metaTableName + " (" +
                        " ID INT NOT NULL AUTO_INCREMENT," +
                        " CHANGE_ID VARCHAR(192) NOT NULL," +
                        " OBJECT_NAME VARCHAR(128) NOT NULL," +
                        " ALTER_ID VARCHAR(64) NOT NULL," +
                        " CREATE_TIME TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                        " LAST_ALTER_TIME TIMESTAMP NULL," +
                        " SHA1SUM VARBINARY(64) DEFAULT NULL," +
                        " PRIMARY KEY (ID)," +
                        " UNIQUE KEY OBJ_ALTER_UX (OBJECT_NAME, ALTER_ID)," +
                        " UNIQUE KEY CHANGE_UX (CHANGE_ID)" +
                        " )"));

                // HEX turns the stored binary back into the hex text that processStructureChanges
                // passes to hexToBytes.
                metaTableLookup = new ESIStmt(buildESIStmtElement(
                        document, "lookupMetaDataTable", "select",
                        "SELECT CHANGE_ID, OBJECT_NAME, ALTER_ID, CREATE_TIME, LAST_ALTER_TIME, HEX(SHA1SUM) AS SHA1SUM_HEX " +
                        "FROM " + metaTableName + " WHERE CHANGE_ID = ?",
                        createStmtParamElement(document, "changeId", "string", false)));

                // UNHEX turns the bound hex string into binary before it is stored; ALTER_ID still
                // defaults to 'initial'.
                metaTableInsert = new ESIStmt(buildESIStmtElement(
                        document, "insertMetaDataTable", "insert",
                        "INSERT INTO " + metaTableName + " (CHANGE_ID, OBJECT_NAME, ALTER_ID, CREATE_TIME, SHA1SUM)" +
                        " VALUES(?, ?, COALESCE(?,'initial'), CURRENT_TIMESTAMP, UNHEX(?) ) ",
                        createStmtParamElement(document, "changeId", "string", true),
                        createStmtParamElement(document, "objectName", "string", false),
                        createStmtParamElement(document, "alterId", "string", true),
                        createStmtParamElement(document, "sha1sumHex", "string", true)));

                // Replaces the binary hash through UNHEX; the change ID selects the row.
                metaTableUpdate = new ESIStmt(buildESIStmtElement(
                        document, "updateMetaDataTable", "update",
                        "UPDATE " + metaTableName +
                        " SET LAST_ALTER_TIME = CURRENT_TIMESTAMP, SHA1SUM = UNHEX(?)" +
                        " WHERE CHANGE_ID = ?",
                        createStmtParamElement(document, "sha1sumHex", "string", true),
                        createStmtParamElement(document, "changeId", "string", false)));

                break;

            case "postgres":
                // PostgreSQL folds the unquoted name to lower case.
                metaTableName = metaTabName.toLowerCase(Locale.ROOT);
                // Both drop prefixes use IF EXISTS in this variant.
                dropFunctionPrefix = "DROP FUNCTION IF EXISTS ";
                dropProcedurePrefix = "DROP PROCEDURE IF EXISTS ";

                // SERIAL gives an auto-numbered surrogate key, and CHANGE_ID is kept unique
                // separately, matching the mysql layout.
                metaTableCreate = new ESIStmt(buildESIStmtElement(
                        document, "createMetaDataTable", "exec",
                        "CREATE TABLE " + metaTableName + " (" +
                        " ID SERIAL PRIMARY KEY," +
                        " CHANGE_ID VARCHAR(192) NOT NULL," +
                        " OBJECT_NAME VARCHAR(128) NOT NULL," +
                        " ALTER_ID VARCHAR(64) NOT NULL," +
                        " CREATE_TIME TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP," +
                        " LAST_ALTER_TIME TIMESTAMP NULL," +
                        " SHA1SUM BYTEA DEFAULT NULL," +
                        " UNIQUE (OBJECT_NAME, ALTER_ID)," +
                        " UNIQUE (CHANGE_ID)" +
                        " )"));

                // PostgreSQL keeps the hash as BYTEA. ENCODE/DECODE with 'hex' convert it to and
                // from the same hex text the other variants use. The quoted labels keep the upper
                // case that the lookup code reads.
                metaTableLookup = new ESIStmt(buildESIStmtElement(
                        document, "lookupMetaDataTable", "select",
                        "SELECT CHANGE_ID AS \"CHANGE_ID\", OBJECT_NAME AS \"OBJECT_NAME\", ALTER_ID AS \"ALTER_ID\", CREATE_TIME AS \"CREATE_TIME\", LAST_ALTER_TIME AS \"LAST_ALTER_TIME\", ENCODE(SHA1SUM, 'hex') AS \"SHA1SUM_HEX\" " +
                        "FROM " + metaTableName + " WHERE CHANGE_ID = ?",
                        createStmtParamElement(document, "changeId", "string", false)));

                // DECODE(?,'hex') turns the bound hex text into BYTEA before insert.
                metaTableInsert = new ESIStmt(buildESIStmtElement(
                        document, "insertMetaDataTable", "insert",
                        "INSERT INTO " + metaTableName + " (CHANGE_ID, OBJECT_NAME, ALTER_ID, CREATE_TIME, SHA1SUM)" +
                        " VALUES(?, ?, COALESCE(?,'initial'), CURRENT_TIMESTAMP, DECODE(?,'hex') ) ",
                        createStmtParamElement(document, "changeId", "string", true),
                        createStmtParamElement(document, "objectName", "string", false),
                        createStmtParamElement(document, "alterId", "string", true),
                        createStmtParamElement(document, "sha1sumHex", "string", true)));

                // Same hex-to-BYTEA conversion as the insert, applied to the replaced hash.
                metaTableUpdate = new ESIStmt(buildESIStmtElement(
                        document, "updateMetaDataTable", "update",
                        "UPDATE " + metaTableName +
                        " SET LAST_ALTER_TIME = CURRENT_TIMESTAMP, SHA1SUM = DECODE(?,'hex')" +
                        " WHERE CHANGE_ID = ?",
                        createStmtParamElement(document, "sha1sumHex", "string", true),
                        createStmtParamElement(document, "changeId", "string", false)));

                break;

            default:
                // Unsupported variants fail here, before any other field of the object is used.
                throw new IllegalArgumentException("StructureChange is not supported variant " + rdbmsVariant);
            }  // end switch

        } catch (ParserConfigurationException ex) {
            // Checked parser and ESIStmt build failures are rethrown unchecked, so the constructor
            // declares no checked exceptions.
            throw new RuntimeException(ex);

        } catch (ESIException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Builds one "param" element. The bindNull attribute is written only when the parameter may be
     * bound as null; otherwise the attribute is left out.
     */
    static Element createStmtParamElement(Document document, String name, String type, boolean nullable)
    {
        final Element elm = document.createElement("param");

        elm.setAttribute("name", name);
        elm.setAttribute("type", type);

        if (nullable) elm.setAttribute("bindNull", "true");

        return elm;
    }

    /**
     * Builds a "paramAlias" element that names, through aliasOf, the parameter it refers to.
     */
    static Element createStmtParamAliasElement(Document document, String aliasOf)
    {
        final Element elm = document.createElement("paramAlias");

        elm.setAttribute("aliasOf", aliasOf);

        return elm;
    }

    /**
     * Create "SQLStmt" element which has "id" attribute, its param children and the SQL child,
     * and append it to the document root.
     *
     * @param document The document owning the element.
     * @param id The statement ID.
     * @param tag Tag name of the SQL child element.
     * @param sql Text of the SQL statement.
     * @param params Param elements of the statement.
     * @return The created element.
     */
    static Element buildESIStmtElement(Document document, String id, String tag, String sql, Element... params)
    {
        // The document must already have its root element, which the constructor creates.
        final Element root = document.getDocumentElement();

        final Element elm = document.createElement("SQLStmt");
        elm.setAttribute("id", id);
        // Marks "id" as a DOM ID attribute, so Document.getElementById can find the statement by
        // its ID.
        elm.setIdAttribute("id", true);

        for (final Element pe : params) {
            // Parameter elements are appended before the SQL child, in argument order, and that
            // order must match the placeholders in the SQL text.
            elm.appendChild(pe);
        }

        final Element exec = document.createElement(tag);
        exec.setTextContent(sql);

        elm.appendChild(exec);

        // Every built statement stays attached to the shared document, including the ones that are
        // never added to the execution list.
        root.appendChild(elm);

        return elm;
    }

    /**
     * Add a SQL statement for create a table.
     * @param tableName Name of the table.
     * @param ddlSQL Full text of the DDL SQL statement.
     *
     * @return A generated execution by using ID as "create_tablename".
     * @throws NoSuchAlgorithmException Do not worry, it is not possible.
     * @throws ESIException If building the statement fails.
     */
    public ESIStmt addTable(String tableName, String ddlSQL) throws ESIException, NoSuchAlgorithmException
    {
        // Example: tableName " Orders " gives tabName "orders" and statement ID "create_orders".
        final String tabName = tableName.trim().toLowerCase(Locale.ROOT);
        final String id = "create_" + tabName;

        final ESIStmt stmt = new ESIStmt(buildESIStmtElement(document, id, "exec", ddlSQL));

        // Delegates so that hashing and registration happen in one place; the delegate normalises
        // the name again.
        return addTable(tableName, stmt);
    }

    /**
     * Add a SQL statement for create a table.
     * @param tableName Name of the table.
     * @param ddl An ESIStmt contains full text SQL statement.
     *
     * @return Just the input ESIStmt.
     * @throws NoSuchAlgorithmException Do not worry, it is not possible.
     * @throws ESIException If building the SQL text fails.
     */
    public ESIStmt addTable(String tableName, ESIStmt ddl) throws ESIException, NoSuchAlgorithmException
    {
        // The normalised name is the key shared with alterTable, loadTableData and
        // processStructureChanges.
        final String tabName = tableName.trim().toLowerCase(Locale.ROOT);

        final Set<String> flags = new HashSet<>();
        final ESIVSet params = new ESIVSet();

        // Renders the SQL with empty flag and parameter sets, so the hash covers the statement
        // text as built without any caller values.
        final String sql = ddl.getSQL(flags, params);

        // SHA-1 is a standard JDK algorithm, which is why the declared NoSuchAlgorithmException is
        // not expected.
        final MessageDigest digest = MessageDigest.getInstance("SHA1");
        final byte[] sha1sum = digest.digest(sql.getBytes(StandardCharsets.UTF_8));

        // A second addTable for the same table replaces the stored hash, but the older statement
        // stays in the execution list.
        tableHashes.put(tabName, sha1sum);
        // Registers the statement ID as a table change. With no tableAlterIds entry, processing
        // treats it as the creation.
        executionTableMap.put(ddl.getStmtID(), tabName);
        // Creations are appended, so a table must be added before anything alterTable places
        // relative to it.
        executionList.add(ddl);

        logger.info("Added table " + tableName + " as " + ddl);

        return ddl;
    }

    /**
     * Add a SQL statement for alter a table which is already added.
     * @param alterId The alter ID must be unique in the document.
     * @param tableName Name of the table.
     * @param ddlSQL Full text of the DDL SQL statement.
     * @param requiredAlterIds Include all previous required alter IDs.
     *
     * @return A generated execution by using ID as "alter_tablename_alterId".
     * @throws NoSuchAlgorithmException Do not worry, it is not possible.
     * @throws ESIException If building the statement fails.
     */
    public ESIStmt alterTable(String alterId, String tableName, String ddlSQL, String ... requiredAlterIds)
            throws ESIException, NoSuchAlgorithmException
    {
        final String tabName = tableName.trim().toLowerCase(Locale.ROOT);
        // Example: alterId "3" for table "Orders" gives "alter_orders_3". Two alters with the same
        // table and alter ID would produce the same element ID.
        final String id = "alter_" + tabName + "_" + alterId;

        final ESIStmt stmt = new ESIStmt(buildESIStmtElement(document, id, "exec", ddlSQL));

        return alterTable(alterId, tableName, stmt, requiredAlterIds);
    }

    /**
     * Add a SQL statement for alter a table which is already added.
     * @param alterId The alter ID must be unique in the document.
     * @param tableName Name of the table.
     * @param ddl An ESIStmt contains full text SQL statement.
     * @param requiredAlterIds Include all previous required alter IDs.
     *
     * @return Just the input ESIStmt.
     * @throws NoSuchAlgorithmException Do not worry, it is not possible.
     * @throws ESIException If building the SQL text fails.
     */
    public ESIStmt alterTable(String alterId, String tableName, ESIStmt ddl, String ... requiredAlterIds)
            throws ESIException, NoSuchAlgorithmException
    {
        final String tabName = tableName.trim().toLowerCase(Locale.ROOT);
        final Set<String> flags = new HashSet<>();
        final ESIVSet params = new ESIVSet();

        // Hashed the same way as a creation: the SQL text rendered with empty flags and
        // parameters, encoded as UTF-8.
        final String sql = ddl.getSQL(flags, params);

        final MessageDigest digest = MessageDigest.getInstance("SHA1");
        final byte[] sha1sum = digest.digest(sql.getBytes(StandardCharsets.UTF_8));

        // Finds the first list entry registered for this table, which is normally its creation.
        // Alters and data loads are also registered, but they can only follow the creation.
        final OptionalInt optPos = IntStream.range(0, executionList.size())
                .filter(i -> tabName.equals(executionTableMap.get(executionList.get(i).getStmtID())))
                .findFirst();

        // An alter for a table that has no entry in the list is rejected immediately.
        if (!optPos.isPresent()) throw new RuntimeException("Not found table define for " + tableName);

        // Scanning starts just after the table's first entry.
        int p = optPos.getAsInt() + 1;

        if (requiredAlterIds.length > 0) {

            int i = 0;

            // Walks forward matching required IDs in the given order against this table's alters.
            // Example: list [create_t, alter_t_a, alter_t_b] with required ["a"] gives p = 1, then
            // alter_t_a matches, so i = 1 and p = 2. The loop stops and the new alter is inserted
            // before alter_t_b.
            for (; (p < executionList.size()) && (i < requiredAlterIds.length);) {
                final ESIStmt cs = executionList.get(p);

                // Entries of other tables are stepped over without affecting the match.
                if (!tabName.equals(executionTableMap.get(cs.getStmtID()))) {
                    ++p;

                } else if (requiredAlterIds[i].equals(tableAlterIds.get(cs.getStmtID()))){
                    // Both counters advance, so p ends up just past the last matched required
                    // alter.
                    ++i;
                    ++p;

                } else {
                    // A same-table entry that is not the next required ID only logs a warning.
                    // Data loads of this table also land here, because they have no alter ID.
                    logger.warning("It may be missing required of alter id \"" + cs.getStmtID() + "\" in the list");
                    ++p;
                }
            }  // end for

            // Throws if the list ran out before every required ID matched, listing the ones still
            // unmatched.
            if (i < requiredAlterIds.length) throw new RuntimeException("Not found required alter Ids: "
                    + Arrays.toString(Arrays.copyOfRange(requiredAlterIds, i, requiredAlterIds.length)));

        } else {

            // Without required ids, the new alter goes after the creation and after every directly
            // following alter of the same table whose id sorts at or before its own. The creation
            // has no entry in tableAlterIds, so getOrDefault compares it as equal and it is passed
            // over. Two numeric ids compare as numbers, so "10" sorts after "9"; other ids compare
            // as strings. The scan stops at the first entry of another table.
            for (;(p < executionList.size())
                    && tabName.equals(executionTableMap.get(executionList.get(p).getStmtID()))
                    && compareAlterIds(tableAlterIds.getOrDefault(executionList.get(p).getStmtID(), alterId), alterId) <= 0;
                    ++p) ;
        }

        // p can reach the list size only by scanning off its end, in which case the alter is
        // appended.
        if (p >= executionList.size()) {
            executionList.add(ddl);
        } else {
            executionList.add(p, ddl);
        }

        // The per-table map is a LinkedHashMap, so it keeps alter hashes in registration order. It
        // is put back below in case it was newly created.
        final Map<String, byte[]> alterHashes = tableAlterHashes.getOrDefault(tabName, new LinkedHashMap<>(1));

        // Registers the statement as a table change; the tableAlterIds entry set below is what
        // marks it as an alter rather than a creation.
        executionTableMap.put(ddl.getStmtID(), tabName);
        alterHashes.put(ddl.getStmtID(), sha1sum);

        tableAlterHashes.put(tabName, alterHashes);
        // Keyed by statement ID. processStructureChanges reads it back to choose the meta ALTER_ID
        // and the log wording.
        tableAlterIds.put(ddl.getStmtID(), alterId);

        logger.info("Added at " + p + " the alter for table " + tableName + " as " + ddl);

        return ddl;
    }

    /**
     * Orders alter IDs numerically when both consist only of digits, and lexically otherwise.
     * BigInteger avoids overflow on long digit strings.
     */
    private static int compareAlterIds(String left, String right)
    {
        // Examples: "9" against "10" gives -1 numerically, though the strings alone would give 1.
        // "9" against "a1" falls back to String.compareTo.
        return left.matches("\\d+") && right.matches("\\d+")
                ? new BigInteger(left).compareTo(new BigInteger(right)) : left.compareTo(right);
    }

    /**
     * Add a SQL statement for update a procedure.
     * @param procedureName Name of the procedure.
     * @param ddlSQL Full text of the DDL SQL statement.
     *
     * @return A generated execution by using ID as "proc_(procedure_name)".
     * @throws NoSuchAlgorithmException Do not worry, it is not possible.
     * @throws ESIException If building the statement fails.
     */
    public ESIStmt updateProcedure(String procedureName, String ddlSQL)
            throws ESIException, NoSuchAlgorithmException
    {
        // Only trimmed, so the routine name keeps its case in both the statement ID and the name
        // used later for metadata lookup and DROP.
        procedureName = procedureName.trim();
        // Example: " calc_total " gives statement ID "proc_calc_total".
        final String id = "proc_" + procedureName;

        final ESIStmt stmt = new ESIStmt(buildESIStmtElement(document, id, "exec", ddlSQL));

        return updateProcedure(procedureName, stmt);
    }

    /**
     * Add a SQL statement for update a procedure.
     * @param procedureName Name of the procedure.
     * @param ddl An ESIStmt contains full text SQL statement.
     *
     * @return Just the input ESIStmt.
     * @throws NoSuchAlgorithmException Do not worry, it is not possible.
     * @throws ESIException If building the SQL text fails.
     */
    public ESIStmt updateProcedure(String procedureName, ESIStmt ddl) throws ESIException, NoSuchAlgorithmException
    {
        procedureName = procedureName.trim();

        final Set<String> flags = new HashSet<>();
        final ESIVSet params = new ESIVSet();

        // Rendered with empty flags and parameters before hashing, like the table statements.
        final String sql = ddl.getSQL(flags, params);

        final MessageDigest digest = MessageDigest.getInstance("SHA1");
        final byte[] sha1sum = digest.digest(sql.getBytes(StandardCharsets.UTF_8));

        // Hashes are keyed by statement ID, so registering the same routine twice gives two list
        // entries sharing one hash slot.
        routineHashes.put(ddl.getStmtID(), sha1sum);
        executionRoutineMap.put(ddl.getStmtID(), procedureName);
        // Routines are appended and run in the order they were registered, after whatever was
        // added before them.
        executionList.add(ddl);

        logger.info("Added procedure " + procedureName + " as " + ddl);

        return ddl;
    }

    /**
     * When added a table creation or alter, we can add data load files for this table.
     * The loads are executed in the order they are added.
     *
     * @param tableName Name of the table to be loaded.
     * @param dml The <code>ESIStmt</code> will be used for all data files.
     * @param loadId Must be unique within same stmtID.
     * @param csvFileName "class://<classpath>" to use the class resource,
     *    or "dummy://" as dummy for executing dml as dummy.
     * @param ignoreLines How many lines on the top of CSV file to be ignored for data loading.
     * @param blobFormat Is it "base64" encoded or "file" as path of the LOB file.
     */
    public void loadTableData(String tableName, ESIStmt dml, String loadId, String csvFileName, int ignoreLines, String blobFormat)
    {
        // Normalised so the table name matches the keys addTable wrote.
        final String tabName = tableName.trim().toLowerCase(Locale.ROOT);

        // The table must have been registered through addTable first; its alters alone are not
        // enough.
        if (!tableHashes.containsKey(tabName)) throw new RuntimeException("Table " + tableName + " is not defined yet.");

        // Files accumulate per statement ID, so reusing one dml with several load IDs builds one
        // ordered file list.
        final List<DataLoadMeta> loadFiles = dataLoadFiles.getOrDefault(dml.getStmtID(), new ArrayList<>(1));

        loadFiles.add(new DataLoadMeta(loadId, csvFileName, ignoreLines, blobFormat));
        dataLoadFiles.put(dml.getStmtID(), loadFiles);

        // Marks the dml as belonging to the table. Its dataLoadFiles entry is what selects the
        // data-load branch during processing.
        executionTableMap.put(dml.getStmtID(), tabName);
        // Appended on every call. A dml registered for N files appears N times in the list, and
        // each occurrence walks the whole file list, re-checking the meta table for every entry.
        executionList.add(dml);

        logger.info("Added data load by " + dml.getStmtID() + " into table " + tableName + " dml=" + dml);
    }

    /**
     * Returns the live document that holds every SQLStmt element built so far.
     */
    public Document getDocument()
    {
        return document;
    }

    /**
     * Writes one meta row: the update statement when a row for changeId was found, otherwise the
     * insert.
     */
    private void updateMetaData(Connection connection,
            boolean metaExist, String changeId, String objectName, String alterId, byte[] sha1sum
    ) throws ESIException, SQLException
    {
        ESIVSet params;
        params = new ESIVSet();
        params.putValue("changeId", changeId);
        params.putValue("objectName", objectName);

        // When alterId is null it is not put, so the insert's COALESCE stores 'initial'.
        if (alterId != null) params.putValue("alterId", alterId);
        // The hash is passed as hex text; the per-variant SQL converts it where the column is
        // binary.
        if (sha1sum != null) params.putValue("sha1sumHex", ESIValueLOB.bytesToHex(sha1sum));

        // Each executor is closed by try-with-resources right after its single execution.
        if (metaExist) {
            try (ESIStmtExecutor metaUpdate = metaTableUpdate.createExecutor(connection)) {
                metaUpdate.prepare(params);
                metaUpdate.execute();
            }
        } else {
            try (ESIStmtExecutor metaInsert = metaTableInsert.createExecutor(connection)) {
                metaInsert.prepare(params);
                metaInsert.execute();
            }
        }
    }

    /**
     * Process the tables and routines in the dict for each individually statement.
     *
     * @param connection The database connection for processing update.
     * @param catalog Database catalog name.
     * @param schema Database schema name.
     *
     * @throws ESIException If a change or its meta update fails.
     * @throws IOException If read external data file failed.
     */
    public void processStructureChanges(final Connection connection, String catalog, String schema)
            throws ESIException, IOException
    {
        // Assumes the meta table is missing until getTables reports a match.
        boolean createMetaTable = true;

        // Matches by catalog, schema and the case-folded metaTableName, restricted to type TABLE.
        try (final ResultSet metaExistTable = connection.getMetaData()
            .getTables(catalog, schema, metaTableName, new String[] {"TABLE"})) {

            if (metaExistTable.next()) createMetaTable = false;

        } catch (SQLException ex) {
            throw new ESIException("query metaExistTable: " + ex.getMessage(), ex);
        }

        if (createMetaTable) {

            // The create statement has no parameters, so it is prepared with an empty set.
            try (final ESIStmtExecutor executor = metaTableCreate.createExecutor(connection)) {
                executor.prepare(new ESIVSet());
                executor.execute();

            } catch (SQLException ex) {
                throw new ESIException("create meta table: " + ex.getMessage(), ex);
            }
        }

        // Tables whose creation has been seen during this run. Table changes use it to tell a
        // creation from an alter when deciding which hash to store.
        final Set<String> existTables = new HashSet<>();

        // Entries are processed strictly in list order, so creations run before the alters and
        // loads that alterTable and loadTableData placed after them.
        for( final ESIStmt change : executionList) {
            // At most one of the two names is normally set; the routine block below is checked
            // independently.
            final String tableName = executionTableMap.get(change.getStmtID());
            final String procName = executionRoutineMap.get(change.getStmtID());
            final List<DataLoadMeta> fileList = dataLoadFiles.get(change.getStmtID());

            if (tableName != null) {

                String alterId = null;
                // A data-load statement is recognised by having registered files, not by the kind
                // of SQL it holds.
                final boolean dataLoad = fileList != null;
                byte[] sha1sum = null;

                if (dataLoad) {
                    String changeId = null;

                    int loadedFileCount = 0;

                    for(DataLoadMeta fileEntry: fileList) {
                        alterId = fileEntry.loadId;
                        // Example: dml ID "load_orders" with loadId "v1" gives change ID
                        // "load_orders-v1", and the load ID becomes the meta ALTER_ID.
                        changeId = change.getStmtID() + '-' + fileEntry.loadId;

                        final String fileName = fileEntry.csvFileName;
                        final int skipLines = fileEntry.skipLines;

                        try {
                            // The hash covers the file name string, not the file content, so
                            // editing a file under the same name does not by itself trigger a
                            // reload.
                            sha1sum = MessageDigest.getInstance("SHA1").digest(fileName.getBytes(StandardCharsets.UTF_8));

                        } catch (NoSuchAlgorithmException ex) {
                            throw new RuntimeException(ex);
                        }

                        logger.fine("ChangeId: " + changeId + ", table " + tableName + " finding data load.");

                        // Looking up the data load in the meta table.
                        boolean metaExist = false;
                        boolean loaded = false;
                        // The cast relies on the lookup statement being a select, for which
                        // createExecutor gives a query executor.
                        try (final ESIStmtQueryExecutor metaQuery = (ESIStmtQueryExecutor) metaTableLookup.createExecutor(connection)) {
                            final ESIVSet params = new ESIVSet();

                            params.putValue("changeId", changeId);

                            // Returns null when no meta row has this change ID.
                            final ESIVSet metaObject = metaQuery.doQueryFetchOne(params, null);

                            if (metaObject != null) {
                                metaExist = true;

                                // A row whose SHA1SUM_HEX is not empty counts as loaded. A row
                                // that exists with an empty hash is reloaded, and its row is then
                                // updated rather than inserted.
                                if (!metaObject.get("SHA1SUM_HEX").isEmpty()) loaded = true;
                            }
                        }

                        // Already loaded files are skipped without touching the database again.
                        if (loaded) continue;

                        // Meta-only mode records the file as loaded without reading it.
                        if (onlyMetaUpdate) {

                            try {
                                updateMetaData(connection, metaExist, changeId, tableName, alterId, sha1sum);

                            } catch (SQLException ex) {
                                throw new ESIException("Update only meta data error: " + ex.getMessage(), ex);
                            }

                            logger.info("ChangeId: " +  changeId + ", table " + tableName +
                                    " only meta update, metaExist=" + metaExist);

                            // Skips the loading steps and the commit below for this file.
                            continue;
                        }

                        // Logged once per statement occurrence, before the first file that is
                        // actually loaded.
                        if (loadedFileCount == 0) logger.info("ChangeId: " +  changeId + ", table " + tableName +
                                " loading data start, metaExist=" + metaExist);

                        logger.info("ChangeId: " + changeId + ", loading from file: " + fileName);

                        if (fileName.startsWith("dummy://")) {
                            try (final ESIStmtExecutor executor = change.createExecutor(connection)) {
                                executor.prepare(new ESIVSet());

                                executor.execute();

                            } catch (SQLException ex) {
                                throw new ESIException(changeId, "data process statement of dummy: " + ex.getMessage(), ex);
                            }

                        } else {
                            // A fresh reader per file, told how many leading lines to skip.
                            final ESIVSetTextStreamReader reader = new ESIVSetTextStreamReader();
                            reader.setProperty("skip_lines", String.valueOf(skipLines));

                            final Set<String> clobFields = new HashSet<>(1);
                            final Set<String> blobFields = new HashSet<>(1);

                            // Registers one parser per input parameter, in the statement's
                            // parameter order, so that each CSV column maps to a parameter.
                            for (String p: change.getParamInNames()) {
                                ESIValueParse parser = change.getParam(p).getParser();

                                // The stored parser is replaced only for LOB parameters, and only
                                // when a blob format was given.
                                if (parser.isLOB() && (fileEntry.blobFormat != null)) {
                                    if ("base64".equals(fileEntry.blobFormat)) {
                                        // A new parser of the same type reads base64 text, trims
                                        // spaces and treats an empty cell as null.
                                        parser = new ESIValueParse(parser.getType());
                                        parser.setParseFormat("base64");
                                        parser.setEmptyIsNull(true);
                                        parser.setTrimSpace(true);

                                    } else if ("file".equals(fileEntry.blobFormat)) {
                                        // In "file" mode the cell holds a path. The parameter is
                                        // remembered by LOB kind so its content can be read from
                                        // that path per row.
                                        if (parser.getType().equals("blob")) {
                                            blobFields.add(p);
                                        } else if (parser.getType().equals("clob")) {
                                            clobFields.add(p);
                                        }

                                        // Path cells are read as plain strings.
                                        parser = new ESIValueParse("string");
                                    }
                                }

                                reader.sourceAdd(p, parser);
                            }

                            final InputStream inputStream = fileName.startsWith("class://")
                                    ? Optional.ofNullable(this.getClass()
                                            .getResourceAsStream(fileName.substring("class://".length())))
                                                .orElseThrow(() -> new IOException("File not found: " + fileName))
                                    : new FileInputStream(fileName);

                            // Closes the stream however the load ends.
                            try (inputStream) {

                                // Row parse errors are handed to the reader in this map and only
                                // logged at the end; they do not stop the load.
                                final Map<String, ESIException> parseExceptions = new HashMap<>();
                                // Counts rows handed to the executor. Error messages report count
                                // + 1 as the failing row, counted from the first data row after
                                // skipped lines.
                                int count = 0;

                                // The statement decides between batch and row-by-row execution.
                                if (change.isBatch()) {

                                    try (ESIStmtBatchExecutor executor = (ESIStmtBatchExecutor) change.createExecutor(connection)) {
                                        // Prepared once without values; the rows arrive through addValues.
                                        executor.prepare(null);

                                        // Reads until the reader returns null, which ends the
                                        // loop.
                                        for (;;) {
                                            ESIVSet params = reader.getValueSet(inputStream, parseExceptions);

                                            if (params == null) break;

                                            // As row by row below, each non-null path cell is
                                            // replaced by the loaded LOB. addValues binds it into
                                            // a driver LOB, so it is freed right after.
                                            for (String p : change.getParamInNames()) {
                                                ESIValue v = params.get(p);

                                                // Only non-null path cells of parameters registered
                                                // in "file" mode are replaced. Example: a blob cell
                                                // holding a path is read from that file into a
                                                // binary LOB, and a clob cell into a character LOB.
                                                if ((blobFields.contains(p) || clobFields.contains(p)) && (v != null) && !v.isNull()) {
                                                    try (FileInputStream fis = new FileInputStream(v.toString())) {
                                                        params.putValue(p, ESIValueLOB.loadLOB(fis, clobFields.contains(p)));

                                                    } catch (IOException ex) {
                                                        throw new ESIException("LOB parse failed: " + ex.getMessage(), ex);
                                                    }
                                                }
                                            }

                                            // Each row's values are added to the batch, which is
                                            // sent by finishBatch after the last row.
                                            executor.addValues(params);

                                            for (String p : change.getParamInNames()) {
                                                // Frees only the values that were replaced with an
                                                // ESIValueLOB.
                                                if ((blobFields.contains(p) || clobFields.contains(p)) && (params.get(p) instanceof ESIValueLOB)) params.get(p).free();
                                            }

                                            ++count;
                                        }

                                        // Must run after the last addValues; without it the
                                        // collected rows are not executed.
                                        executor.finishBatch();

                                    } catch (SQLException ex) {
                                        // Any SQL failure, whether from addValues or finishBatch,
                                        // is reported with the row count reached so far.
                                        throw new ESIException(changeId, "load batch data at line " + (count + 1)
                                                + " error: " + ex.getMessage(), ex);
                                    }

                                } else {
                                    try (final ESIStmtExecutor executor = change.createExecutor(connection)) {
                                        for (;;) {
                                            // Each row is read, prepared and executed on its own.
                                            ESIVSet params = reader.getValueSet(inputStream, parseExceptions);

                                            if (params == null) break;

                                            // Blob and clob paths are handled in two passes. The
                                            // only difference is the character flag passed to
                                            // loadLOB: false for binary, true for text.
                                            if (!blobFields.isEmpty()) {
                                                for (String p : blobFields) {
                                                    ESIValue v = params.get(p);

                                                    if ((v != null) && !v.isNull()) {
                                                        try (FileInputStream fis = new FileInputStream(v.toString())) {
                                                             v = ESIValueLOB.loadLOB(fis, false);

                                                        } catch (IOException ex) {
                                                            throw new ESIException("BLOB parse failed: " + ex.getMessage(), ex);
                                                        }

                                                        params.putValue(p, v);
                                                    }
                                                }
                                            }

                                            if (!clobFields.isEmpty()){
                                                for (String p : clobFields) {
                                                    ESIValue v = params.get(p);

                                                    if ((v != null) && !v.isNull()) {
                                                        try (FileInputStream fis = new FileInputStream(v.toString())) {
                                                            v = ESIValueLOB.loadLOB(fis, true);

                                                        } catch (IOException ex) {
                                                            throw new ESIException("CLOB parse failed: " + ex.getMessage(), ex);
                                                        }

                                                        params.putValue(p, v);
                                                    }
                                                }
                                            }

                                            // Parameters are bound anew for every row before it is
                                            // executed.
                                            executor.prepare(params);

                                            executor.execute();

                                            // Frees the LOBs once the row has executed, so file
                                            // content is not kept across rows.
                                            for (String p : blobFields) {
                                                final ESIValueLOB v = (ESIValueLOB) params.get(p);

                                                if (v != null && !v.isNull()) v.free();
                                            }

                                            for (String p : clobFields) {
                                                final ESIValueLOB v = (ESIValueLOB) params.get(p);

                                                if (v != null && !v.isNull()) v.free();
                                            }

                                            ++count;
                                        }

                                    } catch (SQLException ex) {
                                        throw new ESIException(changeId, "load data at line " + (count + 1)
                                                + " error: " + ex.getMessage(), ex);
                                    }
                                }

                                // The line count and any parse errors are logged per file.
                                logger.info("Lines count: " + count + ", exceptions: " + parseExceptions);
                            }
                        }

                        // Here update the hash sum of loaded CSV file in the meta table.
                        try {
                            // The meta row is written only after the file loaded without an
                            // exception.
                            updateMetaData(connection, metaExist, changeId, tableName, alterId, sha1sum);
                            // Counts loaded files, so the "loading finishes" message is logged
                            // only when at least one file was loaded.
                            ++loadedFileCount;

                        } catch (SQLException ex) {
                            throw new ESIException("update meta data error: " + ex.getMessage(), ex);
                        }

                        try {
                            // In manual-commit mode each file's rows and its meta row are
                            // committed together, so a later failing file does not undo earlier
                            // ones.
                            if (!connection.getAutoCommit()) connection.commit();

                        } catch (SQLException ex) {
                            throw new ESIException("Commit error: " + ex.getMessage(), ex);
                        }
                    } // end for fileList

                    // changeId here is the last entry's ID, even if that entry was skipped.
                    if (loadedFileCount > 0) logger.info("ChangeId: " + changeId + ", table " + tableName + " loading finishes.");

                } else /* !dataLoad  */ {

                    // run decides whether the DDL executes; existMeta chooses between update and
                    // insert for the meta row.
                    boolean run = false;
                    boolean existMeta = false;

                    // Looking up the creation/alter in the meta table.
                    try (final ESIStmtQueryExecutor metaQuery = (ESIStmtQueryExecutor) metaTableLookup.createExecutor(connection)) {
                        final ESIVSet params = new ESIVSet();

                        // Table changes use the bare statement ID as change ID, with no load
                        // suffix.
                        params.putValue("changeId", change.getStmtID());

                        final ESIVSet metaObject = metaQuery.doQueryFetchOne(params, null);

                        if (metaObject != null) {
                            logger.fine("Meta Record: " + metaObject);

                            // ALTER_ID read from the row is 'initial' for creations, as stored
                            // through the insert's COALESCE.
                            final String objectName = metaObject.get("OBJECT_NAME").toString();
                            alterId = metaObject.get("ALTER_ID").toString();
                            final ESIValue hexString = metaObject.get("SHA1SUM_HEX");

                            existMeta = true;

                            // A row recorded under another object name is only warned about, and
                            // the change does not run.
                            if (!objectName.equals(tableName)) {
                                logger.warning("ChangeId: " +  change.getStmtID() + ", the meta info table name "
                                            + objectName + " is not match with table " + tableName);

                            } else if (existTables.contains(tableName) && ((hexString == null) || hexString.isNull())) {
                                // A known table whose row has a null hash is re-run; resetHash is
                                // one way to put a row into that state.
                                run = true;

                                logger.info("Re-execute " + change.getStmtID() + " because sha1sum is null.");

                                // The hash is chosen by the ALTER_ID stored in the row: the
                                // creation hash for 'initial', otherwise this statement's alter
                                // hash.
                                sha1sum = "initial".equals(alterId)
                                        ? tableHashes.get(tableName)
                                        : tableAlterHashes.get(tableName).get(change.getStmtID());

                            } else if (!"initial".equals(alterId) && existTables.contains(tableName)) {

                                if (!existTables.contains(tableName)) {
                                    logger.warning("ChangeId: " + change.getStmtID() + ", table " + tableName
                                                    + " table creation must defined first.");

                                } else {
                                    // For an alter that was already applied, the hash is only
                                    // compared, never re-run. A difference is a warning only.
                                    sha1sum = tableAlterHashes.get(tableName).get(change.getStmtID());

                                    // The stored hex text is turned back into bytes so it can be
                                    // compared with the computed hash.
                                    final byte[] dbSha1sum = ESIValueLOB.hexToBytes(hexString.toString());

                                    if (arrayCompare(dbSha1sum, sha1sum) != 0) {
                                        logger.warning("ChangeId: " + change.getStmtID() + ", table " + tableName
                                                        + " alter changed comparing to meta, new hash is: " + ESIValueLOB.bytesToHex(sha1sum));
                                    }
                                }

                            } else if (fileList != null) {
                                logger.warning("ChangeId: " + change.getStmtID() + ", table " + tableName
                                                + " is a data load file, but the table does not exist.");

                            } else {
                                // A recorded creation marks the table as existing, so the alters
                                // that follow it are recognised as alters.
                                existTables.add(tableName);
                                // The comparison only warns: a changed creation statement is not
                                // re-executed.
                                sha1sum = tableHashes.get(tableName);

                                // The hash here is not for re-run, but only warning of potentially unmatched.
                                final byte[] dbSha1sum = ESIValueLOB.hexToBytes(hexString.toString());

                                if (arrayCompare(dbSha1sum, sha1sum) != 0) {
                                    logger.warning("ChangeId: " + change.getStmtID() + ", table " + tableName
                                                        + " creation changed comparing to meta, new hash is: " + ESIValueLOB.bytesToHex(sha1sum));
                                }
                            }

                        } else {

                            // No meta row: the first entry seen for the table is taken as its
                            // creation, and later ones as alters. Example on an empty meta table:
                            // create_orders is added to existTables with the creation hash, then
                            // alter_orders_1 uses its alter hash; both run.
                            if (!existTables.contains(tableName)) {
                                existTables.add(tableName);
                                sha1sum = tableHashes.get(tableName);

                            } else {
                                // Only alters have an entry in tableAlterHashes.
                                sha1sum = tableAlterHashes.get(tableName).get(change.getStmtID());
                            }

                            // A change with no meta row always runs unless meta-only mode is on.
                            run = true;
                        }
                    }

                    // No alter ID means a table creation.
                    alterId = tableAlterIds.get(change.getStmtID());

                    // Meta-only mode records the hash whether or not run was set, without
                    // executing the DDL. alterId here comes from tableAlterIds, null for a
                    // creation.
                    if (onlyMetaUpdate) {
                        logger.info("Hash of changeId: " + change.getStmtID() + ", table " + tableName
                                + " is update to " + ESIValueLOB.bytesToHex(sha1sum));

                        try {
                            updateMetaData(connection, existMeta, change.getStmtID(), tableName, alterId, sha1sum);

                        } catch (SQLException ex) {
                            throw new ESIException("Update only meta data error: " + ex.getMessage(), ex);
                        }

                    } else if (run) {
                        // alterId was re-read from tableAlterIds just above, so null means a
                        // creation.
                        logger.info("ChangeId: " + change.getStmtID() + " table " + tableName + " being "
                                + (alterId == null ? "creation" : "altering") + " as " + change);

                        // The DDL has no parameters and runs with an empty set.
                        try (final ESIStmtExecutor executor = change.createExecutor(connection)) {
                            executor.prepare(new ESIVSet());

                            executor.execute();

                        } catch (SQLSyntaxErrorException ex) {
                            // Syntax errors are caught before the wider SQLException so they are
                            // logged as warnings, while other SQL failures are logged as severe;
                            // both abort processing.
                            logger.warning("ChangeId: " + change.getStmtID() + ", table " + tableName
                                        + " error: " + ex.getMessage());

                            throw new ESIException(change.getStmtID(), "SQLSyntaxError: " + ex.getMessage(), ex);

                        } catch (SQLException ex) {
                            logger.severe("ChangeId: " + change.getStmtID() + ", table " + tableName
                                    + " error: " +ex.getMessage());

                            throw new ESIException(change.getStmtID(), "SQLException: " + ex.getMessage(), ex);
                        }

                        try {
                            // The meta row is written only after the DDL executed without an
                            // exception.
                            updateMetaData(connection, existMeta, change.getStmtID(), tableName, alterId, sha1sum);
                            logger.info("Meta of changeId " + change.getStmtID() + " for table " + tableName
                                    + " is updated to " + ESIValueLOB.bytesToHex(sha1sum));

                        } catch (SQLException ex) {
                            throw new ESIException("Update meta data error: " + ex.getMessage(), ex);
                        }

                    } else {
                        // Nothing runs and no meta row is written.
                        logger.info("ChangeId: " + change.getStmtID() + ", table " + tableName + " is up to date.");
                    }
                }
            }

            // Routine changes are detected through executionRoutineMap, independently of the table
            // branch above.
            if (procName != null) {
                // Process the routine creation.

                boolean createProc = false;
                boolean metaExists = false;

                // The hash comes from the routine's statement ID.
                final byte[] sha1sum = routineHashes.get(change.getStmtID());

                // Looking up the routine in the meta table.
                try (final ESIStmtQueryExecutor metaQuery = (ESIStmtQueryExecutor) metaTableLookup.createExecutor(connection)) {
                    final ESIVSet params = new ESIVSet();

                    params.putValue("changeId", change.getStmtID());

                    // Returns null when the routine has no meta row yet.
                    final ESIVSet metaObject = metaQuery.doQueryFetchOne(params, null);

                    if (metaObject != null) {
                        String objectName = metaObject.get("OBJECT_NAME").toString();
                        final ESIValue hexString = metaObject.get("SHA1SUM_HEX");

                        // A row recorded under another object name is only warned about.
                        // createProc stays false, so the routine is skipped.
                        if (!objectName.equals(procName)) {
                            logger.warning("ChangeId: " +  change.getStmtID() + ", the meta info of routine "
                                        + objectName + " is not match with " + procName);

                        } else if ((hexString == null) || hexString.isNull()) {
                            // A null stored hash forces recreation, and the existing row is then
                            // updated rather than inserted.
                            createProc = metaExists = true;

                            logger.info("Re-execute " + change.getStmtID() + " because sha1sum is null.");

                        } else {
                            metaExists = true;
                            final byte[] dbSha1sum = ESIValueLOB.hexToBytes(hexString.toString());

                            // A changed routine hash triggers a drop and recreate, unlike table
                            // DDL, which only warns on a difference.
                            if (arrayCompare(dbSha1sum, sha1sum) != 0) {
                                logger.info("ChangeId: " + change.getStmtID() + ", routine " + objectName
                                        + " creation changed comparing to meta, new hash is: "
                                        + ESIValueLOB.bytesToHex(sha1sum));

                                createProc = true;
                            }
                        }

                    } else {
                        // Not any meta record for routine.
                        createProc = true;
                    }
                }

                // Unchanged routines leave the database and the meta table as they are.
                if (!createProc) continue;

                boolean routineExists = false;
                boolean isFunction = false;

                // Functions are checked first. A match sets isFunction, which picks the DROP
                // FUNCTION prefix below.
                try (final ResultSet functions = connection.getMetaData()
                            .getFunctions(catalog, schema, procName)) {

                    if (functions.next()) {
                        routineExists = true;
                        isFunction = true;
                    }

                } catch (SQLException ex) {
                    throw new ESIException("Get function name from DB error: " + ex.getMessage(), ex);
                }

                // The procedure lookup runs only when no function with that name was found.
                if (!routineExists) {

                    try (final ResultSet procedures = connection.getMetaData()
                                .getProcedures(catalog, schema, procName)) {

                        if (procedures.next()) {
                            routineExists = true;
                            isFunction = false;
                        }

                    } catch (SQLException ex) {
                        throw new ESIException("Get routine name from DB error: " + ex.getMessage(), ex);
                    }
                }

                // In meta-only mode the drop and create are skipped, but the meta row below is
                // still written.
                if (!onlyMetaUpdate) {
                    if (routineExists) {
                        logger.info("ChangeId: " + change.getStmtID() + ", drop the old "
                                    + procName + " isFunction=" + isFunction);

                        if (isFunction) {
                            try (final Statement st = connection.createStatement()) {
                                // The drop runs only when metadata reported the routine. This
                                // matters for sql92, whose prefix has no IF EXISTS.
                                st.execute(dropFunctionPrefix + " " + procName);

                            } catch(SQLException ex) {
                                throw new ESIException("Drop function " + procName
                                            + " error: " + ex.getMessage(), ex);
                            }

                        } else {
                            try (final Statement st = connection.createStatement()) {
                                st.execute(dropProcedurePrefix + " " + procName);

                            } catch (SQLException ex) {
                                throw new ESIException("Drop procedure " + procName
                                            + " error: " + ex.getMessage(), ex);
                            }
                        }
                    }

                    logger.info("ChangeId: " + change.getStmtID() + ", creating routine " + procName);

                    // The routine is created only after any old version was dropped.
                    try (final ESIStmtExecutor executor = change.createExecutor(connection)) {
                        executor.prepare(new ESIVSet());

                        executor.execute();

                    } catch (SQLException ex) {
                        throw new ESIException(change.getStmtID(), "Creating routine " + procName
                                + " error: " + ex.getMessage(), ex);
                    }
                }

                try {
                    // Routines are recorded with the fixed alter ID "routine".
                    updateMetaData(connection, metaExists, change.getStmtID(), procName, "routine", sha1sum);
                    logger.info("Meta of changeId " + change.getStmtID() + " for routine " + procName
                            + " is updated to " + ESIValueLOB.bytesToHex(sha1sum));

                } catch (SQLException ex) {
                    throw new ESIException("update meta data for routine " + procName + " error: "
                            + ex.getMessage(), ex);
                }
            }
        } // end for
    }

    /**
     * Issue a SQL update for reset a meta data from previous import information by <code>changeId</code>.
     * @param conn A transaction connection must be active.
     * @param changeId The change ID whose hash is reset.
     * @throws ESIException If SQL parameter building failed.
     * @throws SQLException If execution error.
     */
    public void resetHash(Connection conn, final String changeId) throws ESIException, SQLException
    {
        // Runs metaTableUpdate with only changeId put. The missing sha1sumHex is the parameter
        // declared with bindNull, and a row with a null hash is one that processStructureChanges
        // re-executes for routines and known tables.
        try (ESIStmtExecutor executor = metaTableUpdate.createExecutor(conn)) {
            final ESIVSet params = new ESIVSet();
            params.putValue("changeId", changeId);

            executor.prepare(params);
            executor.execute();
        }
    }

    /**
     * Compare two byte arrays by their first unequal byte.
     * @param left The first byte array.
     * @param right The second byte array.
     * @return The difference of the first unequal bytes as a byte,
     *     otherwise -1, 1 or 0 by comparing the lengths.
     *     Zero if the two arrays are same (equal or empty).
     */
    public static byte arrayCompare(byte[] left, byte[] right)
    {
        // Only the common prefix is compared byte by byte.
        int length = Math.min(left.length, right.length);

        for (int i = 0; i < length; ++i) {
            int diff = left[i] - right[i];
            // Bytes are signed, so a difference lies between -255 and 255. A non-zero difference
            // stays non-zero after the cast, which keeps the callers' != 0 tests correct. Example:
            // {1,2} against {1,5} gives -3.
            if (diff != 0) return (byte) diff;
        }

        // With an equal prefix the shorter array sorts first. Example: {1,2} against {1,2,0} gives
        // -1.
        return (byte) (left.length < right.length ? -1 :
            left.length > right.length ? 1 : 0);
    }

    /**
     * Returns the live list, so changes made by the caller alter what processStructureChanges will
     * run.
     */
    public List<ESIStmt> getExecutionList()
    {
        return executionList;
    }

    /**
     * Returns the live map, keyed by data-load statement ID.
     */
    public Map<String, List<DataLoadMeta>> getDataLoadFiles()
    {
        return dataLoadFiles;
    }

    /**
     * Returns the live map, keyed by routine statement ID.
     */
    public Map<String, byte[]> getRoutineHashes()
    {
        return routineHashes;
    }

}  // end SQLStmtStructureChanges
