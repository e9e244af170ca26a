/*
 * Plain record of one term with its original text, offset and tag.
 */
package topk.importer.gov;

public class TextItem {
	public String term;
	public String orig;
	public int offset;
	public String tag;
	
	public TextItem(String t, String ot, int off, String tg) {
	    term = t; orig = ot; offset=off; tag=tg;
	}
}
