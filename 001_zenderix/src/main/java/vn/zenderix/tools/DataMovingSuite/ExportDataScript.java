/*
 * Holds one configured export: its source statement and defaults, an optional prepare statement
 * with its values, the target file settings and an optional list of fields. It writes a result set
 * through a writer. ExportData calls prepareParams to merge the parameters, then doQuerySource to
 * run the source query, then simpleExport with the open result set and the output stream.
 */
package vn.zenderix.tools.DataMovingSuite;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIResultSetColumn;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtParam;
import vn.zenderix.DBTools.ESIStmtQueryExecutor;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueOutput;
import vn.zenderix.DBTools.ESIValueParse;
import vn.zenderix.DBTools.Writers.ESIWriter;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;

class ExportDataScript {
    final ESIStmt srcStmt;
    final ESIVSet srcParam;
    final ESIStmt prepareSrcStmt;
    final ESIVSet prepareSrcParam;
    final ExportFile exportFile;
    /**
     * Names to export, in order; an empty array means every result column.
     */
    final String[] fields;
    private String script;

    public ExportDataScript(
            String script,
            ESIStmt srcStmt, ESIVSet srcParam,
            ESIStmt prepareSrcStmt, ESIVSet prepareSrcParam,
            ExportFile exportFile,
            String... fields) {
        this.script = script;
        this.srcStmt = srcStmt;
        this.srcParam = srcParam;
        this.prepareSrcStmt = prepareSrcStmt;
        this.prepareSrcParam = prepareSrcParam;
        this.exportFile = exportFile;
        this.fields = fields;
    }

    /**
     * Returns the executor already prepared and executed; the caller owns it and closes it after
     * reading its result set.
     */
    public ESIStmtQueryExecutor doQuerySource(Connection conn, ESIVSet params, boolean debug) throws ESIException, SQLException {
        ESIStmtQueryExecutor query = (ESIStmtQueryExecutor) this.srcStmt.createExecutor(conn);
        if (debug) {
            ESIVSet dbgInfo = new ESIVSet();
            query.prepare(params, dbgInfo);
            System.out.println("DEBUG: Source query debug info:");
            System.out.println(dbgInfo.toString());
        } else {
            query.prepare(params);
        }
        query.execute();
        return query;
    }

    /**
     * Later layers override earlier ones: initial values, then defaults, then caller strings.
     * Caller strings are taken only for the statement's input parameter names and are parsed with
     * each parameter's own parser; other keys in paramStr are ignored. For example, a default
     * region=A with paramStr {region=B, extra=1} gives region=B and no extra.
     */
    static ESIVSet prepareParams(ESIVSet initialParams, ESIStmt stmt, ESIVSet defParams, Map<String, String> paramStr) throws ESIException {
        ESIVSet ret = new ESIVSet();
        if (initialParams != null) ret.putAll(initialParams);
        if (defParams != null) ret.putAll(defParams);
        if (paramStr != null && stmt.getParamInNames() != null) {
            ESIStmtParam p;
            ESIValueParse parser;
            ESIValue v;
            for (String s : stmt.getParamInNames()) {
                p = stmt.getParam(s);
                if (paramStr.containsKey(p.getName())) {
                    parser = p.getParser();
                    v = parser.parseValue(paramStr.get(p.getName()));
                    ret.putValue(p.getName(), v);
                }
            }
        }
        return ret;
    }

    int simpleExport(ESIVSet sourceParams, ResultSet srcRs, String stmtReturn, OutputStream outputStream,
                     Map<String, String> paramStr, String forceType, boolean verbose, boolean debug) {
        int rows = 0;
        try {
            String[] rsFields = null;
            // When stmtReturn is given, the i-th comma-separated name stands for the i-th result
            // column; otherwise the column labels do.
            if (stmtReturn != null) rsFields = stmtReturn.split(",");
            ResultSetMetaData meta = srcRs.getMetaData();
            ESIResultSetColumn[] columns = new ESIResultSetColumn[meta.getColumnCount()];
            Map<String, Integer> fieldToPos = new HashMap<>(columns.length);
            if (rsFields == null) {
                rsFields = new String[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    rsFields[i] = meta.getColumnLabel(i + 1);
                    fieldToPos.put(rsFields[i], i);
                }
            }
            // fieldToPos maps each name to a 0-based column index, while ESIResultSetColumn takes
            // JDBC's 1-based position.
            for (int i = 0; i < columns.length; i++) {
                columns[i] = new ESIResultSetColumn(i + 1, meta);
                fieldToPos.put(rsFields[i], i);
            }

            ESIWriterDescriptor desc = this.exportFile.getWriterDescriptor(forceType);
            try (ESIWriter writer = desc.newWriter(outputStream);) {
                writer.beginDocument("export");
                if (this.fields.length > 0) {
                    if (debug)
                        System.out.println("DEBUG: query returns fields: " + Arrays.toString(rsFields) + "\n           export as fields: " + Arrays.toString(this.fields));

                    writer.beginResultSet(this.script, false);
                    // prepare fields
                    ESIValueOutput[] writeOutput = new ESIValueOutput[this.fields.length];
                    for (int i = 0; i < this.fields.length; i++) {
                        String type = "string";
                        String n = this.fields[i];
                        // Each field's output type is fixed once, from its result column or else
                        // from a source parameter. A field found in neither stops the export with
                        // -1 before any row is written.
                        if (fieldToPos.containsKey(n)) { // found from query
                            type = columns[fieldToPos.get(n)].getType();
                        } else if (sourceParams != null && sourceParams.contains(n)) { // found from source parameters
                            type = sourceParams.get(n).getType();
                        } else {
                            throw new ESIException("Stop: Not found field \"" + n + "\" to export!");
                        }
                        writeOutput[i] = new ESIValueOutput(type);
                    }
                    // Both arrays are refilled for each row rather than reallocated.
                    ESIValue[] writeRow = new ESIValue[this.fields.length];
                    ESIValue[] row = new ESIValue[columns.length];
                    while (srcRs.next()) {
                        for (int i = 0; i < row.length; i++) {
                            row[i] = columns[i].getValue(srcRs);
                        }
                        for (int i = 0; i < writeRow.length; i++) {
                            String n = this.fields[i];
                            // A missing or SQL NULL column value falls back to a same-named source
                            // parameter and then to a string NULL. With fields id and region,
                            // where region comes only from the prepare outputs, every row carries
                            // the same region value.
                            if (fieldToPos.containsKey(n) && row[fieldToPos.get(n)] != null && !row[fieldToPos.get(n)].isNull()) {
                                writeRow[i] = row[fieldToPos.get(n)];
                            } else if (sourceParams != null && sourceParams.contains(n)) {
                                // try find from source params
                                writeRow[i] = sourceParams.get(n);
                            } else {
                                writeRow[i] = ESIValue.buildNULLValue("string");
                            }
                        }
                        writer.writeResultSetRow(this.script, this.fields, writeOutput, writeRow);
                        rows++;
                    }
                    writer.endResultSet(this.script);
                } else {
                    // In this path the writer counts the rows itself.
                    rows = writer.writeResultSet(this.script, srcRs, columns, new ESIValueOutput[0]);
                }
                writer.endDocument();
            }
        } catch (ESIException | SQLException e) {
            System.err.println(e.toString());
            return -1;
        }
        if (verbose)
            System.out.println("simpleExport: fetch and written " + NumberFormat.getInstance().format(rows) + " rows to destination.");
        return rows;
    }

}
