package topk.queuing;

import cern.colt.map.OpenIntObjectHashMap;

import java.util.HashSet;

import topk.qe.IndexItem;
import topk.qe.IndexPruning;

/**
 * 
 * QueueHandler will manage its queues for IndexItems
 * either with a single queue or multiple queues.
 * 
 * An item/IndexItem is inserted in a queue chosen by the queuing method.
 * 
 *
 */

public class QueueHandler {
	
	// queues in the queue handler including low-frequency queues
	private OpenIntObjectHashMap queues;	
	
	// high-frequencies that cannot be filled any more
	private HashSet skippedQueues;	
	
	public QueueHandler() {		
		queues = new OpenIntObjectHashMap();	
		skippedQueues = new HashSet();
		pqRebuilds=pqRemoves=pqInserts=pqSelectMins=0;
	}
	
	
	/**
	 * Queues a scored document
	 * @param item a scored document
	 */
	public synchronized void enqueue(IndexItem item, int QUEUING) {
		// Any other QUEUING value leaves the item unqueued.
		if(QUEUING == SINGLE_QUEUE)
			put(item, SINGLE_QUEUE);
		else if(QUEUING == M_QUEUES)
			put(item, item.E_firstIndex());
		else if(QUEUING == EXP_QUEUES)
			put(item, item.E_index());
	}	
	
	
	private void put(IndexItem item, int index) {		
		
		PriorityQueue queue = 	(PriorityQueue)queues.get(index);
		
		if(queue == null) {
			 // Every new slot gets a red-black tree queue, created lazily on first use of that
			 // index.
			 queue = new RBTreeQueue();
			queues.put(index, queue);
		}
		
		// A queue dropped by drop() stays skipped, so later items routed to it are discarded
		// silently.
		if(skippedQueues.contains(queue))
			return;
		
		synchronized(queue) {
			queue.put(item);
		}
		pqMaxSize = Math.max(pqMaxSize, queue.size());
		pqInserts++;
	}
	
	
	/**
	 * @return the item with the highest best-score over all queues
	 */
	public synchronized IndexItem top(double[] high) {	
		
		IndexItem best = null;
		// Double.MIN_VALUE is the smallest positive double, so a best score of zero or below is
		// never chosen.
		double bestscore = Double.MIN_VALUE;
		IndexItem item;
		PriorityQueue pq;
		synchronized(queues) {
			for(int i = 0; i < queues.size(); i++) {
				item = null;
				pq = (PriorityQueue)queues.values().get(i);
				// bestPerQueue also removes exhausted items from each queue it looks at, so top()
				// can shrink queues.
				if((item = bestPerQueue(pq, high)) != null) 
					if(item.getBestScore() > bestscore) {
						bestscore = (best = item).getBestScore();
						pqSelectMins++;
					}
			}	
		}
		
		return best;	
	}	
	
	
	/**
	 * Removes query result from list
	 * @param item
	 * @return boolean if element was removed or not
	 */
	public synchronized boolean remove(IndexItem item) {
		boolean removed = false;
		PriorityQueue pq;
		for(int i = 0; i < queues.size(); i++) {
			pq = (PriorityQueue)queues.values().get(i);
			synchronized(pq) {
				if(pq.remove(item)) {
					removed = true;
					pqRemoves++;
				}
			}
		}
		return removed;	
	}
	
	
	/**
	 * Rebuilds queues using new lower/upper bounds
	 * and removing worst-case duplicates
	 */
	public synchronized void rebuild(double[] high) {		
		for(int i = 0; i < queues.size(); i++) {
			PriorityQueue queue = (PriorityQueue)queues.values().get(i);
			queue.rebuild(high);
			pqRebuilds++;
		}	
	}
	
	

	/**
	 * Prunes the items of all queues
	 */
	public synchronized void prune(IndexPruning indexPruning, double[] high, double mink) {		
		
		// go through all queues and drop the items that can no longer
		// exceed the min-k
		for(int i = 0; i < queues.size(); i++) {
			PriorityQueue queue = (PriorityQueue)queues.values().get(i);			
			queue.prune(indexPruning, high, mink);
		}	
	}
	
	
	
	/**
	 * Drop queues if the best candidate in the queues got rid of 
	 */
	public synchronized void drop(IndexPruning indexPruning, double[] high, double mink) {
		
		PriorityQueue queue;
		IndexItem localBest;
		
		// go through all queues, get best candidate per queue
		for(int i = 0; i < queues.size(); i++) {
			queue = (PriorityQueue)queues.values().get(i);			
			if(queue.size() > 0) {
				localBest = bestPerQueue(queue, high);
				if(localBest != null) {					
					// check if remaining max-scores are smaller mink					
					if(localBest.getBestScore() <= mink
						|| indexPruning.checkCandidate(localBest, high, mink)) {
						// remove this queue						
						queue.clear();
						// Once a queue's best candidate cannot exceed mink, the queue is emptied
						// and marked skipped for the rest of the run.
						skippedQueues.add(queue);
					}					
				}
			}			
		}			
	}

	
	/**
	 * Check stopping
	 */
	public synchronized boolean stop(IndexPruning indexPruning, double[] high, double mink) {
		
		PriorityQueue queue;		
		IndexItem localBest;	
		// Stopping holds only when no queue has a candidate scoring above mink that also passes
		// the pruning check; one such item is enough to continue.
		boolean doStop = true;
		
		// go through all queues and look at queue.top
		for(int i = 0; i < queues.size(); i++) {
			queue = (PriorityQueue)queues.values().get(i);			
			if(queue.size() > 0) {
				localBest = bestPerQueue(queue, high);
				if(localBest != null) {					
					// check if the maxscore is larger mink					
					if(mink < localBest.getBestScore()
					   && !indexPruning.checkCandidate(localBest, high, mink)) {
						doStop = false;						
						break;
					}					
				}
			}			
		}	
		
		return doStop;
	}
	
	
	
	/**
	 * Types of available queuing methods
	 */
	public static final int SINGLE_QUEUE = 0;
	public static final int M_QUEUES = 1;
	public static final int EXP_QUEUES = 2;	
	public int pqInserts;
	public int pqRemoves;
	public int pqRebuilds;
	public int pqSelectMins;
	public int pqMaxSize = 0;
	
	
	public int size() {
		return queues.size();
	}
	
	
	// best item per queue, dropping items whose worst-score equals their best-score
	private IndexItem bestPerQueue(PriorityQueue queue, double[] high) {
		IndexItem item;	
		double bestscore = 0;
		
		if(queue.size() == 0)
			return null;			
		
		// Pops items whose worst score equals their freshly computed best score; if the queue
		// empties, the last such item is still returned.
		do {		
			item = queue.top();			
			bestscore = item.bestscore(high);			
			if(item.getWorstScore() == bestscore) {
				if(queue.remove(item))
					pqRemoves++;
			}
		} while((queue.size() > 0) && (item.getWorstScore() == bestscore));		
		return item;		
	}
	
	
}
