package topk.scoring;

/**
 * General Document-At-A-Time (DAAT) score.
 * 
 * Scores documents for query terms.
 * 
 * Default, based on positive weights scoring: evaluate
 * s_i(q,d).
 * 
 *
 */

public class TermScore implements ScoreFunction {		
	
				
	/**
	 * Scores a document for a query term
	 */
	public  synchronized double evaluate(double score, int term) {				
		// A zero raw score stays zero, so beta is added only for terms that appear.
		if(score == 0)
			return 0;		
		else
			return getAlpha(term)*(score + getBeta(term));
	}
	
	
	public double getAlpha(int term) {
		return 1;
	}
	
	public double getBeta(int term) {
		return 0;
	}
	
	
	/**
	 * Some pre-aggregated delta value, which is added to the aggregated scores
	 */
	public double getDelta() {
		return 0;
	}
	
	
	public void close() {
		// do nothing
	}

}
