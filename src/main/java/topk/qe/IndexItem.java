package topk.qe;

import topk.scoring.DocumentScore;
import topk.scoring.TermScore;

/**
 * Abstract index item.
 * 
 */
public abstract class IndexItem {
    
    /**
     * Returns the item id, ie docid.
     *
     * @return the item id.
     */
    public abstract long getId();
    
    /**
     * Returns the worst score.
     *
     * @return the worst score.
     */
    public abstract double getWorstScore();
    
    /**
     * Returns the best score.
     *
     * @return the best score.
     */
    public abstract double getBestScore();
    
    /**
     * Updates the best_xx.
     *
     * @param high the high vector.
     */
    public abstract void update(double[] high);
    
    /**
     * Updates the best_xx with the current high values.
     *
     * @param i current index list.
     * @param high the high vector.
     */
    public abstract void update(int i, double[] high);
    
    /**
     * Updates the best_xx with the current high values and updates the worst_xx with a new best score.
     *
     * @param i current index list.
     * @param s_i current third dimension score.
     * @param high the high vector.
     */
    public abstract void update(int i, double s_i, double[] high);
    
    /**
     * Returns the best_xx.
     *
     * @param high the high vector.
     * 
     * @return the best_xx.
     */
    public abstract double bestscore(double[] high);
    
    /**
     * Accessor for the evaluation property.
     *
     * @param i the index.
     *
     * @return the i-th evaluation property.
     */
    public abstract boolean evaluated(int i);
    
    /**
     * Transposes the evaluation vector.
     */
    public abstract void transpose();
    
    /**
     * Resets the evaluation vector, setting all entries to false.
     */
    public abstract void reset();

    
    /**
     * The cardinal index representation for
     * the evaluation vector.
     * 
     * @return the cardinal index representation.
     */
    public abstract int E_index();
    
    /**
     * The first index set in the evaluation vector.
     *
     * @return the first evaluation vector index.
     */
    public abstract int E_firstIndex();
    
    /**
     * Returns the term score definition on this index item.
     *
     * @return the term score definition on this index item.
     */
    public abstract TermScore getTermScore();
    
    /**
     * Returns the solid score definition on this index item.
     *
     * @return the solid score definition on this index item.
     */
    public abstract DocumentScore getDocumentScore();
    
    /**
     * Clone.
     *
     * @return this clone.
     */
    public Object clone() {
        // Returns null when the subclass does not implement Cloneable.
        try {
            return super.clone();
        }
        catch (CloneNotSupportedException e) {
            return null;
        }
    }
    
}
