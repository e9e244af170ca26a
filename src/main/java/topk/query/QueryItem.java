/*
 * Base for query terms: subclasses supply the value and weights, the property links related items,
 * and toString renders, for example, "x[1.00|0.50]" with at least two decimals in US format.
 */
package topk.query;

import java.text.NumberFormat;
import java.util.Locale;

public abstract class QueryItem {
	
	private Object property;
	private boolean negative;
	
	public abstract String getValue();
	public abstract double getAlpha();
	public abstract double getBeta();
	
	public Object getProperty() {
		return property;
	}
	
	public void setProperty(Object property) {
		this.property = property;
	}
	
	public void setNegative(boolean negative) {
		this.negative = negative;
	}
	
	public boolean isNegative() {
		return negative;
	}
	
	public String toString() {
		NumberFormat nf = NumberFormat.getInstance(Locale.US);
		
		nf.setMinimumFractionDigits(2);
		
		return getValue() + "[" + nf.format(getAlpha()) + "|" + nf.format(getBeta()) + "]";
	}
	
}
