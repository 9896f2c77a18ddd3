/*
 * Runs once at web application startup: it gathers SQL from bundled resources and an optional
 * external directory and registers it on a single SQLStmtStructureChanges object, then applies all
 * of it over one JDBC connection. Table statements, routines, an optional statement dictionary and
 * an optional data load script are registered in that order. The last step looks up the JNDI data
 * source and connects, retrying while connecting fails. All settings come from servlet init
 * parameters. A per-table alter counter is shared by the bundled and external statement loops, so
 * alter numbering for a table carries on across both sources.
 */
package vn.zenderix.dbtools.structure;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;
import javax.sql.DataSource;
import javax.xml.parsers.ParserConfigurationException;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmtDict;

/**
 * Loads database structure changes stored as SQL statements (tables, routines
 * and data load scripts) when the web application starts, and applies them to
 * the configured data source.
 */
@WebListener
public class SQLStmtStructureListener implements ServletContextListener {

    /**
     * Tried in order, only after Instant.parse rejects the value; the first pattern that parses
     * wins. The two patterns without an offset use the system default zone, and the date-only
     * pattern defaults the hour to 0, so a bare date means midnight in the system zone.
     */
    private static final DateTimeFormatter[] customFormatters = {
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z z"),  // 2024-10-30 10:30:00 +0700 ICT
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault()),      // 2024-10-30 10:30:00 in the system time zone
            new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd").parseDefaulting(ChronoField.HOUR_OF_DAY, 0).toFormatter().withZone(ZoneId.systemDefault())  // 2024-10-30
    };


    /**
     * Some read or processing errors end this method with a return, which skips everything after
     * it, including the database step. Other errors only skip one item, and a few are rethrown
     * unchecked. The comments below note which behaviour applies where.
     */
    @Override
    public void contextInitialized(ServletContextEvent sce)  {
        // Without this parameter nothing is read and nothing is applied; the method returns after
        // one log line.
        String dbSourceName = sce.getServletContext().getInitParameter("database.resource");
        if (dbSourceName == null) {
            sce.getServletContext().log("No DB Source for SQL Structure Maintenance");
            return;
        }
        boolean metaUpdateOnly = false;
        // When set, the current time is compared with this threshold, and the result becomes the
        // metaUpdateOnly flag passed to SQLStmtStructureChanges. An absent or empty value leaves
        // the flag false.
        String makeChangeAfter = sce.getServletContext().getInitParameter("structure.change.after");
        if (makeChangeAfter != null && !makeChangeAfter.isEmpty()) {
            sce.getServletContext().log("Only make change of structure after the Instant=" + makeChangeAfter);
            Instant now = Instant.now();
            Instant after = null;
            try {
                after = Instant.parse(makeChangeAfter);
            }
            catch (DateTimeParseException e1) {
                // Example: a date-only value fails Instant.parse, then fails the first two
                // patterns, and is parsed by the third. Only this fallback path writes the parse
                // log line.
                for (DateTimeFormatter customFormatter : customFormatters) {
                    try {
                        after = ZonedDateTime.parse(makeChangeAfter, customFormatter).toInstant();
                        sce.getServletContext().log("Parse structure.change.after=" + after + ", it is before current time: " + now.isBefore(after));
                        break;
                    }
                    catch (DateTimeParseException e2) {
                        // Ignore, just try next formatter.
                    }
                }
            }
            // Reached when neither ISO-8601 nor any custom pattern parsed the value; the exception
            // propagates out of contextInitialized.
            if (after == null) {
                throw new IllegalArgumentException("Invalid date-time format: " + makeChangeAfter);
            }
            // True only while the current time is still before the threshold; once it has passed,
            // changes run in full.
            metaUpdateOnly = now.isBefore(after);
        }

        // Defaults are used when the parameters are missing: the meta table name and the RDBMS
        // variant passed to SQLStmtStructureChanges.
        String metaTableName = Optional.ofNullable(sce.getServletContext().getInitParameter("structure.meta.table")).orElse("db_structure_meta");
        String metaRDBMSVariant = Optional.ofNullable(sce.getServletContext().getInitParameter("structure.rdbms.variant")).orElse("sql92");
        SQLStmtStructureChanges changes = new SQLStmtStructureChanges(metaTableName, metaRDBMSVariant, metaUpdateOnly);

        // The '/' is appended when resource paths are built, so this value must not end with a
        // separator.
        String bundleDirectory = Optional.ofNullable(sce.getServletContext().getInitParameter("structure.directory")).orElse("/WEB-INF/structure");
        String bundleFileList = sce.getServletContext().getInitParameter("structure.files.list");
        String bundleRoutineList = sce.getServletContext().getInitParameter("structure.routines.list");
        String externalDirectory = sce.getServletContext().getInitParameter("structure.external.directory");

        // Holds the next alter id per table name, starting at 1. Because bundled and external
        // files share it, a table altered twice in the bundle and once externally gets ids 1, 2
        // and 3.
        Map<String, Integer> alterIdMap = new HashMap<>();

        if (bundleFileList != null) {
            // Split on commas without trimming, so a space after a comma becomes part of the
            // resource name and that file is reported as missing.
            String[] files = bundleFileList.split(",");
            for (String fileName : files) {
                InputStream inputStream = sce.getServletContext().getResourceAsStream(bundleDirectory + '/' + fileName); // bundleDirectory does not have file separator in the end
                if (inputStream == null) {
                    sce.getServletContext().log("No file " + fileName); // Go to next
                    continue;
                }
                // Only names ending in .sql are parsed as statements; other listed names are
                // logged and skipped.
                if (fileName.endsWith(".sql")) {
                    try  {
                        // Statements are separated by ';'. For each statement the input exposes
                        // the detected DDL command, object kind and table name.
                        try (SQLStmtStructureInput input = new SQLStmtStructureInput(inputStream, ';')) {
                            while (input.hasNext()) {
                                String sql = input.next();
                                // May be null when no table name was detected; the alter branch
                                // checks for that, while the create branch passes it on as is.
                                String tableName = input.getDDLTableName();
                                // A CREATE statement is registered as a table, except an index or
                                // trigger. Any other statement counts as an alter of its detected
                                // table.
                                if ("CREATE".equalsIgnoreCase(input.getDDLCommand()) && !input.getDDLObject().matches("(?i)INDEX|UNIQUE|FULLTEXT|TRIGGER")) {
                                    sce.getServletContext().log("Adding table " + tableName);
                                    changes.addTable(input.getDDLTableName(), sql);
                                }
                                else {
                                    if (tableName != null) {
                                        // add or update
                                        int alterId = alterIdMap.getOrDefault(tableName, 1);
                                        sce.getServletContext().log("Altering table " + tableName + " with alterId=" + alterId);
                                        changes.alterTable(String.valueOf(alterId++), tableName, sql);
                                        alterIdMap.put(tableName, alterId);
                                    }
                                    else {
                                        sce.getServletContext().log("No table name detected in the SQL statement: " + sql);
                                    }
                                }
                            }
                        }
                        catch (IOException e) {
                            sce.getServletContext().log("Read file error", e);
                            // A read failure aborts the whole startup run. Later files, routines,
                            // data loads and the database step are all skipped.
                            return;
                        }
                        catch (NoSuchAlgorithmException e) {
                            // Rethrown unchecked, so it escapes contextInitialized.
                            throw new RuntimeException(e);
                        }
                        catch (ESIException e) {
                            sce.getServletContext().log("Process file error", e);
                            // A processing failure also aborts the whole run. The finally block
                            // still closes the resource stream.
                            return;
                        }
                    }
                    finally {
                        try {
                            inputStream.close();
                        }
                        catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
                else {
                    sce.getServletContext().log("The file " + fileName + " is not a SQL file");
                }
            }
        }

        // Each listed name gets ".sql" appended when the resource is found. The whole file, with
        // lines joined by "\n", is registered as one routine body under the bare name. Unlike
        // table files, a failure here only logs and moves on to the next routine.
        if (bundleRoutineList != null) {
            String[] routines = bundleRoutineList.split(",");
            for (String routine : routines) {
                InputStream inputStream = sce.getServletContext().getResourceAsStream(bundleDirectory + '/' + routine + ".sql");
                if (inputStream == null) {
                    sce.getServletContext().log("No file " + routine + ".sql"); // Go to next
                    continue;
                }
                // InputStreamReader without a charset decodes with the platform default.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream))) {
                    sce.getServletContext().log("Adding routine (procedure or function) " + routine);
                    changes.updateProcedure(routine, reader.lines().collect(Collectors.joining("\n")));
                }
                catch (IOException e) {
                    sce.getServletContext().log("Read file error", e);
                }
                catch (NoSuchAlgorithmException e) {
                    throw new RuntimeException(e);
                }
                catch (ESIException e) {
                    sce.getServletContext().log("Process file error", e);
                }
                finally {
                    try {
                        inputStream.close();
                    }
                    catch (IOException e) {
                        sce.getServletContext().log("Process file error", e);
                    }
                }
            }
        }

        // Files are sorted by name, so their order is lexicographic rather than numeric:
        // "10_a.sql" runs before "2_b.sql". Only regular files ending in .sql are parsed.
        // Subdirectories, such as the routines one, are logged as ignored.
        if (externalDirectory != null) {
            File dir = new File(externalDirectory);
            if (dir.isDirectory()) {
                // External directory with structure changes kept outside the bundle.
                File[] files = dir.listFiles();
                if (files != null) {
                    Arrays.sort(files, (f1, f2) -> f1.getName().compareTo(f2.getName()));
                    for (File file : files) {
                        if (file.isFile() && file.getName().endsWith(".sql")) {
                            // Same classification as for bundled files. An I/O or processing error
                            // here again aborts the rest of startup, including the database step.
                            try (SQLStmtStructureInput input = new SQLStmtStructureInput(new FileInputStream(file), ';')) {
                                while (input.hasNext()) {
                                    String sql = input.next();
                                    String tableName = input.getDDLTableName();
                                    if ("CREATE".equalsIgnoreCase(input.getDDLCommand()) && !input.getDDLObject().matches("(?i)INDEX|UNIQUE|FULLTEXT|TRIGGER")) {
                                        sce.getServletContext().log("Adding table " + tableName);
                                        changes.addTable(tableName, sql);
                                    }
                                    else {
                                        if (tableName != null) {
                                            // add or update
                                            int alterId = alterIdMap.getOrDefault(tableName, 1);
                                            sce.getServletContext().log("Altering table " + tableName + " with alterId=" + alterId);
                                            changes.alterTable(String.valueOf(alterId++), tableName, sql);
                                            alterIdMap.put(tableName, alterId);
                                        }
                                        else {
                                            sce.getServletContext().log("No table name detected in the SQL statement: " + sql);
                                        }
                                    }
                                }
                            }
                            catch (IOException e) {
                                sce.getServletContext().log("Read file error", e);
                                return;
                            }
                            catch (NoSuchAlgorithmException e) {
                                throw new RuntimeException(e);
                            }
                            catch (ESIException e) {
                                sce.getServletContext().log("Process file error", e);
                                return;
                            }
                        }
                        else {
                            sce.getServletContext().log("Ignore file " + file.getName());
                        }
                    }
                }
            }
        }

        if (externalDirectory != null) {
            // External routines are registered under the full file name including ".sql", whereas
            // bundled routines use the listed name without it. Errors skip only the failing file.
            File dir = new File(externalDirectory + "/routines");
            if (dir.isDirectory()) {
                // External directory with routines kept outside the bundle.
                File[] files = dir.listFiles();
                if (files != null) {
                    Arrays.sort(files, (f1, f2) -> f1.getName().compareTo(f2.getName()));
                    for (File file : files) {
                        if (file.isFile() && file.getName().endsWith(".sql")) {
                            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                                sce.getServletContext().log("Adding routine (procedure or function) " + file.getName());
                                changes.updateProcedure(file.getName(), reader.lines().collect(Collectors.joining("\n")));
                            }
                            catch (IOException e) {
                                sce.getServletContext().log("Read file error", e);
                                // ignore
                            }
                            catch (NoSuchAlgorithmException e) {
                                throw new RuntimeException(e);
                            }
                            catch (ESIException e) {
                                sce.getServletContext().log("Process file error", e);
                                // ignore
                            }
                        }
                        else {
                            sce.getServletContext().log("Ignore file " + file.getName());
                        }
                    }
                }
            }
        }

        // The dictionary path is resolved on disk through getRealPath and handed to ESIStmtDict.
        // Parser or loading errors are rethrown unchecked, which aborts startup. Without the
        // parameter an empty dictionary is still passed to the data load step.
        String bundleStmtDictionary = sce.getServletContext().getInitParameter("structure.load.dictionary");
        ESIStmtDict dict = new ESIStmtDict();
        if (bundleStmtDictionary != null) {
            try {
                dict.loadSQLStmtDict(sce.getServletContext().getRealPath(bundleStmtDictionary));
            }
            catch (ParserConfigurationException e) {
                throw new RuntimeException(e);
            }
            catch (vn.zenderix.DBTools.ESIException e) {
                throw new RuntimeException(e);
            }
        }

        String bundleDataLoad = sce.getServletContext().getInitParameter("structure.data.load.script");
        // Uses the explicit parameter first, then the external directory, then the real path of
        // the bundle's data folder. Optional.orElse evaluates its argument eagerly, so getRealPath
        // is called even when it is not used.
        String externalDataLoadDirectory = Optional.ofNullable(sce.getServletContext()
                .getInitParameter("structure.data.load.directory")).orElse(
                        Optional.ofNullable(externalDirectory).orElse(
                                sce.getServletContext().getRealPath(bundleDirectory + "/data")
                        )
        );

        // The data load script is read from the bundle and expanded by SQLStmtDataLoad against the
        // data directory, the dictionary and the changes collected so far. A missing script is
        // skipped silently. Read errors, including the UncheckedIOException that reader.lines can
        // raise, abort before the database step.
        if (bundleDataLoad != null) {
            InputStream dataLoadInput = sce.getServletContext().getResourceAsStream(bundleDirectory + '/' + bundleDataLoad);
            if (dataLoadInput != null) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(dataLoadInput))) {
                    SQLStmtDataLoad.populateLoadScript(externalDataLoadDirectory, reader, dict, changes);
                }
                catch (IOException | UncheckedIOException e) {
                    sce.getServletContext().log("Read file error", e);
                    return;
                }
            }
        }

        // The name is looked up as given first. If that fails, it is tried again under
        // java:comp/env. If both fail, ds stays null and the collected changes are never applied;
        // the failure is only logged.
        Context initContext = null;
        DataSource ds = null;

        try {
            initContext = new InitialContext();
            ds = (DataSource) initContext.lookup(dbSourceName);
        }
        catch (NamingException e) {
            if( initContext != null) {
                try {
                    Context envContext = (Context) initContext.lookup("java:comp/env");
                    sce.getServletContext().log("SQLStmtStructure: Trying lookup 'tomcat style' data source java:comp/env/" + dbSourceName);
                    ds = (DataSource) envContext.lookup(dbSourceName);
                } catch (NamingException e1) {
                    sce.getServletContext().log("SQLStmtStructure: Lookup data source failed: ", e1);
                }
            }
            else sce.getServletContext().log("initContext failed: ", e);
        }

        if (ds != null) {
            // Both values must be integers, or parseInt throws. With the defaults, at most 5
            // connection attempts are made, with 20 seconds of sleep after each failed one,
            // including the last.
            int waitSeconds = Integer.parseInt(Optional.ofNullable(sce.getServletContext().getInitParameter("structure.setup.wait.seconds")).orElse("20"));
            int count = Integer.parseInt(Optional.ofNullable(sce.getServletContext().getInitParameter("structure.setup.wait.count")).orElse("5"));

            // The loop ends in one of three ways. Success sets count to 0. An ESIException breaks
            // out without retrying. Any SQLException raised inside the connection block decrements
            // count and waits before the next attempt.
            while (count > 0) {
                try (Connection conn = ds.getConnection()) {
                    try {
                        // The current database only: MariaDB otherwise finds the meta table in any database.
                        changes.processStructureChanges(conn, conn.getCatalog(), null);
                        count = 0;
                    }
                    catch (ESIException e) {
                        sce.getServletContext().log("Running failed: " + e.toString(), e);
                        break;
                    }
                }
                catch (SQLException e) {
                    sce.getServletContext().log("Connect error: ", e);
                    --count;
                    try {
                        Thread.sleep(waitSeconds * 1000);
                    }
                    catch (InterruptedException ex) {
                        // An interrupted wait is rethrown unchecked instead of continuing the
                        // retries.
                        throw new RuntimeException(ex);
                    }
                }
                catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Nothing is kept beyond startup, so there is nothing to release on shutdown.
     */
    @Override
    public void contextDestroyed(ServletContextEvent sce) {
    }
}
