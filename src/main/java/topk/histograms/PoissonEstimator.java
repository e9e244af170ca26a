package topk.histograms;

import cern.jet.stat.Probability;

/**
 * Models scores as Poisson over bucket indexes. Each score maps to ceil((score-from)/width),
 * clamped to [0, size-1], and lambda is the running mean of those indexes. pF and pPoisson both
 * give the CDF at a score's bucket by summing probability terms, while pIncompleteGamma gets its
 * value from Colt's Probability.poisson. convolution makes an estimator for the sum of two scores
 * whose lambda is the sum of both lambdas.
 */
public class PoissonEstimator {
	public String term;
	
	public double from;
	public double to;
	public double width;
	
	int size;//number of buckets

	double m_Lambda; 
	double m_NumValues;
	double m_SumOfValues;

	  
	public PoissonEstimator (String term, double from, double to, double width){
		this.term = term;
		
		this.from = from;
		this.to = to;
		this.width = width;
		
		size = (int)((to - from)/width);
		
		m_Lambda = 0.0;
		m_NumValues = 0.0;
		m_SumOfValues = 0.0;
	}
	
	public PoissonEstimator (String term, double from, double to, double width, double lambda){
		this(term, from, to, width);
		
		// A given lambda is turned into a bucket index with the same rounding and clamping that
		// addScore uses.
		int dim = (int)Math.ceil((lambda-from)/width);
		if (dim < 0) dim = 0;
		if (dim >= size) dim = size-1;
		m_Lambda = dim;
	}

	
	public int size(){
		return size;
	}
	
	public void addScore(double score){
		// With from 0 and width 0.25, score 0.3 gives ceil(1.2)=2 and score 0.5 gives 2, so after
		// both scores lambda is 2.
		int dim = (int)Math.ceil((score-from)/width);
		if (dim < 0) dim = 0;
		if (dim >= size) dim = size-1;
		
		m_NumValues += 1;
		m_SumOfValues += dim;
		
		if (m_NumValues != 0) {
			m_Lambda = m_SumOfValues / m_NumValues;
		}
	}
	
	public PoissonEstimator convolution(PoissonEstimator p){
		PoissonEstimator c = new PoissonEstimator(new StringBuffer().append(term).append("$").append(p.term).toString(),
				from+p.from,
				to+p.to,
				Math.min(width,p.width));
		
		// A sum of independent Poisson variables is Poisson with the summed rate. The lambdas stay
		// in the inputs' bucket units.
		c.setLambda(getLambda()+p.getLambda());
		
		return c;
	}
	
	public double getLambda() {
		return m_Lambda;
	}
	
	public void setLambda(double m_Lambda) {
		this.m_Lambda = m_Lambda;
	}
	
	/**
	 * Gets F(t) the CDF function
	 */
	public double pF(double score){
		int dim = (int)Math.ceil((score-from)/width);
		if (dim < 0) dim = 0;
		if (dim >= size) dim = size-1;
		// F recurses once per bucket, so its stack depth is dim+1, up to size.
		return F(dim);
	}
	
	public double pIncompleteGamma(double score){
		int dim = (int)Math.ceil((score-from)/width);
		if (dim < 0) dim = 0;
		if (dim >= size) dim = size-1;
		return Probability.poisson(dim,m_Lambda);
	}

	/**
	 * Gets F(t) the CDF function
	 */
	public double pPoisson(double score){
		int dim = (int)Math.ceil((score-from)/width);
		if (dim < 0) dim = 0;
		if (dim >= size) dim = size-1;
		
		double p = 0;
		for (int k = 0; k <= dim; k++)
			p += Poisson(k);
		
		return p;
	}


	private double F(int t){
		if (t==0){
			return Math.exp(-1*m_Lambda);
		}else{
			return F(t-1)+f(t);
		}
	}

	private double f(int t){
		if (t==0){
			return Math.exp(-1*m_Lambda);
		}else{
			// Example with lambda 2: f(0) = e^-2, f(1) = 2e^-2, f(2) = 2e^-2. Taken in log space,
			// as a product from f(0) would stay 0 once e^-lambda underflows.
			return Poisson(t);
		}
	}
	
	private double Poisson(int k){
		// The probability is computed as exp(-lambda + k ln lambda - ln k!). The k==0 branch
		// avoids 0*log(0), which would give NaN when lambda is 0.
		return Math.exp(-m_Lambda + (k == 0 ? 0 : k * Math.log(m_Lambda)) - logFac(k));
	}
	
	
	/**
	 * Sums ln i for i from 2 to k, giving 0 for k of 0 or 1. Since each call is linear in k,
	 * pPoisson is quadratic in the bucket index.
	 */
	private double logFac(int k){
		double result=0;
		for (int i=2; i<=k; i++)
		  result=result+Math.log(i);
		return result;
	}
	
	
	public String toString() {
		return new StringBuffer()
		
		.append("Lambda(").append(term).append(") = ").append(m_Lambda).toString();
	}
}
