/*
 * Copies each query term's alpha and beta into arrays indexed by term position, so the inherited
 * evaluate computes alpha*(score+beta). delta is precomputed as the sum of alpha*beta over the
 * non-negative terms.
 */
package topk.scoring;

import topk.query.Query;

/**
 * Weighted term scoring with per-term linear weights (alpha, beta).
 *
 */

public class WeightedLinearTermScore extends TermScore {	
	
	private double[] alphas;
	private double[] betas;
	private double delta;
	
	public WeightedLinearTermScore(Query query) throws Exception {		
		alphas = new double[query.size()];
		betas = new double[query.size()];
		delta = 0.0;
		
		for(int i = 0; i < query.size(); i++) {
			alphas[i] = query.get(i).getAlpha();
			betas[i] = query.get(i).getBeta();
			if(!query.get(i).isNegative())
				delta += alphas[i]*betas[i];
		}
	}	
	
	
	public double getDelta() {
		return delta;
	}
	
	
	public double getAlpha(int term) {
		return alphas[term];
	}
	
	public double getBeta(int term) {
		return betas[term];
	}						
}
