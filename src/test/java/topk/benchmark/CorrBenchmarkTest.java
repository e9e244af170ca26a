/*
 * Checks that CorrBenchmark.main stores one result row per query and epsilon setting, scores
 * precision against a stored reference run, and replaces its lists when run again. The test fills
 * the query terms, three small index lists and a reference run of TD1, runs the benchmark, and
 * then reads queryresults and querylists back.
 */
package topk.benchmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

import topk.TestDatabase;
import topk.qe.DBIndexList;

public class CorrBenchmarkTest {

	@Test
	public void storesEverySettingAndItsPrecision() throws Exception {
		Connection c = TestDatabase.connect("topk");
		TestDatabase.clear(c, "queryterms", "queryresults", "querylists", "indexlists");
		// INDEXNAME is static, so pointing it at the table filled here stays in effect for any
		// later code in the same JVM.
		DBIndexList.INDEXNAME = "indexlists";
		String[][] queries = { { "TD1", "a", "b" }, { "TD2", "b", "c" }, { "TDEX1", "a", "c" } };
		for (int q = 0; q < queries.length; q++) {
			for (int t = 1; t < queries[q].length; t++) {
				TestDatabase.update(c, "insert into queryterms (queryid, term) values (?, ?)", queries[q][0], queries[q][t]);
			}
		}
		// Document d gets 1/d on a and (d % 7)/7 on b, which is 0 for d = 7, 14, 21, 28 and 35;
		// document d + 20 gets d/40 on c, so c covers documents 21 to 60.
		for (int d = 1; d <= 40; d++) {
			TestDatabase.update(c, "insert into indexlists (term, id, score) values (?, ?, ?)", "a", d, 1.0 / d);
			TestDatabase.update(c, "insert into indexlists (term, id, score) values (?, ?, ?)", "b", d, (d % 7) / 7.0);
			TestDatabase.update(c, "insert into indexlists (term, id, score) values (?, ?, ?)", "c", d + 20, d / 40.0);
		}
		// the reference run of TD1: documents 1 .. 20
		for (int d = 1; d <= 20; d++) {
			TestDatabase.update(c, "insert into querylists (queryid, type, docid, score, rank) values (?, ?, ?, ?, ?)",
					"TD1", "UNI2_TASOGC_1Q_K20", d, 1, d - 1);
		}

		CorrBenchmark.main(new String[0]);

		// epsilon 0.01 .. 0.09 and 0.1 .. 1.0: 19 settings of two queries
		assertEquals(38, ((Number) TestDatabase.value(c, "select count(*) from queryresults")).intValue());
		assertEquals(19, ((Number) TestDatabase.value(c,
				"select count(distinct type) from querylists where type like 'UNI2_PRCONS_EQ_K20_E%'")).intValue());
		Statement s = c.createStatement();
		ResultSet rs = s.executeQuery("select r.queryid, r.type, r.\"precision\", r.sortedaccess from queryresults r");
		while (rs.next()) {
			assertTrue(rs.getInt(4) > 0);
			// Counts the reference documents that the setting's list holds at ranks 0 to 19. For
			// TD1 the stored precision must be that count over 20, so 15 shared documents give
			// 0.75.
			Number shared = (Number) TestDatabase.value(c, "select count(*) from querylists q1, querylists q2 "
					+ "where q1.queryid = ? and q2.queryid = q1.queryid and q1.docid = q2.docid "
					+ "and q1.type = 'UNI2_TASOGC_1Q_K20' and q2.type = ? and q2.rank < 20", rs.getString(1), rs.getString(2));
			if (rs.getString(1).equals("TD1")) {
				assertEquals(shared.doubleValue() / 20, rs.getDouble(3), 1e-9);
			} else {
				// no reference run: no precision
				rs.getDouble(3);
				// getDouble returns 0 for SQL NULL, so only wasNull tells an empty precision from
				// a zero one.
				assertTrue(rs.wasNull());
			}
		}
		s.close();
		// a rerun replaces the lists rather than adding to them
		Object lists = TestDatabase.value(c, "select count(*) from querylists");
		CorrBenchmark.main(new String[0]);
		assertEquals(lists, TestDatabase.value(c, "select count(*) from querylists"));
		c.close();
	}
}
