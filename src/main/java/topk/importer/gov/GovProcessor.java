/*
 * Reads files of crawled web pages, each page wrapped in <DOC>, <DOCNO> and <DOCHDR> markers, and
 * turns each page into a GovArticle holding weighted, stemmed terms, links and HTTP header fields.
 * Each thread takes file paths from the importer's shared iterator, reads the whole file into one
 * buffer and walks it with a character state machine. Header text goes to processHeader, which
 * also indexes the URL; the document number goes to processSysInfo; tags go to processAttributes
 * and set the weight of the words after them; words go to processText. Each finished page is
 * batched into this thread's GovStore, which commits once per file or rolls back if anything in
 * the file fails.
 */
package topk.importer.gov;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import javax.swing.text.html.HTML;

import net.sf.snowball.SnowballProgram;

/**
 * One instance per worker thread: the stemmer, store, current link and position counter belong to
 * the instance, while the weight table, stop word sets, IDF map and the document count dc are
 * static and shared by every thread.
 */
public class GovProcessor extends Thread {
    
    /**
     * Running count of documents opened by all threads; run() takes a snapshot of it per file to
     * report how many documents all threads handled while that file was read.
     */
    static int dc=0;
    
    /**
     * Maps a lowercase tag name, as Swing's HTML.Tag values print, to the weight each word inside
     * that tag adds to its term frequency; tags not listed count 1.
     */
    static Hashtable tagClasses = new Hashtable();

    // term frequency weights per enclosing tag
    static {
	tagClasses.put(HTML.Tag.TITLE.toString(),new Double(4));
	
	tagClasses.put(HTML.Tag.H1.toString(),new Double(3));
	tagClasses.put(HTML.Tag.H2.toString(),new Double(3));
	tagClasses.put(HTML.Tag.H3.toString(),new Double(2));
	tagClasses.put(HTML.Tag.H4.toString(),new Double(2));
	tagClasses.put(HTML.Tag.H5.toString(),new Double(2));
	tagClasses.put(HTML.Tag.H6.toString(),new Double(2));
	
        tagClasses.put(HTML.Tag.STRONG.toString(),new Double(2));
	tagClasses.put(HTML.Tag.B.toString(),new Double(2));
        tagClasses.put(HTML.Tag.EM.toString(),new Double(1.5));
	tagClasses.put(HTML.Tag.I.toString(),new Double(1.5));
        tagClasses.put(HTML.Tag.U.toString(),new Double(1.5));

	tagClasses.put(HTML.Tag.DL.toString(),new Double(1.5));
        tagClasses.put(HTML.Tag.OL.toString(),new Double(1.5));
        tagClasses.put(HTML.Tag.UL.toString(),new Double(1.5));
	
        tagClasses.put(HTML.Tag.CAPTION.toString(),new Double(2));
	
	tagClasses.put(HTML.Tag.TH.toString(),new Double(2));
	
	tagClasses.put(HTML.Tag.A.toString(),new Double(1.5));

	tagClasses.put(HTML.Tag.META.toString(),new Double(1.5));
    }
    
    /**
     * Delimiters for splitting page text, URLs, meta content and the stop word files; in run()
     * each one ends the current word.
     */
    static String ws = " \t\n\r\f\"'´`.,?!:;+*-=<>|/\\_()[]{}&%$§~^#@—";
    static HashSet whiteSpaceChars = new HashSet();
    static {
        for(int i=0;i<ws.length();i++) {
	    whiteSpaceChars.add(new Character(ws.charAt(i)));
	}
    }
    
    /**
     * Loaded once by the first constructor and reused by later instances; stopwords filters
     * lowercased terms before stemming, url_stopwords filters URL words and link annotation words.
     */
    public static HashSet stopwords;
    public static HashSet url_stopwords;
    /**
     * IDF weight per stemmed term, read by GovStore when it writes feature rows.
     */
    public static HashMap idfvalues;

    private GovImporter parent;
    private GovStore storer;
    
    private Class stemClass;
    private SnowballProgram stemmer;
    private Method stemMethod;
    
