/*
 * Stand-in for Oracle's JDBC driver (oracle.jdbc.driver.OracleDriver), which cannot be had here.
 * It accepts jdbc:oracle: URLs only and never contacts the host they name: it connects to the
 * MariaDB server named by the system property topk.db.url (default below) in sql_mode ORACLE.
 * The Oracle user picks the database, as an Oracle user owns its schema; the password is not
 * checked, since the stand-in logs in with its own account (stubs/start-db.sh creates it).
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Opens {@link OracleConnection}s on the MariaDB server of the setting topk.db.url.
 */
public class OracleDriver implements Driver {

	/** The MariaDB server used when topk.db.url is not set. */
	public static final String DEFAULT_URL = "jdbc:mariadb://127.0.0.1:3306/?user=topk&password=topk";

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String user = info.getProperty("user");
		// Unlike Oracle's driver, this never connects to the host in url and never checks the
		// password in info: it always opens the MariaDB server of topk.db.url.
		Connection c = DriverManager.getConnection(System.getProperty("topk.db.url", DEFAULT_URL));
		Statement s = c.createStatement();
		s.execute("SET SESSION sql_mode = 'ORACLE'");
		s.close();
		if (user != null && user.length() > 0) {
			c.setCatalog(user.toLowerCase());
		}
		return (Connection) wrap(c, new Class[] { OracleConnection.class });
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith("jdbc:oracle:");
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * A proxy of the given types over target; statements it creates are wrapped as
	 * {@link OracleStatement}s, and setRowPrefetch sets the fetch size.
	 */
	private static Object wrap(final Object target, Class[] types) {
		return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(), types, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getName().equals("setRowPrefetch")) {
					((Statement) target).setFetchSize(((Integer) args[0]).intValue());
					return null;
				}
				Object result;
				try {
					result = method.invoke(target, args);
				}
				catch (InvocationTargetException e) {
					throw e.getCause();
				}
				if (result instanceof CallableStatement) {
					return wrap(result, new Class[] { OracleStatement.class, CallableStatement.class });
				}
				if (result instanceof PreparedStatement) {
					return wrap(result, new Class[] { OracleStatement.class, PreparedStatement.class });
				}
				if (result instanceof Statement) {
					return wrap(result, new Class[] { OracleStatement.class });
				}
				return result;
			}
		});
	}
}
