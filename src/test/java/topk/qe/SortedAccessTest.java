/*
 * Tests SortedAccess top-k processing over random lists in the indexlists table, with phrase
 * positions in gov2.terms. setUp clears both tables and resets the static table names and pruning
 * mode that other tests change. The main test computes the weighted sums itself and expects the
 * same top-5 ids under each caller setting. Other tests check PhraseMatcher caching, reading with
 * a positive epsilon, TopkIndexList ordering and SiteFilter.
 */
package topk.qe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

import topk.TestDatabase;
import topk.filter.SiteFilter;
import topk.histograms.HistogramReader;
import topk.query.Keyword;
import topk.query.Phrase;
import topk.query.Query;
import topk.scoring.PhraseMatcher;

public class SortedAccessTest {

	private Connection c;

	@Before
	public void setUp() throws Exception {
		c = TestDatabase.connect("topk");
		TestDatabase.clear(c, "indexlists", "gov2.terms");
		DBIndexList.INDEXNAME = "indexlists";
		PhraseMatcher.TERMPOS_INDEX = "gov2.terms";
		IndexPruning.PRUNING = IndexPruning.HISTOGRAMS;
		HistogramReader.HIST_BUCKETWIDTH = 0.01;
	}

	/** Puts random lists for the terms; returns term -> (docid -> score). */
	private Hashtable lists(String[] terms, int docs, double share, long seed, double skew) throws Exception {
		Hashtable all = new Hashtable();
		Random r = new Random(seed);
		PreparedStatement ps = c.prepareStatement("insert into indexlists (term, id, score) values (?, ?, ?)");
		for (int t = 0; t < terms.length; t++) {
			Hashtable scores = new Hashtable();
			for (long d = 1; d <= docs; d++) {
				// Each document joins a term's list with chance share; its score is uniform raised
				// to skew, so a skew above 1 pushes most scores toward 0.
				if (r.nextDouble() < share) {
					double s = Math.pow(r.nextDouble(), skew);
					scores.put(new Long(d), new Double(s));
					ps.setString(1, terms[t]);
					ps.setLong(2, d);
					ps.setDouble(3, s);
					ps.addBatch();
				}
			}
			all.put(terms[t], scores);
		}
		ps.executeBatch();
		ps.close();
		return all;
	}

	private static double score(Hashtable lists, String term, long doc) {
		Double s = (Double) ((Hashtable) lists.get(term)).get(new Long(doc));
		// A document absent from a list scores 0.
		return s == null ? 0 : s.doubleValue();
	}

	/**
	 * Reads the first k items after reset and keeps the ids of those with a positive worst score,
	 * so entries scoring 0 are left out.
	 */
	private static HashSet firstIds(IndexList result, int k) throws Exception {
		HashSet ids = new HashSet();
		result.reset();
		for (int i = 0; i < k; i++) {
			IndexItem item = result.getNext();
			if (item.getWorstScore() > 0) {
				ids.add(new Long(item.getId()));
			}
		}
		return ids;
	}

