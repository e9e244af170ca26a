package topk.qe;

import cern.colt.map.OpenLongObjectHashMap;

import topk.scoring.DocumentScore;
import topk.scoring.TermScore;

/**
 * 
 * An implementation of <code>IndexCache</code> based on
 * a Colt hash map.
 * 
 */
public class IndexCacheImpl extends IndexCache {

    /** The map. */
    private OpenLongObjectHashMap map = new OpenLongObjectHashMap();
    
    /** Query size. */
    public int m;
    
    /** Document score. */
    private DocumentScore ds;
    
    /** Term score. */
    private TermScore ts;
    
    /**
     * Creates a new <code>IndexCacheImpl</code> instance.
     *
     * @param m query size.
     * @param ds document score.
     * @param ts term score.
     */
    public IndexCacheImpl(int m, DocumentScore ds, TermScore ts) {
        this.ds = ds;
        this.ts = ts;
        this.m = m;
    }

    /**
     * Push an index item into the cache.
     *
     * @param item the index item.
     */
    public void put(IndexItem item) {
        // Both map accesses lock the map, since the hash map is shared across callers.
        synchronized (map) {
            map.put(item.getId(), item);
        }
    }

    /**
     * Returns the corresponding index item, or a new one if it is not cached.
     *
     * @param docid the document id.
     *
     * @return the index item.
     */
    public IndexItem get(long docid) {
        IndexItem item = null;
        synchronized (map) {
            item = (IndexItem) map.get(docid);    
        }
        // A miss returns a fresh item with an all-false evaluation vector but does not add it to
        // the cache; callers must put() it to keep it.
        if (item == null) {
            item = new IndexItemImpl(docid, m, ds, ts);
        }
        return item;
    }
    
    /**
     * Returns the size of the index item cache.
     *
     * @return the size of the index item cache.
     */
    public int size() {
        return map.size();
    }
    
}
