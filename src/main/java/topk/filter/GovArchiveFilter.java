/*
 * Returns the body text of one document, given an id that names a gzip archive file and a
 * character offset inside its decompressed text. Ids that contain "GX" resolve under tbBase and
 * all other ids under webBase. Up to buffer chars are decompressed, and the text between the end
 * of the document header and the next closing document tag is returned.
 */
package topk.filter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;

public class GovArchiveFilter {
	static String webBase = "O:\\GOV_data\\";
	static String tbBase = "P:\\gov2-corpus\\";
	static int buffer = 16777216;
	
	//returns the text of a document given its govid (G20-03-0056991, GX222-02-0140000)
	public static String filter(String govId) throws Exception{
		String target = "";
		int offset = 0;
		// "GX222-02-0140000" becomes tbBase+"GX222\02.gz" with offset 140000, while
		// "G20-03-0056991" becomes webBase+"G20\03.gz" with offset 56991.
		if (govId.indexOf("GX")>=0){
			target = tbBase + govId.substring(0,5)+"\\"+govId.substring(6,8)+".gz";
			offset = Integer.parseInt(govId.substring(9));
		}else{
			target = webBase+govId.substring(0,3)+"\\"+govId.substring(4,6)+".gz";
			offset = Integer.parseInt(govId.substring(7));
		}
		System.out.println (target+"  "+offset);
		// Only the first 16777216 decompressed chars are read, so the offset and the document's
		// end tag must both fall inside that window.
		char[] chars = new char[buffer];
		InputStream is = new GZIPInputStream(
				new BufferedInputStream(
						new FileInputStream(target),buffer));
	    
		try {
			(new BufferedReader(new InputStreamReader(is))).read(chars,0,chars.length);
		} finally {
			is.close();
		}
	    
	    String text = new String(chars).substring(offset);
	    // Adding 9 skips the length of "</DOCHDR>", so the header tag itself is not returned.
	    return text.substring(text.indexOf("</DOCHDR>")+9,text.indexOf("</DOC>"));
	}

	
	public static void main(String[] args) throws Exception{
		
		System.out.println(filter("G26-38-0281146"));
	}
	
}
