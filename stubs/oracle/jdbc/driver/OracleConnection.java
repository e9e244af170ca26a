/*
 * Stand-in for Oracle's JDBC driver (oracle.jdbc.driver), which cannot be had here: the type that
 * callers cast an Oracle connection to. OracleDriver hands out a proxy of it over a MariaDB
 * connection.
 */
package oracle.jdbc.driver;

import java.sql.Connection;

/**
 * A connection opened by {@link OracleDriver}.
 */
public interface OracleConnection extends Connection {
}
