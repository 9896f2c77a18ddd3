/*
 * Stand-in for the Oracle server (statements), for tests and local runs only; see OracleStandInDriver.
 * An OraclePreparedStatement / OracleCallableStatement over a PostgreSQL statement:
 * - named ":name" markers in the SQL become "?" positions; the ...AtName setters, and on calls the
 *   setters, registerOutParameter and getters taking a String name, go to every position of that name;
 * - setExecuteBatch(n) (Oracle update batching): executeUpdate queues the row with addBatch, returns 0,
 *   and sends the queue with executeBatch at the n-th row (returning the rows done); commit sends what
 *   is left, and getUpdateCount then gives those rows; getExecuteBatch returns n;
 * - every other plain JDBC member goes to the PostgreSQL statement; Oracle-only members throw.
 */
package vn.zenderix.stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OraclePreparedStatement;

final class OracleStandInStatement implements InvocationHandler {
	private final OracleStandInDriver.ConnectionHandler conn;
	private final Object connProxy;
	private final PreparedStatement pg;
	private final Class<?> api;
	private final List<String> names;
	private int executeBatch = 1, queued = 0, sentOnCommit = -1;

	private OracleStandInStatement(OracleStandInDriver.ConnectionHandler conn, Object connProxy, PreparedStatement pg,
			List<String> names) {
		this.conn = conn;
		this.connProxy = connProxy;
		this.pg = pg;
		this.api = pg instanceof CallableStatement ? CallableStatement.class : PreparedStatement.class;
		this.names = names;
	}

	static Object prepare(OracleStandInDriver.ConnectionHandler conn, Object connProxy, Method m, Object[] a)
			throws Throwable {
		List<String> names = new ArrayList<>();
		Object[] args = a.clone();
		args[0] = positional((String) a[0], names);
		PreparedStatement pg = (PreparedStatement) OracleStandInDriver.forward(connProxy, conn.pg, Connection.class, m,
				args);
		OracleStandInStatement s = new OracleStandInStatement(conn, connProxy, pg, names);
		conn.statements.add(s);
		return Proxy.newProxyInstance(OracleStandInStatement.class.getClassLoader(), new Class<?>[] {
				pg instanceof CallableStatement ? OracleCallableStatement.class : OraclePreparedStatement.class }, s);
	}

	/** Replaces each :name marker (outside quotes, not a :: cast) by ?, listing the names in order. */
	static String positional(String sql, List<String> names) {
		StringBuilder sb = new StringBuilder(sql.length());
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\'' || c == '"') {
				int j = sql.indexOf(c, i + 1);
				j = j < 0 ? sql.length() : j + 1;
				sb.append(sql, i, j);
				i = j - 1;
			} else if (c == ':' && i + 1 < sql.length() && sql.charAt(i + 1) == ':') {
				sb.append("::");
				i++;
			} else if (c == ':' && i + 1 < sql.length() && Character.isLetter(sql.charAt(i + 1))) {
				int j = i + 1;
				while (j < sql.length() && (Character.isLetterOrDigit(sql.charAt(j)) || sql.charAt(j) == '_'))
					j++;
				names.add(sql.substring(i + 1, j));
				sb.append('?');
				i = j - 1;
			} else
				sb.append(c);
		}
		return sb.toString();
	}

	@Override
	public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
		String n = m.getName();
		Class<?>[] pt = m.getParameterTypes();
		switch (n) {
		case "isWrapperFor":
			return ((Class<?>) a[0]).isInstance(proxy) || pg.isWrapperFor((Class<?>) a[0]);
		case "unwrap":
			return ((Class<?>) a[0]).isInstance(proxy) ? proxy : pg.unwrap((Class<?>) a[0]);
		case "getConnection":
			return connProxy;
		case "setExecuteBatch":
			if ((Integer) a[0] < 1)
				throw new SQLException("Oracle stand-in: setExecuteBatch needs a batch value of 1 or more");
			executeBatch = (Integer) a[0];
			return null;
		case "getExecuteBatch":
			return executeBatch;
		case "sendBatch":
			return send();
		case "executeUpdate":
			if (pt.length == 0 && executeBatch > 1) {
				pg.addBatch();
				return ++queued == executeBatch ? send() : 0;
			}
			break;
		case "getUpdateCount":
			if (sentOnCommit >= 0) {
				int c = sentOnCommit;
				sentOnCommit = -1;
				return c;
			}
			break;
		case "close":
			conn.statements.remove(this);
			break;
		}
		if (n.endsWith("AtName"))
			return byName(proxy, n.substring(0, n.length() - "AtName".length()), m, a);
		if (pt.length > 0 && pt[0] == String.class && api == CallableStatement.class)
			try {
				pt = pt.clone();
				pt[0] = int.class;
				api.getMethod(n, pt);
				return byName(proxy, n, m, a);
			} catch (NoSuchMethodException e) {
				// a String first argument that is not a parameter name (execute(sql) ...)
			}
		return OracleStandInDriver.forward(proxy, pg, api, m, a);
	}

	/** Calls api's member "name"(position, ...) for each position of the bind name a[0]. */
	private Object byName(Object proxy, String name, Method m, Object[] a) throws Throwable {
		Class<?>[] pt = m.getParameterTypes().clone();
		pt[0] = int.class;
		Method t;
		try {
			t = api.getMethod(name, pt);
		} catch (NoSuchMethodException e) {
			throw new SQLFeatureNotSupportedException("Oracle stand-in: " + m.getName()
					+ " has no plain JDBC counterpart on PostgreSQL");
		}
		Object r = null;
		boolean found = false;
		for (int i = 0; i < names.size(); i++)
			if (names.get(i).equalsIgnoreCase((String) a[0])) {
				Object[] args = a.clone();
				args[0] = i + 1;
				r = OracleStandInDriver.forward(proxy, pg, api, t, args);
				found = true;
				if (name.startsWith("get"))
					break;
			}
		if (!found)
			throw new SQLException("Oracle stand-in: the SQL has no :" + a[0] + " marker");
		return r;
	}

	private int send() throws SQLException {
		int rows = 0;
		if (queued > 0)
			for (int c : pg.executeBatch())
				rows += c < 0 ? 1 : c;
		queued = 0;
		return rows;
	}

	void sendOnCommit() throws SQLException {
		if (queued > 0)
			sentOnCommit = send();
	}
}
