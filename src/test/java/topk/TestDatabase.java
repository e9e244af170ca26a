package topk;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import topk.db.ConnectionManager;

/**
 * Test helper: connections to the database stand-in as an Oracle user, through the project's
 * ConnectionManager, tables cleared before a test, rows put in and values read back.
 */
public class TestDatabase {

	/** A connection as the given user, so to that user's database. */
	public static Connection connect(String user) throws Exception {
		// Empty password, host localhost and service id test; the user name also picks the
		// database.
		return new ConnectionManager(user, "", "localhost", "test").getConnection();
	}

	/** Deletes every row of the given tables (names may carry a database, as in news.documents). */
	public static void clear(Connection c, String... tables) throws Exception {
		Statement s = c.createStatement();
		for (int i = 0; i < tables.length; i++) {
			// Table names can't be bound as parameters, so each one is put into the statement
			// text.
			s.execute("delete from " + tables[i]);
		}
		s.close();
	}

	/** Runs one statement with its parameters. */
	public static void update(Connection c, String sql, Object... params) throws Exception {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			// JDBC parameters are numbered from 1.
			ps.setObject(i + 1, params[i]);
		}
		ps.execute();
		ps.close();
	}

	/** The first column of the first row of a query, or null when it has no row. */
	public static Object value(Connection c, String sql, Object... params) throws Exception {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, params[i]);
		}
		ResultSet rs = ps.executeQuery();
		// Only the first row is read; any further rows are ignored.
		Object o = rs.next() ? rs.getObject(1) : null;
		// Closing the statement also closes its result set, so the value is read before this.
		ps.close();
		return o;
	}
}
