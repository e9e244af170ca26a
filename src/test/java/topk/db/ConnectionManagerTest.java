/*
 * Writes a two-line accounts file, checks how ConnectionProperties reads it, then opens a
 * connection through ConnectionManager and shows that a write lands in the first account's news
 * database and not in topk. The insert is seen from a fresh connection after close because the
 * connection runs in autocommit mode.
 */
package topk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileWriter;
import java.sql.Connection;

import org.junit.Test;

import topk.TestDatabase;

/**
 * ConnectionManager fed by ConnectionProperties from an accounts file: the first account's user
 * reads and writes its own database.
 */
public class ConnectionManagerTest {

	@Test
	public void accountsFileFeedsConnectionManager() throws Exception {
		FileWriter w = new FileWriter("accounts");
		// The first line gives user, password, host and service separated by spaces; the second
		// has only 'gov;pw', and the asserts below show user gov with hostname '-' and an empty
		// user for a missing third account.
		w.write("news secret dbhost orcl\ngov;pw\n");
		w.close();
		ConnectionProperties cp = new ConnectionProperties("accounts");
		assertEquals("gov", cp.getUser(1));
		assertEquals("-", cp.getHostname(1));
		assertEquals("", cp.getUser(2));

		Connection news = new ConnectionManager(cp).getConnection();
		assertTrue(news.getAutoCommit());
		// Both tables are emptied so that the null read from topk and the single 2.5 read from
		// news see only this insert.
		TestDatabase.clear(news, "idfvalues", "topk.idfvalues");
		TestDatabase.update(news, "insert into idfvalues (term, idf) values (?, ?)", "storm", 2.5);
		news.close();
		assertEquals(2.5, ((Number) TestDatabase.value(TestDatabase.connect("news"), "select idf from idfvalues where term = ?", "storm")).doubleValue(), 0);
		assertNull(TestDatabase.value(TestDatabase.connect("topk"), "select idf from idfvalues"));
	}
}
