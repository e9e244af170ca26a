package topk.importer.news;

import java.util.HashMap;
import java.util.Vector;

/**
 * Simple container class for news articles.
 */
 
public class NewsArticle
{
  // The document number (<docno>)
  public String newsID = "";
  // <hd> 
  public String header = "";
  // <date>
  public String date = "";
  // semantic tag
  public String sClass = "UNKNOWN/";
  // our prediction value
  public double svmRank = 0d;
  // source: filename
  public String filename = "";
  // Feature vector: term -> FeatureItem with summed term frequency
  public HashMap features = null;
  // Mapping between terms and original terms
  public Vector terms = null;
  // Status, initially L (loaded)
  public String status = "L";

  /**
   * Both collections start empty, so processText can add to them without a null check.
   */
  public NewsArticle()
  {
    terms = new Vector();
    features = new HashMap();
  }
}
