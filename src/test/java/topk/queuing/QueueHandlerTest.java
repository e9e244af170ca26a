/*
 * Builds three items scored in two lists and feeds them to QueueHandler in an order that is not
 * their score order, so top has to rank by best score. The same highs array scores the items and
 * is passed to top, prune, stop and drop. Rebuild and pruning then change the best scores and the
 * set of queued items, and the tests check them through top and remove, whose result shows whether
 * an item was still queued.
 */
package topk.queuing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

import topk.qe.ArrayIndexList;
import topk.qe.IndexItem;
import topk.qe.IndexItemImpl;
import topk.qe.IndexPruning;
import topk.query.Keyword;
import topk.query.Query;
import topk.scoring.DocumentScore;
import topk.scoring.TermScore;

/**
 * QueueHandler over RBTreeQueues: enqueueing by the three queuing methods, top, remove,
 * rebuild, prune, drop and stop.
 */
public class QueueHandlerTest {

	/**
	 * Must be declared before i1 to i3: their initializers call item(), which reads high, and it
	 * would still be null if it came later. Each best score below is the seen score plus the other
	 * list's high.
	 */
	private double[] high = { 0.5, 0.4 };
	/** Seen in list 0 (0.5, best 0.9), in list 1 (0.3, best 0.8), in list 0 (0.2, best 0.6). */
	private IndexItem i1 = item(1, 0, 0.5), i2 = item(2, 1, 0.3), i3 = item(3, 0, 0.2);

	private IndexItem item(long id, int list, double score) {
		IndexItem item = new IndexItemImpl(id, 2, new DocumentScore(), new TermScore());
		item.update(list, score, high);
		return item;
	}

	/**
	 * Enqueued as i3, i1, i2, so neither the first nor the last inserted item is the best one.
	 */
	private QueueHandler handler(int queuing) {
		QueueHandler qh = new QueueHandler();
		qh.enqueue(i3, queuing);
		qh.enqueue(i1, queuing);
		qh.enqueue(i2, queuing);
		return qh;
	}

	private IndexPruning pruning() throws Exception {
		Query q = new Query();
		q.expand(new Keyword("a", 1.0, 0.0));
		q.expand(new Keyword("b", 1.0, 0.0));
		Hashtable lists = new Hashtable();
		lists.put("a", new ArrayIndexList("a", 0));
		lists.put("b", new ArrayIndexList("b", 0));
		return new IndexPruning(q, lists);
	}

	@Test
	public void queuesTopsAndRemovesByBestScore() {
		// One queue for SINGLE_QUEUE and two for M_QUEUES, since the items were seen in list 0 and
		// in list 1.
		assertEquals(1, handler(QueueHandler.SINGLE_QUEUE).size());
		assertEquals(2, handler(QueueHandler.M_QUEUES).size());
		QueueHandler qh = handler(QueueHandler.EXP_QUEUES);
		assertEquals(2, qh.size());
		assertEquals(3, qh.pqInserts);
		// i1 has the highest best score, 0.9.
		assertSame(i1, qh.top(high));
		assertTrue(qh.remove(i1));
		assertFalse(qh.remove(i1));
		assertSame(i2, qh.top(high));
		// an item queued again replaces its old entry
		qh.enqueue(i3, QueueHandler.EXP_QUEUES);
		assertTrue(qh.remove(i3));
		assertFalse(qh.remove(i3));
	}

	@Test
	public void rebuildKeepsOpenItemsUpToQueueSize() {
		QueueHandler qh = handler(QueueHandler.SINGLE_QUEUE);
		try {
			PriorityQueue.QUEUE_SIZE = 2;
			// With highs of 0.1, i1 gets 0.6, i2 gets 0.4 and i3 gets 0.3; a queue size of 2 drops
			// i3.
			qh.rebuild(new double[] { 0.1, 0.1 });
			assertEquals(0.4, i2.getBestScore(), 1e-12);
			assertSame(i1, qh.top(high));
			assertFalse(qh.remove(i3));
			// With highs of 0, no item can gain any more, and the queue ends up empty.
			qh.rebuild(new double[] { 0, 0 });
			assertNull(qh.top(high));
		}
		finally {
			// Sets the shared static back to 10000 so later tests run with that queue size.
			PriorityQueue.QUEUE_SIZE = 10000;
		}
	}

	@Test
	public void pruneDropAndStopAgainstMink() throws Exception {
		IndexPruning p = pruning();
		double epsilon = IndexPruning.epsilon;
		IndexPruning.epsilon = 0;
		QueueHandler qh = handler(QueueHandler.SINGLE_QUEUE);
		// At mink 0.7, i3's best of 0.6 cannot reach it and i3 is pruned, while i1 (0.9) and i2
		// (0.8) stay.
		qh.prune(p, high, 0.7);
		assertFalse(qh.remove(i3));
		// Stops at 0.95, which is above every remaining best score, but not at 0.85, which i1's
		// 0.9 can still beat.
		assertTrue(qh.stop(p, high, 0.95));
		assertFalse(qh.stop(p, high, 0.85));

		qh = handler(QueueHandler.M_QUEUES);
		qh.drop(p, high, 0.85);
		assertSame(i1, qh.top(high));
		assertFalse(qh.remove(i2));
		// the dropped queue of list 1 takes no more items
		qh.enqueue(item(4, 1, 0.45), QueueHandler.M_QUEUES);
		assertEquals(3, qh.pqInserts);
		qh.remove(i1);
		assertSame(i3, qh.top(high));
		IndexPruning.epsilon = epsilon;
	}
}
