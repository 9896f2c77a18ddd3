/*
 * Runs a command-line tool that gathers database structure changes and applies them in one pass.
 * Options come from parseArguments as key/value pairs, with DB_URL, DB_USERNAME and DB_PASSWORD as
 * defaults for the connection, and the change script named by change.script is then read as Java
 * properties and drives the rest. Statements split from the listed structure files are registered
 * on one SQLStmtStructureChanges as tables or numbered per-table alters, routine files are added
 * whole, and SQLStmtDataLoad adds the data load script to the same object. Only after all of that
 * does it connect, retrying on SQLException, and call processStructureChanges once. Each failure
 * guarded by the exit flag either ends the JVM with status 1 or returns from main.
 */
package vn.zenderix.dbtools.structure;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.xml.parsers.ParserConfigurationException;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmtDict;

public class Main {

    private final static Logger logger = Logger.getLogger(Main.class.getName());

    /**
     * Tried in this order only when structure.change.after is not an ISO-8601 instant; the first
     * formatter that parses wins. The forms without an offset are read in the system time zone.
     */
    final static DateTimeFormatter[] customFormatters = new DateTimeFormatter[]{
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss Z z"),
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault()),
            new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd").parseDefaulting(ChronoField.HOUR_OF_DAY, 0).toFormatter().withZone(ZoneId.systemDefault())
    };

    /**
     * When false, every failure path written as "if (!exit) return; System.exit(1);" returns from
     * main instead of ending the JVM with status 1.
     */
    static boolean exit = true;

    public static void main(String[] args) {

        // An even-length list of key, value pairs, read two at a time below.
        var params = parseArguments(args);
        var help = false;
        // Environment values are only defaults; a matching option in the loop below replaces them.
        var dbUrl = System.getenv("DB_URL");
        var dbUsername = System.getenv("DB_USERNAME");
        var dbPassword = System.getenv("DB_PASSWORD");
        // Stays null unless meta.table is given, which lets the change script's
        // structure.meta.table fill it afterwards.
        String metaTable = null;
        var rdbmsVariant = "sql92";
        var directory = "";
        var loadDirectory = "";
        var changeScript = "";
        var dataLoadScript= "";
        var dataLoadDirectory= "";
        var waitSeconds=25;
        var waitCount=5;
        // Filled only when dict.directory is given; without it the dictionary is passed to the
        // data load step unloaded.
        var dict=new ESIStmtDict();

        // Keys are compared exactly and unknown ones are ignored; a key given twice keeps its last
        // value, and bare words, which carry an empty key, match nothing.
        for (var i = 0; i < params.size(); i += 2) {
            var key = params.get(i);
            var value = params.get(i + 1);
            // Both -h and --h yield the key "h", as does a combined short flag such as -vh.
            help = help || key.equals("h");
            if (key.equals("db.class")) {
                try {
                    // Loading the class runs its static initializer, which for a JDBC driver
                    // registers it with DriverManager before getConnection is called.
                    Class.forName(value);
                } catch (ClassNotFoundException e) {
                    logger.severe("Cannot load JDBC class " + value + " because: " + e.toString());
                    if (!exit) return; System.exit(1);
                }
            }
            if (key.equals("db.url")) {
                dbUrl = value;
            }
            if (key.equals("db.username")) {
                dbUsername = value;
            }
            if (key.equals("db.password")) {
                dbPassword = value;
            }
            if (key.equals("meta.table")) {
                metaTable = value;
                // Only a space is rejected; otherwise the name is passed to
                // SQLStmtStructureChanges as given.
                if (metaTable.contains(" ")) {
                    logger.severe("Invalid meta table name: " + metaTable);
                    if (!exit) return; System.exit(1);
                }
            }
            if (key.equals("rdbms.variant")) {
                rdbmsVariant = value;
            }
            if (key.equals("directory")) {
                directory = value;
            }
            if (key.equals("dict.directory")) {
                try {
                    // Loaded at once while parsing, so a failure here stops the run before help is
                    // shown or any file is read.
                    dict.loadSQLStmtDict(value);
                } catch (ParserConfigurationException | ESIException e) {
                    logger.warning("Cannot load SQLStmtDictionary from " + value + " because: " + e.getMessage());
                    if (!exit) return; System.exit(1);
                }
            }
            if (key.equals("change.script")) {
                changeScript = value;
            }
            if (key.equals("data.load.script")) {
                dataLoadScript = value;
            }
            if (key.equals("data.load.directory")) {
                dataLoadDirectory = value;
            }
            if (key.equals("wait.seconds")) {
                // A non-numeric value makes Integer.parseInt throw NumberFormatException, which
                // propagates out of main.
                waitSeconds = Integer.parseInt(value);
            }
            if (key.equals("wait.count")) {
                waitCount = Integer.parseInt(value);
            }
        }
        // Checked only after the loop, so db.class and dict.directory have already been processed,
        // and may already have ended the run, when -h is given.
        if (params.isEmpty() || help) {
            System.out.println("Usage: java -jar DB-Structure-Maintainer.jar [options]");
            System.out.println("Options:");
            System.out.println("  -h: Show this help");
            System.out.println("  --db.class: the class of JDBC to load.");
            System.out.println("  --db.url or DB_URL environment name: the URL of database to connect. Required.");
            System.out.println("  --db.username or DB_USERNAME environment name: the username to connect to the database. Required.");
            System.out.println("  --db.password or DB_PASSWORD environment name: the password to connect to the database. Required.");
            System.out.println("  --meta.table: the name of the table to store the meta data of changes (override the same property). Default is \"db_structure_meta\".");
            System.out.println("  --rdbms.variant: the RDBMS variant. Default is \"sql92\", see SQLStmtStructureChanges for more details.");
            System.out.println("  --directory: the directory to load the structure files");
            System.out.println("  --dict.directory: the directory to load the SQLStmtDictionary files.");
            System.out.println("  --change.script: the change description script file, that is the java properties files.");
            System.out.println("  --data.load.script: the data load script file, that is the CSV files. See the description below.");
            System.out.println("  --data.load.directory: the directory to load the data load script files.");
            System.out.println("  --wait.seconds: the number of seconds to wait before retrying to connect to the database. Default is 25 seconds.");
            System.out.println("  --wait.count: the number of times to retry connecting to the database. Default is 5 times.");
            return;
        }
        var changeScriptProps = new Properties();
        // The change script is required: when change.script is absent the path is empty,
        // FileReader throws, and the run ends here.
        try (var reader = new BufferedReader(new FileReader(changeScript))) {
            changeScriptProps.load(reader);
        } catch (IOException e) {
            logger.severe("Cannot load change script from " + changeScript + " because: " + e.getMessage());
            if (!exit) return; System.exit(1);
        }
        // A meta.table option wins over the script's structure.meta.table, which in turn wins over
        // the built-in default.
        if (metaTable == null) metaTable = changeScriptProps.getProperty("structure.meta.table", "db_structure_meta");
        var metaUpdateOnly = false;
        var makeChangeAfter = changeScriptProps.getProperty("structure.change.after");
        // An empty value counts as absent and leaves metaUpdateOnly false.
        if (makeChangeAfter != null && !makeChangeAfter.isEmpty()) {
            logger.info("Only make change of structure after the Instant=" + makeChangeAfter);
            var now = Instant.now();
            Instant after = null;
            try {
                // The ISO-8601 instant form is tried first; only a parse failure falls back to
                // customFormatters.
                after=Instant.parse(makeChangeAfter);
            } catch(DateTimeParseException ex) {
                for(var customFormatter:customFormatters) {
                    try {
                        after = ZonedDateTime.parse(makeChangeAfter, customFormatter).toInstant();
                        logger.info("Parse structure.change.after=" + after+", it is before current time: "+now.isBefore(after));
                        break;
                    } catch (DateTimeParseException e) {
                        logger.warning("Can not parse " + makeChangeAfter + " because " + e.getMessage());
                    }
                }
            }
            // Still null only when every formatter failed; this throws rather than following the
            // exit flag.
            if (after == null) {
                throw new IllegalArgumentException("Invalid date-time format: " + makeChangeAfter);
            }
            // True while the configured moment is still in the future; for a value one hour ahead
            // of now, now.isBefore(after) is true. It is passed as the third constructor argument
            // below.
            metaUpdateOnly = now.isBefore(after);
        }
        // Everything below is collected on this one object and sent to the database only in the
        // connect loop.
        var changes = new SQLStmtStructureChanges(metaTable, rdbmsVariant, metaUpdateOnly);
        // Per-table counter of statements other than CREATE TABLE, starting at 1 and shared across
        // all files in list order; two ALTERs on table t get ids "1" and "2".
        var alterIdMap=new HashMap<String,Integer>();
        var bundleFileList = changeScriptProps.getProperty("structure.files.list");
        var bundleRoutineList = changeScriptProps.getProperty("structure.routines.list");
        if (bundleFileList != null) {
            // Entries are split on commas and not trimmed, so "a.sql, b.sql" looks for a second
            // file whose name starts with a space.
            var files = bundleFileList.split(",");
            for (var fileName : files) {
                // endsWith is case-sensitive, so an entry ending in ".SQL" is skipped with a
                // warning rather than read.
                if (!fileName.endsWith(".sql")) {
                    logger.warning("The file " + fileName + " is not a SQL file");
                    continue;
                }
                // Resolved against directory; with the default empty directory the name stays
                // relative to the working directory.
                var file = Path.of(directory).resolve(fileName).toFile();
                if (!file.exists()) {
                    logger.severe("The file " + file + " does not exist");
                    if (!exit) return; System.exit(1);
                }
                // Statements are split at ';', and the separator is not part of any returned
                // statement.
                try (var inputStream = new FileInputStream(file);
                     var input = new SQLStmtStructureInput(inputStream, ';')) {
                    while (input.hasNext()) {
                        var sql = input.next();
                        // The DDL getters describe the statement just returned, because hasNext
                        // set them while reading it and next leaves them as they are. The table
                        // name is null whenever the statement's head was not recognised, as for an
                        // INSERT, and such statements end in the warning branch.
                        var tableName = input.getDDLTableName();
                        // A CREATE is registered under its detected name via addTable, except an
                        // index or trigger, which is an alter of the table it is ON.
                        if("CREATE".equalsIgnoreCase(input.getDDLCommand()) && !input.getDDLObject().matches("(?i)INDEX|UNIQUE|FULLTEXT|TRIGGER")) {
                            logger.info("Adding table " + tableName);
                            changes.addTable(tableName, sql);
                        } else if(tableName!=null) {
                            var alterId = alterIdMap.getOrDefault(tableName, 1);
                            logger.info("Altering table " + tableName + " with id "+alterId);
                            changes.alterTable(String.valueOf(alterId++), tableName, sql);
                            alterIdMap.put(tableName,alterId);
                        } else
                            logger.warning("No table name detected in the SQL statement: "+sql);
                    }
                } catch (IOException | ESIException | NoSuchAlgorithmException e) {
                    // A read or parse error in any file is fatal, even after earlier files have
                    // been registered.
                    logger.severe("Read file error: " + e);
                    if (!exit) return; System.exit(1);
                }
            }
        }
        if(bundleRoutineList != null) {
            // Routine names carry no extension; ".sql" is appended below.
            var routines = bundleRoutineList.split(",");
            for (var  routine: routines) {
                var file = Path.of(directory).resolve(routine+".sql").toFile();
                if (!file.exists()) {
                    // A missing routine file is only a warning, unlike a missing structure file.
                    logger.warning("The file " + file + " does not exist");
                    continue;
                }
                // Decoded with the platform default charset, whereas structure files are read as
                // UTF-8.
                try (var reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
                    logger.info("Adding routine (procedure or function) " + routine);
                    // The whole file becomes one body, its lines rejoined with "\n" and no
                    // trailing newline; it is not split at ';'.
                    changes.updateProcedure(routine, reader.lines().collect(Collectors.joining("\n")));
                } catch (IOException | ESIException | NoSuchAlgorithmException e) {
                    logger.severe("Read file error: " + e);
                    if (!exit) return; System.exit(1);
                }
            }
        }
        // Also required: an empty path fails and is fatal, and so does an unknown statement id.
        try (var reader = new BufferedReader(new FileReader(dataLoadScript))) {
            if (!SQLStmtDataLoad.populateLoadScript(dataLoadDirectory,reader, dict, changes)) {
                logger.severe("Unknown statement id in data load script " + dataLoadScript);
                if (!exit) return; System.exit(1);
            }
        } catch (IOException e) {
            logger.severe("Cannot load data load script from " + dataLoadScript + " because: " + e.getMessage());
            if (!exit) return; System.exit(1);
        }
        // Only a SQLException raised inside this block costs an attempt and a wait; ESIException
        // stops without retrying. Either way, ending without the changes applied exits 1.
        var applied = false;
        // With the defaults there are up to five attempts with a 25 second sleep after each
        // failure, the last one included, so about 125 seconds of waiting before giving up. A
        // wait.count of zero or less skips the loop entirely and ends unapplied.
        while (waitCount > 0) {
            // A new connection is opened for each attempt and closed by try-with-resources before
            // any wait.
            try (var conn = DriverManager.getConnection(dbUrl, dbUsername, dbPassword)) {
                logger.info("Connected to the database: " + dbUrl);
                logger.info("Processing of the structure changes");
                try {
                    // The current database only: MariaDB otherwise finds the meta table in any database.
                    changes.processStructureChanges(conn, conn.getCatalog(), null);
                    applied = true;
                    waitCount = 0;
                    break;
                } catch (ESIException e) {
                    logger.severe("Error while processing: " + e);
                    break;
                }
            } catch (SQLException e) {
                logger.warning("Cannot connect to the database because: " + e.getMessage());
                waitCount--;
                try {
                    // The product is computed in int, so above 2147483 seconds it overflows to a
                    // negative value and Thread.sleep throws IllegalArgumentException.
                    Thread.sleep(waitSeconds*1000);
                } catch (InterruptedException ex) {
                    // An interrupt ends the run with an unchecked exception instead of starting
                    // another attempt.
                    throw new RuntimeException(ex);
                }
            } catch (IOException e) {
                logger.severe("IO error: " + e.getMessage());
                // Ends the JVM with status 1 directly, whatever exit holds.
                System.exit(1);
            }
        }
        if (!applied) {
            logger.severe("Not all structure changes are applied.");
            if (!exit) return; System.exit(1);
        }
    }

    /**
     * Split the arguments into pairs like "key","value",...
     *
     * @param args The program's argument.
     * @return {@link List} of strings.
     */
    static List<String> parseArguments(String[] args) {
        // Every branch adds one key and one value, so main can read the list in steps of two.
        // Example: ["--db.url=x", "-h", "run"] gives ["db.url", "x", "h", "", "", "run"].
        var result = new ArrayList<String>();
        for (var i = 0; i < args.length; ++i) {
            if (args[i].startsWith("-")) {
                if (args[i].startsWith("--")) {
                    var key = args[i].substring(2);
                    // Requiring j > 0 keeps "--=v" whole as the key "=v"; only the first '='
                    // splits, so "--a=b=c" gives a and b=c.
                    var j = key.indexOf('=');
                    if (j > 0) {
                        result.add(key.substring(0, j));
                        result.add(key.substring(j + 1));
                    } else {
                        result.add(key);
                        // A following word is taken as the value unless it starts with "--", so a
                        // value with a single leading dash, such as -1, is accepted.
                        if (i + 1 < args.length && !args[i + 1].startsWith("--")) {
                            result.add(args[i + 1]);
                            ++i;
                        } else
                            result.add("");
                    }
                } else {
                    // Each letter after a single dash is its own flag with an empty value, so -ab
                    // gives a, "", b, "".
                    var key = args[i].substring(1);
                    for (var j = 0; j < key.length(); ++j) {
                        result.add(key.substring(j, j + 1));
                        result.add("");
                    }
                }
            } else {
                // A bare word gets an empty key, which matches no option in main.
                result.add("");
                result.add(args[i]);
            }
        }
        return result;
    }

}
