/*
 * Loads export scripts from properties keyed export.<script>.<key> and runs one of them against
 * the source database into a file. The constructor groups keys by script. It resolves each
 * script's source statement and optional prepare statement through SourceData, parses the prepare
 * parameter values and builds an ExportFile, storing one ExportDataScript per name. export opens a
 * connection and runs the prepare statement, if there is one, so that its outputs seed the source
 * parameters. It then runs the source query, names the output file from the final parameters and
 * hands the result set to simpleExport, mapping each failing stage to its own negative return
 * code.
 */
package vn.zenderix.tools.DataMovingSuite;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtCallableExecutor;
import vn.zenderix.DBTools.ESIStmtExecutor;
import vn.zenderix.DBTools.ESIStmtParam;
import vn.zenderix.DBTools.ESIStmtQueryExecutor;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;

public class ExportData {
    public final String MOVE_PREFIX = "export.";
    public final String MOVE_SOURCE = ".from";
    public final String FIELDS = ".fields";
    public final String MOVE_PREPARE = ".prepare";
    /**
     * Filled once by the constructor and only read afterwards, with one entry per script name seen
     * under the export prefix.
     */
    private final Map<String, ExportDataScript> scripts;
    private final SourceData source;
    // Writer type that replaces each script's configured type; null keeps the configured one.
    String forceType;

