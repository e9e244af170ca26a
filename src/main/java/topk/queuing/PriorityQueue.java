package topk.queuing;

import topk.qe.IndexItem;
import topk.qe.IndexPruning;

/**
 * Base class for priority queue, manages
 * IndexItems for query terms.
 * 
 */

public abstract class PriorityQueue {					
	
	/**
	 * Upper bound on items kept after a rebuild; shared by every queue since it is static and
	 * mutable.
	 */
	public static int QUEUE_SIZE = 10000;			
	
	
	/**
	 * Queues a scored document
	 * @param item a scored document
	 */
	public abstract void put(IndexItem item);	
	
	
	
	/**
	 * @return the item with the highest best-score
	 */
	public abstract IndexItem top();
	
	
	
	/**
	 * Removes query result from list
	 * @param item
	 * @return boolean if element was removed or not
	 */
	public abstract boolean remove(IndexItem item);	
	
	
	
	/**
	 * Update scores in the queue
	 */
	public abstract void rebuild(double[] high);	
	

	
	/**
	 * Drop items from the queue, if their maximal potential
	 * is smaller than current min-k
	 * @param pruning candidate pruning check
	 * @param high the high-water marks for the lists
	 * @param mink the current threshold
	 */
	public abstract void prune(IndexPruning pruning, double[] high, double mink);
	
	/**
	 * Number of queued items.
	 */
	public abstract int size();
	
	public abstract void clear();	
	
}
