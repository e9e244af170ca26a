package topk.qe;

import java.util.Arrays;

import topk.scoring.DocumentScore;
import topk.scoring.TermScore;

/**
 * 
 * Implements <code>IndexItem</code> and the very important bestscore_xx() methods.
 * 
 */
public class IndexItemImpl extends IndexItem {

    /** The item id. */
    private long id;
    
    /** The worst score. */
    private double worstscore;
    
    /** The best score. */
    private double bestscore;
    
    /** The E vector. */
    private boolean[] E;
    
    /** Solid score definition. */
    private DocumentScore ds;
    
    /** Term score definition. */
    private TermScore ts;
    
    /**
     * Creates a new <code>IndexItemImpl</code> instance
     * without evaluation vector and score definitions.
     * 
     * @param id the docid.
     * @param worstscore the worstscore, also used as bestscore.
     */
    public IndexItemImpl(long id, double worstscore) {
        this.id = id;
        E = null;
        this.worstscore = worstscore;
        this.bestscore = worstscore;
        ds = null;
        ts = null;
    }
    
    /**
     * Creates a new <code>IndexItemImpl</code> instance.
     * 
     * @param id the docid.
     * @param m the query size.
     * @param ds the solid score definition.
     * @param ts the term score definition.
     */
    public IndexItemImpl(long id, int m, DocumentScore ds, TermScore ts) {
        this.id = id;
        E = new boolean[m];
        this.worstscore = 0;
        this.bestscore = 0;
        this.ds = ds;
        this.ts = ts;
        
        // set all entries to false
        Arrays.fill(E, false);
    }
    
    /**
     * Creates a new <code>IndexItemImpl</code> instance.
     * 
     * @param id the docid.
     * @param worstscore worst score.
     * @param bestscore best score.
     * @param E the evaluation array.
     * @param ds document score definition.
     * @param ts term score definition.
     */
    protected IndexItemImpl(long id, double worstscore, double bestscore, boolean[] E, DocumentScore ds, TermScore ts) {
        this.id = id;
        this.E = E;
        this.worstscore = worstscore;
        this.bestscore = bestscore;
        this.ds = ds;
        this.ts = ts;
        
    }
    
    /**
     * Returns the item id, ie docid.
     *
     * @return the item id.
     */
    public long getId() {
        return id;
    }
    
    /**
     * Returns the worst score.
     *
     * @return the worst score.
     */
    public double getWorstScore() {
        return worstscore;
    }
    
    /**
     * Returns the best score.
     *
     * @return the best score.
     */
    public double getBestScore() {
        return bestscore;
    }
    
    /**
     * Returns the best_xx.
     *
     * @param high the high vector.
     *
     * @return the best_xx.
     */
    public double bestscore(double[] high) {
        double b = worstscore;
        for (int i = 0; i < high.length; i++) {
            if (!E[i]) {
                // Every unevaluated list contributes its current high value as an upper bound, so
                // best score is worst score plus all remaining bounds.
                b += ts.evaluate(high[i], i) * ds.evaluate(id);
            }
        }
        return b;
    }
    
    /**
     * Updates the best_xx with a new high vector.
     *
     * @param high the high vector.
     */
    public void update(double[] high) {
        bestscore = bestscore(high);
    }
    
    /**
     * Updates the best score.
     *
     * @param i the index i.
     * @param high the high vector.
     */
    public void update(int i, double[] high) {
        // A list counts at most once: a second update for the same i leaves worst score unchanged.
        if (!E[i] && high[i] > 0) {
            E[i] = true;
            worstscore += ts.evaluate(high[i], i) * ds.evaluate(id);
        }
        bestscore = bestscore(high);
    }
    
    /**
     * Updates the best score.
     *
     * @param i the index i.
     * @param s_i the score s_i.
     * @param high the high vector.
     */
    public void update(int i, double s_i, double[] high) {
        // Like update(int, double[]), but the score actually seen replaces the high value as the
        // worst score gain.
        if (!E[i] && s_i > 0) {
            E[i] = true;
            worstscore += ts.evaluate(s_i, i) * ds.evaluate(id);
        }
        bestscore = bestscore(high);
    }
    
    /**
     * Returns the term score definition on this index item.
     *
     * @return the term score definition on this index item.
     */
    public TermScore getTermScore() {
        return ts;
    }
    
    /**
     * Returns the solid score definition on this index item.
     *
     * @return the solid score definition on this index item.
     */
    public DocumentScore getDocumentScore() {
        return ds;
    }
    
    /**
     * Makes the evaluation vector to zero.
     */
    public void reset() {
        // Clears the flags only; worst and best scores keep their values.
        Arrays.fill(E, false);
    }
    
    /**
     * Makes the evaluation vector to all ones.
     */
    public void transpose() {
        // Zeroes both scores as well, so a transposed item starts from nothing with every list
        // marked evaluated.
        Arrays.fill(E, true);
        worstscore = 0;
        bestscore = 0;
    }
    
    /**
     * The cardinal representation of the E-vector.
     *
     * @return the cardinal representation of the E-vector.
     */
    public int E_index() {
        int p = 0; 
        for (int i = 0; i < E.length; i++) {
            if (E[i]) {
                // Math.pow returns a double, so the sum is widened and narrowed back; exact for
                // small query sizes.
                p += Math.pow(2,i); 
            }
        }
        return p;
    }
    
    /**
     * The first entry in the E-vector.
     *
     * @return the first entry in the E-vector.
     */
    public int E_firstIndex() {
        for (int i = 0; i < E.length; i++) {
            if (E[i]) {
                return i;
            }
        }
        // Returns 0 both when list 0 is the first evaluated and when none is, so callers cannot
        // tell these apart.
        return 0;
    }

    /**
     * Accessor for the evaluation property.
     *
     * @param i the index.
     *
     * @return the i-th evaluation property.
     */
    public boolean evaluated(int i) {
        return E[i];
    }
    
    /**
     * Clone.
     *
     * @return this clone.
     */
    public Object clone() {
        // The clone gets its own copy of the E array, so evaluation changes on one leave the other.
        return new IndexItemImpl(id, worstscore, bestscore, E == null ? null : E.clone(), ds, ts);
    }
    
    /**
     * String representation.
     *
     * @return the string representation.
     */
    public String toString() {
        return new StringBuffer("ID: ").append(id)
            .append(", WORSTSCORE: ").append(worstscore)
            .append(", BESTSCORE: ").append(bestscore)
            .toString();
    }
}
