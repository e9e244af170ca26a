package topk.queuing;

import cern.colt.map.OpenLongObjectHashMap;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeMap;
import java.util.Vector;

import topk.qe.IndexItem;
import topk.qe.IndexPruning;

/**
 * Red-black tree for priority queue, manages IndexItem for query terms.
 * 
 * Items are key/value tuples
 * 
 *
 */


public class RBTreeQueue extends PriorityQueue {
	
	private TreeMap map;
	private OpenLongObjectHashMap keys;	
	private Random r;
	
	public RBTreeQueue() {		
		map = new TreeMap();
		keys = new OpenLongObjectHashMap();
		r = new Random();
	}
	
	/**
	 * Queues a scored document
	 * @param item a scored document
	 */
	public void put(IndexItem item) {		
		
		Double key = null;
		// The previous key must be removed first, since the map is keyed by score and not by id.
		if((key = (Double)keys.get(item.getId())) != null)
			remove(item);
				
		// A random offset below 0.00001 keeps equal best scores from landing on the same TreeMap
		// key and overwriting each other; with best score 2.0 the key lies just under 0.5.
		// Ascending keys put the highest best score first.
		key = new Double(1.0/(item.getBestScore() + r.nextDouble()/100000.0));		
						
		keys.put(item.getId(), key);
		map.put(key , item);				
	}
	
	
	/**
	 * @return the item with the highest best-score
	 */
	public IndexItem top() {	
		if(map.size() == 0)
			return null;
		
		// The smallest key belongs to the highest best score.
		Double firstkey = (Double)map.firstKey();
		return (IndexItem)map.get(firstkey);
	}	
	
	
	/**
	 * Removes query result from list
	 * @param item
	 * @return boolean if element was removed or not
	 */
	public boolean remove(IndexItem item) {	
		Double key = (Double)keys.get(item.getId());		
		if(key != null) {			
			map.remove(key);		
			keys.removeKey(item.getId());					
		} 
		
		if(key != null)
			return true;			
		
		return false;	
	}	

	
	/**
	 * Updates the queue with new worst-case/best-case
	 * scores.
	 */
	public void rebuild(double[] high) {				
		TreeMap newMap = new TreeMap();
		Iterator iterator = iterator();		
		
		while(iterator.hasNext()) {							
			IndexItem item = (IndexItem)iterator.next();
			item.update(high);
			
			// for remove duplicates
			if(item.getWorstScore() < item.getBestScore()) {					
				Double key = new Double(1.0/(item.getBestScore() + r.nextDouble()/100000.0));									
				newMap.put(key, item);				
			}						
		}
		
		// re-insert items		
		clear();
		iterator = newMap.values().iterator();		
		int t = 0;
		// newMap iterates in ascending key order, so the cap keeps the highest best scores.
		while(iterator.hasNext() && t < PriorityQueue.QUEUE_SIZE) {							
			put((IndexItem)iterator.next());		
			t++;
		}		
	}
	
	
	/**
	 * Drop items from the queue, if their potential
	 * is smaller than the current min-k
	 * @param pruning candidate pruning check
	 * @param high high-water markers for the posting lists
	 * @param mink current threshold
	 */
	public void prune(IndexPruning pruning, double[] high, double mink) {		
		
		// keep only the items that can still exceed the min-k
		IndexItem item;
		Vector newMap = new Vector();
		Iterator iterator = iterator();
		double bestscore;
		
		while(iterator.hasNext()) {
			item = (IndexItem)iterator.next();	
			bestscore = item.bestscore(high);						
			
			// Keeps an item only if its score range is still open, it can exceed mink and the
			// pruning check does not reject it.
			if(item.getWorstScore() < bestscore 
					&& mink < bestscore			    
					&& !pruning.checkCandidate(item, high , mink))					
			{	
				newMap.add(item);				
			}
		}
		
		// re-insert items
		clear();		
		Enumeration e = newMap.elements();
		while(e.hasMoreElements()) {							
			put((IndexItem)e.nextElement());		
		}			
	}
	
	
	private Iterator iterator() {
		return map.values().iterator();
	}
	
	
	public void clear() {
		map = new TreeMap();
		keys = new OpenLongObjectHashMap();
	}
	
	public int size() {
		return map.size();
	}
}
