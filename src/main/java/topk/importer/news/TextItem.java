package topk.importer.news;

/**
 * Simple container class for storing token occurrences
 */
 
public class TextItem
{
  // A term (stem)
  public String term;
  // The original term string
  public String orig;
  // The token position offset
  public int offset;
  // The original context tag
  public String tag;
  
  /**
   * The offset is the token's 1-based position within its article; tag is null when the token did
   * not come from a classified tag.
   */
  public TextItem( String term, String orig, int offset, String tag )
  {
    this.term = term;
    this.orig = orig;
    this.offset = offset;
    this.tag = tag;
  }
}
