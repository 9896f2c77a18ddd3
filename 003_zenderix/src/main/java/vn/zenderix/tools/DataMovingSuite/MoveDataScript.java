package vn.zenderix.tools.DataMovingSuite;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import vn.zenderix.DBTools.ESIException;
import vn.zenderix.DBTools.ESIResultSetColumn;
import vn.zenderix.DBTools.ESIStmt;
import vn.zenderix.DBTools.ESIStmtBatchExecutor;
import vn.zenderix.DBTools.ESIStmtCallableExecutor;
import vn.zenderix.DBTools.ESIStmtExecutor;
import vn.zenderix.DBTools.ESIStmtExecutorFactory;
import vn.zenderix.DBTools.ESIStmtParam;
import vn.zenderix.DBTools.ESIStmtQueryExecutor;
import vn.zenderix.DBTools.ESIVSet;
import vn.zenderix.DBTools.ESIValue;
import vn.zenderix.DBTools.ESIValueParse;

/**
 * Here are contained all data moving info:
 * <ul>
 * <li>source select statement and the statement to run before it
 * <li>destination statement.
 * <li>"to.prepare" prepare statement, can be call proc, query or other
 * statement.
 * <li>finish statement, run after the copy.
 * <li>If transaction, do copy data within 1 database transaction.
 * <li>If need data mapping or to insert with name of select field, using
 * "using_name"
 * </ul>
 */
class MoveDataScript {
	final ESIStmt srcStmt;
	final ESIVSet srcParam;
	final ESIStmt prepareSrcStmt;
	final ESIVSet prepareSrcParam;
	final ESIStmt dstStmt;
	final ESIVSet dstParam;
	final ESIStmt prepareStmt;
	final ESIVSet prepareParam;
	final ESIStmt finishStmt;
	final ESIVSet finishParam;

	final boolean transaction;
	final boolean using_name;

	public MoveDataScript(ESIStmt srcStmt, ESIVSet srcParam, ESIStmt prepareSrcStmt, ESIVSet prepareSrcParam,
			ESIStmt dstStmt, ESIVSet dstParam, ESIStmt prepareStmt, ESIVSet prepareParam, ESIStmt finishStmt,
			ESIVSet finishParam, boolean transaction, boolean using_name) {
		super();
		this.srcStmt = srcStmt;
		this.srcParam = srcParam;
		this.prepareSrcStmt = prepareSrcStmt;
		this.prepareSrcParam = prepareSrcParam;
		this.dstStmt = dstStmt;
		this.dstParam = dstParam;
		this.prepareStmt = prepareStmt;
		this.prepareParam = prepareParam;
		this.finishStmt = finishStmt;
		this.finishParam = finishParam;
		this.transaction = transaction;
		this.using_name = using_name;
	}

	/**
	 * The executor is returned already executed and not closed, so the caller reads its result and
	 * closes it.
	 */
	public ESIStmtQueryExecutor doQuerySource(Connection conn, ESIVSet params, boolean debug)
			throws ESIException, SQLException {
		ESIStmtQueryExecutor query = (ESIStmtQueryExecutor) srcStmt.createExecutor(conn);
		if (debug) {
			ESIVSet dbgInfo = new ESIVSet();
			query.prepare(params, dbgInfo);
			System.out.println("DEBUG: Source query debug info:");
			System.out.println(dbgInfo.toString());
		} else
			query.prepare(params);
		query.execute();

		return query;
	}

	/**
	 * Build statement parameters: initial params, then default params, then
	 * string parameters parsed for the input params of the statement.
	 * 
	 * @param initialParams
	 * @param stmt
	 * @param defParams
	 * @param paramStr
	 * @return merged parameters
	 */
	static ESIVSet prepareParams(ESIVSet initialParams, ESIStmt stmt, ESIVSet defParams, Map<String, String> paramStr)
			throws ESIException {
		// Later sources override earlier ones: initial params, then defaults, then parsed strings.
		// Only names declared as input params of stmt are taken from paramStr; other keys are
		// ignored.
		ESIVSet ret = new ESIVSet();
		if (initialParams != null)
			ret.putAll(initialParams);
		if (defParams != null)
			ret.putAll(defParams);
		if (paramStr != null && stmt.getParamInNames() != null)
			for (String s : stmt.getParamInNames()) {
				ESIStmtParam p = stmt.getParam(s);
				if (paramStr.containsKey(p.getName())) {
					ESIValueParse parser = p.getParser();
					ESIValue v = parser.parseValue(paramStr.get(p.getName()));
					ret.putValue(p.getName(), v);
				}
			}
		return ret;
	}