    ExportData(final Properties config, final SourceData source) throws ESIException {
        this.source = source;
        // A linked set keeps scripts in the order their keys were enumerated, which is also the
        // order they are validated in below.
        final Set<String> names = new LinkedHashSet<>();
        final Map<String, String> srcMap = new HashMap<>();
        final Map<String, String> prepareSrcMap = new HashMap<>();
        // ".from.prepare.<param>" values, keyed by script and then by parameter name.
        final Map<String, Map<String, String>> prepareSrcParamValues = new HashMap<>();
        final Map<String, String[]> srcFieldsMap = new HashMap<>();
        for (String k : config.stringPropertyNames()) {
            if (k.startsWith(MOVE_PREFIX)) {
                // Keys have the layout export.<script><key>[<subkey>[.<param>]], where key and
                // subkey keep their leading dot. For export.daily.from.prepare.region, i ends the
                // script name daily, j ends the key .from, pj ends the subkey .prepare, and region
                // becomes paramName. Everything after pj, dots included, is taken as the parameter
                // name.
                int i = k.indexOf('.', MOVE_PREFIX.length());
                int j = -1;
                String script = null;
                String key = null;
                String subkey = null;
                String paramName = null;
                // A key with no dot after the script name, such as export.daily, falls to the else
                // branch and is rejected.
                if (i > 0) {
                    script = k.substring(MOVE_PREFIX.length(), i);
                    j = k.indexOf('.', i + 1);
                    if (j > 0) {
                        key = k.substring(i, j);
                        int pj = k.indexOf('.', j + 1);
                        if (pj > 0) {
                            subkey = k.substring(j, pj);
                            paramName = k.substring(pj + 1);
                        } else {
                            subkey = k.substring(j);
                        }
                    } else {
                        key = k.substring(i);
                    }
                    // Keys other than .from and .fields, such as .type or .filename, are ignored
                    // here and read later by ExportFile, but they still register the script name.
                    switch (key) {
                        case MOVE_SOURCE -> {
                            if (subkey == null) {
                                srcMap.put(script, config.getProperty(k));
                            } else {
                                // Only the .prepare subkey is used; any other subkey of .from is
                                // dropped without an error.
                                switch (subkey) {
                                    case MOVE_PREPARE -> {
                                        if (paramName != null) {
                                            prepareSrcParamValues.computeIfAbsent(script, x -> new LinkedHashMap<>()).put(paramName, config.getProperty(k));
                                        } else {
                                            prepareSrcMap.put(script, config.getProperty(k));
                                        }
                                    }
                                }
                            }
                        }
                        case FIELDS -> {
                            if (config.getProperty(k).isEmpty()) {
                                throw new ESIException(k, "fields=non-empty string");
                            }
                            // The split also trims spaces around the commas, so "id , name" gives
                            // [id, name].
                            srcFieldsMap.put(script, config.getProperty(k).split("\\s*,\\s*"));
                        }
                    }
                    // Every script named by any key lands in this set, so each one must also have
                    // a .from entry or the loop below throws "lack of source definition".
                    names.add(script);
                } else {
                    throw new ESIException(k, "not valid param name format "
                            + "\"export.scriptName.(from|to|transaction)=StmtID\""
                            + " or scriptName.to.subkey[.param]=value");
                }
            }
        }
        this.scripts = new HashMap<>();
        ESIStmt srcStmt;
        ESIStmt prepareSrcStmt;
        ESIVSet srcParam;
        ESIVSet prepareSrcParam;
        ExportFile exportFile;
        ExportDataScript s;
        for (final String script : names) {
            if (srcMap.containsKey(script)) {
                // The same statement ID is looked up twice, once for the statement and once for
                // its default values, which later override prepare outputs but yield to caller
                // values.
                srcStmt = source.getSourceStmt(srcMap.get(script));
                srcParam = source.getDefaultParam(srcMap.get(script));
                if (srcStmt == null) {
                    throw new ESIException(script, "no source stmt");
                }
                // These locals are shared across loop iterations, so without this reset a script
                // lacking .from.prepare would inherit the previous script's prepare statement and
                // values.
                prepareSrcStmt = null;
                prepareSrcParam = null;
                if (prepareSrcMap.get(script) != null) {
                    prepareSrcStmt = source.getSourceStmt(prepareSrcMap.get(script));
                    if (prepareSrcStmt == null) {
                        throw new ESIException(script, "not found from.prepare stmtID=" + prepareSrcMap.get(script));
                    }
                    prepareSrcParam = new ESIVSet();
                    ESIStmtParam param;
                    ESIValue v;
                    // Every parameter given for this script must exist on its prepare statement. Its
                    // text is parsed with that parameter's own parser, so a badly typed value fails
                    // at load time rather than at export.
                    for (String p : prepareSrcParamValues.getOrDefault(script, Map.of()).keySet()) {
                        param = prepareSrcStmt.getParam(p);
                        if (param == null) {
                            throw new ESIException(script, "Param name \"" + p + "\" does not exists at from.prepare stmt \"" + prepareSrcMap.get(script) + "\"");
                        }
                        v = param.getParser().parseValue(prepareSrcParamValues.get(script).get(p));
                        prepareSrcParam.putValue(p, v);
                    }
                }
                // ExportFile reads the same config again for this script's type, file name and
                // writer settings.
                exportFile = new ExportFile(config, script);
                // Without a .fields key the varargs constructor receives an empty array, and
                // simpleExport then writes the whole result set as it comes.
                s = srcFieldsMap.containsKey(script) ?
                        new ExportDataScript(script, srcStmt, srcParam, prepareSrcStmt, prepareSrcParam, exportFile, srcFieldsMap.get(script))
                        : new ExportDataScript(script, srcStmt, srcParam, prepareSrcStmt, prepareSrcParam, exportFile);
                scripts.put(script, s);
            } else {
                throw new ESIException(script, "lack of source definition");
            }
        }
    }

