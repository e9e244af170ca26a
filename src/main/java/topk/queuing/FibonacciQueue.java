package topk.queuing;

import cern.colt.map.OpenLongObjectHashMap;

import java.util.Enumeration;
import java.util.Vector;

import topk.qe.IndexItem;
import topk.qe.IndexPruning;

/**
 * Fibonacci heap implementation for priority queue, manages
 * IndexItems documents for query terms.
 * 
 * Items are key/value tuples.
 * 
 *
 */

public class FibonacciQueue extends PriorityQueue {	
	
	private FibonacciHeap heap;		
	/**
	 * Maps item id to its heap node, so remove() can delete by id.
	 */
	private OpenLongObjectHashMap nodes;				
	
	public FibonacciQueue() {				
		heap = new FibonacciHeap();	
		nodes = new OpenLongObjectHashMap();
	}
	
	/**
	 * Queues a scored document
	 * @param item a scored document
	 */
	public void put(IndexItem item) {		
		
		QueueNode node = null;		
		// An item is held at most once; a re-queued item is first removed so the id map and the
		// heap stay in step.
		if((node = (QueueNode) nodes.get(item.getId())) != null)
			remove(item);
				
		// The heap extracts its minimum, so the key is the reciprocal of the best score: a best
		// score of 4.0 gives key 0.25 and sorts ahead of 2.0 with key 0.5. A best score of zero
		// gives an infinite key.
		double key = 1.0/item.getBestScore();			
		node = new QueueNode(item, key);	
						
		nodes.put(item.getId(), node);
		heap.insert(node, key);				
	}
	
	
	/**
	 * @return the item with the highest best-score
	 */
	public IndexItem top() {			
		if(heap.size() == 0)
			return null;
		
		QueueNode node = (QueueNode)heap.min();	
		return node.item;
	}	
	
	
	/**
	 * Removes the given item from queue
	 * @param item
	 * @return boolean if element was removed or not
	 */
	public boolean remove(IndexItem item) {	
		QueueNode node = (QueueNode)nodes.get(item.getId());		
		if(node != null) {			
			heap.delete(node);
			nodes.removeKey(item.getId());					
		} 
		
		if(node != null)
			return true;			
		
		return false;	
	}	
	
	
	
	/**
	 * Updates the queue with new lower bounds
	 */
	public void rebuild(double[] high) {			
		FibonacciHeap newHeap = new FibonacciHeap();	
		QueueNode node;
		while(heap.size() > 0) {			
			node = (QueueNode)heap.removeMin();
			IndexItem item = node.item;
			item.update(high);
			
			// for remove duplicates
			if(item.getWorstScore() < item.getBestScore()) {
				// Items whose worst and best score meet are dropped here, since their score can no
				// longer change.
				double key = 1.0/item.getBestScore();				
				node = new QueueNode(item, key);				
				newHeap.insert(node, key);				
			}			
		}
			
		// re-insert items		
		clear();		
		IndexItem item;
		// Only the QUEUE_SIZE items with the highest best score survive a rebuild; the rest are
		// dropped, not kept for later.
		for(int t = 0; ((newHeap.size() > 0) && (t < PriorityQueue.QUEUE_SIZE)); t++) {
			node = (QueueNode)newHeap.removeMin();
			item = node.item;			
			put(item);		
		}	
	}
	
	
	
	/**
	 * Drop items from the queue, their maximal potential
	 * is smaller than the current min-k
	 */
	public void prune(IndexPruning pruning, double[] high, double mink) {			
		QueueNode node;
		IndexItem item;
		Vector newHeap = new Vector();
		double bestscore;
		
		// Items are drained from the heap and kept only while they can still beat mink and pass
		// the candidate check; unlike rebuild there is no size cap.
		while(heap.size() > 0) {			
			node = (QueueNode)heap.removeMin();
			item = node.item;			
			bestscore = item.bestscore(high);						
			
			// for remove duplicates
			if(item.getWorstScore() < bestscore 
				&& mink < bestscore			    
				&& !pruning.checkCandidate(item, high , mink))					
			{	
				newHeap.add(item);								
			}						
		}
			
		// re-insert items		
		clear();				
		Enumeration iterator = newHeap.elements();		
		while(iterator.hasMoreElements()) {
			item = (IndexItem)iterator.nextElement();				
			put(item);		
		}	
	}
	
	
	public int size() {
		return heap.size();
	}
	
	public void clear() {
		heap = new FibonacciHeap();	
		nodes = new OpenLongObjectHashMap();
	}	
	
	
	
	/**
	 * Heap node carrying the queued item; its key is fixed at insertion.
	 */
	static class QueueNode extends FibonacciHeap.Node {
		public IndexItem item;
		public QueueNode(IndexItem item, double key) {
			super(key);
			this.item = item;
		}
	}
	
	
}