    /**
     * Built from each page once its header is parsed; used to check every href, frame source and
     * meta URL.
     */
    private UrlVerifier urlVerifier;
    /**
     * The anchor whose text is being collected as its annotation: set by an <a href>, filed in
     * task.links at </a>.
     */
    private LinkItem linkItem;
    
    public GovProcessor(GovImporter parent) throws Exception {
        
        this.parent = parent;
        storer = new GovStore();

	// The stemmer class is loaded by name and its stem method is called by reflection in
	// processText; if the class is missing the constructor throws.
	stemClass = Class.forName("net.sf.snowball.ext.EnglishStemmer");
        stemmer = (SnowballProgram)stemClass.newInstance();
        stemMethod = stemClass.getMethod("stem");
        
        if(stopwords == null) {
            stopwords = importStopwords("org/mpisb/dbs/util/stopwords.txt");
        }
        if(url_stopwords == null) {
            url_stopwords = importStopwords("org/mpisb/dbs/util/url_stopwords.txt");
        }
        
        if(idfvalues == null) {
            idfvalues = GovImporter.importIDFValues();
        }
    }
    
    public void run() {
        
        NumberFormat nf = NumberFormat.getInstance(Locale.US);
        nf.setMaximumFractionDigits(2);
        
        // One buffer of bufferedReadSize chars, doubled whenever a file does not fit, so each file
        // is read whole before it is parsed.
        char[] chars = new char[SessionBuffer.bufferedReadSize];
        
        try {
	    // hasNext is checked again inside the lock because another thread may take the last path
	    // between the outer check and the lock; target then stays null and the thread stops.
	    while(parent.iterator.hasNext()) {
		String target = null;
		// The iterator is shared by all processor threads.
		synchronized(parent.iterator) {
		    if(parent.iterator.hasNext()) target = (String) parent.iterator.next();
		}
		if(target==null) break;
		
		long starttime = new Date().getTime();
		int dcc = dc;
		int c = 0;
                
		InputStream inputStream = null;
		// The file is treated as gzip when its name ends in .gz, in any case.
		if(target.toLowerCase().endsWith(".gz")) {
		    inputStream = new GZIPInputStream(
			      new BufferedInputStream(
                              new FileInputStream(target),
			      SessionBuffer.bufferedReadSize));
		} else {
		    inputStream = new BufferedInputStream(
				  new FileInputStream(target),
				  SessionBuffer.bufferedReadSize);
		}
		
		BufferedReader in = new BufferedReader(
				    new InputStreamReader(inputStream));
		// size stays 0 for an empty file, so the loop below does not run and the file is only
		// committed.
		int size = 0;
		
		StringBuffer tag = new StringBuffer();
		StringBuffer text = new StringBuffer();
		GovArticle task = null;
		
		// isText: characters belong to page text; isTag and isTagName: inside a tag, and still
		// within its name, which is lowercased; isHeader and isDocNr: inside the HTTP header or
		// the document number, whose text is kept whole, delimiters included.
		boolean isText=true, isTag=false, isQuote=false,
			isTagName=false, isHeader=false, isDocNr=false;
		
		// filterTag names the open tag whose content is skipped; parentTag and tf are the tag and
		// weight given to the words that follow.
		String filterTag = null;
		String parentTag = null;
		Double d = null;
		double tf = 1;
		
		try {
		    int n;
		    while((n=in.read(chars,size,chars.length-size)) > 0) {
			size += n;
			// A read that fills the buffer doubles it and reading resumes at size; e.g. a 10 KB
			// file and a 4 KB buffer grow it to 8 KB and then 16 KB. The enlarged buffer is kept
			// for later files.
			if(size==chars.length) chars = Arrays.copyOf(chars, 2*size);
		    }
		    
		    for(int i=0;i<size;i++) {
			
			// A '<' flushes the pending word before the tag starts, so "cost<b>" counts cost with
			// the weight of the enclosing tag, not that of b.
			if(isQuote==false && isTag==false && chars[i]=='<') {
			    isTag=true;
			    isTagName=true;
			    isText=false;
			    tag = new StringBuffer();
			    
			    if(isHeader==false && isDocNr==false) {
				// processing text
				processText(task,text.toString(),parentTag,tf);
				text = new StringBuffer();
			    }
			    continue;
			    
			} else if(isQuote==false && chars[i]==' ' && isTag==true && isTagName==true) {
			    isTagName=false;
			    
			} else if(isQuote==false && chars[i]=='>') {

			    // Markers are matched on the raw, case-sensitive characters ending at this '>',
			    // not on the tag buffer.
			    if(i>=4 && new String(chars,i-4,5).equals("<DOC>")) {
				// <DOC> starts a fresh article and resets per-page state: the open link, the
				// filter, the weight and the term position.
				isTagName=false; isTag=false; isText=true;
				linkItem = null;
				isHeader=false; isDocNr=false;
				filterTag=null; parentTag=null;
				task = new GovArticle();
				task.filename = target;
				position = 0;
				tf = 1;
				dc++;
				c++;
				continue;
				
			    } else if(i>=5 && new String(chars,i-5,6).equals("</DOC>")) {
				isTagName=false; isTag=false; isText=true;
				
				// store only batches the rows. A SQLException replaces this thread's store with a
				// new connection and is rethrown, so the catch below rolls back on the new store;
				// any other exception from store is dropped and parsing goes on.
				try {
				    storer.store(task);
				} catch(Exception e) {
				    if(e instanceof SQLException) {
					storer.close();
					storer = new GovStore();
					throw e;
				    }
				}
				
				task=null;
				continue;
				
			    } else if(i>=6 && new String(chars,i-6,7).equals("<DOCNO>")) {
				isTagName=false; isTag=false; isText=true;
				isDocNr=true;
				continue;
				
			    } else if(i>=7 && new String(chars,i-7,8).equals("</DOCNO>")) {
				isTagName=false; isTag=false; isText=true;
				isDocNr=false;
				
				// processing system info.
				processSysInfo(task,text.toString());
				text = new StringBuffer();
				continue;
				
			    } else if(i>=7 && new String(chars,i-7,8).equals("<DOCHDR>")) {
				isTagName=false; isTag=false; isText=true;
				isHeader=true;
				continue;
				
			    } else if(i>=8 && new String(chars,i-8,9).equals("</DOCHDR>")) {
				isTagName=false; isTag=false; isText=true;
				isHeader=false;
				
				// processing http header
				processHeader(task,text.toString());
				// A new verifier per page, made after processHeader has set task.url.
				urlVerifier = new UrlVerifier(task);
				text = new StringBuffer();
				continue;
			    }
			    
			    if(isTag==true) {
				
				String sTag = tag.toString();
				tag = new StringBuffer();
				
				isTagName=false; isTag=false;
				
				// A filter opens only when none is open and the tag is not self-closing like
				// <br/>; words are then dropped until a tag starting with "/" and the filter's
				// name, e.g. <script> up to </script>.
				if(filterTag==null && !sTag.endsWith("/") && (filterTag=openFilter(sTag)) != null) {
				    isText=false;
				    
				} else if(filterTag != null && sTag.startsWith(new StringBuffer("/").append(filterTag).toString())) {
				    filterTag=null;
				    isText=true;
				    
				} else {
				    // Links, frames, redirects, meta words and forms are recorded for each tag
				    // that does not open or close a filter.
				    processAttributes(task,sTag);
				    
 				    // Lookup uses the tag's name, the text before the first space, so "h1
 				    // class=x" gets the weight of h1. Closing tags reset the weight to 1.
 				    String sName = sTag.split(" ")[0];
 				    d = (Double) tagClasses.get(sName);
				    // Any unlisted opening tag resets the weight too, e.g. a <span> inside <title>
				    // drops the words after it to weight 1 and keeps them out of the title.
				    if(d==null) {
					parentTag=null;
					tf=1;
				    } else {
					parentTag=sName;
					tf=d.doubleValue();
				    }
				    
				    if(filterTag==null) {
					isText=true;
					text = new StringBuffer();
				    }
				}
				continue;
			    }
			}
			
			if(isTag==true && isTagName==true) {
			    tag.append(Character.toLowerCase(chars[i]));
			    
			} else if(isTag==true && isTagName==false) {
			    tag.append(chars[i]);
			    
			} else if(isText==true) {
			    // Header and document-number text keeps its delimiters so processHeader can split
			    // lines and processSysInfo can split the number; in page text each delimiter ends
			    // a word.
			    if(isHeader==false && isDocNr==false && whiteSpaceChars.contains(new Character(chars[i]))) {
				// processing text
				processText(task,text.toString(),parentTag,tf);
				text = new StringBuffer();
   
			    } else {
				text.append(chars[i]);
			    }
			}
		    }
		    
		    // Commit runs once per file, so one failing page rolls back every page of that file.
		    storer.commit();

		} catch(Exception pe) {
		    // Any failure, whether I/O, a malformed URL or Content-Length, or a SQL error, lands
		    // here and discards the file's pending rows; the loop goes on to the next file.
		    System.out.println(new StringBuffer("\nROLLBACK: ").append(target).toString());
		    pe.printStackTrace();
		    
		    storer.rollback();
		} finally {
		    in.close();
		}
                
		// c counts this file's documents and dc-dcc those of all threads since the file began,
		// both divided by elapsed seconds; the kb/sec figure multiplies this file's kilobytes per
		// second by SessionBuffer.maxStorageThreads.
		double time = (new Date().getTime() - starttime)/1000.0;
		System.out.println(new StringBuffer().append(target)
                        .append(" ").append(time).append("s, ")
                        .append(c).append(" / ").append(dc)
                        .append(" docs, ").append(nf.format(c/time))
                        .append(" / ").append(nf.format((dc-dcc)/time))
                        .append(" docs/sec, ")
                        .append(nf.format(SessionBuffer.maxStorageThreads*(size/1024/time)))
                        .append(" kb/sec.").toString());
	    }
            // Reached when the shared iterator is empty.
            storer.close();
	    
        } catch(Exception e) {
            e.printStackTrace();
            // A file that cannot be opened ends this thread; its store is closed all the same.
            try {
                storer.close();
            } catch(Exception ce) {
                ce.printStackTrace();
            }
        }
        
        // The thread removes itself from the importer's thread list under that list's lock,
        // whether it ended normally or after an error.
        synchronized(parent.threads) {
	    parent.threads.remove(this);
        }
    }
    
