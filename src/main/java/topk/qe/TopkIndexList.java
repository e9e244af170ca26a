package topk.qe;

/**
 * 
 * The result list of a top-k query: a fixed number of slots holding the
 * best index items by worst score, kept in descending order of worst score.
 * Slots start empty, as items with worst score 0.
 * The items themselves are kept, not copies.
 * 
 */
public class TopkIndexList extends IndexList {

    /** The term. */
    private String term;
    
    /** The slots, in descending order of worst score. */
    private IndexItem[] items;
    
    /** Position of sequential access. */
    private int cursor;
    
    /**
     * Creates a new <code>TopkIndexList</code> instance.
     *
     * @param term the term.
     * @param size the number of slots.
     */
    public TopkIndexList(String term, int size) {
        this.term = term;
        // Every slot holds an item from the start, so getItemAt and the score getters never meet
        // null.
        items = new IndexItem[size];
        for (int i = 0; i < size; i++) {
            items[i] = new IndexItemImpl(0, 0);
        }
        cursor = 0;
    }
    
    /**
     * Puts the item in place of the lowest slot, or of the slot holding the
     * same id, when its worst score is at least that slot's.
     *
     * @param item the item to insert.
     *
     * @return the item with the lowest worst score after the replacement.
     */
    public IndexItem replaceMink(IndexItem item) {
        // With no slots nothing can be held, and the item itself is returned.
        if (items.length == 0) {
            return item;
        }
        // An id already held is updated in its own slot, so no id is held twice.
        int slot = rankOf(item.getId());
        if (slot < 0) {
            slot = items.length - 1;
        }
        // Uses at least rather than greater, so an item with equal worst score still takes the
        // slot.
        if (items[slot].getWorstScore() <= item.getWorstScore()) {
            items[slot] = item;
            // move the item to its place in the descending order
            while (slot > 0 && items[slot - 1].getWorstScore() < items[slot].getWorstScore()) {
                swap(slot - 1, slot);
                slot--;
            }
            while (slot < items.length - 1 && items[slot + 1].getWorstScore() > items[slot].getWorstScore()) {
                swap(slot, slot + 1);
                slot++;
            }
        }
        // This is the new lowest slot, not necessarily the item just given.
        return items[items.length - 1];
    }
    
    /**
     * The position of the item with this id, or -1 if it is not held.
     *
     * @param id the item id.
     *
     * @return the position, 0 for the best item.
     */
    int rankOf(long id) {
        // Linear search over all slots, so each call costs O(size).
        for (int i = 0; i < items.length; i++) {
            if (items[i].getId() == id) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * The item at a position.
     *
     * @param rank the position, 0 for the best item.
     *
     * @return the item at that position.
     */
    IndexItem getItemAt(int rank) {
        return items[rank];
    }
    
    private void swap(int i, int j) {
        IndexItem t = items[i];
        items[i] = items[j];
        items[j] = t;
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
     * Returns the next item, by descending worst score.
     *
     * @return the next item, or null after the last slot.
     */
    public IndexItem getNext() {
        if (cursor >= items.length) {
            return null;
        }
        return items[cursor++];
    }
    
    /**
     * Restarts sequential access at the best item.
     */
    public void reset() {
        cursor = 0;
    }
    
    /**
     * Returns the highest worst score.
     *
     * @return the highest worst score, 0 if there are no slots.
     */
    public double getMaximumScore() {
        return items.length == 0 ? 0 : items[0].getWorstScore();
    }
    
    /**
     * Returns the lowest worst score.
     *
     * @return the lowest worst score, 0 if there are no slots.
     */
    public double getMinimumScore() {
        return items.length == 0 ? 0 : items[items.length - 1].getWorstScore();
    }
    
    /**
     * Returns the worst score of a held item.
     *
     * @param docid the document id.
     *
     * @return its worst score, or 0 if it is not held.
     */
    public double getScoreRandomAccess(long docid) {
        int i = rankOf(docid);
        return i < 0 ? 0 : items[i].getWorstScore();
    }
    
    /**
     * The number of slots.
     *
     * @return the number of slots.
     */
    public int size() {
        return items.length;
    }
    
    /**
     * String representation: the items, best first.
     *
     * @return the string representation.
     */
    public String toString() {
        StringBuffer s = new StringBuffer(term).append(":");
        for (int i = 0; i < items.length; i++) {
            s.append("\n").append(i + 1).append(". ").append(items[i]);
        }
        return s.toString();
    }
}
