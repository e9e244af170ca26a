/*
 * Holds what one page yields for storage: URL, an ID equal to the URL string's hashCode, title and
 * preview text, frame and form flags, a status string, term occurrences, stem-keyed feature
 * weights and outgoing links.
 */
package topk.importer.crawler;

import java.net.URL;
import java.util.HashMap;
import java.util.Vector;

public class Task {
	public Long ID = null;
	public URL url = null;
	public String title = "";
	public String preview = "";
	public String sClass = "UNKNOWN/";
	public double svmRank = 0D;
	public String filename = "";
	public boolean hasFrames = false;
	public boolean hasForms = false;
	
	public HashMap features = null;
	public Vector terms = null;	
	public Vector links = null;
	
	public String status = "L";
	
	public Task(URL url){		
		this.url=url;
		this.ID = new Long(url.toString().hashCode());
		terms = new Vector();
		features = new HashMap();
		links = new Vector();
		
		status = "L";
		hasFrames = false;
		hasForms = false;
	}
}
