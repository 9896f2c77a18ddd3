/*
 * Turns the outcome of a REST statement call into an HTTP response. It is either a bare status or
 * redirect with no body, or a 200 response whose body doExecuteAndWrite streams. That method sets
 * the Vary and Content-Type headers first. It then runs the query statement and writes its result
 * set, as raw LOB bytes or through the descriptor's document writer, or it writes outData directly
 * when there is no query. Failures are collected into one ESIException. It becomes an error
 * document only if the output stream was never opened; otherwise it is just logged.
 */
package vn.zenderix.DBTools.RestApi.Stmt;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtQueryExecutor;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueLOB;
import vn.zenderix.DBTools.RestApi.RESTWriter;
import vn.zenderix.DBTools.Writers.ESIWriter;
import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;

public class RESTStmtWriter implements RESTWriter {
    private static final Logger log = Logger.getLogger(RESTStmtWriter.class.getName());

    /**
     * HTTP status sent with the response; the data constructors always use 200, the status-only
     * constructors take it from the caller.
     */
    protected final int status;
    protected final String location;
    protected final String documentName;
    protected final RESTStmtAction action;
    private final String varyStr;
    protected final ESIWriterDescriptor desc;
    private final List<ESIVSet> dbgList;
    private final ESIVSet outData;
    private final ESIStmt stmt;

    enum REDIRECT_MODE {
        TEMPORARILY, PERMANENTLY, SEE_OTHER
    }

    public RESTStmtWriter(int status, String location, List<ESIVSet> dbgList) {
        this.status = status;
        this.location = location;
        this.desc = null;
        this.documentName = null;
        this.action = null;
        this.stmt = null;
        // The empty set, together with a null desc, makes needWritingOut return false, so no body
        // is written for status-only responses.
        this.outData = ESIVSet.EMPTY_VALUE_SET;
        this.dbgList = dbgList;
        this.varyStr = null;
    }

    public RESTStmtWriter(int status, List<ESIVSet> dbgList) {
        this(status, null, dbgList);
    }

    public RESTStmtWriter(String varyStr, ESIWriterDescriptor desc, String documentName, RESTStmtAction action,
                          ESIVSet outData, List<ESIVSet> dbgList) {
        this(varyStr, desc, documentName, action, outData, null, dbgList);
    }

    public RESTStmtWriter(String varyStr, ESIWriterDescriptor desc, String documentName, RESTStmtAction action,
                          ESIVSet outData, ESIStmt stmt, List<ESIVSet> dbgList) {
        // Data responses are always 200 and never carry a redirect location.
        this.status = HttpServletResponse.SC_OK;
        this.location = null;
        this.documentName = documentName;
        this.action = action;
        this.desc = desc;
        this.stmt = stmt;
        this.outData = outData;
        this.dbgList = dbgList;
        this.varyStr = varyStr;
    }

    @Override
    public int getStatus() {
        return this.status;
    }

    @Override
    public boolean needWritingOut() {
        // A body is written only when a descriptor exists and outData is a real value set; the
        // status and redirect constructors fail both tests.
        return (this.desc != null && this.outData != null && this.outData != ESIVSet.EMPTY_VALUE_SET);
    }

    @Override
    public String[] getTrailerHeaders() {
        return EMPTY_TRAILER;
    }

    @Override
    public Charset getEncoding() {
        // Returns null when a LOB field is streamed, since that body is raw bytes with no document
        // charset.
        if (this.action.getLobContentField() != null)
            return null;
        return this.desc.getEncoding();
    }

    @Override
    public Map<String, Object> getSessionData() {
        return Collections.emptyMap();
    }

    @Override
    public boolean needSessionData() {
        return false;
    }

    @Override
    public boolean invalidateSessionData() {
        return false;
    }

    @Override
    public boolean isRedirection() {
        // Accepts 307, 301, 302 and 303; newRedirect produces only 307, 301 and 303.
        return this.status == HttpServletResponse.SC_TEMPORARY_REDIRECT || this.status == HttpServletResponse.SC_MOVED_PERMANENTLY
                || this.status == HttpServletResponse.SC_FOUND || this.status == HttpServletResponse.SC_SEE_OTHER;
    }

    @Override
    public String getRedirectLocation() {
        // The assert is checked only when assertions are enabled; otherwise a null location is
        // returned as is.
        assert (location != null);
        return this.location;
    }


    public static RESTWriter newRedirect(REDIRECT_MODE mode, String location, List<ESIVSet> dbgList) {
        switch (mode) {
            case TEMPORARILY:
                return new RESTStmtWriter(HttpServletResponse.SC_TEMPORARY_REDIRECT, location, dbgList);
            case PERMANENTLY:
                return new RESTStmtWriter(HttpServletResponse.SC_MOVED_PERMANENTLY, location, dbgList);
            case SEE_OTHER:
                return new RESTStmtWriter(HttpServletResponse.SC_SEE_OTHER, location, dbgList);
        }
        // Reached only by an enum constant that has no case above.
        throw new UnsupportedOperationException("Not supported redirection mode yet");
    }

