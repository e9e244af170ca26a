/*
 * Crawler thread that repeatedly takes the next Link from the shared Crawler queue, downloads and
 * parses it, and stores the result. Each Worm owns its own Storer connection, parser callback and
 * reflectively created stemmer. The callback turns Swing parser events into a Task of weighted
 * stemmed terms, title, preview and anchored links. The URLs it finds go back to the Crawler one
 * level deeper. A WormTimer started for each link marks the worm dead through the Crawler when the
 * link outlasts the crawler timeout, after which the loop takes no further links; the counters and
 * stopword sets are static and shared by all worms.
 */
package topk.importer.crawler;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

import net.sf.snowball.SnowballProgram;

public class Worm extends Thread{
	Storer storer;
	static int process = 0;										// processed links
	static int counter = 0;										// downloaded docs
	static int queued = 0;										// added links
	
	Crawler crawler;	
	boolean alive;	
	HTMLParserCallback callback;
	Link link;
	
	private Class stemClass;
	private SnowballProgram stemmer;
	private Method stemMethod;
	
	/**
	 * Weight added to a term's tf for each occurrence while that tag is the last start tag seen
	 * and no end tag has followed; other text counts 1, so a word once in TITLE and once in plain
	 * body text ends with tf 5.
	 */
	static Hashtable tagClasses = new Hashtable();				// set all relevant tags for term frequency computing here
	static {
		tagClasses.put(HTML.Tag.TITLE,new Double(4D));
		tagClasses.put(HTML.Tag.H1,new Double(3D));
		tagClasses.put(HTML.Tag.H2,new Double(3D));			
		tagClasses.put(HTML.Tag.H3,new Double(2D));
		tagClasses.put(HTML.Tag.H4,new Double(2D));
		tagClasses.put(HTML.Tag.H5,new Double(2D));
		tagClasses.put(HTML.Tag.H6,new Double(2D));
		tagClasses.put(HTML.Tag.STRONG,new Double(2D));
		tagClasses.put(HTML.Tag.B,new Double(2D));
		tagClasses.put(HTML.Tag.EM,new Double(1.5D));
		tagClasses.put(HTML.Tag.I,new Double(1.5D));
		tagClasses.put(HTML.Tag.U,new Double(1.5D));
		tagClasses.put(HTML.Tag.DL,new Double(1.5D));
		tagClasses.put(HTML.Tag.OL,new Double(1.5D));
		tagClasses.put(HTML.Tag.UL,new Double(1.5D));
		tagClasses.put(HTML.Tag.CAPTION,new Double(2D));
		tagClasses.put(HTML.Tag.TH,new Double(2D));		
		tagClasses.put(HTML.Tag.A,new Double(1.5D));	
		tagClasses.put(HTML.Tag.META,new Double(1.5D));	
	}    
	    
	/**
	 * Delimiters for both page text and stopword files, whitespace plus common punctuation; the
	 * apostrophe is among them, so "don't" yields the tokens "don" and "t".
	 */
	static String ws = " \t\n\r\f\"\'\u00b4`.,?!:;+*-=<>|/\\_()[]{}&%$\u00a7~^#@";
	/**
	 * Loaded once by the first callback built and then shared by every Worm; a url_stopwords token
	 * inside an anchor stops its annotation.
	 */
	static HashSet stopwords;
	static HashSet url_stopwords;
	
									
	/**
	 * Fails if the stemmer class or a stopword resource cannot be loaded, or the database cannot be
	 * reached. Crawler.run then prints the trace and tries again on its next pass.
	 */
	public Worm(Crawler c) throws Exception{
		crawler = c;
		alive =true;
		
		// create callback object
		callback=new HTMLParserCallback(this);
		// create storer/mapper for the database
		storer = new Storer();
	}
	
	/**
	 * For each link the timer is armed, the page downloaded, successes counted and the timer
	 * disarmed. When the queue is empty or the worm is dead, it commits, closes its connection and
	 * deregisters so the Crawler can start a replacement.
	 */
	public void run(){
		// alive is checked before shiftLink, so a dead worm leaves the queue to the other worms.
		while(alive && (link = crawler.shiftLink())!=null){
			WormTimer timer = new WormTimer(this,this,crawler.timeout);
			timer.start();
			if(download(link)){
				counter++;
				if(counter%100==0){
					// A failure of this commit is ignored; store() has already committed each
					// stored page.
					try{ storer.commit(); }catch(Exception e){}
					System.out.println("Processed: "+process+", Download: "+counter+", Queued: "+queued);
				}				
			}
			timer.disable();
		}
		try{ storer.commit(); }catch(Exception e){}
		storer.close();
		// terminated() also sets alive to false; after a timer alarm the worm is already out of
		// the list, and removing it again changes nothing.
		crawler.terminated(this);
	}
	
