/*
 * Stand-in for the Oracle server, for tests and local runs only: no Oracle server runs here.
 * A JDBC driver for URLs "jdbc:oracle-standin:postgresql://host:port/db" that opens the PostgreSQL
 * connection "jdbc:postgresql://host:port/db" and hands it out as an oracle.jdbc.OracleConnection,
 * so the casts and unwraps of vn.zenderix.DBTools.Oracle.* succeed. Plain JDBC calls go to the
 * PostgreSQL connection; the Oracle members those classes call become the plain JDBC calls they
 * stand for (see OracleStandInStatement). Oracle features without a plain JDBC counterpart on
 * PostgreSQL (createARRAY/createOracleArray of a named SQL type, and any other Oracle-only member)
 * throw SQLFeatureNotSupportedException saying so.
 */
package vn.zenderix.stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import oracle.jdbc.OracleConnection;

public class OracleStandInDriver implements Driver {
	public static final String PREFIX = "jdbc:oracle-standin:";

	static {
		try {
			DriverManager.registerDriver(new OracleStandInDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		Connection pg = DriverManager.getConnection("jdbc:" + url.substring(PREFIX.length()), info);
		return (Connection) Proxy.newProxyInstance(OracleStandInDriver.class.getClassLoader(),
				new Class<?>[] { OracleConnection.class }, new ConnectionHandler(pg));
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("Oracle stand-in: no logger");
	}

	/** The OracleConnection handed out: forwards to the PostgreSQL connection. */
	static final class ConnectionHandler implements InvocationHandler {
		final Connection pg;
		final List<OracleStandInStatement> statements = new ArrayList<>();

		ConnectionHandler(Connection pg) {
			this.pg = pg;
		}

		@Override
		public Object invoke(Object proxy, Method m, Object[] a) throws Throwable {
			switch (m.getName()) {
			case "isWrapperFor":
				return ((Class<?>) a[0]).isInstance(proxy) || pg.isWrapperFor((Class<?>) a[0]);
			case "unwrap":
				return ((Class<?>) a[0]).isInstance(proxy) ? proxy : pg.unwrap((Class<?>) a[0]);
			case "prepareStatement":
			case "prepareCall":
				return OracleStandInStatement.prepare(this, proxy, m, a);
			case "commit":
				// Oracle sends the rows still queued by setExecuteBatch when the transaction commits.
				for (OracleStandInStatement s : statements)
					s.sendOnCommit();
				break;
			case "createARRAY":
			case "createOracleArray":
				throw new SQLFeatureNotSupportedException("Oracle stand-in: " + m.getName() + " of the named SQL type '"
						+ a[0] + "' (arrayType) has no counterpart on PostgreSQL");
			}
			return forward(proxy, pg, Connection.class, m, a);
		}
	}

	/** Calls the member of the plain JDBC interface api that m stands for, or says there is none. */
	static Object forward(Object proxy, Object target, Class<?> api, Method m, Object[] a) throws Throwable {
		if (m.getDeclaringClass() == Object.class)
			return m.getName().equals("equals") ? proxy == a[0] : m.invoke(target, a);
		Method t;
		try {
			t = api.getMethod(m.getName(), m.getParameterTypes());
		} catch (NoSuchMethodException e) {
			throw new SQLFeatureNotSupportedException("Oracle stand-in: " + m.getDeclaringClass().getSimpleName()
					+ "." + m.getName() + " has no plain JDBC counterpart on PostgreSQL");
		}
		try {
			return t.invoke(target, a);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}
}
