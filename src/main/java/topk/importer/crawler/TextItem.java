/*
 * One kept token occurrence: stem, original word, running page position and weighted tag name.
 */
package topk.importer.crawler;

public class TextItem{
	public String term;
	public String orig;
	public int offset;
	public String tag;
	
	public TextItem(String term, String orig, int offset, String tag){
		this.term=term;
		this.orig=orig;
		this.offset=offset;
		this.tag=tag;
	}
}
