/*
 * Opens JDBC connections to an Oracle database through the thin driver, using a user, password,
 * host and service name given directly or taken from the first account of a ConnectionProperties.
 * Each getConnection call builds the URL again and opens a new connection, which the caller owns
 * and must close.
 */
package topk.db;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.jdbc.driver.OracleDriver;

public class ConnectionManager {
	private Driver driver;
	private String user;
	private String pass;
	private String host;
	private String nsid;

	/**
	 * Copies the first account's strings once, so this manager keeps its own values.
	 */
	public ConnectionManager(ConnectionProperties cp) {
		user = cp.getUser();
		pass = cp.getPassword();
		host = cp.getHostname();
		nsid = cp.getServiceId();		
	}
	
	public ConnectionManager(String user, String pass, String host, String nsid) {
		this.user = user;
		this.pass = pass;
		this.host = host;
		this.nsid = nsid;
	}
	
	/**
	 * Call before the first getConnection to use a driver other than the default one.
	 */
	public void setDriver(Driver driver) throws SQLException {
		this.driver = driver;
		DriverManager.registerDriver(driver);
	}
	
	public Connection getConnection() throws SQLException {
		return connect();
	}

	
	/**
	 * Prints and throws the SQLException when connecting fails. If setDriver was never called, an
	 * OracleDriver is created and registered on the first call.
	 */
	private Connection connect() throws SQLException {
		Connection connx = null;
		try {
			if (driver == null) {
				driver = new OracleDriver();
				DriverManager.registerDriver(driver);
			}
			
			// Host and service name go into a fixed descriptor with a fixed port and a dedicated
			// server; a null host or name is appended as the text null.
			String url = new StringBuffer()
				.append("jdbc:oracle:thin:@")
				.append("(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=TCP)(HOST=")
				.append(host)
				.append(")(PORT=1521)))(CONNECT_DATA=(SERVICE_NAME=")
				.append(nsid)
				.append(")(server = dedicated)))")
				.toString();

			connx = DriverManager.getConnection(url, user, pass);
			// Auto-commit is on, so each statement is committed as it runs.
			connx.setAutoCommit(true);
		}
		catch (SQLException sqle) { System.err.println(sqle); throw sqle; }
		return connx;
	}
}
