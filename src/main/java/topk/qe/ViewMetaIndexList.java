/*
 * Merges the index lists of a meta keyword's expansion items into one stream in roughly descending
 * weighted score, weighting each list by its item's alpha. Each phrase among the items becomes one
 * phrase list, and every other item becomes one plain list. Each list's head item and weighted
 * head score sit in parallel arrays indexed like indexLists. Reads stay on the current list while
 * its weighted head is at least the best other head, then move to the leading list. reset must run
 * before getNext returns items.
 */
package topk.qe;

import java.sql.Connection;
import java.util.HashSet;
import java.util.Iterator;

import topk.query.MetaKeyword;
import topk.query.Phrase;
import topk.query.QueryItem;

public class ViewMetaIndexList extends IndexList {
	
	private MetaKeyword metaKeyword;
	
	private IndexList[] indexLists;
	private IndexItem[] curItems;
	private double[] similarities;
	private double[] maxScores;
	private double[] curScores;

	private double threshold;
	private int cur;
	
	private int size;

	public ViewMetaIndexList(MetaKeyword metaKeyword, Connection con, int prefetch) throws Exception {
	    
		this.metaKeyword = metaKeyword;
		
		// Phrase members share one property object, so the set holds each such phrase once.
		HashSet h = new HashSet();
		
		for (int i = 0; i < metaKeyword.size(); i++) {
			if (metaKeyword.get(i).getProperty() == null || !(metaKeyword.get(i).getProperty() instanceof Phrase)) {
				h.add(metaKeyword.get(i));
			}
			else {
				h.add(metaKeyword.get(i).getProperty());
			}
		}
		
		
		indexLists = new IndexList[h.size()];
		
		curItems = new IndexItem[h.size()];
		similarities = new double[h.size()];
		maxScores = new double[h.size()];
		curScores = new double[h.size()];
		
		int i = 0;
		
		for (Iterator it = h.iterator(); it.hasNext(); ) {
			Object object = it.next();
			
			if (object instanceof Phrase) {
			    indexLists[i] = new ViewIndexList((Phrase) object, con, prefetch);
				// A phrase list is weighted by the alpha of its first item.
				similarities[i] = ((Phrase) object).get(0).getAlpha();
			}
			else {
				indexLists[i] = new DBIndexList(((QueryItem) object).getValue(), con, prefetch);
				similarities[i] = ((QueryItem) object).getAlpha();
			}
			i++;
		}
	
		size = 0;
    }
	
	/**
	 * Primes each list with its first item; size counts the items read since this reset.
	 */
	public void reset() throws Exception {
		size = 0;
		for (int i = 0; i < indexLists.length; i++) {
			indexLists[i].reset();
			
			IndexItem nextItem = indexLists[i].getNext();
			
			if (nextItem != null) {
				size++;
				
				curItems[i] = nextItem;
				curScores[i] = curItems[i].getWorstScore() * similarities[i];
				maxScores[i] = nextItem.getWorstScore();
			}
			else if (nextItem == null) {
				curItems[i] = null;
				curScores[i] = 0.0;
			}
		}
		
		// cur is assigned before getThreshold is called, because getThreshold skips the list at
		// index cur.
		cur = getMaxDim();
		threshold = getThreshold();
	}
	
	/**
	 * Returns the old head of the current list and then advances that list. Example: weighted
	 * heads 0.8 and 0.5 give a threshold of 0.5; a next head of 0.6 keeps the list, while 0.4
	 * switches to the other list and the threshold becomes 0.4.
	 */
	public IndexItem getNext() throws Exception {
		if (cur < 0) {
			return null;
		}
		
		int curDim = cur;
		IndexItem curItem = curItems[cur];
		
		IndexItem nextItem = indexLists[cur].getNext();
		
		if (nextItem != null) {
			size++;
			
			curItems[cur] = nextItem;
			curScores[cur] = curItems[cur].getWorstScore() * similarities[cur];
			
			// The current list is kept while its weighted score stays at or above the best other
			// weighted head; below it the leading list is picked again.
			if (curScores[cur] < threshold) {
				cur = getMaxDim();
				threshold = getThreshold();
			}
		}
		else if (nextItem == null) {
			curItems[cur] = null;
			curScores[cur] = 0.0;
			
			cur = getMaxDim();
			threshold = getThreshold();
		}
		
		if (curItem != null) {
			// The returned item carries the weighted score, not the underlying list's raw score.
			curItem = new IndexItemImpl(curItem.getId(), curItem.getWorstScore() * similarities[curDim]);
		}
		
		
		return curItem;
	}
	
	/**
	 * Uses the raw first-head scores recorded at reset, so it returns 0 before the first reset.
	 */
	public double getMaximumScore() throws Exception {
		double max = 0;
	    
		for (int i = 0; i < indexLists.length; i++) {
			double s = maxScores[i] * similarities[i];
			
			if (s > max) {
				max = s;
			}
		}
		
		return max;
	}
	
	public double getMinimumScore() throws Exception {
		double min = Double.MAX_VALUE;
	    
		for (int i = 0; i < indexLists.length; i++) {
			double s = indexLists[i].getMinimumScore() * similarities[i];
			
			if (s < min) {
				min = s;
			}
		}
		
		return min;
	}
	
	public double getScoreRandomAccess(long id) throws Exception {
		// Double.MIN_VALUE is the smallest positive double, so that value comes back when every
		// list scores 0 for the id.
		double max = Double.MIN_VALUE;
		
		for (int i = 0; i < indexLists.length; i++) {
			double s = indexLists[i].getScoreRandomAccess(id) * similarities[i];
			
			if (s > max) {
				max = s;
			}
		}
		
		return max;
	}

	public String getTerm() {
		return "META_INDEXLIST[" + metaKeyword.toString() + "]";
	}

	public int size() {
		return size;
	}
	
	public void close() throws Exception {
		for (int i = 0; i < indexLists.length; i++) {
			indexLists[i].close();
		}
	}
	
	/**
	 * Returns -1 when no head scores above 0, which ends getNext; ties go to the lowest index.
	 */
	private int getMaxDim() {
		int dim = -1;
		double max = 0;
		
		for (int i = 0; i < curScores.length; i++) {
			if (curScores[i] > max) {
				max = curScores[i];
				dim = i;
			}
		}
		
		return dim;
	}
	
	private double getThreshold() {
		double max = 0;

		for (int i = 0; i < curScores.length; i++) {
			if (i != cur && curScores[i] > max) {
				max = curScores[i];
			}
		}
		
		return max;
	}

}
