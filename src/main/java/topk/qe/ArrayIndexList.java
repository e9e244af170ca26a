package topk.qe;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A simple implementation of an index list interface,
 * based on an array of <code>docid, score</code> pairs.
 * 
 */
public class ArrayIndexList extends IndexList implements Serializable {
	
    private String term;
    public long[] docid;
    public double[] score;
    private int size;
    private int accesses;
    private double minScore;
    private double maxScore;
    private int cursor;
    
  
    
    /**
     * Creates a new <code>ArrayIndexList</code> instance.
     *
     * @param term the term.
     * @param size the maximum index list length.
     */
    public ArrayIndexList(String term, int size) {
        this.term = term;
        this.size = size;
        
        docid = new long[size];
        score = new double[size];
        minScore = Double.MAX_VALUE;
        // Double.MIN_VALUE is the smallest positive double, not the most negative one; both bounds
        // only become list values after reset().
        maxScore = Double.MIN_VALUE;
        cursor = 0;
        
        Arrays.fill(docid, 0);
        Arrays.fill(score, 0);
    }
    
    /**
     * Returns the term.
     *
     * @return the term.
     */
    public String getTerm() {
        return term;
    }
    
    /**
     * Sets the <code>docid, score</code> pair at a specific position.
     *
     * @param index the position.
     * @param docid the docid
     * @param score the score.
     */
    public void setDocidScoreAt(int index, long docid, double score) {
        this.docid[index] = docid; 
        this.score[index] = score; 
    }
    
    /**
     * Sequential access to index list elements.
     *
     * @return the current <code>IndexItem</code> instance.
     * 
     * @throws Exception if an error occurs.
     */
    public IndexItem getNext() throws Exception {
        // Returns null once all size entries were read; reset() is the only way to rewind.
        if (cursor >= size) {
            return null;
        }
        IndexItem it = new IndexItemImpl(docid[cursor], score[cursor]);
        cursor++;
        return it;
    }
    
    /**
     * Resets the current docid.
     *
     * @throws Exception if an error occurs.
     */
    public void reset() throws Exception {
        cursor = 0;
        // Assumes the arrays are sorted by descending score and size is at least one, otherwise
        // this throws on an empty list.
        this.maxScore = score[0];
        // Uses the physical array end, not size, so both must be equal for the minimum to be the
        // last entry.
        this.minScore = score[this.score.length-1];
    }
    
    /**
     * Returns a score for a specific document id.
     * 
     * @param docid the document id.
     *
     * @return a score for the specified id.
     * 
     * @throws Exception if an error occurs.
     */
    public double getScoreRandomAccess(long docid) throws Exception {
        return getScoreSequentialAccess(docid);
    }
    
    /**
     * Returns a score for a specific document id, 
     * after doing a sequential search in the list.
     * 
     * @param docid the document id.
     *
     * @return a score for the specified id.
     */
    private double getScoreSequentialAccess(long docid) {
        // accesses counts probes of the last lookup only, e.g. a match at position 3 leaves it at
        // 4.
        accesses = 0;
        for (int i = 0; i < size; i++) {
            accesses++;
            if (this.docid[i] == docid) {
                return this.score[i];
            }
        }
        // A missing docid scores 0, so a stored score of 0 cannot be told apart from absence.
        return 0;
    }
    
    /**
     * Returns the length of this index list.
     *
     * @return the length of this index list.
     */
    public int size() {
        return size;
    }
    
    /**
     * Returns the low value of the score predicate.
     *
     * @return the low value of the score predicate.
     */
    public double getMinimumScore() {
        return this.minScore;
    }
    
    /**
     * Returns the high value of the score predicate.
     *
     * @return the high value of the score predicate.
     */
    public double getMaximumScore() {
        return this.maxScore;
    }
    
}
