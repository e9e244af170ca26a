package topk.importer.crawler;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Vector;

/**
 * Runs the crawl loop. The URL queue is a singly linked list from link (head) to last (tail),
 * guarded by this object's lock.
 */
public class Crawler implements Runnable{
	int maxThreads = 4;										// maximal number of threads
	int maxDepth = 10;										// maximal crawling depth
	int timeout = 20000;									// download timeout in milliseconds
	HashSet queuedURLs;										// already queued urls
	Vector worms;											// worms
	Link link;
	Link last;
	
	public Crawler(){
		// This is a static setting, so no HttpURLConnection in this JVM follows redirects and Worm
		// receives 3xx responses itself.
		HttpURLConnection.setFollowRedirects(false);
		// Pre-sized for five million normalized URLs so the set is not rehashed during a long
		// crawl.
		queuedURLs = new HashSet(5000000);
		worms = new Vector();
		
		last = link = null;
	}
	
	/**
	 * Polls every 100 ms and starts at most one worm per pass, up to maxThreads. Returns once the
	 * queue is empty and no worm is registered.
	 */
	public void run(){
		// as long as there are urls or worms still alive
		while(link != null || worms.size()>0) {		
			// if we can start a new thread, then do it
			synchronized (worms){
				if(worms.size()<maxThreads){
					try{
						Worm w = new Worm(this);
						worms.add(w);
						w.start();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			}
			Thread.yield();
			// let's sleep for a moment
			try{Thread.sleep(100);}catch(Exception e){}
		}	
		System.out.println("Crawled: "+Worm.counter);
	}
	
	/**
	 * Detaches the head so it no longer references the queue. Once the queue drains, last still
	 * points at the old tail.
	 */
	public synchronized Link shiftLink(){ 
		if(link==null) return null;
		Link current = link;
		link = link.getNext();
		current.disconnect();
		return current; 
	}
	
	public synchronized boolean addLink(Link l){
		String url = l.url.toString().toLowerCase();
		int pos = url.indexOf("#");
		if(pos>=0) url = url.substring(0,pos);
		if(url.endsWith("/")) url=url.substring(0,url.length()-1);
		synchronized (queuedURLs) {
			if(queuedURLs.contains(url)) return false;
			queuedURLs.add(url);
		}
		if(link!=null && last!=null){
			last.connect(l);
			last = l;
			return true;
		}else{
			last = l;
			link = l;
			return true;
		}
	}
	
	public void terminated(Worm w){
		w.die();
		synchronized (worms) {
			worms.remove(w);
		}
	}
	
	public static void main(String[] args) {
		Crawler c = new Crawler();
		for(int i=0; i<args.length; i++){
				try{ c.addLink(new Link(new URL(args[i]))); }
				catch(MalformedURLException e){}
		}
		new Thread(c).start();		
	}
}
