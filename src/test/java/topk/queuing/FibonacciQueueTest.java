/*
 * Checks FibonacciQueue against a Hashtable model through random puts and removes, and then checks
 * rebuild and prune on items scored in two lists. Item scores come from IndexItemImpl.update with
 * per-list highs of 1.0. rebuild and prune take new highs, and the best scores the queue keeps
 * follow from those new highs. PriorityQueue.QUEUE_SIZE is static, so the test lowers it only for
 * the rebuild call and puts it back.
 */
package topk.queuing;

import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Random;

import org.junit.Test;

import topk.qe.IndexItem;
import topk.qe.IndexItemImpl;
import topk.qe.IndexPruning;
import topk.scoring.DocumentScore;
import topk.scoring.TermScore;

public class FibonacciQueueTest {

	/** An item with score s seen in list i of two. */
	static IndexItemImpl item(long id, int i, double s, double[] high) {
		// The best score is the seen score plus the high of the list not yet seen: with highs
		// {1.0, 1.0}, a score of 0.5 in list 0 gives 1.5.
		IndexItemImpl item = new IndexItemImpl(id, 2, new DocumentScore(), new TermScore());
		item.update(i, s, high);
		return item;
	}

	@Test
	public void topFollowsPutsRePutsAndRemoves() {
		FibonacciQueue q = new FibonacciQueue();
		Hashtable model = new Hashtable();
		Random r = new Random(7);
		for (int op = 0; op < 2000; op++) {
			long id = r.nextInt(60);
			if (r.nextInt(3) == 0) {
				// A fresh item with score 0 removes the queued one, so removal goes by id; it
				// returns true only when that id was queued.
				assertEquals(model.remove(new Long(id)) != null, q.remove(new IndexItemImpl(id, 0)));
			} else {
				double s = r.nextDouble();
				model.put(new Long(id), new Double(s));
				q.put(new IndexItemImpl(id, s));
			}
			// Linear scan for the model's highest score, which top must match after every
			// operation.
			long best = -1;
			double max = -1;
			for (java.util.Enumeration e = model.keys(); e.hasMoreElements();) {
				Long k = (Long) e.nextElement();
				double v = ((Double) model.get(k)).doubleValue();
				if (v > max) { max = v; best = k.longValue(); }
			}
			assertEquals(model.size(), q.size());
			// An empty queue gives null from top.
			if (best < 0) assertNull(q.top());
			else assertEquals(best, q.top().getId());
		}
	}

	@Test
	public void rebuildUpdatesDropsSettledAndKeepsQueueSize() {
		double[] high = {1.0, 1.0};
		FibonacciQueue q = new FibonacciQueue();
		q.put(item(1, 0, 0.5, high));             // best 1.5, after rebuild 0.6
		IndexItemImpl done = item(2, 0, 0.4, high);
		done.update(1, 0.4, high);                 // worst = best = 0.8: dropped
		q.put(done);
		q.put(item(3, 0, 0.3, high));             // 1.3, then 0.4
		q.put(item(4, 1, 0.2, high));             // 1.2, then 0.3: beyond QUEUE_SIZE
		// The old value is saved and restored in finally, so a failed assertion cannot leave the
		// smaller size for other tests.
		int size = PriorityQueue.QUEUE_SIZE;
		PriorityQueue.QUEUE_SIZE = 2;
		try {
			// With highs of 0.1, item 1 gets 0.5+0.1=0.6, item 3 gets 0.4 and item 4 gets 0.3;
			// item 2 is settled and dropped. A size of 2 keeps items 1 and 3 and drops item 4.
			q.rebuild(new double[] {0.1, 0.1});
		} finally {
			PriorityQueue.QUEUE_SIZE = size;
		}
		assertEquals(2, q.size());
		assertEquals(1, q.top().getId());
		assertEquals(0.6, q.top().getBestScore(), 1e-9);
		q.remove(q.top());
		assertEquals(3, q.top().getId());
	}

	@Test
	public void pruneDropsWhatCannotBeatMink() throws Exception {
		double[] high = {1.0, 1.0};
		// The stub check returns true only for id 5, and prune drops item 5 although its best of
		// 0.55 is above mink.
		IndexPruning pruning = new IndexPruning(null, new Hashtable()) {
			public boolean checkCandidate(IndexItem item, double[] h, double mink) {
				return item.getId() == 5;
			}
		};
		FibonacciQueue q = new FibonacciQueue();
		q.put(item(1, 0, 0.5, high));             // 0.6 > mink: kept
		IndexItemImpl done = item(2, 0, 0.4, high);
		done.update(1, 0.4, high);                 // worst = best: dropped
		q.put(done);
		q.put(item(3, 0, 0.3, high));             // 0.4 < mink: dropped
		q.put(item(5, 0, 0.45, high));            // pruned by the check
		q.put(item(6, 1, 0.42, high));            // 0.52: kept
		// With highs of 0.1 and mink 0.5, item 1 (0.6) and item 6 (0.42+0.1=0.52) remain; item 3
		// (0.4) falls below mink.
		q.prune(pruning, new double[] {0.1, 0.1}, 0.5);
		assertEquals(2, q.size());
		assertEquals(1, q.top().getId());
		q.remove(q.top());
		assertEquals(6, q.top().getId());
	}
}
