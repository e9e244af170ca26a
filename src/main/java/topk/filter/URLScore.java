package topk.filter;

import java.net.URL;

import topk.qe.IndexItemImpl;

/**
 * An index item holding an id and a worst score, plus a document's gov id, URL, title and preview,
 * so that SiteFilter can keep this display data with each host's representative.
 */
public class URLScore extends IndexItemImpl {

	public String govId;
	public URL url;
	public String title;
	public String preview;

	public URLScore(long id, double score, 
					String govId, URL url, String title, String preview
	){
		super(id,score);
		this.govId = govId;
		this.url = url;
		this.title = title;
		this.preview = preview;
	}
	
	public String toString() {
		return new StringBuffer().
		append(govId).
		append(": ").
		append(url).append(", WORSTSCORE: ").append(getWorstScore()).toString();
	}
	
}
