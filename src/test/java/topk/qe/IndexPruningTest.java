/*
 * Builds an IndexPruning over two three-entry lists, a at 0.105 and b at 0.205, after fixing
 * HistogramReader's range, bucket widths and default lambda. It checks that histogramProb and
 * poissonProb give one or zero on either side of the reachable score. It also checks that
 * checkCandidate compares the probability chosen by the static PRUNING mode with epsilon. A
 * finally block restores those statics for other tests.
 */
package topk.qe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

import topk.histograms.HistogramReader;
import topk.query.Keyword;
import topk.query.Query;
import topk.scoring.DocumentScore;
import topk.scoring.WeightedLinearTermScore;

/**
 * IndexPruning's estimates of a candidate's chance to reach min-k, and checkCandidate.
 */
public class IndexPruningTest {

	/** Lists a (all 0.105) and b (all 0.205) for the query a b. */
	private Query query = new Query();

	private IndexPruning pruning() throws Exception {
		// Static settings shared by every IndexPruning, set before the constructor runs.
		HistogramReader.FROM = 0;
		HistogramReader.TO = 1;
		HistogramReader.HIST_BUCKETWIDTH = 0.01;
		HistogramReader.POISS_BUCKETWIDTH = 0.001;
		HistogramReader.LAMBDA = 0.02;
		query.expand(new Keyword("a", 1.0, 0.0));
		query.expand(new Keyword("b", 1.0, 0.0));
		Hashtable lists = new Hashtable();
		ArrayIndexList a = new ArrayIndexList("a", 3), b = new ArrayIndexList("b", 3);
		for (int i = 0; i < 3; i++) {
			a.setDocidScoreAt(i, i + 1, 0.105);
			b.setDocidScoreAt(i, i + 1, 0.205);
		}
		lists.put("a", a);
		lists.put("b", b);
		return new IndexPruning(query, lists);
	}

	private IndexItem item() throws Exception {
		// The second argument matches the number of query terms, two here.
		return new IndexItemImpl(9, 2, new DocumentScore(), new WeightedLinearTermScore(query));
	}

	@Test
	public void estimatesTheChanceToReachMink() throws Exception {
		IndexPruning p = pruning();
		double[] high = { 0.5, 0.5 };
		IndexItem fresh = item();
		// both lists missing: a+b lands in bucket 10+20+1
		assertEquals(1.0, p.histogramProb(fresh, high, 0.305), 1e-12);
		assertEquals(0.0, p.histogramProb(fresh, high, 0.325), 1e-12);
		IndexItem seen = item();
		// Only a is evaluated, at 0.6; adding b's 0.205 gives 0.805, which lies between the min-k
		// values 0.75 and 0.85 tested below.
		seen.update(0, 0.6, high);
		// a clone's update leaves the original's flags
		((IndexItem) fresh.clone()).update(0, 0.6, high);
		assertFalse(fresh.evaluated(0));
		assertEquals(1.0, p.histogramProb(seen, high, 0.75), 1e-12);
		assertEquals(0.0, p.histogramProb(seen, high, 0.85), 1e-12);
		// b's lambda is bucket 205: far below and far above it
		assertEquals(1.0, p.poissonProb(seen, high, 0.7), 1e-6);
		assertEquals(0.0, p.poissonProb(seen, high, 0.9), 1e-6);
		// a query term without a list gets lambda 0.02, bucket 20
		query.expand(new Keyword("c", 1.0, 0.0));
		double[] high3 = { 0.5, 0.5, 1.0 };
		IndexItem ab = new IndexItemImpl(9, 3, new DocumentScore(), new WeightedLinearTermScore(query));
		ab.update(0, 0.6, high3);
		ab.update(1, 0.2, high3);
		assertEquals(1.0, p.poissonProb(ab, high3, 0.79), 1e-6);
		assertEquals(0.0, p.poissonProb(ab, high3, 0.85), 1e-6);
	}

	@Test
	public void checkCandidatePrunesBelowEpsilon() throws Exception {
		IndexPruning p = pruning();
		double[] high = { 0.5, 0.5 };
		IndexItem seen = item();
		seen.update(0, 0.6, high);
		try {
			IndexPruning.epsilon = 0.1;
			IndexPruning.PRUNING = IndexPruning.HISTOGRAMS;
			// At 0.85 the chance is 0, below epsilon 0.1, so checkCandidate returns true; at 0.75
			// the chance is 1 and it returns false.
			assertTrue(p.checkCandidate(seen, high, 0.85));
			assertFalse(p.checkCandidate(seen, high, 0.75));
			IndexPruning.PRUNING = IndexPruning.POISSON;
			assertTrue(p.checkCandidate(seen, high, 0.9));
			assertFalse(p.checkCandidate(seen, high, 0.7));
			IndexPruning.PRUNING = IndexPruning.MAPLE;
			// In MAPLE mode the result is false even at 0.9.
			assertFalse(p.checkCandidate(seen, high, 0.9));
			IndexPruning.PRUNING = IndexPruning.HISTOGRAMS;
			IndexPruning.epsilon = 0;
			// With epsilon 0 a zero chance no longer gives true, so the comparison is strict.
			assertFalse(p.checkCandidate(seen, high, 0.85));
		}
		finally {
			IndexPruning.epsilon = 0.1;
			IndexPruning.PRUNING = IndexPruning.HISTOGRAMS;
		}
	}
}