    /**
     * Splits the header into lines and copies known fields by prefix; a malformed URL or
     * non-numeric Content-Length throws, which rolls back the whole file.
     */
    private void processHeader(GovArticle task, String header) throws Exception {
        StringTokenizer tok = new StringTokenizer(header,"\n\r");
        while(tok.hasMoreTokens()) {
	    String token = tok.nextToken();
	    if(token.startsWith("http://")) {
		// processing url
		if(token.endsWith(".gov/")) token=token.substring(0,token.length()-1);
		
		task.url = new URL(token);
		StringTokenizer tokenizer = new StringTokenizer(task.url.toString(),ws);
		while(tokenizer.hasMoreTokens()) {
		    String origin = tokenizer.nextToken();
		    
		    if(!url_stopwords.contains(origin)) {
			processText(task,origin,"url",5.0);
		    }
		}
		
	    } else if(token.startsWith("Date: ")) {
		task.date = token.substring(6);
		
	    } else if(token.startsWith("Last-Modified: ")) {
		task.lastModified = token.substring(15);
		
	    } else if(token.startsWith("Server: ")) {
		task.server = token.substring(8);
		
	    } else if(token.startsWith("Content-Length: ")) {
		task.contentLength = Integer.parseInt(token.substring(16));
		
	    } else if(token.startsWith("HTTP/")) {
		task.responseCode = token;
	    }
        }
    }
    