	public void die(){
		alive=false;
	}
	
	/**
	 * Returns true only when the page was read, parsed and stored; a non-text response or any
	 * exception gives false. Children are queued before store(), so a page whose storage fails
	 * still leaves its links in the crawl queue.
	 */
	private boolean download(Link link){
		// Resets the callback for this page, including a fresh Task, so it has to come before
		// parsing.
		callback.setParent(link);
		URLConnection c = null;
		BufferedReader reader = null;
		try{
			c = link.url.openConnection();
			if(c instanceof HttpURLConnection){
				HttpURLConnection hc = (HttpURLConnection)c;
				hc.setRequestProperty("accept", "*/*");
				hc.setRequestProperty("user-agent","Mozilla/4.0 (compatible; MSIE 5.01; Windows NT 5.0)");
				hc.setRequestProperty("connection","Keep-Alive");
				hc.setRequestMethod("GET");
				hc.setAllowUserInteraction(false);
				hc.setDoOutput(true);
				hc.setDoInput(true);
				hc.setUseCaches(false);
			}
			c.connect();
			// Counts every link that connected, whether or not it turns out to be text or later
			// fails.
			process++;
			// Only HTTP responses are filtered: a content type without "text", such as image/png,
			// is skipped, while a missing content type is parsed as text.
			if(c instanceof HttpURLConnection){
				HttpURLConnection hc = (HttpURLConnection)c;
				// skip files that are not text-based
				if(hc.getContentType()!=null && hc.getContentType().indexOf("text")<0) return false;
			}
	
			// parse the page
			reader = new BufferedReader(new InputStreamReader(c.getInputStream()));
			// The final true makes the Swing parser ignore charset declarations inside the page.
			new ParserDelegator().parse(reader,this.callback,true);
			
			// handle links and add to crawler 
			URL[] links = callback.getURLs();
			// Children get depth+1. addLink returns false for duplicates.
			for(int i=0; i<links.length; i++) if(crawler.addLink(new Link(links[i],link.depth+1))) queued++;
			
			// store page
			storer.store(callback.task);
						
			// document was processed
			return true;
		}catch (Exception any) {// document was not processed
			return false;
		}finally{
			// close the page's stream; a page not read (not text, an error status) is disconnected
			try{ if(reader!=null) reader.close(); else if(c instanceof HttpURLConnection) ((HttpURLConnection)c).disconnect(); }catch(Exception e){}
		}
	}	

	// pass link and tunnelling level to parser		
	static class HTMLParserCallback extends HTMLEditorKit.ParserCallback{
		/**
		 * Result for the page being parsed; setParent replaces it for each new page.
		 */
		Task task;
		Link parent; 
		/**
		 * Absolute URLs of the page in document order; repeats stay here and are dropped later by
		 * Crawler.addLink.
		 */
		Vector urls;
		/**
		 * Link whose anchor text is being collected; opened by addLink and closed by the next end
		 * tag.
		 */
		LinkItem linkItem;
		/**
		 * Last weighted start tag or null; it decides title routing and is stored with each term.
		 */
		javax.swing.text.html.HTML.Tag tag;
		StringTokenizer tokenizer;
		String token;
		
		int maxTermLength;
		/**
		 * Character caps for title, preview and annotation text; position numbers the kept tokens
		 * of a page from 1.
		 */
		int maxTitleSize, maxPreviewSize, linkAnnotationSize, position;
	
		/**
		 * Weight each kept token adds to its stem: the tagClasses value of the current tag,
		 * otherwise 1.
		 */
		double tf;
		final Worm outer;
		
		/**
		 * Creates the English Snowball stemmer by reflection and stores it on the owning Worm, so
		 * each Worm has its own instance; each stopword set is loaded only while still null.
		 */
		public HTMLParserCallback(Worm worm) throws Exception{
			maxTermLength = 100;
			maxTitleSize = 1000;
			maxPreviewSize = 1000;
			linkAnnotationSize = 1000;
			position = 0;
			tf = 1D;
			
			outer = worm;
	        // create the stemmer object using reflection 
			outer.stemClass      = Class.forName("net.sf.snowball.ext.EnglishStemmer");
	        outer.stemmer        = (SnowballProgram) outer.stemClass.newInstance();
	        outer.stemMethod     = outer.stemClass.getMethod("stem");
	        
			if(stopwords==null)
				stopwords = outer.importStopwords("org/mpisb/dbs/util/stopwords.txt");
			if(url_stopwords==null)
				url_stopwords = outer.importStopwords("org/mpisb/dbs/util/url_stopwords.txt");
			
		}
		
