/*
 * Outgoing link of a page, with the anchor text collected for it.
 */
package topk.importer.crawler;

import java.net.URL;

public class LinkItem {
	public URL url;
	public String annotation;
	
	public LinkItem(URL u){
		url = u;
		annotation = "";
	}
	
	public LinkItem(URL u, String a){
		url = u;
		annotation = a;
	}
}
