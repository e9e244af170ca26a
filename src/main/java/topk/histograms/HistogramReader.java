package topk.histograms;

import java.util.Enumeration;
import java.util.Hashtable;

import topk.qe.IndexItem;
import topk.qe.IndexList;

/**
 * For every index list in the table, builds a histogram (bucket width 0.01) and a Poisson
 * estimator (bucket width 0.001) of the list's worst scores over [0,1], and stores both under the
 * list's term. The getters return these same tables.
 */
public class HistogramReader {
	public static double FROM = 0d;
	public static double TO = 1.0d;
	public static double HIST_BUCKETWIDTH = 0.01d;
	public static double POISS_BUCKETWIDTH = 0.001d;
	public static double LAMBDA = 0.02;

	private Hashtable histograms;
	private Hashtable poissons;
	
	public HistogramReader(Hashtable indexLists)  throws Exception {
		this.histograms = new Hashtable (indexLists.size());
		this.poissons = new Hashtable(indexLists.size());
		
		// If two lists share a term, the one enumerated later replaces the earlier entries.
		for (Enumeration e = indexLists.elements(); e.hasMoreElements();){
			IndexList l = (IndexList)e.nextElement();
			
			//construct a histogram for this term
			Histogram h = new Histogram(l.getTerm(), 1,
												FROM, TO ,HIST_BUCKETWIDTH);
			//construct a poisson estimator for this term
			PoissonEstimator p = new PoissonEstimator(l.getTerm(),
													  FROM, TO ,POISS_BUCKETWIDTH);
			
			//escaneia a lista
			for (int i = 0; i < l.size(); i++){
				// Each list is read with exactly size() calls to getNext.
				IndexItem item = l.getNext();
				h.addScore(item.getWorstScore());
				p.addScore(item.getWorstScore());
			}
			
			// Only the histogram needs committing, because the estimator updates its lambda on
			// every addScore.
			h.commitCFreq();
			
			histograms.put(l.getTerm(),h);
			poissons.put(l.getTerm(),p);
		}
	}
	
	public Hashtable getHistograms(){
		return histograms;
	}
	
	public Hashtable getPoissons(){
		return poissons;
	}
	
	
}
