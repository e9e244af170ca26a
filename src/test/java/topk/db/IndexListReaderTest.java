/*
 * Fills indexlists and indexlists_ex2 with a few rows and reads them through IndexListReader.
 * readIndex returns a Hashtable from term to ArrayIndexList for each plain query term and each
 * member of a meta keyword, with entries by descending score. write and read round-trip that table
 * through a file. readExIndex groups extended rows into one ExArrayIndexList per term, with each
 * entry's max terms sorted by max score.
 */
package topk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.util.Hashtable;

import org.junit.Test;

import topk.TestDatabase;
import topk.qe.ArrayIndexList;
import topk.qe.DBIndexList;
import topk.qe.ExArrayIndexList;
import topk.query.Keyword;
import topk.query.MetaKeyword;
import topk.query.Query;

/**
 * IndexListReader: a query's lists from topk.indexlists, the extended lists of
 * topk.indexlists_ex2, and lists written to a file and read back.
 */
public class IndexListReaderTest {

	@Test
	public void readsQueryListsAndWritesThemBack() throws Exception {
		Connection c = TestDatabase.connect("topk");
		// INDEXNAME is static, so it stays set for later tests in the same JVM.
		DBIndexList.INDEXNAME = "indexlists";
		TestDatabase.clear(c, "indexlists");
		// Term a is stored with its lower score first so that the read-back order shows the sort;
		// term c is not in the query and is never read.
		Object[][] rows = { { "a", 1, 0.2 }, { "a", 2, 0.9 }, { "b", 3, 0.5 }, { "c", 4, 0.7 } };
		for (int i = 0; i < rows.length; i++) {
			TestDatabase.update(c, "insert into indexlists (term, id, score) values (?, ?, ?)", rows[i]);
		}
		Query q = new Query();
		q.expand(new Keyword("a", 1.0, 1.0));
		MetaKeyword m = new MetaKeyword("m", 1.0, 1.0);
		m.expand(new Keyword("b", 1.0, 1.0));
		m.expand(new Keyword("x", 1.0, 1.0));
		q.expand(m);
		IndexListReader r = new IndexListReader(c);
		// Keys are a, b and x: the plain keyword and the two members of m.
		Hashtable h = r.readIndex(q);
		// the meta keyword's members, not the meta keyword itself
		assertEquals(3, h.size());
		ArrayIndexList a = (ArrayIndexList) h.get("a");
		assertEquals(2, a.size());
		assertEquals(2, a.docid[0]);
		assertEquals(0.9, a.score[0], 0);
		assertEquals(1, a.docid[1]);
		// A term without rows still gets an entry, as an empty list.
		assertEquals(0, ((ArrayIndexList) h.get("x")).size());

		// read returns null for a missing file rather than throwing, as the last assert shows.
		r.write(h, "indexlists.ser");
		Hashtable back = r.read("indexlists.ser");
		assertEquals(h.keySet(), back.keySet());
		a = (ArrayIndexList) back.get("a");
		assertEquals(2, a.docid[0]);
		assertEquals(0.2, a.score[1], 0);
		assertNull(r.read("no such file"));
	}

	@Test
	public void readsExtendedListsGroupedByEntry() throws Exception {
		Connection c = TestDatabase.connect("topk");
		TestDatabase.clear(c, "indexlists_ex2");
		// Doc 1 of p comes in two rows with max terms r (0.3) and q (0.4), doc 2 in one row; s
		// holds only doc 5.
		Object[][] rows = { { "p", 0.5, 1, "r", 0.3, 0.1 }, { "p", 0.5, 1, "q", 0.4, 0.1 },
			{ "p", 0.8, 2, "q", 0.6, 0.2 }, { "s", 0.3, 5, "p", 0.2, 0.05 } };
		for (int i = 0; i < rows.length; i++) {
			TestDatabase.update(c, "insert into indexlists_ex2 (term, score, id, maxterm, maxscore, minscore) values (?, ?, ?, ?, ?, ?)", rows[i]);
		}
		Hashtable h = new IndexListReader(c).readExIndex();
		assertEquals(2, h.size());
		ExArrayIndexList p = (ExArrayIndexList) h.get("p");
		assertEquals(2, p.size());
		// entries by descending score
		assertEquals(2, p.getDocidAt(0));
		// Doc 2 had one max-term row, so its second slot is empty.
		assertEquals("", p.maxterms[0][1]);
		assertEquals(1, p.getDocidAt(1));
		// max terms of an entry by descending max score, unused slots empty
		assertEquals("q", p.maxterms[1][0]);
		assertEquals("r", p.maxterms[1][1]);
		assertEquals("", p.maxterms[1][2]);
		assertEquals(0.3, p.maxscores[1][1], 0);
		assertEquals(0.1, p.minDocScores[1], 0);
		// The minimum and maximum are the entry scores of p: 0.5 for doc 1 and 0.8 for doc 2.
		assertEquals(0.5, p.getMinimumScore(), 0);
		assertEquals(0.8, p.getMaximumScore(), 0);
		assertEquals(5, ((ExArrayIndexList) h.get("s")).getDocidAt(0));
	}
}
