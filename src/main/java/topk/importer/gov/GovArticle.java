/*
 * Holds one document's metadata, statistics, features, links and terms in public fields. String
 * fields default to empty or placeholder values rather than null, and the constructor creates the
 * three empty collections.
 */
package topk.importer.gov;

import java.net.URL;
import java.util.HashMap;
import java.util.Vector;

public class GovArticle
{
	/**
	 * Stays null until a caller assigns an id.
	 */
	public Long ID = null;
	public String govID = "";
	public URL url = null;
	public String title = "";
	public String preview = "";
	public String date = "";
	public String lastModified = "";
	public String server = "";
	public String responseCode = "";
	public int contentLength = 0;
	public String sClass = "UNKNOWN/";
	public double svmRank = 0.0;
	public double sumTf = 0.0;
	public String filename = "";
	public boolean hasFrames = false;
	public boolean hasForms = false;
	public HashMap features = null;
	public HashMap links = null;
	public Vector terms = null;
	// L = load success
	public String status = "L";
	public GovArticle()
	{
		terms = new Vector();
		features = new HashMap();
		links = new HashMap();
	}
}
