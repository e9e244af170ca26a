package topk.histograms;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

	/**
	 * Fixed-width bucket histogram of scores over [from, to). addScore counts scores into freq,
	 * and commitCFreq then turns the counts into relative and cumulative frequencies and drops
	 * them. After that, P answers cumulative probability queries. convolution builds the histogram
	 * of a sum of two independent scores from two committed histograms. Both commitCFreq and the
	 * histogram that convolution returns set freq to null, so addScore can only be called before
	 * either of them.
	 */
	public class Histogram implements Cloneable{
	public int m;
	
	public String term;

	public double[] rfreq;//relative frequencies
	public double[] rcfreq;//relative cumulative frequencies
	
	private int[] freq;//frequencias absolutas
	
	public double from;
	public double to;
	public double width;
	
	public int[] high_dim;//high score for each dimension (the size of the postings list)
	
	int size;//number of buckets
	
	public Histogram (String term, double from, double to, double width){
		this(term,0,from, to, width);
	}
	
	public Histogram (String term, int m, double from, double to, double width){
		this.term = term;
		
		this.from = from;
		this.to = to;
		this.width = width;
		
		// The bucket count is truncated, so from 0 to 1 with width 0.25 gives 4 buckets.
		size = (int)((to - from)/width);
		
		this.m = m;
		
		rfreq = new double[size];
		rcfreq = new double[size];
		freq = new int[size];
		high_dim = new int[m];
		
		Arrays.fill(rfreq,0);
		Arrays.fill(rcfreq,0);
		Arrays.fill(freq,0);
		if (m > 0)
			Arrays.fill(high_dim, (size/m)-1);
	}
		
	/**
	 * O objecto deve estar vazio (nao deve ser possivel adicionar scores)
	 */
	public Histogram convolution(Histogram h2, double high, double high_2){
		
		Histogram h = new Histogram(new StringBuffer().append(term).append("$").append(h2.term).toString(),
									m+h2.m,
									from+h2.from,
									to+h2.to,
									Math.min(width,h2.width));
		
		// Only buckets up to the bucket of each given high score are combined, so any mass above
		// those highs is left out of the result.
		int dim = (int)Math.floor((high-from)/width);
		int dim2 = (int)Math.floor((high_2-h2.from)/h2.width);

		for (int i = 0; i <= dim && i < size();i++){
			// The product for buckets i and j goes into bucket i+j+1. With two 4-bucket histograms
			// of width 0.25 on [0,1], the result has 8 buckets, and i=1, j=2 lands in bucket 4.
			for (int j = 0; j <= dim2 && j < h2.size(); j++){
				
				//independencia de probabilidades
				double p_score = rfreq[i]*h2.rfreq[j];
				//assume h1 e h2 como histogramas
				h.rfreq[i+j+1] += p_score;
			}
		}
		
		//compute cumulative freq
		double cf = 0;
		// These cumulative values need not end at 1 when mass was left out, and P divides by the
		// last one.
		for (int i = 0; i < h.size(); i++){
			cf += h.rfreq[i];			
			h.rcfreq[i] = cf;
		}
		
		h.freq = null;
		
		return h;
	}
	
	public int size(){
		return size;
	}
	
	public void addScore(double score){
		// A score below from is counted in bucket 0, and a score at or above to is counted in the
		// last bucket.
		int dim = (int)Math.floor((score-from)/width);
		if (dim < 0) dim = 0;
		if (dim >= size) dim = size-1;
		freq[dim]++;
	}
	
	public void commitCFreq(){
		//obtem as frequencias relativas cumulativas
		int cf = 0;
		// This first pass stores raw cumulative counts, and cf ends as the total count. If no
		// score was added, cf is 0 and every entry becomes NaN.
		for (int i = 0; i < size; i++){
			cf += freq[i];
			rcfreq[i] = cf;
		}
		
		for (int i = 0; i < size; i++){
			rfreq[i] = (double)freq[i] / cf;
			rcfreq[i] = rcfreq[i] / cf;
		}
		
		freq=null;//collect it
	}
	
	public double P(double delta){
		// Gives the share of mass in buckets up to delta's bucket. With from 0 and width 0.25,
		// delta 0.3 gives dim 1 and returns rcfreq[1]/rcfreq[3].
		int dim = (int)Math.floor((delta-from)/width);
		
		if (dim >= size) return 1.0d;
		
		if (dim < 0) return 0d;
		
		if(rcfreq[size-1]==0d) return 0d;
		
		return rcfreq[dim]/rcfreq[size-1];
	}
	
	/**
	 * Conditions on scores at or below high_i by dividing by the cumulative value at high_i's
	 * bucket, and returns 1 once delta's bucket reaches high_i's bucket.
	 */
	public double P(double delta, double high_i){
		int dim = (int)Math.floor((delta-from)/width);
		int dim_i = (int)Math.floor((high_i-from)/width);
		
		if (dim >= size) return 1.0d;
		if (dim >= dim_i) return 1.0d;
		
		if (dim < 0) return 0d;
		
		if(rcfreq[size-1]==0d) return 0d;
		
		if (dim_i >= size) dim_i=size-1; 
		
		return rcfreq[dim]/rcfreq[dim_i];
	}
	
	public String toString() {
		StringBuffer s = new StringBuffer(new StringBuffer().append("HIST(").append(term).append(") =").toString());
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		nf.setMaximumFractionDigits(4);
		// At most the first 100 buckets are printed.
		for (int i = 0; i < size && i < 100;i++){
			s.append(new StringBuffer()
			.append("\n ").append(i).append(": (")
			.append(nf.format(from+i*width)).append(", ").append(nf.format(from+(i+1)*(width))).append("]")
			.append(" --> ").append(rfreq[i]).append(", C = ").append(rcfreq[i])).toString();
		}
		return s.toString();
	}
	
}
