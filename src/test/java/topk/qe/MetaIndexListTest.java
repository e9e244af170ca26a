package topk.qe;

import static org.junit.Assert.assertEquals;

import java.sql.Connection;

import org.junit.After;
import org.junit.Test;

import topk.TestDatabase;
import topk.query.Keyword;
import topk.query.MetaKeyword;
import topk.query.Phrase;

/**
 * Merged lists of a meta keyword: MetaIndexList and ViewMetaIndexList (with a phrase list from
 * ViewIndexList) over the index tables; ExArrayIndexList.replaceItem.
 */
public class MetaIndexListTest {

	/** Rows (term, id, score) of the given index table, cleared first. */
	private Connection rows(String table, Object[][] rows) throws Exception {
		Connection c = TestDatabase.connect("topk");
		// INDEXNAME is static, and the @After method sets it back.
		DBIndexList.INDEXNAME = table;
		TestDatabase.clear(c, table);
		for (int i = 0; i < rows.length; i++) {
			TestDatabase.update(c, "insert into " + table + " (term, id, score) values (?, ?, ?)", rows[i]);
		}
		return c;
	}

	@After
	public void defaultTables() {
		DBIndexList.INDEXNAME = "indexlists";
	}

	/** The items of a list after reset, as "id@score". */
	private String drain(IndexList l) throws Exception {
		// Resetting first lets the same list be drained more than once.
		l.reset();
		StringBuffer s = new StringBuffer();
		for (IndexItem it = l.getNext(); it != null; it = l.getNext()) {
			s.append(' ').append(it.getId()).append('@').append(it.getWorstScore());
		}
		return s.toString().trim();
	}

	@Test
	public void mergesInDescendingWeightedOrder() throws Exception {
		Connection c = rows("indexlists", new Object[][] { { "a", 1, 0.5 }, { "a", 2, 0.38 }, { "b", 3, 0.8 }, { "b", 4, 0.7 } });
		MetaKeyword mk = new MetaKeyword("m", 1.0, 0.0);
		mk.expand(new Keyword("a", 1.0, 0.0));
		mk.expand(new Keyword("b", 0.5, 0.0));
		// b's scores count half: 0.4 and 0.35
		assertEquals("1@0.5 3@0.4 2@0.38 4@0.35", drain(new MetaIndexList(mk, c, 0)));
		assertEquals("1@0.5 3@0.4 2@0.38 4@0.35", drain(new ViewMetaIndexList(mk, c, 0)));
	}

	@Test
	public void phraseListJoinsAdjacentTerms() throws Exception {
		ViewIndexList.INDEXNAME = "indexlists_news";
		ViewIndexList.TERMPOS_INDEX = "news.pterms";
		Connection c = rows("indexlists_news", new Object[][] { { "x:new", 7, 0.9 }, { "york", 7, 0.6 },
			{ "x:new", 8, 0.8 }, { "york", 8, 0.7 }, { "c", 9, 0.4 } });
		TestDatabase.clear(c, "news.pterms");
		// Document 7 has new and york at adjacent positions 3 and 4; document 8 has them at 1 and
		// 5.
		Object[][] pos = { { 7, "new", 3 }, { 7, "york", 4 }, { 8, "new", 1 }, { 8, "york", 5 } };
		for (int i = 0; i < pos.length; i++) {
			TestDatabase.update(c, "insert into news.pterms (id, term, pos) values (?, ?, ?)", pos[i]);
		}
		Phrase p = new Phrase();
		p.expand(new Keyword("x:new", 0.5, 0.0)); // the positions hold the term without its prefix
		p.expand(new Keyword("york", 0.5, 0.0));
		MetaKeyword mk = new MetaKeyword("m", 1.0, 0.0);
		mk.expandAll(p);
		mk.expand(new Keyword("c", 1.0, 0.0));
		ViewMetaIndexList l = new ViewMetaIndexList(mk, c, 0);
		// only document 7 has the phrase, scored by its weaker term
		assertEquals("9@0.4 7@0.3", drain(l));
		assertEquals(0.4, l.getScoreRandomAccess(9), 1e-12);
		// min(0.9, 0.6) × 0.5 = 0.3.
		assertEquals(0.3, l.getScoreRandomAccess(7), 1e-12);
		// The minimum is the last score in the list, 0.3.
		assertEquals(0.3, l.getMinimumScore(), 1e-12);
	}

	@Test
	public void replaceItemTakesTheLowestSlot() {
		ExArrayIndexList l = new ExArrayIndexList("t", 3);
		// Ids 10, 11 and 12 get scores 0.9, 0.5 and 0.7.
		double[] s = { 0.9, 0.5, 0.7 };
		for (int i = 0; i < 3; i++) {
			l.setDocidScoreAt(i, 10 + i, s[i], new String[16], new double[16], 0);
		}
		// 13 at 0.6 replaces 11, the lowest at 0.5. The call returns the new lowest item, which is
		// 13 itself.
		IndexItem min = l.replaceItem(new IndexItemImpl(13, 0.6));
		assertEquals(13, min.getId());
		assertEquals(-1, l.lookup(11));
		// 0.1 is below the lowest 0.6, so 14 is not added and the lowest is returned.
		min = l.replaceItem(new IndexItemImpl(14, 0.1));
		assertEquals(-1, l.lookup(14));
		assertEquals(0.6, min.getWorstScore(), 0);
		// a document already listed only has its own score raised
		min = l.replaceItem(new IndexItemImpl(13, 0.95));
		assertEquals(0.95, l.getScoreAt(l.lookup(13)), 0);
		// After 13 rises to 0.95, the lowest is 12 at 0.7.
		assertEquals(12, min.getId());
		// A lower score for an id already listed leaves its 0.9.
		l.replaceItem(new IndexItemImpl(10, 0.2));
		assertEquals(0.9, l.getScoreAt(l.lookup(10)), 0);
	}
}