    private void processSysInfo(GovArticle task, String ID) throws Exception {
        // <DOCNO> GX005-28-16739500 </DOCNO>
        StringTokenizer tok = new StringTokenizer(ID," -GX");
        
        // The delimiters " -GX" are single characters, so "GX005-28-16739500" yields 5, 28 and
        // 16739500; fewer than three numbers throws.
        long dir1  = Long.parseLong(tok.nextToken());
        long file1 = Long.parseLong(tok.nextToken());
        long doc1  = Long.parseLong(tok.nextToken());
        
        // Packs the parts into one long: (5<<40)+(28<<32)+16739500 = 5617833962668. The parts stay
        // apart only while the file number is below 256 and the document number below 2^32.
        long id1 = (dir1<<40)+(file1<<32)+(doc1);
        
        task.ID = new Long(id1);
        task.govID = ID.trim();
    }
    
    /**
     * Gets the tag text without '<' and '>', its name already lowercased, and records links,
     * redirects, meta words and forms on the article.
     */
    private void processAttributes(GovArticle task, String tag) {
        
        String value = null;

        if(tag.startsWith("a ") && (value=parseAttributeValue(tag,"href")) != null) {
	    LinkItem temp = urlVerifier.verifyURL(value);
	    
	    // A URL already linked in this page is reused, so text of every anchor to it joins one
	    // annotation; an href that fails verification leaves linkItem as it was.
	    if(temp != null && ((this.linkItem=(LinkItem)task.links.get(temp.url.toString()))==null)) {
		this.linkItem=temp;
	    }
	    
	    
	} else if(tag.startsWith("/a")) {
	    if(this.linkItem != null) {
		task.links.put(this.linkItem.url.toString(), this.linkItem);
	    }
	    this.linkItem=null;
	    
	} else if(tag.startsWith("frame ") && (value=parseAttributeValue(tag,"src")) != null) {
	    // treated as redirect to ...
	    task.status = "R";
	    this.linkItem=null;
	    
	    // A frame source or meta URL marks the page as a redirect and is stored as a link right
	    // away; linkItem is cleared so later words are not added to its annotation.
	    LinkItem temp=urlVerifier.verifyURL(value);
	    if(temp != null) {
		task.hasFrames=true;
		task.links.put(temp.url.toString(), temp);
		this.linkItem=null;
	    }
	    
	} else if(tag.startsWith("meta ")) {
	    if((value=parseAttributeValue(tag,"url")) != null) {
		// treated as redirect to ...
		task.status = "R";
		this.linkItem=null;
		
		LinkItem temp=urlVerifier.verifyURL(value);
		if(temp != null) {
		    task.hasFrames=true;
		    task.links.put(temp.url.toString(), temp);
		    this.linkItem=null;
		}
		
	    } else if((value=parseAttributeValue(tag,"content")) != null) {
		// Meta content words, e.g. keywords, get the meta weight from tagClasses.
		StringTokenizer tokenizer = new StringTokenizer(value,ws);
		while(tokenizer.hasMoreTokens()) {
		    processText(task,tokenizer.nextToken(),HTML.Tag.META.toString(),
				((Double)tagClasses.get(HTML.Tag.META.toString())).doubleValue());
		}
		return;
	    }
	    
	} else if(tag.startsWith("input ") && tag.indexOf(" type=text") > 0) {
	    task.hasForms=true;
	    
	}
    }
    
