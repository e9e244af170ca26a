/*
 * Node of the crawler's singly linked URL queue, holding a URL, its depth (seeds 0, children
 * parent + 1) and the next node.
 */
package topk.importer.crawler;

import java.net.URL;

public class Link {
	URL url;
	int depth;
	int tunnel;
	
	Link next;
	
	public Link(URL u){
		url = u;
		depth = 0;
		tunnel = 0;
	}
	
	public Link(URL u,int d){
		url = u;
		depth = d;
		tunnel = 0;
	}
	
	public void connect(Link l){next = l;}
	public void disconnect(){next = null;}
	
	public boolean hasNext(){
		if(next==null) return false;
		else return true;
	}
	
	public Link getNext(){
		return next;
	}
	
}
