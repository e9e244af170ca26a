/*
 * Pairs a stemmed term with its accumulated weighted frequency on one page.
 */
package topk.importer.crawler;

public class FeatureItem {
	public String term;
	public double tf;
	
	public FeatureItem(String term,double tf){
		this.term=term;
		this.tf=tf;
	}
	
}
