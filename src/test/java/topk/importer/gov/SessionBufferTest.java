/*
 * Checks that the connection SessionBuffer.getInstance opens for user gov has autocommit off. A
 * duplicates row inserted through it stays invisible to a second connection until commit, and can
 * be read there afterwards.
 */
package topk.importer.gov;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.sql.Connection;

import oracle.jdbc.driver.OracleConnection;

import org.junit.Test;

import topk.TestDatabase;

/**
 * SessionBuffer's connection writes the user's own database, seen by others once committed.
 */
public class SessionBufferTest {

	@Test
	public void connectionWritesOnCommit() throws Exception {
		OracleConnection oc = SessionBuffer.getInstance("gov", "pw", "dbhost", "orcl").getOracleConnection();
		assertFalse(oc.getAutoCommit());
		Connection other = TestDatabase.connect("gov");
		TestDatabase.clear(other, "duplicates");
		TestDatabase.update(oc, "insert into duplicates (url, block) values (?, ?)", "http://a.gov/", 3);
		// Before the commit the other session finds no row, so value yields null.
		assertNull(TestDatabase.value(other, "select block from duplicates"));
		oc.commit();
		assertEquals(3, ((Number) TestDatabase.value(other, "select block from duplicates where url = ?", "http://a.gov/")).intValue());
		oc.close();
	}
}