	@Test
	public void topKIsTheBestWeightedSumForEveryCallerSetting() throws Exception {
		Hashtable lists = lists(new String[] { "a", "b", "p", "q", "n" }, 80, 0.6, 7, 1);
		// the phrase "p q" stands in every third document; in others q comes too late or before p
		for (long d = 1; d <= 80; d++) {
			TestDatabase.update(c, "insert into gov2.terms (id, term, pos) values (?, ?, ?)", d, "p", 4);
			TestDatabase.update(c, "insert into gov2.terms (id, term, pos) values (?, ?, ?)", d, "q", d % 3 == 0 ? 5 : d % 3 == 1 ? 9 : 3);
		}
		Query query = new Query();
		query.expand(new Keyword("a", 1, 1));
		query.expand(new Keyword("b", 0.5, 0));
		Phrase phrase = new Phrase();
		phrase.expand(new Keyword("p", 1, 0.5));
		phrase.expand(new Keyword("q", 2, 0.5));
		query.expandAll(phrase);
		// n takes no part in the sums computed below.
		query.expand(new Keyword("n", 1, 1, true));

		ArrayList sums = new ArrayList();
		Hashtable docBySum = new Hashtable();
		for (long d = 1; d <= 80; d++) {
			double sum = 0;
			double a = score(lists, "a", d), b = score(lists, "b", d);
			// Each present term adds its weight times (score plus the Keyword's third argument);
			// for example, a at 0.4 adds 1 * (0.4 + 1) = 1.4. The phrase terms count only where
			// the phrase occurs.
			sum += a > 0 ? a + 1 : 0;
			sum += b > 0 ? 0.5 * b : 0;
			if (d % 3 == 0) {
				double p = score(lists, "p", d), q = score(lists, "q", d);
				sum += (p > 0 ? p + 0.5 : 0) + (q > 0 ? 2 * (q + 0.5) : 0);
			}
			sums.add(new Double(sum));
			docBySum.put(new Double(sum), new Long(d));
		}
		Collections.sort(sums);
		Collections.reverse(sums);
		HashSet expected = new HashSet();
		for (int i = 0; i < 5; i++) {
			expected.add(docBySum.get(sums.get(i)));
		}

		IndexPruning.epsilon = 0;
		// Each row is passed as work's third to fifth arguments; the top 5 must not depend on
		// them.
		int[][] settings = { { 2, 2, 0 }, { 3, 0, 1 }, { 0, 1, 0 } };
		SortedAccess sa = new SortedAccess(c);
		for (int s = 0; s < settings.length; s++) {
			// Asks for 5 results in a result list of 10 entries.
			IndexList result = sa.work(query, false, settings[s][0], settings[s][1], settings[s][2], 5, 10);
			assertEquals(10, result.size());
			assertEquals(expected, firstIds(result, 5));
			assertTrue(sa.sortedAccesses > 0 && sa.scanDepth <= 80);
		}
		// Aggressive mode must reach the same top 5 and does use random accesses.
		sa.beAggressive = true;
		assertEquals(expected, firstIds(sa.work(query, false, 2, 2, 0, 5, 5), 5));
		assertTrue(sa.randomAccesses > 0);
	}

	@Test
	public void phraseMatcherDropsTermPrefixesAndCachesMisses() throws Exception {
		TestDatabase.update(c, "insert into gov2.terms (id, term, pos) values (?, ?, ?)", 1, "p", 4);
		TestDatabase.update(c, "insert into gov2.terms (id, term, pos) values (?, ?, ?)", 1, "q", 5);
		Phrase phrase = new Phrase();
		phrase.expand(new Keyword("x:p", 1, 0));
		phrase.expand(new Keyword("x:q", 1, 0));
		PhraseMatcher m = new PhraseMatcher(phrase, c);
		// Document 1 has p at 4 and q at 5, so the phrase x:p x:q matches once the x: prefix is
		// dropped.
		assertEquals(1.0, m.evaluate(1), 0);
		assertEquals(0.0, m.evaluate(2), 0);
		// document 2 is not queried again
		TestDatabase.update(c, "insert into gov2.terms (id, term, pos) values (?, ?, ?), (?, ?, ?)", 2, "p", 1, 2, "q", 2);
		assertEquals(0.0, m.evaluate(2), 0);
		m.close();
	}

