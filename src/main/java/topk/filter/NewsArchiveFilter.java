/*
 * Returns a news document's text by id. The file name comes from a database table, up to buffer
 * chars of that plain file are read, and the text is cut from the id's first occurrence to the
 * next closing document tag. The static connection c is opened on the first call and reused
 * afterwards, and getFile depends on it already being set.
 */
package topk.filter;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import topk.db.ConnectionManager;

public class NewsArchiveFilter {
	static String base = "O:/NEWS_data/";

	// oracle
	public static Connection c = null;
	
	/**
	 * At most 4194304 chars of a file are read, so the id and its end tag must lie within that
	 * prefix.
	 */
	static int buffer = 4194304;
	
	//returns the text of a document given its docno
	public static String filter(String newsId) throws Exception{
		if (c==null)
			c = new ConnectionManager("news","news","dbhost.example","oracle10").getConnection();
		
		String target = getFile(newsId);
		
		System.out.println(newsId+" --> "+target);
		
		char[] chars = new char[buffer];
		InputStream is = new BufferedInputStream(
						new FileInputStream(target),buffer);	    
		try {
			(new BufferedReader(new InputStreamReader(is))).read(chars,0,chars.length);
		} finally {
			is.close();
		}
	    
		String text = new String(chars);
		
		// Cutting at the id drops everything before it, including the opening tags, so the prefix
		// below puts an opening DOC tag and a DOCNO marker back.
		text = text.substring(text.indexOf(newsId));
		
		text = "<DOC>\n<DOCNO> "+
			   text.substring(0,text.indexOf("</DOC>"));
		
		String line = "";
		String out = "";
		// Re-reading line by line turns \r, \n or \r\n endings into "\n" and leaves a trailing
		// newline.
		BufferedReader in = new BufferedReader (new StringReader(text));
		while((line=in.readLine())!=null){
			out += line + "\n";
		}
		return out;
	}

	/**
	 * Returns the empty string when no row has this id, and the first row's filename otherwise.
	 */
	private static String getFile(String id) throws Exception{
		String file = "";
		PreparedStatement pstmt = c.prepareStatement("select filename from news.documents where id = ?");
		pstmt.setString(1,id);
		ResultSet rset = pstmt.executeQuery();
		if (rset.next())
			file = rset.getString(1);
		rset.close();
		pstmt.close();
		return file;
	}
	
	public static void main(String[] args) throws Exception{
		System.out.println(filter("FR940706-1-00001"));
	}
	
}
