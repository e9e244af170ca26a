package topk.qe;

import java.io.Serializable;
import java.util.Random;
import java.util.TreeMap;

/**
 * 
 * Implementation of an extended array index list.
 * 
 */
public class ExArrayIndexList extends IndexList implements Serializable {

    /** The term of this index list. */
    public String term;
    
    /** The docids. */
    public long[] docid;
    
    /** The scores. */
    public double[] score;
    
    /** The best terms. */
    public String[][] maxterms;
    
    /** The best scores. */
    public double[][] maxscores;
    
    /** Lower bounds of the document scores. */
    public double minDocScores[];
    
    /** The size of this extended index list. */
    int size;
    
    /** Cursor in case it is consumed sequentially. */
    int cursor;
    
    /** The number of fetches. */
    public int accesses;
    
    /** The lowest score. */
    public double minScore;
    
    /** The highest score. */
    public double maxScore;
    
    /**
     * Creates a new <code>ExArrayIndexList</code> instance.
     *
     * @param term the term.
     * @param size the maximum size of this index list.
     */
    public ExArrayIndexList(String term, int size) {
        this.term = term;
        this.size = size;
        this.cursor = 0;
        
        docid = new long[size];
        score = new double[size];
        minDocScores = new double[size];
        // These default rows are replaced wholesale by setDocidScoreAt, which stores the caller's
        // arrays without copying.
        maxterms = new String[size][16];
        maxscores = new double[size][16];
        
        minScore = Double.MAX_VALUE;
        maxScore = Double.MIN_VALUE;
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
     * Sequential access.
     *
     * @return the next index item.
     * 
     * @throws Exception if an error occurs.
     */
    public IndexItem getNext() throws Exception {
        if (cursor >= size) {
            return null;
        }
        IndexItem it = new IndexItemImpl(docid[cursor], score[cursor]);
        cursor++;
        return it;
    }
    
    /**
     * Resets the sequential cursor.
     *
     * @throws Exception if an error occurs.
     */
    public void reset() throws Exception {
        cursor = 0;
        // Assumes entries are kept in descending score order and at least one entry exists.
        this.maxScore = score[0];
        this.minScore = score[this.score.length-1];
    }
    
    /**
     * Sets an entry.
     *
     * @param index the index position.
     * @param docid the docid.
     * @param score the score.
     * @param terms the terms.
     * @param termScores the scores.
     * @param minDocScore lower bound for pruning.
     */
    public void setDocidScoreAt(int index, long docid, double score, String[] terms, double[] termScores, double minDocScore) {
        this.docid[index] = docid; 
        this.score[index] = score; 
        this.maxterms[index] = terms; 
        this.maxscores[index] = termScores;
        this.minDocScores[index] = minDocScore;
    }
    
    /**
     * Returns the score at a specific index position.
     *
     * @param index the index position.
     *
     * @return the score at a specific index position.
     */
    public double getScoreAt(int index) {
        return score[index];
    }
    
    /**
     * Returns the docid at a specific index position.
     *
     * @param index the index position.
     *
     * @return the docid at a specific index position.
     */
    public long getDocidAt(int index) {
        return docid[index];
    }
    
    /**
     * Replaces an item.
     *
     * @param item the item to insert.
     *
     * @return the item with the lowest score after the replacement.
     */
    public IndexItem replaceItem(IndexItem item) {
        double minmin = Double.MAX_VALUE;
        // If the docid is already present its slot is overwritten; otherwise the slot with the
        // lowest score is the replacement target.
        double oldmin = Double.MAX_VALUE; int oldminindex = lookup(item.getId());
        if (oldminindex < 0) {
            for (int i = 0; i < size; i++) {
                if (score[i] < oldmin) {
                    oldmin = score[i];
                    oldminindex = i;
                }
            }
        }
        // The new item replaces the target only if its worst score is at least the old score; ties
        // replace.
        if (score[oldminindex] <= item.getWorstScore()) {
            docid[oldminindex] = item.getId();
            score[oldminindex] = item.getWorstScore();
        }
        // A second scan finds the lowest score after the replacement, which is what the caller
        // receives.
        for (int i = 0; i < size; i++) {
            if (score[i] < minmin) {
                minmin = score[i];
                oldminindex = i;
            }
        }
        return new IndexItemImpl(docid[oldminindex], score[oldminindex]);
    }
    
    /**
     * Returns a random access score.
     *
     * @param docid the docid.
     *
     * @return a random access score.
     * 
     * @throws Exception if an error occurs.
     */
    public double getScoreRandomAccess(long docid) throws Exception {
        return getDocidScoreSequentialAccess(docid);
    }
    
    /**
     * Sequential "random access".
     *
     * @param docid the docid.
     *
     * @return the sequential random access score.
     */
    public double getDocidScoreSequentialAccess(long docid) {
        accesses = 0;
        for (int i = 0; i < size; i++) {
            accesses++;
            if (this.docid[i] == docid) {
                return this.score[i];
            }
        }
        return 0;
    }
    
    /**
     * Returns the length of this extended index list.
     *
     * @return the length of this extended index list.
     */
    public int size() {
        return size;
    }
    
    /**
     * Checks if a document is contained.
     *
     * @param docid the docid.
     *
     * @return true iff the document is contained.
     * 
     * @throws Exception if an error occurs.
     */
    public boolean contains(long docid) throws Exception {
        // A stored score of 0 or below reads as not contained.
        return getScoreRandomAccess(docid) > 0;
    }
    
    /**
     * Positional lookup.
     *
     * @param docid the docid.
     *
     * @return the index, or -1 if not found.
     */
    public int lookup(long docid) {
        for (int i = 0; i < size; i++) {
            if (this.docid[i] == docid) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Returns the minimum score.
     *
     * @return the minimum score.
     */
    public double getMinimumScore() {
        // Reads the entry at position size - 1; only the ordering of the entries determines
        // whether this is the minimum.
        return this.score[size - 1];
    }
    
    /**
     * Returns the maximum score.
     *
     * @return the maximum score.
     */
    public double getMaximumScore() {
        return this.score[0];
    }
    
    /**
     * String representation.
     *
     * @return the string representation.
     */
    public String toString() {
        TreeMap map = new TreeMap();
        Random random = new Random(); 
        for (int i = 0; i < size; i++) {
            // A tiny docid-based offset keeps equal scores from colliding as TreeMap keys, e.g.
            // score 0.5 with docid 12345 gives key 0.5 + 2345e-14.
            map.put(new Double(score[i] + (docid[i] % 10000.0) * Math.pow(10, -14)), new Integer(i));
        }
        String str = "I[" + term + "]=";
        // Keys are taken from the largest down, so the output lists entries by descending score.
        for (int i = 0; i < size && map.size() > 0; i++) {
            Double d = (Double) map.lastKey();
            Integer key = (Integer) map.get(d);
            map.remove(d);
            str += "\n  " + i + ". " + docid[key.intValue()] + " @ " + score[key.intValue()];
        }
        return str;
    }
    
}
