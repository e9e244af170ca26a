/*
 * Checks that SessionBuffer.getInstance for user news hands out a connection with autocommit off.
 * An idfvalues row inserted through it stays invisible to a second connection until commit, and
 * can be read there afterwards.
 */
package topk.importer.news;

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
		OracleConnection oc = SessionBuffer.getInstance("news", "pw", "dbhost", "orcl").getOracleConnection();
		assertFalse(oc.getAutoCommit());
		Connection other = TestDatabase.connect("news");
		TestDatabase.clear(other, "idfvalues");
		TestDatabase.update(oc, "insert into idfvalues (term, idf) values (?, ?)", "storm", 3);
		// Before the commit the other session finds no row, so value yields null.
		assertNull(TestDatabase.value(other, "select idf from idfvalues"));
		oc.commit();
		assertEquals(3, ((Number) TestDatabase.value(other, "select idf from idfvalues where term = ?", "storm")).intValue());
		oc.close();
	}
}
