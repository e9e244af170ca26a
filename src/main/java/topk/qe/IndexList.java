package topk.qe;

/**
 * Abstract index list class.
 * 
 */
public abstract class IndexList {
  
    /**
     * Returns the term associated to this index list.
     *
     * @return the term associated to this index list.
     */
    public abstract String getTerm();
    
    /**
     * Implements sequential access.
     *
     * @return the next index item.
     * 
     * @throws Exception if an error occurs.
     */
    public abstract IndexItem getNext() throws Exception;
    
    /**
     * Reset sequential index posting access.
     * 
     * @throws Exception if an error occurs.
     */
    public abstract void reset() throws Exception;

    /**
     * Returns the maximum score of this index list.
     * 
     * @return the maximum of this index list.
     * 
     * @throws Exception if an error occurs.
     */
    public abstract double getMaximumScore() throws Exception;
    
    /**
     * Returns the minimum score of this index list.
     * 
     * @return the minimum of this index list.
     * 
     * @throws Exception if an error occurs.
     */
    public abstract double getMinimumScore() throws Exception;

    /**
     * Implements score( i, docid ) random access.
     * 
     * @param docid the docid.
     *
     * @return the score.
     * 
     * @throws Exception if an error occurs.
     */
    public abstract double getScoreRandomAccess(long docid) throws Exception;
    
    /**
     * The size of this index list.
     *
     * @return the size of this index list.
     */
    public abstract int size();
    
    /**
     * Closes the index list.
     * 
     * @throws Exception if an error occurs.
     */
    public void close() throws Exception { }
    
}
