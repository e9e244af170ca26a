/*
 * Pairs a term with its frequency weight in public mutable fields.
 */
package topk.importer.gov;

public class FeatureItem
{
  public FeatureItem(String term, double tf)
  {
    this.term = term;
    this.tf = tf;
  }
  public String term;
  public double tf;
}