		public URL[] getURLs(){
			URL[] links = new URL[urls.size()];
			urls.copyInto(links);
			return links;
		}
		
		/**
		 * Clears all per-page state; urls and task are new objects, so results handed out for the
		 * previous page are left untouched.
		 */
		public void setParent(Link l){
			parent = l;
			urls = new Vector();		
			task = new Task(l.url);
			position = 0;
			linkItem = null;
			tag = null;
			tf = 1D;
		}
		
		/**
		 * Splits the chunk on ws and lowercases each token, dropping empty ones, those over
		 * maxTermLength and stopwords. A kept token is appended to the title while inside TITLE
		 * and under its cap, else to the open link's annotation, else to the preview; it is then
		 * stemmed and its stem gains the current weight, so text under h1 adds 3 per kept token.
		 */
		public void handleText(char[] text,int pos){
			tokenizer = new StringTokenizer(new String(text),ws);
			
			while(tokenizer.hasMoreTokens()){
				token = tokenizer.nextToken().toLowerCase();
				
				// get rid of empty strings, too long strings and stopwords
				if(token == null || token.length()==0 || token.length()>maxTermLength || stopwords.contains(token)) continue;
				
				// store this piece of text in title, link annotation or preview
				if(tag==HTML.Tag.TITLE && task.title.length()+token.length()<maxTitleSize) task.title+=token+" ";
				else if(linkItem!=null && linkItem.annotation.length()+token.length()<linkAnnotationSize){
					// A url stopword inside an annotation ends handling of the whole rest of this
					// text chunk, not just this token.
					if (!url_stopwords.contains(token)) linkItem.annotation+=token+" ";
					else return;
				}
				else
					if(task.preview.length()+token.length()<maxPreviewSize) task.preview+=token+" ";
				
				// stem and normalize term
				outer.stemmer.setCurrent(token);
				// If the reflected stem() call throws, the trace is printed and the token is still
				// counted under whatever getCurrent() returns.
				try{ outer.stemMethod.invoke(outer.stemmer);}catch(Exception e){e.printStackTrace();}
				
				String term = outer.stemmer.getCurrent();
				
				// again: get rid of dull terms
				if(term==null || term.length()==0) continue;
				
				// add normalized term or increase tf
				FeatureItem item = (FeatureItem)task.features.get(term);
				// A repeated stem accumulates weight, a new stem starts at the current weight, and
				// every kept token also gets a TextItem whose position runs 1, 2, 3 within the
				// page.
				if(item!=null) item.tf+=tf;
				else task.features.put(term,new FeatureItem(term,tf));
				
				
				// add term to term vector
				task.terms.add(new TextItem(term,token,++position,(tag!=null?tag.toString():null)));	
			}
		}
		/**
		 * Anchor href, image src and frame src become links. Every start tag then resets the
		 * weight to 1 and takes its tagClasses weight if listed, so an unlisted tag such as p
		 * inside h1 returns later text to weight 1.
		 */
		public void handleStartTag(HTML.Tag tag, MutableAttributeSet a, int pos){		
			// put links into vector
			if(tag==HTML.Tag.A && a.getAttribute(HTML.Attribute.HREF)!=null) addLink(a.getAttribute(HTML.Attribute.HREF).toString().trim());
			else
				if(tag==HTML.Tag.IMG && a.getAttribute(HTML.Attribute.SRC)!=null) addLink(a.getAttribute(HTML.Attribute.SRC).toString().trim());
				else
					if(tag==HTML.Tag.FRAME && a.getAttribute(HTML.Attribute.SRC)!=null) addLink(a.getAttribute(HTML.Attribute.SRC).toString().trim());
				
			// find relevant tags like <h1>, <strong>, ... for tf computing
			this.tag=null;
			tf=1D;
			Double d = (Double)tagClasses.get(tag);
			if(d!=null){ this.tag=tag;	tf=d.doubleValue();}
		}
		public void handleComment(char[] comment,int pos){}				
		/**
		 * Any end tag, not only that of an anchor, stores the open link with its annotation so far
		 * and resets tag and weight; links from IMG or FRAME stay open until the next end tag.
		 */
		public void handleEndTag(HTML.Tag tag, int pos){
			// put whole link (with text annotation) into the task's links
			if(linkItem!=null) task.links.add(linkItem);			
			this.tag=null;
			tf=1D;
			linkItem = null;
		}
		/**
		 * Tags the parser reports without content, such as IMG, take the same path as start tags.
		 */
		public void handleSimpleTag(HTML.Tag tag, MutableAttributeSet a, int pos){handleStartTag(tag,a,pos);}
		public void handleError(String errorMsg, int pos){}