    public static RESTWriter newStatusEmpty(int status, List<ESIVSet> dbgList) {
        return new RESTStmtWriter(status, dbgList);
    }

    @Override
    public void doExecuteAndWrite(Connection jdbcConn, BiConsumer<String, ESIValue> headerSetter, BiConsumer<String, ESIValue> trailerSetter, Supplier<OutputStream> getDataOutput, int limit, int offset, List<ESIValue> freeResourceList, List<ESIVSet> dbgList) throws IOException {

        ESIException failure = null;
        boolean gotOutput = false;

        // Enforced only with assertions enabled; the status-only constructors store the empty set,
        // not null, so this holds for them too.
        assert outData != null;

        try {
            String contentType;

            // The Vary header is sent only when a vary string was supplied.
            if (varyStr != null) {
                headerSetter.accept("Vary", ESIValue.buildValue("string", varyStr));
            }

            // In LOB mode Content-Type is set later from the fetched row, so no document type is
            // sent here.
            if (action.getLobContentField() == null) {

                // Only text formats get a charset suffix; for example, content type
                // application/json with UTF-8 encoding gives "application/json; charset=UTF-8".
                if (desc.getDescriptorType().equals("JSON") || desc.getDescriptorType().equals("XML") ||
                        desc.getDescriptorType().equals("CSV")) {
                    contentType = desc.getContentType() + "; charset=" + desc.getEncoding().displayName();
                } else
                    contentType = desc.getContentType();


                headerSetter.accept("Content-Type", ESIValue.buildValue("string", contentType));
            }

        } catch (ESIException e) {
            // Header-building errors escape as unchecked exceptions instead of going into the
            // error document.
            throw new RuntimeException(e);
        }


        // Query statements read from the database; everything else writes the already computed
        // outData.
        if (stmt != null && stmt.isQuery()) {

            ESIVSet dbgInfo = null;

            // The debug set is added to the list before prepare, so it is kept even when preparing
            // or executing fails.
            if (dbgList != null) {
                dbgInfo = new ESIVSet();
                dbgList.add(dbgInfo);
            }

            // The cast assumes a query statement's executor is an ESIStmtQueryExecutor;
            // try-with-resources closes it on every path.
            try(ESIStmtQueryExecutor exec = (ESIStmtQueryExecutor) stmt.createExecutor(jdbcConn)) {

                // Paging applies only when limit is positive and offset is non-negative; for
                // example, limit 0 or offset -1 runs the unpaged prepare.
                if (limit > 0 && offset >= 0)
                    exec.prepare(outData, dbgInfo, limit, offset);
                else
                    exec.prepare(outData, dbgInfo);

                exec.execute();

                try(ResultSet rs = exec.getResultSet()) {

                    ResultSetMetaData metaData = rs.getMetaData();


                    boolean lobWrite = false;

                    if (action.getLobContentField() != null) {

                        // Only the first row is read; a query with no rows fails with "No data
                        // found".
                        if (rs.next()) {

                            // header must be set
                            int lobCol = 0;
                            String contentType = "application/octet-stream";
                            boolean isCLOB = false;

                            // Columns match by name or label. The content-type column may stand
                            // before or after the LOB column; without lob-content-type or its
                            // column, octet-stream stays.
                            for (int c = 1; c <= metaData.getColumnCount(); c++) {

                                String colName = metaData.getColumnName(c);
                                String colLabel = metaData.getColumnLabel(c);

                                // The content-type name is tested first, so a column matching both
                                // names is read as the content type, not as the LOB.
                                if (action.getLobContentType() != null && (action.getLobContentType().equals(colName) || action.getLobContentType().equals(colLabel))) {
                                    contentType = rs.getString(c);
                                } else
                                    if (action.getLobContentField().equals(colName) || action.getLobContentField().equals(colLabel)) {
                                        // Long character types count as CLOB and VARBINARY counts
                                        // as BLOB; a matched column of any other type aborts with
                                        // an ESIException.
                                        isCLOB = metaData.getColumnType(c) == Types.CLOB
                                                || metaData.getColumnType(c) == Types.NCLOB
                                                || metaData.getColumnType(c) == Types.LONGVARCHAR
                                                || metaData.getColumnType(c) == Types.LONGNVARCHAR;
                                        boolean isBLOB = metaData.getColumnType(c) == Types.BLOB
                                                || metaData.getColumnType(c) == Types.LONGVARBINARY
                                                || metaData.getColumnType(c) == Types.VARBINARY;

                                        if (isCLOB || isBLOB) {
                                            lobCol = c;
                                        } else
                                            throw new ESIException(colName, "The field is not a LOB type: " + action.getLobContentField() + " ("
                                                    + metaData.getColumnTypeName(c) + " aka " + metaData.getColumnType(c) + ")");
                                    }
                            }

                            // With no matching LOB column, lobCol stays 0 and control falls
                            // through to the document writer below.
                            if (lobCol > 0) {

                                // The header is set before getDataOutput is called, so it is in
                                // place before any body bytes exist.
                                headerSetter.accept("Content-Type", ESIValue.buildValue("string", contentType));

                                ESIValueLOB lobVal = null;
                                try(OutputStream dataOutput = getDataOutput.get()) {
                                    // The flag is set as soon as the stream is obtained, so a
                                    // later load or write failure is only logged and not written
                                    // as an error document.
                                    gotOutput = true;
                                    lobVal = ESIValueLOB.loadLOB(rs, lobCol, isCLOB);
                                    lobVal.writeOutLOB(dataOutput);
                                } finally {
                                    // This LOB is freed here, once it is written; the outData path
                                    // below defers freeing to the caller's list.
                                    if (lobVal != null) {
                                        lobVal.free();
                                    }
                                }

                                lobWrite = true;
                            }

                        } else
                            throw new ESIException(action.getLobContentField(), "No data found");
                    }

                    // Runs for non-LOB actions and for LOB actions whose field matched no column.
                    if (lobWrite == false)
                        try(OutputStream dataOutput = getDataOutput.get();
                            ESIWriter writer = this.desc.newWriter(dataOutput)) {
                            gotOutput = true;
                            writer.attachDebugList(dbgList);

                            writer.beginDocument(documentName);

                            // The result set is named by the action's result name when set,
                            // otherwise by the document name.
                            if (action.getResultName() != null) {
                                writer.writeResultSet(action.getResultName(), rs);
                            } else {
                                writer.writeResultSet(documentName, rs);
                            }
                            writer.endDocument();


                        } catch (ESIException exc) {
                            // Rethrown to the outer catch, which stores it as the failure.
                            throw exc;
                        }
                }
            } catch (SQLException exp) {
                // SQL errors from execute, metadata or LOB loading are wrapped so that both kinds
                // are handled the same way at the end.
                failure = new ESIException(exp);
            } catch (ESIException exp) {
                failure = exp;
            }
        }
        else {
            // Without a query, a LOB action sends one field of outData as the raw body.
            if (action.getLobContentField() != null) {

                if (outData.contains(action.getLobContentField())) {

                    try(OutputStream dataOutput = getDataOutput.get()) {

                        gotOutput = true;

                        ESIValue lobVal = outData.get(action.getLobContentField());

                        // A LOB value is streamed and added to freeResourceList so the caller
                        // frees it later; any other value is sent as the UTF-8 bytes of its string
                        // form.
                        if (lobVal.isLOB()) {
                            ((ESIValueLOB) lobVal).writeOutLOB(dataOutput);

                            freeResourceList.add(lobVal);

                        } else {
                            dataOutput.write(lobVal.toString().getBytes(StandardCharsets.UTF_8));
                        }


                    } catch (SQLException e) {
                        failure = new ESIException(e);
                    }

                } else {
                    // A missing field is found before any stream is opened, so it is reported as
                    // an error document.
                    failure = new ESIException(action.getLobContentField(), "The LOB Field does not exists");
                }
            } else {
                // write new document
                try(OutputStream dataOutput = getDataOutput.get();
                    ESIWriter writer = this.desc.newWriter(dataOutput)) {
                    gotOutput = true;
                    writer.attachDebugList(dbgList);

                    writer.beginDocument(documentName);

                    // With a result name, outData is nested in a value set of that name inside the
                    // document; otherwise its values go directly under the document.
                    if (this.action.getResultName() != null)
                    {
                        writer.beginValueSet(action.getResultName());
                        writer.writeValueSet(this.outData);
                        writer.endValueSet();
                    }
                    else
                        writer.writeValueSet(this.outData);

                    writer.endDocument();

                } catch (ESIException exc) {
                    failure = exc;
                }
            }
        }

        // IOExceptions are not caught anywhere above, so they leave the method without reaching
        // this handling.
        if (failure != null) {
            // try to write error
            if (gotOutput) {
                log.warning(failure.toString());
            } else {
                // This uses the descriptor's writer even in LOB mode, so the error body has the
                // document format.
                try(OutputStream dataOutput = getDataOutput.get();
                    ESIWriter writer = this.desc.newWriter(dataOutput);) {
                    writer.attachDebugList(dbgList);

                    writer.beginDocument(documentName);
                    writer.printException(failure);

                    writer.endDocument();

                } catch (ESIException exc1) {
                    // A failure while writing the error document is logged and swallowed.
                    log.warning("Exception in error write-out " + exc1.toString());
                }
            }
        }
    }
}
