/*
 * Puts one document row into gov.documents, points PageRank and Authority at that table, and
 * checks the score each gives for that document and for an id with no row.
 */
package topk.scoring;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import org.junit.Test;

import topk.TestDatabase;

/**
 * PageRank and Authority document scores from gov.documents.
 */
public class PageRankTest {

	@Test
	public void scoresFromGovDocuments() throws Exception {
		Connection c = TestDatabase.connect("gov");
		// Emptying the table first leaves document 5 as the only row, so document 6 is sure to
		// have none.
		TestDatabase.clear(c, "documents");
		TestDatabase.update(c, "insert into documents (id, url, pagerank, authscore) values (?, ?, ?, ?)", 5, "http://a.gov/", 0.25, 0.002);
		// Both index names are static and are set before the scorers are built; they stay set
		// after this test.
		PageRank.PAGERANK_INDEX = "gov.documents";
		Authority.AUTHORITY_INDEX = "gov.documents";
		PageRank pr = new PageRank(c);
		Authority au = new Authority(c);
		// Expected scores for document 5, with pagerank 0.25 and authscore 0.002 in its row.
		assertEquals(1.25, pr.evaluate(5), 1e-12);
		assertEquals(3.0, au.evaluate(5), 1e-12);
		// a document without a row scores 1
		assertEquals(1.0, pr.evaluate(6), 0);
		assertEquals(1.0, au.evaluate(6), 0);
		// Each scorer is closed on its own.
		pr.close();
		au.close();
	}
}