		/**
		 * Resolves the target against the page URL and opens a new LinkItem for its anchor text;
		 * an open LinkItem not yet closed by an end tag is replaced without being stored. Nothing
		 * is collected once the worm is dead, and malformed targets are skipped.
		 */
		private void addLink(String target){
			if (!outer.alive) return;

			try{
				URL absolute = new URL(parent.url,target);
				linkItem = new LinkItem(absolute);
				urls.add(absolute);		
			}catch(MalformedURLException mal){}
		}
	}
	
	// kills worm after predefined timeout
	static class WormTimer extends Thread{
		Worm worm;
		/**
		 * Written by the worm thread through disable() and read by the timer thread, hence
		 * volatile.
		 */
		volatile boolean active;
		int millis;
		final Worm outer;
		
		public WormTimer(Worm outer, Worm worm, int millis){
			this.outer = outer;
			this.worm = worm;
			this.millis = millis;
			active = true;
		}
		
		/**
		 * An interrupt only cuts the sleep short; the alarm still fires unless disabled.
		 */
		public void run(){
			try{
				Thread.sleep(millis);
			}catch(InterruptedException i){}
			if(active) alarm();
		}
		
		public void disable(){
			active=false;
		}
		
		/**
		 * Marks the worm dead and drops it from the Crawler's list without stopping its thread, so
		 * the current download runs on and the loop then ends.
		 */
		protected void alarm(){
			worm.crawler.terminated(worm);
		}
	}
	
    // downloads a url into a local file
    static class Loader extends Thread{
    	/**
    	 * Copies a URL's body into a file under out, named by the download counter and the last
    	 * path segment.
    	 */
    	URL url;
    	final Worm outer;
    	
    	public Loader(Worm worm,URL url){
    		outer = worm;
    		this.url = url;
    	}
    	
    	public void run(){
    	   InputStream in = null;
    	   FileOutputStream out = null;
    	   try{
    			URLConnection c = url.openConnection();
    	        if(c instanceof HttpURLConnection){
    	        	HttpURLConnection hc = (HttpURLConnection)c;
    	        	hc.setRequestProperty("accept", "image/gif, image/x-xbitmap, image/jpeg, image/pjpeg, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*");
    	        	hc.setRequestProperty("user-agent","Mozilla/4.0 (compatible; MSIE 5.01; Windows NT 5.0)");
    	        	hc.setRequestProperty("connection","Keep-Alive");
    	        	hc.setRequestMethod("GET");
    	        	hc.setAllowUserInteraction(false);
    	        	hc.setDoOutput(true);
    	        	hc.setDoInput(true);
    	        	hc.setUseCaches(false);
    	        }
    	        c.connect();
    	        
    	        in = c.getInputStream();
    	        // With counter 42 and a path ending in logo.gif, the file is out\42_logo.gif.
    	        out = new FileOutputStream("out\\"+Worm.counter+"_"+url.getFile().substring(url.getFile().lastIndexOf("/")+1));
    	        // Copies 1 KB chunks until the stream ends or the worm is no longer alive.
    	        byte[] bytes=new byte[1024]; int k;
    	        while(((k=in.read(bytes)) > 0) && outer.alive) out.write(bytes,0,k);
    	        out.flush();
    	        out.close();
    	    }catch(Exception any){
    	    	any.printStackTrace();
    	    }finally{
    	    	try{ if(in!=null) in.close(); }catch(Exception e){}
    	    	try{ if(out!=null) out.close(); }catch(Exception e){}
    	    }
    	}
    }   
    
    /**
     * Reads a classpath resource line by line, splits each line on ws and returns the lowercased
     * tokens as a set.
     */
    private HashSet importStopwords(String stopwordFile) throws Exception{
    	
    	BufferedReader buf = new BufferedReader( new InputStreamReader(
    			this.getClass().getClassLoader().getResource(stopwordFile).openStream()));
    	HashSet stopwords = new HashSet();
		String tmp;
		
		while((tmp = buf.readLine()) != null){
			StringTokenizer st = new StringTokenizer(tmp, ws );
			while( st.hasMoreTokens() ){
				String token = st.nextToken().toLowerCase().trim();
				if( token != null && token.length() > 0 ) stopwords.add(token);
			}
		}
		buf.close();
		return stopwords;
    }

}
