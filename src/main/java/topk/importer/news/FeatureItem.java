package topk.importer.news;

/**
 * Simple container class for storing feature vector entries
 */
 
public class FeatureItem
{
  // A term (stem)
  public String term;
  // Term frequency within a document
  public double tf;
  
  /**
   * The tf starts as the weight of the tag the token was found in; later tokens with the same stem
   * add their weights onto it.
   */
  public FeatureItem( String term, double tf )
  {
    this.term = term;
    this.tf = tf;
  }
}