	@Test
	public void positiveEpsilonReadsLess() throws Exception {
		// Skew 6 makes most scores small.
		lists(new String[] { "x", "y", "z" }, 400, 0.5, 11, 6);
		Query query = new Query();
		query.expand(new Keyword("x", 1, 0));
		query.expand(new Keyword("y", 1, 0));
		query.expand(new Keyword("z", 1, 0));
		SortedAccess sa = new SortedAccess(c);

		IndexPruning.epsilon = 0;
		// For the later counts to be smaller, sortedAccesses must hold the count of the latest run
		// only.
		sa.work(query, false, 2, 2, 0, 10, 20);
		int exact = sa.sortedAccesses;
		IndexPruning.epsilon = 0.5;
		sa.work(query, false, 2, 2, 0, 10, 20);
		int pruned2 = sa.sortedAccesses;
		sa.work(query, false, 3, 0, 1, 10, 20);
		int pruned3 = sa.sortedAccesses;
		assertTrue(exact + " vs " + pruned2, pruned2 < exact);
		assertTrue(exact + " vs " + pruned3, pruned3 < exact);
	}

	@Test
	public void topkIndexListKeepsTheBestSlotsInOrder() throws Exception {
		TopkIndexList t = new TopkIndexList("T", 3);
		IndexItem one = new IndexItemImpl(1, 0.5);
		t.replaceMink(one);
		t.replaceMink(new IndexItemImpl(2, 0.9));
		// With all three slots filled, the lowest item is returned, here 3 at 0.1.
		assertEquals(3, t.replaceMink(new IndexItemImpl(3, 0.1)).getId());
		// too low: nothing changes
		assertEquals(3, t.replaceMink(new IndexItemImpl(4, 0.05)).getId());
		// a held id is replaced in its slot, not twice
		t.replaceMink(new IndexItemImpl(1, 0.95));
		// 5 at 0.3 replaces 3, the lowest, and becomes the new lowest.
		assertEquals(5, t.replaceMink(new IndexItemImpl(5, 0.3)).getId());
		t.reset();
		// Items come back by descending score: 1 at 0.95, 2 at 0.9, then 5 at 0.3.
		assertEquals(1, t.getNext().getId());
		assertEquals(2, t.getNext().getId());
		IndexItem last = t.getNext();
		assertEquals(5, last.getId());
		assertEquals(null, t.getNext());
		assertEquals(0.3, t.getMinimumScore(), 0);
		t.reset();
		t.getNext();
		t.getNext();
		assertSame(last, t.getNext());
	}

	@Test
	public void siteFilterKeepsOneDocumentPerSiteAndBlock() throws Exception {
		TestDatabase.clear(c, "gov.documents", "gov.duplicates");
		String[] urls = { "http://h.gov/abc/x.html", "http://h.gov/abc/y/z.html", "http://h.gov/abd/x.html",
				"http://a.gov/doc.html", "http://mirror.gov/doc.html" };
		double[] scores = { 0.9, 0.5, 0.4, 0.7, 0.6 };
		TopkIndexList list = new TopkIndexList("L", 6);
		for (int i = 0; i < urls.length; i++) {
			TestDatabase.update(c, "insert into gov.documents (id, govid, url, title, preview) values (?, ?, ?, ?, ?)",
					i + 1, "G" + (i + 1), urls[i], "t", "p");
			list.replaceMink(new IndexItemImpl(i + 1, scores[i]));
		}
		TestDatabase.update(c, "insert into gov.duplicates (url, block) values (?, ?)", urls[3], 1);
		TestDatabase.update(c, "insert into gov.duplicates (url, block) values (?, ?)", urls[4], 1);
		SiteFilter.DOCUMENT_INDEX = "gov.documents";
		SiteFilter.DUPLICATE_INDEX = "gov.duplicates";

		// 1 and 2 share h.gov/abc, so only 1, the higher at 0.9, is kept; 3 under h.gov/abd stays;
		// 4 and 5 share duplicate block 1, so only 4 at 0.7 is kept.
		IndexList result = new SiteFilter(c).filter(list);
		HashSet ids = firstIds(result, result.size());
		HashSet expected = new HashSet();
		expected.add(new Long(1));
		expected.add(new Long(3));
		expected.add(new Long(4));
		assertEquals(expected, ids);
	}
}
