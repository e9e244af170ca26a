package topk.qe;

import java.util.Hashtable;

import topk.histograms.Histogram;
import topk.histograms.HistogramReader;
import topk.histograms.PoissonEstimator;
import topk.query.Query;

/**
 * 
 * Prunes generated and pending candidates 
 * from the pool according to probabilistic
 * score estimation models.
 * 
 */
public class IndexPruning {

    /** The probabilistic epsilon parameter. */
    public static double epsilon = 0.1;
    
    /** Pruning option. */
    public static final int HISTOGRAMS = 0;

    /** Pruning option. */
    public static final int POISSON = 1;
    
    /** Pruning option. */
    public static final int MAPLE = 2;
    
    
    /** The pruning option to use. */
    public static int PRUNING = HISTOGRAMS;
    
    
    /** The query. */
    Query query;
    
    /** The histograms. */
    Hashtable histograms;
    
    /** The Poisson estimatiors. */
    Hashtable poissons;
    
    /**
     * Creates a new <code>IndexPruning</code> instance.
     *
     * @param query the query to do the pruning operations against.
     * @param indexLists index list score statistics from the DBMS.
     * 
     * @throws Exception if an error occurs while retrieving score statistics.
     */
    public IndexPruning(Query query, Hashtable indexLists) throws Exception {
        HistogramReader hr = new HistogramReader(indexLists);
        histograms = hr.getHistograms();
        poissons = hr.getPoissons();
        this.query = query;
    }
    
    /**
     * Poisson estimation for candidate pruning.
     *
     * @param item the index item being evaluated.
     * @param high the high scan depths.
     * @param mink the mink threshold.
     *
     * @return the estimated probability for candidate pruning.
     */
    public double poissonProb(IndexItem item,  double[] high, double mink) {
        // cartesian product probability for delta calculation
        double c_prob = 1.0;
        
        // normalize gap delta.
        double delta = mink - item.getWorstScore();
        for (int i = 0; i < query.size(); i++) {
            if (!item.evaluated(i)) {
                // For each missing list, beta times alpha is subtracted from the gap before it is
                // estimated.
                delta = delta - (item.getTermScore().getBeta(i) * item.getTermScore().getAlpha(i)); // normalize
            }
        }
        
        // convolute in condition that i is not evaluated 
        PoissonEstimator p_c = null;
        for (int i = 0; i < query.size(); i++) {
            if (!item.evaluated(i)) {
                PoissonEstimator p = (PoissonEstimator) poissons.get(query.get(i).getValue());
                if (p == null) {
                    // A term without a stored estimator gets a default one built from the shared
                    // reader constants.
                    p = new PoissonEstimator(query.get(i).getValue(), HistogramReader.FROM, HistogramReader.TO, HistogramReader.POISS_BUCKETWIDTH, HistogramReader.LAMBDA);
                }
                // The estimators of all unevaluated lists are convolved into one distribution of
                // their summed scores.
                p_c = p_c == null ? p : p_c.convolution(p);
                c_prob *= p.pIncompleteGamma(high[i]);
            }
        }
        
        double p_delta = p_c == null ? 0 : p_c.pIncompleteGamma(delta);

        // Returns the conditional probability of exceeding delta given each list stays below its
        // high value; 1.0 when the condition has no mass.
        return c_prob > p_delta ? 1.0 - p_delta/c_prob : 1.0;
    }
    
    /**
     * Histogram estimation for candidate pruning.
     *
     * @param item the index item being evaluated.
     * @param high the high scan depths.
     * @param mink the mink threshold.
     *
     * @return the estimated probability for candidate pruning.
     */
    public double histogramProb(IndexItem item,  double[] high, double mink) {
        // cartesian product probability for delta calculation
        double c_prob = 1.0;
        // normalize gap delta.
        double delta = mink - item.getWorstScore();
        for (int i = 0; i < query.size(); i++) {
            if (!item.evaluated(i)) {
                delta = delta - (item.getTermScore().getBeta(i) * item.getTermScore().getAlpha(i)); // normalize
            }
        }
        // convolute in condition that i is not evaluated 
        double s_high = 0.0;
        Histogram h = null;
        for (int i = 0; i < query.size(); i++) {
            if (!item.evaluated(i)) {
                // Each convolution step is bounded by the high sum so far and the new list's high
                // value.
                h = h == null ? (Histogram) histograms.get(query.get(i).getValue()) : h.convolution((Histogram) histograms.get(query.get(i).getValue()), s_high, high[i]);
                s_high += high[i];
            }
        }
        double p_delta = 0;
        // With every list evaluated there is no distribution and the probability to exceed is 1.
        p_delta = h == null ? 0 : h.P(delta);
        return 1.0 - p_delta;
    }
    
    /**
     * Prunes candidates from the document pool using probabilistic scores.
     *
     * @param item the index item which is to be evaluated.
     * @param high the high value vector.
     * @param mink the current top-k threshold.
     *
     * @return true iff the current item is to be pruned from the candidate pool.
     */
    public boolean checkCandidate(IndexItem item, double[] high, double mink) {
        double pd = 1.0;
        /*
         * Note the epsilon = 0 criterion: it does not involve any estimations
         */
        if (epsilon == 0) {
            // With epsilon 0 no candidate is ever pruned and no estimate is computed.
            return false;
        } else {
            // The MAPLE option has no branch here, so pd stays 1.0 and nothing is pruned.
            if (PRUNING == HISTOGRAMS) {
                pd = histogramProb(item, high, mink);
            } else if (PRUNING == POISSON) {
                pd = poissonProb(item, high, mink);
            }
        }
        // A candidate is pruned when its estimated chance of reaching the threshold is below
        // epsilon.
        if (pd < epsilon) {
            return true;
        }
        return false;
    }
    
    
}
