/*
 * Holds a query keyword's text with its alpha and beta weights; it is not negative unless the
 * four-argument constructor says so.
 */
package topk.query;

public class Keyword extends QueryItem {
	
	private String value;
	private double alpha;
	private double beta;
	
	public Keyword(String value, double alpha, double beta) {
		this.value = value;
		this.alpha = alpha;
		this.beta = beta;
		
		setNegative(false);
	}
	
	public Keyword(String value, double alpha, double beta, boolean negative) {
		this(value, alpha, beta);
		setNegative(negative);
	}
	
	public String getValue() {
		return value;
	}
	
	public double getAlpha() {
		return alpha;
	}
	
	public double getBeta() {
		return beta;
	}
}