    /**
     * Returns the number of rows written, or a negative code. -2 means an unknown script or a
     * failed prepare statement, and -1 a bad prepare parameter. -4 means a bad source parameter or
     * an output file that cannot be opened, -5 a write error and -3 an SQL error on the
     * connection. simpleExport's -1 is passed through, and an ESIException from the source query
     * yields -6.
     */
    public int export(String scriptName, Map<String, String> paramStr, boolean verbose, boolean debug) {
        ExportDataScript script = this.scripts.get(scriptName);
        if (script == null) {
            System.err.println("ERROR: not found export script=" + scriptName);
            return -2;
        }
        int rows = 0;
        long startTime = System.currentTimeMillis();

        if (debug) System.out.println("DEBUG: Connecting to source URL " + source.getDBUrl());
        // Try-with-resources closes the connection on every return path, including the early
        // negative returns inside.
        try (Connection srcConn = source.getConnection();) {
            if (debug) System.out.println("DEBUG: Connected to source database, creating query on stmt.");
            ESIVSet initialParams = null;
            // Without a prepare statement the source query starts from an empty set, so only
            // defaults and caller values apply.
            if (script.prepareSrcStmt == null) {
                initialParams = new ESIVSet();
            } else {
                ESIVSet prepare_params = null;
                try {
                    // Caller strings are parsed only for the prepare statement's input parameters,
                    // and they override the values fixed in the config.
                    prepare_params = ExportDataScript.prepareParams(null, script.prepareSrcStmt, script.prepareSrcParam, paramStr);
                } catch (ESIException e) {
                    e.printStackTrace();
                    return -1;
                }
                ESIVSet dbgInfo = null;
                if (debug) dbgInfo = new ESIVSet();
                try (ESIStmtExecutor prepareExec = script.prepareSrcStmt.createExecutor(srcConn)) {
                    // A procedure call yields its output values and a query yields the values of
                    // its first row. Any other statement is run only for its side effects, which
                    // leaves initialParams null.
                    if (script.prepareSrcStmt.isCall()) {
                        initialParams = ((ESIStmtCallableExecutor) prepareExec).callProc(prepare_params, dbgInfo);
                    } else if (script.prepareSrcStmt.isQuery()) {
                        initialParams = ((ESIStmtQueryExecutor) prepareExec).doQueryFetchOne(prepare_params, dbgInfo);
                    } else {
                        prepareExec.prepare(prepare_params, dbgInfo);
                        prepareExec.execute();
                    }
                    if (debug) System.out.println("DEBUG: \"from.prepare\" executed, debug info:\n" + dbgInfo);
                } catch (ESIException | SQLException e) {
                    e.printStackTrace();
                    return -2;
                }
            }
            ESIVSet params = null;
            try {
                // Values are layered as prepare outputs, then configured defaults, then caller
                // strings, each layer overriding the one before.
                params = ExportDataScript.prepareParams(initialParams, script.srcStmt, script.srcParam, paramStr);
            } catch (ESIException e) {
                e.printStackTrace();
                return -4;
            }
            // The executor stays open while the file is written, because its result set is read
            // during the write and is closed only afterwards.
            try (ESIStmtQueryExecutor srcQuery = script.doQuerySource(srcConn, params, debug)) {
                long queryEndTime = System.currentTimeMillis();
                if (verbose)
                    System.out.println("Source query executed in " + NumberFormat.getIntegerInstance().format(queryEndTime - startTime) + "-miliseconds");

                // output to file
                File outFile = new File(script.exportFile.generateFileName(params));
                if (debug) System.out.println("DEBUG: opening file " + outFile);
                try (BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(outFile));) {
                    if (debug) System.out.println("DEBUG: start writing to file.");
                    String stmtResult = srcQuery.getProperty("result");
                    String stmtReturn = srcQuery.getProperty("return");
                    // For a record-set statement, the return property lists the result column
                    // names in order, and simpleExport uses them in place of the database's column
                    // labels. initialParams is passed so that requested fields missing from the
                    // result set can take prepare outputs.
                    if (stmtResult.equals("record-set") && stmtReturn != null) {
                        rows = script.simpleExport(initialParams, srcQuery.getResultSet(), stmtReturn,
                                output, paramStr, forceType, verbose, debug);
                    } else {
                        rows = script.simpleExport(initialParams, srcQuery.getResultSet(), null,
                                output, paramStr, forceType, verbose, debug);
                    }
                    if (debug) System.out.println("DEBUG: stop writing to file with rows " + rows);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return -4;
                } catch (IOException e) {
                    return -5;
                }
            } catch (ESIException e) {
                e.printStackTrace();
                return -6;
            }
            long endTime = System.currentTimeMillis();
            if (verbose)
                System.out.println("Exported " + String.valueOf(rows) + " rows in " + NumberFormat.getIntegerInstance().format(endTime - startTime) + "-miliseconds");

        } catch (SQLException e) {
            e.printStackTrace();
            rows = -3;
        }
        return rows;
    }

}
