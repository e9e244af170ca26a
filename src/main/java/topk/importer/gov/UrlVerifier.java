/*
 * Turns a link string into a LinkItem, resolving it against a GovArticle's URL when one was given,
 * and returns null when the link is rejected.
 */
package topk.importer.gov;

import java.net.URL;

public class UrlVerifier{
    private java.net.URL base;

	public UrlVerifier(){
	    base=null;
	}
	public UrlVerifier(GovArticle article){
	    base=article.url;
	}

    public LinkItem verifyURL(String target){
        URL newurl = null;
        int pos;

        // Links containing '?' or '@' are rejected. Otherwise everything from ';' and then from
        // '#' is cut, so "a.html#top" becomes "a.html", before the length limit is checked.
        if( target.indexOf("?")<0 && target.indexOf("@")<0) {
            pos = target.indexOf(";");
            if (pos>=0)
            	target = target.substring(0, pos);
            pos = target.indexOf("#");
            if (pos>=0)
            	target = target.substring(0, pos);
            if (target.length() > SessionBuffer.maxUrlLength)
            	return null;
            // check for common invalid endings in gov2
            if(target.endsWith(".gov/"))
                target = target.substring(0, target.length()-1);
            // Any exception from the URL constructor yields null.
            try {
	            if (base!=null) {
	                newurl = new URL(base, target);
	            }
	            else {
	                newurl = new URL(target);
	            }
            }
            catch (Exception e) {
                return null;
            }
            return new LinkItem(newurl);	        
        }
        return null;	    	
	}
	
	public static void main (String args[]) {
	    UrlVerifier uv=new UrlVerifier();
	    System.out.println(uv.verifyURL("http://www.nih.gov/").url.toString());
	}
}
