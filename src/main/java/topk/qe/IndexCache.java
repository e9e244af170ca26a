package topk.qe;

/**
 * Abstract index cache.
 * 
 */
public abstract class IndexCache {
    
    /**
     * Returns the corresponding index item.
     *
     * @param docid the document id.
     *
     * @return the index item.
     */
    public abstract IndexItem get(long docid);
    
    /**
     * Pushes an index item into the cache.
     *
     * @param item the index item.
     */
    public abstract void put(IndexItem item);
    
    /**
     * Returns the size of the cache.
     *
     * @return the size of the cache.
     */
    public abstract int size();

}
