/*
 * Stand-in for Oracle's JDBC driver (oracle.jdbc.driver), which cannot be had here: the type that
 * callers cast a statement to for setRowPrefetch.
 */
package oracle.jdbc.driver;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * A statement of an {@link OracleConnection}.
 */
public interface OracleStatement extends Statement {

	/**
	 * Sets how many rows are fetched at a time; handed on as the fetch size.
	 */
	void setRowPrefetch(int rows) throws SQLException;
}