	/**
	 * Copy result to target.
	 * 
	 * @param sourceParams
	 * @param srcRs
	 * @param stmtReturn
	 * @param dstConn
	 * @param paramStr
	 * @param nocommit
	 * @param verbose
	 * @param debug
	 * @return # loaded rows. -1 if error, any negative value is error code.
	 */
	int simpleCopy(ESIVSet sourceParams, // Source parameters, standard input of script
			ResultSet srcRs, // Source result set.
			String stmtReturn, // return fields of source query, if stmtReturn is null, use labels of srcRs.
			Connection dstConn, // Destination connection
			Map<String, String> paramStr, // String parameters data
			boolean nocommit, boolean verbose, boolean debug) {
		int loaded = 0;
		int rows = 0;
		// Restored at the end only when transaction is set; the default true is never written back
		// otherwise.
		boolean oldcommit = true;
		String errorMsg = null;
		boolean failed = false;
		try {
			// Auto-commit is turned off so a failed copy can be rolled back as one unit; the
			// finish statement also runs inside this transaction.
			if (transaction) {
				oldcommit = dstConn.getAutoCommit();
				dstConn.setAutoCommit(false);
			}
		} catch (SQLException e1) {
			e1.printStackTrace();
			return -1;
		}

		String[] srcFields = null;
		if (stmtReturn != null)
			srcFields = stmtReturn.split(",");

		// A copy of sourceParams (which may be null or of fixed size), so outputs of "to.prepare"
		// can be added and feed both the destination and finish parameters.
		ESIVSet initialParams = new ESIVSet();
		if (sourceParams != null)
			initialParams.putAll(sourceParams);

		ESIVSet dbgInfo = null;
		if (debug)
			dbgInfo = new ESIVSet();

		// prepare
		if (prepareStmt != null) {
			ESIVSet prepare_params = null;
			try {
				prepare_params = prepareParams(sourceParams, prepareStmt, prepareParam, paramStr);
			} catch (ESIException e) {
				e.printStackTrace();
				return -1;
			}
			try (ESIStmtExecutor prepareExec = prepareStmt.createExecutor(dstConn)) {
				if (prepareStmt.isCall()) {
					ESIVSet outData = ((ESIStmtCallableExecutor) prepareExec).callProc(prepare_params, dbgInfo);
					initialParams.putAll(outData);
				} else if (prepareStmt.isQuery()) {
					ESIVSet rowData = ((ESIStmtQueryExecutor) prepareExec).doQueryFetchOne(prepare_params, dbgInfo);
					initialParams.putAll(rowData);
				} else {
					prepareExec.prepare(prepare_params, dbgInfo);
					prepareExec.execute();
				}
				if (debug)
					System.out.println("DEBUG: \"to.prepare\" executed, debug info:\n" + dbgInfo);
			} catch (ESIException | SQLException e) {
				e.printStackTrace();
				// -2 marks a failure while executing "to.prepare"; setup and copy errors return
				// -1.
				return -2;
			}
		}
		
		//default output parameters
		ESIVSet dest_params;
		try {
			dest_params = prepareParams(initialParams, dstStmt, dstParam, paramStr);
		} catch (ESIException e1) {
			e1.printStackTrace();
			return -1;
		}

		try {
			ESIStmtBatchExecutor batchExec = dstStmt.isBatch()
					? ESIStmtExecutorFactory.createBatchExecutor(dstStmt, dstConn)
					: null;
			if (debug && batchExec != null)
				System.out.println("DEBUG: destination statement created in Bulk mode.");
			ResultSetMetaData meta = srcRs.getMetaData();
			ESIResultSetColumn[] columns = new ESIResultSetColumn[meta.getColumnCount()];
			for (int i = 0; i < columns.length; i++)
				columns[i] = new ESIResultSetColumn(i + 1, meta);

			// Without stmtReturn, column labels become the names; either way the n-th name pairs
			// with the n-th column.
			if (srcFields == null) {
				srcFields = new String[columns.length];
				for (int i = 0; i < columns.length; i++)
					srcFields[i] = meta.getColumnLabel(i + 1);
			}

			// Batch mode is prepared once with no params; row values arrive through addValues.
			if (batchExec != null)
				batchExec.prepare(null, dbgInfo);

			while (srcRs.next()) {
				ESIValue[] data = new ESIValue[columns.length];
				for (int i = 0; i < columns.length; i++)
					data[i] = columns[i].getValue(srcRs);
				ESIVSet r = new ESIVSet();
				if (using_name) {
					if (debug && rows == 0) {
						System.out.println("DEBUG: using_name of source fields: " + Arrays.toString(srcFields));
					}

					// Defaults go in first so that column values with the same name replace them.
					r.putAll(dest_params); // copy initial
					
					int i = 0;
					for (String n : srcFields) {
						// Only a Java null is skipped here, so a value whose isNull() is true
						// still overwrites the default, unlike the positional branch.
						if (data[i] != null) {
							r.putValue(n, data[i]);
						} // if null not putted
						i++;
					} // for each column into destination param

				} else { // using_name = false
					if (debug && rows == 0) {
						System.out.println("DEBUG: columns count=" + data.length + " as destination fields "
								+ Arrays.toString(dstStmt.getParamInNames()));
					}

					//copy to destination
					int c = 0;
					// Positional mapping: the n-th input param gets the n-th source column. A SQL
					// NULL falls back to the default in dest_params, else a typed NULL ("string"
					// when the param is undeclared).
					for (String p : dstStmt.getParamInNames()) {
						if (data[c] != null && !data[c].isNull())
							r.putValue(p, data[c]);
						else {
							r.putValue(p, Optional.ofNullable(dest_params.get(p))
									.orElse(ESIValue
											.buildNULLValue((dstStmt.hasParamName(p) ? dstStmt.getParam(p).getType():"string"))));
						}
						c++;
					}
				} // if using_name

				// Counts fetched rows, reported as rowCount; loaded counts rows written.
				rows++;
				if (batchExec != null)
					batchExec.addValues(r);
				else {
					// Without batch mode, a new executor is created and closed for every row.
					try (ESIStmtExecutor exec = dstStmt.createExecutor(dstConn);) {
						
						// Debug info is collected only for the first row so the dump shows one
						// example.
						if (rows == 1) {
							if (debug)
								System.out.println("DEBUG: destination statement created in normal mode (1st time).");
							// need init with DEBUG
							exec.prepare(r, dbgInfo);
						} else {
							exec.prepare(r);
						}
						// Update statements add the affected count from execute(); other
						// statements count one per row.
						if (dstStmt.isUpdate()) {
							loaded += exec.execute();
						} else {
							exec.execute();
							loaded++;
						}
					}
				}
			} // while each row
			// In batch mode the count comes only from finishBatch, replacing the per-row count.
			if (batchExec != null)
				loaded = batchExec.finishBatch();
		} catch (ESIException | SQLException e) {
			System.err.println(e.toString());
			errorMsg = e.getMessage();
			failed = true;
			if (transaction)
				try {
					dstConn.rollback();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
		} finally {
			// Printed even when the copy failed.
			if (dbgInfo != null) {
				System.out.println("DEBUG: destination statement debug info:");
				System.out.println(dbgInfo.toString());
			}
		}

		// Runs after a failed copy too, with its error_msg. Finish errors are only printed; the
		// copied data is still committed.
		if (finishStmt != null) {
			ESIVSet finish_params = null;
			try {
				finish_params = prepareParams(initialParams, finishStmt, finishParam, paramStr);
				finish_params.putValue("error_msg", errorMsg);
				finish_params.putValue("rowCount", ESIValue.buildValue("int", rows));
				finish_params.putValue("loadedCount", ESIValue.buildValue("int", loaded));
			} catch (ESIException e) {
				e.printStackTrace();
			}
			try (ESIStmtExecutor finishExec = finishStmt.createExecutor(dstConn)) {
				finishExec.prepare(finish_params, dbgInfo);
				finishExec.execute();
			} catch (ESIException | SQLException e) {
				e.printStackTrace();
			}
			if (debug)
				System.out.println("DEBUG: \"finish\" executed, debug info:\n" + dbgInfo);
		}

		if (transaction)
			try {
				if (!nocommit)
					dstConn.commit();
				else
					dstConn.rollback();
				dstConn.setAutoCommit(oldcommit);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		if (failed)
			return -1;

		if (verbose)
			System.out.println("simpleCopy: fetch " + NumberFormat.getInstance().format(rows)
					+ " rows from source, insert/updated " + NumberFormat.getInstance().format(loaded)
					+ " rows to destination.");

		return loaded;
	}

}