    /**
     * Word position within the current page; reset at <DOC> and raised once per stored term.
     */
    int position = 0;
    
    /**
     * Each kept token goes, in original case, into the title (only under a title tag), the preview
     * and the open link's annotation while each has room; its lowercase stemmed form, unless a
     * stop word or HTML entity name, adds tf to its feature and to sumTf and is appended to the
     * term list with its position.
     */
    private void processText(GovArticle task, String token, String tag, double tf) {
        
        // \W strips every character outside letters, digits and underscore, e.g. "naïve" becomes
        // "nave"; tokens shorter than 2 or longer than maxTermLength are then skipped.
        token = token.replaceAll("\\W","");
        if(token!=null && token.length()>=2 && token.length()<=SessionBuffer.maxTermLength) {
	    // process text
	    
	    // add token to the title only inside the title tag
	    if(tag!=null && tag.startsWith("title") &&
		task.title.length()+token.length() < SessionBuffer.maxTitleSize) {
		task.title += new StringBuffer().append(token).append(" ").toString();
	    }

	    if(task.preview.length()+token.length() < SessionBuffer.maxPreviewSize) {
		task.preview += new StringBuffer().append(token).append(" ").toString();
	    }
	    
	    // The +1 counts the trailing space; url_stopwords also keep common URL words out of anchor
	    // text.
	    if(this.linkItem!=null && this.linkItem.annotation.length()+token.length()+1 < SessionBuffer.linkAnnotationSize && !url_stopwords.contains(token)) {
		this.linkItem.annotation += new StringBuffer().append(token).append(" ").toString();
	    }
	    
	    String term = token.toLowerCase();
	    
	    if(!stopwords.contains(term) && StringHelper.htmlEntities.get(term)==null) {
		// stem word
		stemmer.setCurrent(term);
		try {
		    // A failing stem call is printed and whatever the stemmer then holds is used as the
		    // term.
		    stemMethod.invoke(stemmer, new Object[0]);
		} catch(Exception e) {
		    e.printStackTrace();
		}
		term = stemmer.getCurrent();
		
		// Example: "Budget" twice inside <h1> (weight 3) and once in plain text gives the feature
		// tf 7, adds 7 to sumTf and adds three term entries.
		if(term!=null && term.length()>=2) {
		    FeatureItem item = (FeatureItem) task.features.get(term);
		    if(item!=null) {
			item.tf += tf;
		    } else {
			task.features.put(term, new FeatureItem(term,tf));
		    }
		    task.sumTf += tf;
		    
		    task.terms.add(
			new TextItem(term,token,++position,
			tag));
		}
	    }
        }
    }
    
    private void classify(GovArticle task) throws Exception {
        
    }
    
    /**
     * Prefix match against openingTags, so "script type=x" returns "script", the name run() then
     * waits to see after "/".
     */
    public String openFilter(String s) {
	for(int i=0;i<openingTags.length;i++) {
	    if(s.startsWith(openingTags[i])) {
		return openingTags[i];
	    }
	}
	return null;
    }

    // tags whose content is skipped
    String[] openingTags = {"form","applet",
	"map","script","style"};
    
    
    /**
     * Reads a class-path resource through SessionBuffer's class loader, splitting lines on ws and
     * lowercasing each word; a missing resource throws, so the constructor fails.
     */
    private static HashSet importStopwords(String stopwordFile) throws Exception {
	BufferedReader buf = new BufferedReader(
       	    new InputStreamReader(SessionBuffer.getInstance().getClass().getClassLoader().getResource(stopwordFile).openStream()));
	
	HashSet stopwords = new HashSet();
	String tmp;
	
	while((tmp=buf.readLine()) != null) {
	    StringTokenizer st = new StringTokenizer(tmp,ws);
	    while(st.hasMoreTokens()) {
		String token = st.nextToken().toLowerCase().trim();
		if(token!=null && token.length()>0) {
 		    stopwords.add(token);
		}
	    }
	}
	buf.close();
	
	return stopwords;
    }
    
    private String parseAttributeValue(String tag, String attribute) {
	// <a href=".." />
	// <meta url="...">
	int off = -1;
	int end = -1;
	// Quoted form is tried first, e.g. ' href="x"' gives x; the unquoted form ends at the next
	// space or at the end of the tag.
	if((off=tag.toLowerCase().indexOf(new StringBuffer(" ").append(attribute).append("=\"").toString())) > 0) {
	    // Skips the space, the name, '=' and the quote: in a href="x" the match is at 1 and off
	    // becomes 1+4+3 = 8.
	    off += attribute.length()+3;
	    end  = tag.substring(off).indexOf("\"");
	} else if((off=tag.toLowerCase().indexOf(new StringBuffer(" ").append(attribute).append("=").toString())) > 0) {
	    off += attribute.length()+2;
	    end  = tag.substring(off).indexOf(" ");
	    if(end<0) end = tag.length()-off;
	}
	
	// The search runs on a lowercased copy but the value is cut from the original, so HREF=
	// matches and the value keeps its case; an empty value such as href="" gives end 0 and returns
	// null.
	if(off>0 && end>0) {
	    return tag.substring(off,off+end);
	    
	} else {
	    return null;
	}
    }
}
